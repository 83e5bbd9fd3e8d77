/*
 * Opens the info, FAQ and support screens under Robolectric and checks the intent that each
 * screen's floating button starts. Info and FAQ are reached as the sidebar reaches them: a menu
 * item is selected in MainActivity, and the activity is built from the intent MainActivity then
 * started. The support screen is built from a plain explicit intent instead.
 */
package com.telmevik.floatingnotekeeper.view.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.telmevik.floatingnotekeeper.AppTestBase;
import com.telmevik.floatingnotekeeper.MainActivity;
import com.telmevik.floatingnotekeeper.R;
import com.telmevik.floatingnotekeeper.view.faq.FaqActivity;
import com.telmevik.floatingnotekeeper.view.info.license.LicenseActivity;
import com.telmevik.floatingnotekeeper.view.supportme.SupportmeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InfoScreensTest extends AppTestBase {

    /**
     * getNextStartedActivity takes the oldest started intent that has not been read yet, so a
     * second call on the same MainActivity gives the next start, and it gives null if the item
     * started nothing.
     */
    private Intent fromSidebar(MainActivity main, int item) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void infoShowsTheVersionAndOpensTheLicence() {
        MainActivity main = startMain();
        InfoAboutActivity info = Robolectric.buildActivity(InfoAboutActivity.class, fromSidebar(main, R.id.nav_info)).setup().get();
        // The version is matched as a literal, so this string must change along with the version
        // the screen shows.
        assertTrue(((TextView) info.findViewById(R.id.textViewVersion)).getText().toString().contains("3.4.1"));
        info.findViewById(R.id.floatingActionButtonLic).performClick();
        Intent licence = shadowOf(info).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), licence.getComponent().getClassName());
        LicenseActivity licenseActivity = Robolectric.buildActivity(LicenseActivity.class, licence).setup().get();
        // isFinishing turns true once finish() has run, even though Robolectric has not destroyed
        // the activity.
        licenseActivity.findViewById(R.id.buttonDone).performClick();
        assertTrue(licenseActivity.isFinishing());
    }

    @Test
    public void faqOffersAMailLink() {
        MainActivity main = startMain();
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class, fromSidebar(main, R.id.nav_faq)).setup().get();
        faq.findViewById(R.id.floatingActionButtonMail).performClick();
        Intent mail = shadowOf(faq).getNextStartedActivity();
        // The mail intent may come bare or wrapped in a chooser; unwrapping it here lets the test
        // accept both forms.
        if (Intent.ACTION_CHOOSER.equals(mail.getAction())) mail = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        // The data string doubles as the failure message, and startsWith allows anything after the
        // address.
        assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:" + context.getString(R.string.mail)));
    }

    @Test
    public void supportStartsFromItsIntent() {
        SupportmeActivity support = Robolectric.buildActivity(SupportmeActivity.class,
                new Intent(context, SupportmeActivity.class)).setup().get();
        support.findViewById(R.id.floatingActionButtonPlaystore).performClick();
        // Only the scheme is checked, so any market: link passes.
        assertEquals("market", shadowOf(support).getNextStartedActivity().getData().getScheme());
    }
}
