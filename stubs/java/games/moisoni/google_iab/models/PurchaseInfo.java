/*
 * Stand-in for the billing library's purchase record (games.moisoni.google_iab), which no
 * registry serves.
 */
package games.moisoni.google_iab.models;

public class PurchaseInfo {
    private final String skuId;

    public PurchaseInfo(String skuId) {
        this.skuId = skuId;
    }

    public String getSkuId() {
        return skuId;
    }
}
