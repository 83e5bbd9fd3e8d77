/*
 * Stand-in for the billing library's connector (games.moisoni.google_iab), a store billing
 * service that no registry serves. It lists the app's products from
 * stubs/resources/billing_products.json and reports nothing bought: every purchase attempt ends
 * unpaid. Only a test's own call to markPurchased makes a product owned.
 */
package games.moisoni.google_iab;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import games.moisoni.google_iab.enums.PurchasedResult;
import games.moisoni.google_iab.models.PurchaseInfo;
import games.moisoni.google_iab.models.SkuInfo;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BillingConnector {

    private static final Set<String> OWNED = new LinkedHashSet<>();

    private final List<String> productIds = new ArrayList<>();
    private final List<SkuInfo> products = new ArrayList<>();
    private BillingEventListener listener;
    private boolean ready;

    public BillingConnector(Context context) {
    }

    /**
     * For tests only: marks this product bought. isPurchased reports it at once; the listener
     * hears of it at the next connect.
     */
    public static void markPurchased(String skuId) {
        OWNED.add(skuId);
    }

    /** For tests only: forgets every product marked bought. */
    public static void clearPurchases() {
        OWNED.clear();
    }

    public BillingConnector setNonConsumableIds(List<String> ids) {
        productIds.addAll(ids);
        return this;
    }

    /**
     * Subscription ids join the same list as the non-consumables, so the stub does not tell the
     * two kinds apart as the library does.
     */
    public BillingConnector setSubscriptionIds(List<String> ids) {
        productIds.addAll(ids);
        return this;
    }

    public void setBillingEventListener(BillingEventListener listener) {
        this.listener = listener;
    }

    /**
     * The library connects to the store in the background. Here the product list is read, and the
     * listener is called, before connect returns.
     */
    public BillingConnector connect() {
        products.clear();
        try (Reader reader = new InputStreamReader(
                BillingConnector.class.getResourceAsStream("/billing_products.json"), StandardCharsets.UTF_8)) {
            List<SkuInfo> listed = new Gson().fromJson(reader, new TypeToken<List<SkuInfo>>() { }.getType());
            for (SkuInfo skuInfo : listed) {
                if (productIds.contains(skuInfo.getSkuId())) {
                    products.add(skuInfo);
                }
            }
        } catch (Exception e) {
            if (listener != null) listener.onBillingError(this, "products unavailable: " + e);
            return this;
        }
        ready = true;
        if (listener != null) {
            listener.onProductsFetched(new ArrayList<>(products));
            List<PurchaseInfo> owned = new ArrayList<>();
            for (SkuInfo skuInfo : products) {
                if (OWNED.contains(skuInfo.getSkuId())) owned.add(new PurchaseInfo(skuInfo.getSkuId()));
            }
            listener.onPurchasedProductsFetched(owned);
        }
        return this;
    }

    public boolean isReady() {
        return ready;
    }

    public PurchasedResult isPurchased(SkuInfo skuInfo) {
        return ready && OWNED.contains(skuInfo.getSkuId()) ? PurchasedResult.YES : PurchasedResult.NO;
    }

    public void purchase(Activity activity, String skuId) {
        endUnpaid(skuId);
    }

    public void subscribe(Activity activity, String skuId) {
        endUnpaid(skuId);
    }

    private void endUnpaid(String skuId) {
        if (listener != null) listener.onBillingError(this, "purchase of " + skuId + " ended unpaid");
    }
}
