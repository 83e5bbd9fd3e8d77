/*
 * Drives MainActivity end to end under Robolectric: saving and reopening notes, sharing, the
 * formatting toolbar, the sidebar, back handling, recreation, and the error screen shown when
 * WebView can't be set up. Saving, sharing and similar actions go through the page: a tap makes
 * the activity ask the editor for its HTML, and pageAnswers supplies it. Each such tap must
 * therefore be followed by an answer before the result is checked. Files written by one activity
 * outlive freshProcess, which lets a test restart the app and see its last note reopened. Dialogs
 * are identified by their title text, and started activities are read from the shadow activity's
 * queue.
 */
package com.telmevik.floatingnotekeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AndroidRuntimeException;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.telmevik.floatingnotekeeper.view.faq.FaqActivity;
import com.telmevik.floatingnotekeeper.view.filemanager.FilemngrActivity;
import com.telmevik.floatingnotekeeper.view.info.InfoAboutActivity;
import com.telmevik.floatingnotekeeper.view.premium.ShopPremiumActivity;
import com.telmevik.floatingnotekeeper.view.settings.SettingsActivity;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import com.telmevik.floatingnotekeeper.customeditorfunctions.RichEditorCustomized;
import com.telmevik.floatingnotekeeper.persistentdatautils.SaveAndLoadUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    private static void typeAndSave(MainActivity activity, String html) throws Exception {
        RichEditorCustomized editor = activity.findViewById(R.id.editor);
        // The save tap by itself writes nothing. The note is written only once pageAnswers hands
        // the page's HTML to the pending callback.
        activity.findViewById(R.id.floatingActionButtonSave).performClick();
        pageAnswers(editor, html);
    }

    @Test
    public void firstStartShowsWelcomeAndLaterStartReopensLastSavedNote() throws Exception {
        MainActivity first = startMain();
        // On a first start, the latest dialog is the welcome dialog, and it is still showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(context.getString(R.string.dialog_welcome_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(com.afollestad.materialdialogs.R.id.md_title)).getText().toString());
        typeAndSave(first, "Shopping<br>milk");
        first.finish();

        // Static singletons are reset but files are kept, so the next start must read the note
        // back from storage.
        freshProcess();
        MainActivity later = startMain();
        RichEditorCustomized editor = later.findViewById(R.id.editor);
        // Expects the HTML exactly as saved, and a headline taken from the text before the first
        // <br>.
        assertEquals("Shopping<br>milk", editor.getHtml());
        assertEquals("Shopping", ((TextView) later.findViewById(R.id.textViewFilenameHeadline)).getText().toString());
        // the stored release-notes version differs from R.integer.releasenoteversion
        assertEquals(context.getString(R.string.releasenote_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(com.afollestad.materialdialogs.R.id.md_title)).getText().toString());
    }

    @Test
    public void saveWritesTheNoteToAFileNamedFromItsFirstLine() throws Exception {
        MainActivity activity = startMain();
        typeAndSave(activity, "Groceries<br>eggs");
        // The toast is the saved message, a colon, a space and the file name without its .fnt
        // extension.
        assertEquals(context.getString(R.string.toast_saved) + ": Groceries", ShadowToast.getTextOfLatestToast());
        // The file name comes from the first line. Groceries<br>eggs is stored as Groceries.fnt,
        // and the full HTML is kept in the note.
        assertEquals("Groceries<br>eggs", SaveAndLoadUtils.loadNote(context, "Groceries.fnt").note.getMultilineText());
    }

    @Test
    public void savingAnEmptyNoteWritesNothing() throws Exception {
        MainActivity activity = startMain();
        typeAndSave(activity, "");
        // An empty answer gives the nothing-to-save toast and leaves no note files at all.
        assertEquals(context.getString(R.string.toast_nothing2save), ShadowToast.getTextOfLatestToast());
        assertTrue(SaveAndLoadUtils.getAvailableNoteFilesS(context).isEmpty());
    }

    @Test
    public void toolbarButtonsRunEditorCommandsAndFollowDecorationState() throws Exception {
        MainActivity activity = startMain();
        RichEditorCustomized editor = activity.findViewById(R.id.editor);
        ImageButton bold = activity.findViewById(R.id.action_bold);
        ImageButton italic = activity.findViewById(R.id.action_italic);

        bold.performClick();
        // A tap sends the command script and tints the button at once through a color filter.
        assertEquals("javascript:RE.setBold();", shadowOf(editor).getLastEvaluatedJavascript());
        assertNotNull(bold.getColorFilter());

        activity.findViewById(R.id.action_txt_color).performClick();
        assertTrue(shadowOf(editor).getLastEvaluatedJavascript().startsWith("javascript:RE.setTextColor('#"));
        assertNotNull(((ImageButton) activity.findViewById(R.id.action_txt_color)).getColorFilter());

        // the page reports the selection's formatting
        shadowOf(editor).getWebViewClient().shouldOverrideUrlLoading(editor, "re-state://ITALIC");
        // A state URL from the page naming only ITALIC tints italic and clears bold. So state
        // reports from the page replace the look a tap set.
        assertNotNull(italic.getColorFilter());
        assertEquals(null, bold.getColorFilter());
    }

    @Test
    public void toolbarButtonTakesItsRestingLookBackAfterATap() {
        MainActivity activity = startMain();
        ImageButton italic = activity.findViewById(R.id.action_italic);
        long now = SystemClock.uptimeMillis();
        italic.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // While pressed, the button shows the all-black border. After the up event and a 500 ms
        // idle, the resting accent shape is back.
        assertEquals(R.drawable.border_rectangle_all_black, createdFrom(italic.getBackground()));
        italic.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(500);
        assertEquals(R.drawable.border_rectangle_black_with_accent_shape, createdFrom(italic.getBackground()));
    }

    private static int createdFrom(Drawable drawable) {
        // Robolectric records the resource id a drawable was created from. Comparing ids avoids
        // comparing drawable objects.
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void newClearsTheEditorAndTheFile() throws Exception {
        MainActivity activity = startMain();
        typeAndSave(activity, "Old note");
        activity.findViewById(R.id.buttonNewFile).performClick();
        idle(500);
        // New empties the editor and sets the loaded file name back to null.
        assertEquals("", ((RichEditorCustomized) activity.findViewById(R.id.editor)).getHtml());
        assertEquals(null, com.telmevik.floatingnotekeeper.appdata.DataSetVolatile.get().getCurrentlyLoadedFilename());
    }

    @Test
    public void shareSendsPlainTextAndHtml() throws Exception {
        MainActivity activity = startMain();
        WebView editor = activity.findViewById(R.id.editor);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Each share entry first asks the page for its HTML, so the send intent appears only after
        // pageAnswers.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_share_plain));
        pageAnswers(editor, "<b>Hello</b> world");
        // The started activity is a chooser, so the send intent is nested inside it under
        // EXTRA_INTENT.
        Intent plain = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, plain.getAction());
        assertEquals("text/plain", plain.getType());
        // Plain-text sharing strips the tags: <b>Hello</b> world becomes Hello world.
        assertEquals("Hello world", plain.getStringExtra(Intent.EXTRA_TEXT));

        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_share_html));
        pageAnswers(editor, "<b>Hello</b> world");
        Intent html = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/html", html.getType());
        assertEquals("<b>Hello</b> world", html.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharedTextFromAnotherAppStartsANewNote() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "a < b");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, send).setup().get();
        // Shared plain text is HTML-escaped before it enters the editor, so a < b becomes a &lt;
        // b. No page load is signalled in this test.
        assertEquals("a &lt; b", ((RichEditorCustomized) activity.findViewById(R.id.editor)).getHtml());
    }

    @Test
    public void sidebarEntriesReachTheirScreensAndActions() {
        MainActivity activity = startMain();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Each row pairs a sidebar item id with the activity it must start. The loop checks both
        // the returned flag and the started component's class name.
        Object[][] screens = {
                {R.id.nav_settings, SettingsActivity.class}, {R.id.nav_files, FilemngrActivity.class},
                {R.id.nav_shop, ShopPremiumActivity.class}, {R.id.nav_info, InfoAboutActivity.class},
                {R.id.nav_faq, FaqActivity.class}};
        for (Object[] screen : screens) {
            MenuItem item = nav.getMenu().findItem((Integer) screen[0]);
            assertTrue(activity.onNavigationItemSelected(item));
            assertEquals(((Class<?>) screen[1]).getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // The release notes entry opens a dialog instead of starting an activity.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_releasenotes));
        assertEquals(context.getString(R.string.releasenote_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(com.afollestad.materialdialogs.R.id.md_title)).getText().toString());
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_alarm));
        assertEquals(context.getString(R.string.toast_premium_function), ShadowToast.getTextOfLatestToast());
        // Without premium, the alarm entry only shows a toast and starts nothing.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backClosesTheDrawerThenExitsOnASecondPressWithinTwoSeconds() {
        MainActivity activity = startMain();
        androidx.drawerlayout.widget.DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Passing false turns off the animation, so the drawer's state changes at once.
        drawer.openDrawer(android.view.Gravity.START, false);
        activity.onBackPressed();
        // A back press while the drawer is open only closes the drawer and shows no exit toast.
        assertEquals(0, ShadowToast.shownToastCount());
        drawer.closeDrawer(android.view.Gravity.START, false);
        activity.onBackPressed();
        // The first press with the drawer closed only warns. The second press, made right after
        // it, finishes the activity.
        assertFalse(activity.isFinishing());
        assertEquals(context.getString(R.string.toast_press_back_twice_to_close_app), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRotatedScreenLeavesNoRefreshLoopOfTheOldOneRunning() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity old = controller.get();
        // recreate destroys the old instance and builds a new one. Idling 5000 ms gives any
        // repeating task of the old screen time to run and re-post itself.
        controller.recreate();
        idle(5000);
        // the main queue holds no task of the old screen
        java.lang.reflect.Field messages = android.os.MessageQueue.class.getDeclaredField("mMessages");
        java.lang.reflect.Field next = android.os.Message.class.getDeclaredField("next");
        messages.setAccessible(true);
        next.setAccessible(true);
        for (android.os.Message m = (android.os.Message) messages.get(android.os.Looper.getMainLooper().getQueue()); m != null; m = (android.os.Message) next.get(m)) {
            // Only messages carrying a Runnable are checked, since a message with no callback
            // captures no object.
            if (m.getCallback() == null) continue;
            // Each field of the Runnable is compared by identity with the old activity. A lambda
            // or inner class that still holds the old screen fails the test with that field's
            // name.
            for (java.lang.reflect.Field f : m.getCallback().getClass().getDeclaredFields()) {
                f.setAccessible(true);
                assertFalse(f.getName(), f.get(m.getCallback()) == old);
            }
        }
    }

    /** A device without a working WebView: the WebView can't be set up. */
    @Implements(WebView.class)
    public static class ShadowMissingWebView extends ShadowWebView {
        @Implementation
        protected WebSettings getSettings() {
            // Throwing from getSettings makes the activity's WebView setup fail, as on a device
            // with no WebView installed.
            throw new AndroidRuntimeException("No WebView installed");
        }
    }

    @Test
    @Config(shadows = ShadowMissingWebView.class)
    public void missingWebViewShowsTheErrorScreen() {
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle(3000);
        TextView message = activity.findViewById(R.id.textViewMessage2);
        // The error screen shows the exception text.
        assertTrue(message.getText().toString().contains("Exception"));
        activity.findViewById(R.id.floatingActionButtonMailX).performClick();
        // The mail button starts a mailto: intent, and the update button opens a link naming the
        // WebView package.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("mailto:"));
        activity.findViewById(R.id.buttonUpdateWebviewPlaystoreLink).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("com.google.android.webview"));
        // Walks the remaining lifecycle to check that the error-screen activity can pause, save
        // its state, stop and be destroyed without throwing.
        controller.pause().saveInstanceState(new android.os.Bundle()).stop().destroy();
    }
}
