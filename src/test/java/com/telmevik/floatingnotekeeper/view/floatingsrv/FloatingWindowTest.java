/*
 * Runs the floating note window services against MainActivity. MainActivity saves or takes the
 * note and asks for a service. pressStart checks which window class was asked for, then creates
 * and starts it through Robolectric so the tests can work its views and its WindowManager layout
 * params. The tests cover the window slots kept in DataSetVolatile, the one-window limit for free
 * users and premium's Beta and Gamma windows. They also cover saving edits back to the note, the
 * matrix of which controls show in small, big and edit modes, and dragging and resizing by
 * handles, which pinning blocks.
 */
package com.telmevik.floatingnotekeeper.view.floatingsrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmevik.floatingnotekeeper.AppTestBase;
import com.telmevik.floatingnotekeeper.MainActivity;
import com.telmevik.floatingnotekeeper.R;
import com.telmevik.floatingnotekeeper.appdata.DataSetVolatile;
import com.telmevik.floatingnotekeeper.customeditorfunctions.RichEditorCustomized;
import com.telmevik.floatingnotekeeper.persistentdatautils.SaveAndLoadUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class FloatingWindowTest extends AppTestBase {

    private MainActivity main;

    @Before
    public void overlayAllowed() {
        // Without overlay permission the app would not start the floating window, so every test
        // allows it first.
        ShadowSettings.setCanDrawOverlays(true);
    }

    private void startMainWithSavedNote(String html) throws Exception {
        main = startMain();
        // Clicks save, then gives the editor its content through pageAnswers. The note takes its
        // name from the first line, so "Groceries<br>eggs" is stored as Groceries.fnt.
        main.findViewById(R.id.floatingActionButtonSave).performClick();
        pageAnswers(main.findViewById(R.id.editor), html);
    }

    /** Presses Start and lets the system start the service that MainActivity asked for. */
    private <T extends FloatingWindow> ServiceController<T> pressStart(Class<T> expected, String html) throws Exception {
        main.findViewById(R.id.buttonStartFloat).performClick();
        pageAnswers(main.findViewById(R.id.editor), html);
        // The app only asks for a service. The started-service Intent is read back and the class
        // name it targets is checked, so a wrong choice of window fails here.
        Intent intent = shadowOf((Application) context).getNextStartedService();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // create followed by startCommand runs the lifecycle the system would run, with start
        // flags 0 and start id 1.
        ServiceController<T> controller = Robolectric.buildService(expected, intent).create().startCommand(0, 1);
        // The window's own editor finishes loading before the test uses it.
        pageLoaded(editorOf(controller.get()));
        return controller;
    }

    private static RichEditorCustomized editorOf(FloatingWindow window) {
        return find(rootOf(window), RichEditorCustomized.class).get(0);
    }

    /** The window's image buttons, in order: menu, pin, edit, save, close. */
    private static List<ImageButton> controls(FloatingWindow window) {
        List<ImageButton> all = find(rootOf(window), ImageButton.class);
        List<ImageButton> controls = new ArrayList<>();
        for (ImageButton b : all) {
            // Undo, redo and the helper-effect buttons are left out, so only the title-bar
            // controls remain, in layout order.
            if (b.getId() != R.id.action_undo && b.getId() != R.id.action_redo && !(b instanceof com.telmevik.floatingnotekeeper.customviews.HelperEffectImageButton)) controls.add(b);
        }
        return controls;
    }

    @Test
    public void startShowsTheSavedNoteInAFloatingWindow() throws Exception {
        startMainWithSavedNote("Groceries<br>eggs");
        ServiceController<FloatingWindow> controller = pressStart(FloatingWindow.class, "Groceries<br>eggs");
        FloatingWindow window = controller.get();

        // A foreground notification keeps the service running. The window takes slot 0 of the
        // running windows, and it opens in the small size.
        assertNotNull(shadowOf(window).getLastForegroundNotification());
        assertSame(window, DataSetVolatile.get().getRunningFloatingWindows()[0]);
        View root = rootOf(window);
        assertNotNull(root);
        assertEquals("Groceries<br>eggs", editorOf(window).getHtml());
        List<TextView> texts = find(root, TextView.class);
        assertTrue(texts.stream().anyMatch(t -> "Groceries".contentEquals(t.getText())));
        assertFalse(window.isCurrentlyFullsize);
    }

    @Test
    public void textEditedInTheWindowIsSavedAndReachesTheMainEditor() throws Exception {
        startMainWithSavedNote("Groceries<br>eggs");
        FloatingWindow window = pressStart(FloatingWindow.class, "Groceries<br>eggs").get();
        List<ImageButton> controls = controls(window);
        // The edit control is only shown in full size, so the window is enlarged first. The second
        // click on edit ends editing and saves.
        controls.get(0).performClick(); // full size
        controls.get(2).performClick(); // edit
        controls.get(2).performClick(); // done: saves
        pageAnswers(editorOf(window), "Groceries<br>eggs<br>bread");

        assertEquals("Groceries<br>eggs<br>bread", SaveAndLoadUtils.loadNote(context, "Groceries.fnt").note.getMultilineText());
        // The main editor gets the text through its own loop, not at once, so the looper is
        // advanced by 4500 ms for that loop to run.
        idle(4500); // the main screen's live-edit loop
        assertEquals("Groceries<br>eggs<br>bread", ((RichEditorCustomized) main.findViewById(R.id.editor)).getHtml());
    }

    @Test
    public void closingRemovesTheWindowAndFreesTheSlot() throws Exception {
        startMainWithSavedNote("Groceries");
        ServiceController<FloatingWindow> controller = pressStart(FloatingWindow.class, "Groceries");
        FloatingWindow window = controller.get();
        // In the small window, close is hidden, so the window is enlarged before clicking close.
        controls(window).get(0).performClick();
        controls(window).get(4).performClick(); // close
        assertTrue(shadowOf(window).isStoppedBySelf());
        // stopSelf alone does not remove the views; only after destroy are the root view and slot
        // 0 cleared.
        controller.destroy(); // as the system does for a stopped service
        assertNull(rootOf(window));
        assertNull(DataSetVolatile.get().getRunningFloatingWindows()[0]);
        assertEquals(0, DataSetVolatile.get().getFreeFloatingWindowNumberOrZERO());
    }

    @Test
    public void premiumRunsBetaAndGammaBesideTheFirstWindow() throws Exception {
        buyPremium();
        startMainWithSavedNote("One");
        pressStart(FloatingWindow.class, "One");
        pressStart(FloatingWindowBeta.class, "Two");
        FloatingWindowGamma gamma = pressStart(FloatingWindowGamma.class, "Three").get();
        assertEquals("Three", editorOf(gamma).getHtml());
        // With three windows open, getFreeFloatingWindowNumberOrZERO returns -2. After the single
        // window is closed it returns 0.
        assertEquals(-2, DataSetVolatile.get().getFreeFloatingWindowNumberOrZERO());
        // Beta and Gamma extend FloatingWindow, so all three windows' views pass this instanceof
        // filter.
        assertEquals(3, windows().stream().filter(v -> v.getContext() instanceof FloatingWindow).count());
    }

    @Test
    public void aFreeUserGetsOneWindow() throws Exception {
        startMainWithSavedNote("One");
        pressStart(FloatingWindow.class, "One");
        main.findViewById(R.id.buttonStartFloat).performClick();
        pageAnswers(main.findViewById(R.id.editor), "Two");
        // The refusal happens before any Intent is sent, so no further service is started.
        assertEquals(main.getString(R.string.toast_freemium_only_one_note), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((Application) context).getNextStartedService());
    }

    @Test
    public void modesFollowTheVisibilityMatrix() throws Exception {
        main = startMain(); // a note not saved yet
        FloatingWindow window = pressStart(FloatingWindow.class, "Groceries").get();
        View toolbar = rootOf(window).findViewById(R.id.action_bold);
        List<ImageButton> controls = controls(window);
        // small: note and title bar only
        assertFalse(controls.get(2).isShown());
        assertFalse(toolbar.isShown());
        // The matrix: small shows only the note and title bar; big adds the actions; edit adds the
        // formatting toolbar.
        window.toggleResizeTableView(); // big view: the actions show, the toolbar doesn't
        assertTrue(window.isCurrentlyFullsize);
        assertTrue(controls.get(2).isShown());
        assertFalse(toolbar.isShown());
        controls.get(2).performClick(); // edit: the toolbar shows, the window takes input
        assertTrue(toolbar.isShown());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) rootOf(window).getLayoutParams();
        // With FLAG_NOT_FOCUSABLE cleared, the window can take keyboard input while editing.
        // FLAG_NOT_TOUCH_MODAL still lets touches outside it reach the app beneath.
        assertEquals(0, params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) != 0); // the app beneath still gets touches
        window.toggleResizeTableView(); // back to small
        assertFalse(window.isCurrentlyFullsize);
        assertFalse(toolbar.isShown());
        // The note was never saved, so the window shows the action_clear_new_file string in the
        // small view.
        assertTrue(find(rootOf(window), TextView.class).stream()
                .anyMatch(t -> context.getString(R.string.action_clear_new_file).contentEquals(t.getText())));
    }

    private static void drag(View handle, int dx, int dy) {
        long now = SystemClock.uptimeMillis();
        // A down, move and up sequence 10 ms apart, starting at (100, 100) and ending offset by dx
        // and dy.
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    @Test
    public void theWindowIsDraggedAndResizedByItsHandlesUnlessPinned() throws Exception {
        startMainWithSavedNote("Groceries");
        FloatingWindow window = pressStart(FloatingWindow.class, "Groceries").get();
        window.toggleResizeTableView();
        List<ImageView> handles = new ArrayList<>();
        // The non-button ImageViews, except the blinking hint arrow, are the handles. The first
        // one moves the window and the second resizes it.
        for (ImageView v : find(rootOf(window), ImageView.class)) {
            if (!(v instanceof ImageButton) && v.getId() != R.id.imgDoubleRightHintArrowBlinkFade) handles.add(v);
        }
        // The same LayoutParams object is kept and read after each drag, so the assertions see the
        // values the window wrote into it.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) rootOf(window).getLayoutParams();
        int x = params.x, width = params.width;
        // A drag of (40, 30) on the move handle moves x by 40, and a drag of 25 on the resize
        // handle widens the window by 25.
        drag(handles.get(0), 40, 30);
        assertEquals(x + 40, params.x);
        drag(handles.get(1), 25, 0);
        assertEquals(width + 25, params.width);

        controls(window).get(1).performClick(); // pin
        // Once pinned, the same drag must leave x at its earlier value of x + 40.
        drag(handles.get(0), 40, 30);
        assertEquals(x + 40, params.x);
    }
}
