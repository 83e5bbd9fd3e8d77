/*
 * Checks which premium screen the sidebar's shop item opens, and what that screen shows, against
 * the billing stub. With nothing marked bought, the item opens ShopPremiumActivity, and buying
 * there ends unpaid. After BillingConnector.markPurchased, it opens OwnPremiumActivity with a
 * single card for the owned product. Prices and the trial come from the stub's product list, so
 * the expected strings follow that list. Marks live in the stub's static set and stay there until
 * clearPurchases runs.
 */
package com.telmevik.floatingnotekeeper.view.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.telmevik.floatingnotekeeper.AppTestBase;
import com.telmevik.floatingnotekeeper.MainActivity;
import com.telmevik.floatingnotekeeper.MyAppCompatActivity;
import com.telmevik.floatingnotekeeper.R;
import com.telmevik.floatingnotekeeper.appdata.DataSetVolatile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import games.moisoni.google_iab.BillingConnector;

public class PremiumScreensTest extends AppTestBase {

    /**
     * Each call starts a fresh MainActivity, so the intent returned reflects what is owned at the
     * moment of the call.
     */
    private Intent shopFromSidebar() {
        MainActivity main = startMain();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_shop));
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void shopShowsTheProductsAndBuyingEndsUnpaid() {
        Intent intent = shopFromSidebar();
        assertEquals(ShopPremiumActivity.class.getName(), intent.getComponent().getClassName());
        ShopPremiumActivity shop = Robolectric.buildActivity(ShopPremiumActivity.class, intent).setup().get();
        // Waits before reading the pager, so that work the screen posted after setup has run.
        idle(500);
        ViewPager pager = shop.findViewById(R.id.viewPager);
        assertEquals(5, pager.getAdapter().getCount());
        // A 7-day free trial in the product list shows here as 0 EUR for the first 7 days.
        assertEquals("(0 EUR for the first 7 days)",
                ((TextView) shop.findViewById(R.id.premiumSubscribeAlternateTextTrialInfo)).getText().toString());

        shop.findViewById(R.id.imageButtonDetails).performClick();
        // The details dialog is the latest one Robolectric saw opened. Its whole content text is
        // searched, so extra lines or a different line order do not break the checks.
        String details = ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
        assertTrue(details, details.contains("Premium lifetime 4.99 EUR"));
        assertTrue(details, details.contains("free trial 7 days"));
        assertTrue(details, details.contains("Normal price: 0.99 EUR per 1 month"));

        // Both the card's buy button and the alternate subscribe button end in the stub's
        // endUnpaid, so premium stays unowned and the shop stays open.
        find(pager, Button.class).get(0).performClick(); // a card's buy button
        shop.findViewById(R.id.premiumSubscribeAlternateButton).performClick();
        assertFalse(DataSetVolatile.get().ownPremium());
        assertFalse(shop.isFinishing());
    }

    @Test
    public void ownPremiumShowsTheLifetimeCard() {
        // The mark is set before MainActivity starts, so the shop item already starts
        // OwnPremiumActivity instead of the shop.
        BillingConnector.markPurchased(MyAppCompatActivity.SKU_PREMIUM_LIFETIME);
        Intent intent = shopFromSidebar();
        assertEquals(OwnPremiumActivity.class.getName(), intent.getComponent().getClassName());
        OwnPremiumActivity own = Robolectric.buildActivity(OwnPremiumActivity.class, intent).setup().get();
        idle(500);
        ViewPager pager = own.findViewById(R.id.viewPager);
        // One page only: the card for the owned lifetime product.
        assertEquals(1, pager.getAdapter().getCount());
        TextView footer = pager.findViewById(R.id.cardBody2);
        assertEquals("Purchases are handled by the store under its terms.", footer.getText().toString());
    }

    @Test
    public void ownPremiumShowsTheSubscriberCard() {
        BillingConnector.markPurchased(MyAppCompatActivity.SKU_PREMIUM_SUBSCRIPTION);
        OwnPremiumActivity own = Robolectric.buildActivity(OwnPremiumActivity.class, shopFromSidebar()).setup().get();
        idle(500);
        ViewPager pager = own.findViewById(R.id.viewPager);
        assertEquals(1, pager.getAdapter().getCount());
        // The subscriber card splits the price and the period over two text views; 0.99 EUR per 1
        // month matches the details text in the shop test.
        assertEquals("Normal price: 0.99 EUR", ((TextView) pager.findViewById(R.id.cardBodySubscriberC)).getText().toString());
        assertEquals("per 1 month", ((TextView) pager.findViewById(R.id.cardBodySubscriberD)).getText().toString());
    }
}
