/*
 * Stand-in for the billing library's product details (games.moisoni.google_iab), which no
 * registry serves. BillingConnector fills it from stubs/resources/billing_products.json.
 */
package games.moisoni.google_iab.models;

public class SkuInfo {
    private String skuId;
    private String title;
    private String price;
    private String priceCurrencyCode;
    private String freeTrialPeriod;
    private String subscriptionPeriod;

    public String getSkuId() {
        return skuId;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getFreeTrialPeriod() {
        return freeTrialPeriod;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    /** The store's own record of the product; here it is this same record. */
    public SkuInfo getSkuDetails() {
        return this;
    }
}
