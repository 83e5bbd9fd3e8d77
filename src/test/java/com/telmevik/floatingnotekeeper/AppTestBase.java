/*
 * Gives every Robolectric test in the app a common base. Before each test it clears the store's
 * recorded purchases and resets the app's static singletons, so each test sees a new process while
 * the same files stay on disk. A WebView shadow records every script the editor is given and keeps
 * the last callback that wanted an answer. pageLoaded and pageAnswers then play the page's side by
 * hand: the first fires onPageFinished, the second hands that callback an encoded HTML string. The
 * find, windows and rootOf helpers look up views in the activity tree and in overlay windows, and
 * idle advances the paused main looper so posted work runs.
 */
package com.telmevik.floatingnotekeeper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import com.telmevik.floatingnotekeeper.appdata.CacheTempFilesCleanupHelper;
import com.telmevik.floatingnotekeeper.appdata.DataSetPersistent;
import com.telmevik.floatingnotekeeper.appdata.DataSetVolatile;
import com.telmevik.floatingnotekeeper.appdata.DriveServiceHelper;
import com.telmevik.floatingnotekeeper.appdata.v2.OnSaveAsyncDataCollection;
import com.telmevik.floatingnotekeeper.persistentdatautils.SaveAndLoadUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import games.moisoni.google_iab.BillingConnector;

/**
 * Starts each test from a fresh process state, as a new app start would find it, and plays the
 * parts that Robolectric's WebView leaves out: the editor page's loading and its answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.RecordingWebView.class)
public abstract class AppTestBase {

    /** Robolectric's WebView, keeping every script it was given. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Every script in call order, including those sent without a callback. Tests search this
         * list for inserts that a later script would hide from getLastEvaluatedJavascript.
         */
        final List<String> scripts = new ArrayList<>();
        /**
         * Holds only the most recent callback. If a second script wants an answer before
         * pageAnswers runs, it replaces the first, and the first callback is then never called.
         */
        ValueCallback<String> awaitingAnswer;

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Scripts are recorded before the superclass call, so this list and ShadowWebView's
            // last script stay in step. A script without a callback leaves any pending callback in
            // place.
            scripts.add(script);
            if (callback != null) awaitingAnswer = callback;
            super.evaluateJavascript(script, callback);
        }
    }

    /** The scripts the page was given, in order. */
    protected static List<String> scripts(WebView webView) {
        // The cast works only while RecordingWebView is the active shadow. A test that swaps in
        // another WebView shadow through @Config cannot use this helper.
        return ((RecordingWebView) Shadow.extract(webView)).scripts;
    }

    protected final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void newDevice() throws Exception {
        // Purchases are cleared only here and not in freshProcess, so a test can restart the app
        // mid-test with premium still bought.
        BillingConnector.clearPurchases();
        freshProcess();
    }

    /** A new app process: in-memory state is gone, files and the store's purchases stay. */
    public void freshProcess() throws Exception {
        // Nulling these static fields makes the app see the singletons unset, as after a restart.
        // The names must match the declared fields exactly, or getDeclaredField throws
        // NoSuchFieldException.
        setStatic(DataSetVolatile.class, "INSTANCE", null);
        setStatic(DataSetPersistent.class, "INSTANCE", null);
        setStatic(DriveServiceHelper.class, "INSTANCE", null);
        setStatic(CacheTempFilesCleanupHelper.class, "INSTANCE", null);
        // This singleton is replaced with a new instance rather than nulled. The instance is built
        // through its declared no-argument constructor, opened with setAccessible in case it is
        // not public.
        Constructor<OnSaveAsyncDataCollection> c = OnSaveAsyncDataCollection.class.getDeclaredConstructor();
        c.setAccessible(true);
        setStatic(OnSaveAsyncDataCollection.class, "INSTANCE", c.newInstance());
        ((List<?>) getStatic(SaveAndLoadUtils.class, "floatingNoteSaveEventListeners")).clear();
        // The billing connector is a static of the activity class, so it is dropped too and each
        // test's activity starts without one.
        setStatic(MyAppCompatActivity.class, "billingConnector", null);
    }

    /**
     * A null receiver is how Field.set and Field.get address a static field, and setAccessible
     * lets private fields through.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** The views of a type under root, in layout order. */
    public static <V extends android.view.View> List<V> find(android.view.View root, Class<V> type) {
        // Depth-first in pre-order: the root comes before its children, and children follow in
        // index order, which gives layout order. The root itself is included when it matches the
        // type.
        List<V> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(find(group.getChildAt(i), type));
        }
        return out;
    }

    /** The views that the app has added to the window manager. */
    protected static List<android.view.View> windows() {
        // Robolectric's window manager shadow keeps every view passed to addView, which is how
        // overlays added by services become visible to tests.
        return ((org.robolectric.shadows.ShadowWindowManagerImpl) Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** The overlay that a floating window service shows, or null. */
    protected static android.view.View rootOf(android.app.Service window) {
        for (android.view.View v : windows()) {
            // Matches by identity on the view's context, so an overlay is found only when it was
            // inflated with the service itself as its context.
            if (v.getContext() == window) return v;
        }
        return null;
    }

    /** Marks premium bought in the billing stand-in, as the store would report it. */
    protected static void buyPremium() {
        BillingConnector.markPurchased(MyAppCompatActivity.SKU_PREMIUM_LIFETIME);
    }

    protected static void idle(long millis) {
        // Advances Robolectric's paused main looper clock by the given span and runs the tasks due
        // within it. Callbacks delayed beyond the span stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected MainActivity startMain() {
        // setup drives the activity through create, start, resume and making it visible. The page
        // load is then signalled by hand, because Robolectric's WebView never loads the asset.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pageLoaded(activity.findViewById(R.id.editor));
        return activity;
    }

    /** The editor's page has loaded. */
    protected static void pageLoaded(WebView editor) {
        // Calls the client's onPageFinished with the asset URL, then idles 1500 ms so work the app
        // posts after the load gets to run.
        shadowOf(editor).getWebViewClient().onPageFinished(editor, "file:///android_asset/editor.html");
        idle(1500);
    }

    /** The page answers the last script that wanted an answer, with the editor's HTML. */
    protected static void pageAnswers(WebView editor, String html) throws Exception {
        // URL-encoding with each + turned back into %20 leaves only percent escapes. Wrapping the
        // result in double quotes makes it look like the JSON string evaluateJavascript returns.
        // For example, a b< becomes a+b%3C, then a%20b%3C, then "a%20b%3C".
        String encoded = URLEncoder.encode(html, "UTF-8").replace("+", "%20");
        RecordingWebView page = Shadow.extract(editor);
        ValueCallback<String> callback = page.awaitingAnswer;
        // The field is cleared before the callback is called, so a script that the callback itself
        // sends can register a new callback that survives. Every call needs a callback still
        // pending.
        page.awaitingAnswer = null;
        callback.onReceiveValue("\"" + encoded + "\"");
        // A short idle lets work that the callback posts to the main looper run.
        idle(100);
    }
}
