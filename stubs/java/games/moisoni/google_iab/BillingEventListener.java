/*
 * Stand-in for the billing library's event listener (games.moisoni.google_iab), which no
 * registry serves. It carries the events that the stand-in sends.
 */
package games.moisoni.google_iab;

import games.moisoni.google_iab.models.PurchaseInfo;
import games.moisoni.google_iab.models.SkuInfo;

import java.util.List;

public interface BillingEventListener {

    void onProductsFetched(List<SkuInfo> skuDetails);

    void onPurchasedProductsFetched(List<PurchaseInfo> purchases);

    /**
     * Errors arrive here as text; the library passes a BillingResponse.
     */
    void onBillingError(BillingConnector connector, String message);
}
