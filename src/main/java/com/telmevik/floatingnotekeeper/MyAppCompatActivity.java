/*
 * Two duties share this base activity. Activity and permission results arrive in the overrides and
 * go to every added listener, in the order added. Billing state is static, so all screens share
 * one connector and one product list. initBilling creates the connector on first use and makes the
 * calling screen its listener. Fetched products and purchases then arrive through the listener
 * callbacks, and the purchase methods rebind the listener to the screen that starts them.
 */
package com.telmevik.floatingnotekeeper;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.telmevik.floatingnotekeeper.appdata.DataSetVolatile;
import com.telmevik.floatingnotekeeper.appdata.SkuInfoAndPurchaseStateTuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import games.moisoni.google_iab.BillingConnector;
import games.moisoni.google_iab.BillingEventListener;
import games.moisoni.google_iab.models.SkuInfo;

/**
 * Base of the app's screens. It hands activity and permission results on to the registered
 * listeners, and holds the billing glue: one billing connection for the whole process, started by
 * initBilling, whose purchases are recorded in DataSetVolatile.
 */
public class MyAppCompatActivity extends AppCompatActivity implements BillingEventListener {

    public static final String SKU_PREMIUM_LIFETIME = "com.telmevik.floatingnotekeeper.premium01";
    public static final String SKU_PREMIUM_SUBSCRIPTION = "com.telmevik.floatingnotekeeper.premium02subscrip";

    /**
     * Static, so it outlives each activity; whichever activity last called initBilling or a
     * purchase method receives the billing events.
     */
    private static BillingConnector billingConnector;
    /**
     * Replaced as a whole by onProductsFetched and empty until then; isBillingProcessorSeemsReady
     * treats an empty list as not ready.
     */
    private static List<SkuInfo> fetchedProducts = new ArrayList<>();

    /**
     * One list per activity instance; nothing here removes listeners, so they stay for the
     * activity's lifetime.
     */
    private final List<ActivityResultAndRequestPermissionListener> activityResultListeners = new ArrayList<>();

    public void addActivityResultAndRequestPermissionListener(ActivityResultAndRequestPermissionListener listener) {
        activityResultListeners.add(listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Iterates over a copy, so a listener that adds another listener during the callback
        // causes no ConcurrentModificationException; the new listener is first called on the next
        // result.
        for (ActivityResultAndRequestPermissionListener listener : new ArrayList<>(activityResultListeners)) {
            listener.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (ActivityResultAndRequestPermissionListener listener : new ArrayList<>(activityResultListeners)) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Connects to billing once per process; the products and what is owned arrive in the
     * listener methods below.
     */
    public void initBilling() {
        // The builder runs only on the first call in the process; later calls reuse the same
        // connector with the same two product ids.
        if (billingConnector == null) {
            billingConnector = new BillingConnector(getApplicationContext())
                    .setNonConsumableIds(Collections.singletonList(SKU_PREMIUM_LIFETIME))
                    .setSubscriptionIds(Collections.singletonList(SKU_PREMIUM_SUBSCRIPTION));
        }
        // Rebinding on every call makes the current screen the receiver of billing events, and the
        // previous screen stops getting them.
        billingConnector.setBillingEventListener(this);
        billingConnector.connect();
    }

    public boolean isBillingProcessorSeemsReady() {
        // All three must hold: a connector exists, it reports ready, and at least one product has
        // been fetched.
        return billingConnector != null && billingConnector.isReady() && !fetchedProducts.isEmpty();
    }

    /**
     * @return the product's details and whether it is bought, or null for an unknown sku
     */
    public SkuInfoAndPurchaseStateTuple getProductDetailsForSku(String sku) {
        // Before initBilling nothing is known, so every sku gives null.
        if (billingConnector == null) {
            return null;
        }
        // Linear search by sku id, where the first match wins. The purchase state is asked of the
        // connector at call time, not cached.
        for (SkuInfo skuInfo : fetchedProducts) {
            if (skuInfo.getSkuId().equals(sku)) {
                SkuInfoAndPurchaseStateTuple tuple = new SkuInfoAndPurchaseStateTuple();
                tuple.skuInfo = skuInfo;
                tuple.purchasedResult = billingConnector.isPurchased(skuInfo);
                return tuple;
            }
        }
        return null;
    }

    /** Purchases report back to the screen that asked for them. */
    private BillingConnector connectorForThisScreen() {
        // Lets a purchase start on a screen that never called initBilling. When the connector
        // already exists, the next line alone moves the events to this screen.
        if (billingConnector == null) {
            initBilling();
        }
        billingConnector.setBillingEventListener(this);
        return billingConnector;
    }

    public void purchasePremium(Activity activity) {
        connectorForThisScreen().purchase(activity, SKU_PREMIUM_LIFETIME);
    }

    public void purchaseSubscribePremium(Activity activity) {
        connectorForThisScreen().subscribe(activity, SKU_PREMIUM_SUBSCRIPTION);
    }

    @Override
    public void onProductsFetched(List<SkuInfo> skuDetails) {
        // Keeps its own copy, so the shared field no longer depends on the list the callback was
        // given.
        fetchedProducts = new ArrayList<>(skuDetails);
    }

    @Override
    public void onPurchasedProductsFetched(List<games.moisoni.google_iab.models.PurchaseInfo> purchases) {
        recordPurchases(purchases);
    }

    public void onProductsPurchased(List<games.moisoni.google_iab.models.PurchaseInfo> purchases) {
        recordPurchases(purchases);
    }

    /**
     * Maps each purchase to a state: the lifetime sku becomes OWN_PREMIUM and any other sku
     * SUBSCRIBED_PREMIUM. Both the fetch of owned products and new purchases come through here, so
     * the same sku can be added more than once.
     */
    private void recordPurchases(List<games.moisoni.google_iab.models.PurchaseInfo> purchases) {
        for (games.moisoni.google_iab.models.PurchaseInfo purchase : purchases) {
            String sku = purchase.getSkuId();
            DataSetVolatile.get().addAvailablePurchasedProduct(sku,
                    SKU_PREMIUM_LIFETIME.equals(sku) ? PurchaseInfo.OWN_PREMIUM : PurchaseInfo.SUBSCRIBED_PREMIUM);
        }
    }

    @Override
    public void onBillingError(BillingConnector connector, String message) {
        // Errors are only printed and change no state, so readiness and the product list stay as
        // they were.
        System.err.println("Billing: " + message);
    }
}
