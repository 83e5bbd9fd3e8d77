/*
 * A service that owns one overlay window showing a note. onCreate starts it in the foreground,
 * takes the note of slot INDEX and the loaded filename from DataSetVolatile, builds the views and
 * adds them to the window manager. The alarm variant instead registers itself and leaves the note
 * and the second phase to its receiver. Every change of state goes through switchMode, which
 * applies the visibility matrix, saves when leaving BIG_EDIT, resets the window size and focus
 * flag, and pushes the new params. Saves for the three slots go through DataSetVolatile, and
 * onDestroy removes the view and unregisters the service.
 */
package com.telmevik.floatingnotekeeper.view.floatingsrv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.NotificationCompat;

import com.telmevik.floatingnotekeeper.R;
import com.telmevik.floatingnotekeeper.alarm.AlertWakeupReceiverFloatingWindowNoteCallbackInterface;
import com.telmevik.floatingnotekeeper.appdata.DataSetVolatile;
import com.telmevik.floatingnotekeeper.appdata.FloatingNote;
import com.telmevik.floatingnotekeeper.customeditorfunctions.CustomEditorFunctionUtil;
import com.telmevik.floatingnotekeeper.customeditorfunctions.RichEditorCustomized;
import com.telmevik.floatingnotekeeper.persistentdatautils.SaveAndLoadUtils;
import com.telmevik.floatingnotekeeper.utils.CommonUtils;
import com.telmevik.floatingnotekeeper.utils.LayoutUtils;

/**
 * A note shown over other apps, as a foreground service. The window class fixes the slot:
 * FloatingWindow 0, Beta 1, Gamma 2; the alarm window (99) gets its note from AlertWakeupReceiver.
 * It starts small (SMALL_VIEW); the menu button toggles it to full size (BIG_VIEW), the first
 * action switches to editing (BIG_EDIT) and back, the second saves, the third closes the window.
 */
public class FloatingWindow extends Service {

    private static final String NOTIFICATION_CHANNEL_ID = "floating_notes";
    private static final int NOTIFICATION_ID_BASE = 4300;
    /**
     * Window size as fractions of the display: small is 60% × 30% and full size 90% × 60%. E.g. on
     * a 1080 × 2400 display, small is 648 × 720 and big is 972 × 1440.
     */
    private static final float SMALL_WIDTH = 0.6f, SMALL_HEIGHT = 0.3f, BIG_WIDTH = 0.9f, BIG_HEIGHT = 0.6f;

    /**
     * Read in onCreate, for the slot and the notification id, and in saveEditedText. Values 0 to 2
     * are slots kept by DataSetVolatile; any other value is saved straight to its file.
     */
    int INDEX = 0;
    public FloatingNote currentFloatingNote;
    public String currentFilename;
    /**
     * volatile so other threads see the current value; it is written only in switchMode and is
     * true in both BIG_VIEW and BIG_EDIT.
     */
    public volatile boolean isCurrentlyFullsize = false;

    /**
     * Set by the alarm receiver before the second creation phase; when set, it is told once the
     * small window exists.
     */
    private AlertWakeupReceiverFloatingWindowNoteCallbackInterface alertWakeupReceiverCallback;
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private LinearLayout rootView;
    private ConstraintLayout topView;
    private TextView titleView;
    private ImageButton pinButton;
    private RichEditorCustomized editor;
    /**
     * Filled by applyLayoutForViewsInitial and then by the toolbar entry, and read by switchMode
     * to decide which views change.
     */
    private final VisibilityMatrix visibilityMatrix = new VisibilityMatrix();
    /**
     * Stays NONE until the views are built; the buttons that call switchMode exist only after
     * that.
     */
    private FloatingWindowMode mode = FloatingWindowMode.NONE;
    /**
     * While true, both touch handles ignore gestures; the buttons still work.
     */
    private boolean pinned = false;

    /**
     * Only the alarm window answers true: it takes its note from the alarm instead of its slot.
     */
    boolean behaveDifferentForFloatingWindowOmegaAlarmReverved() {
        // The base window always answers false, and onCreate branches on this value.
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called before any window work, with id 4300 + INDEX + 1, e.g. 4301 for slot 0, so each
        // slot has its own notification.
        startForeground(NOTIFICATION_ID_BASE + INDEX + 1, buildNotification());
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        if (behaveDifferentForFloatingWindowOmegaAlarmReverved()) {
            // the receiver sets the note and filename, then calls the second half of onCreate
            DataSetVolatile.get().registerFloatingWindowOmegaAlarmReservedOnFirstCreationPhase((FloatingWindowOmegaAlarmReserved) this);
            // If the note is still missing after registration there is nothing to show, so the
            // service stops itself.
            if (currentFloatingNote == null) {
                stopSelf();
            }
        } else {
            currentFloatingNote = DataSetVolatile.get().getFloatingNoteObject(INDEX);
            String loaded = DataSetVolatile.get().getCurrentlyLoadedFilename();
            // An empty string means no file: saveEditedText turns it back into null, and titleFor
            // then shows the new-note title.
            currentFilename = (loaded == null) ? "" : loaded;
            onCreateRestAfterCurrentFloatingNoteAndFilepathAreSet();
            // Registered only once the views exist.
            DataSetVolatile.get().addFloatingWindow(this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the process is killed, the service is not recreated until something
        // starts it again.
        return START_NOT_STICKY;
    }

    public void registerAlertWakeupReceiverFloatingWindowNoteCallbackInterface(AlertWakeupReceiverFloatingWindowNoteCallbackInterface callback) {
        this.alertWakeupReceiverCallback = callback;
    }

    /**
     * Second half of onCreate: builds the window for currentFloatingNote and shows it small.
     */
    public void onCreateRestAfterCurrentFloatingNoteAndFilepathAreSet() {
        rootView = new LinearLayout(this);
        topView = new ConstraintLayout(this);
        ImageButton menuButton = new ImageButton(this);
        pinButton = new ImageButton(this);
        ImageView dragHandle = new ImageView(this);
        ImageView resizeHandle = new ImageView(this);
        ImageButton editButton = new ImageButton(this);
        ImageButton saveButton = new ImageButton(this);
        ImageButton closeButton = new ImageButton(this);
        titleView = new TextView(this);
        // Builds into fresh views and records them in visibilityMatrix. The three unnamed new
        // layouts are, in order, the editor row, the action row and the resize row.
        editor = applyLayoutForViewsInitial(this, FloatingWindowMode.SMALL_VIEW, currentFloatingNote, this, visibilityMatrix, false,
                rootView, topView, new LinearLayout(this), new ConstraintLayout(this), menuButton, pinButton,
                dragHandle, resizeHandle, editButton, saveButton, closeButton, titleView, new ConstraintLayout(this));
        // Must match the mode that applyLayoutForViewsInitial applied, because switchMode works
        // out changes from the old mode to the new one.
        mode = FloatingWindowMode.SMALL_VIEW;

        // the editor toolbar in its view variant, shown only while editing
        View toolbar = LayoutInflater.from(this).inflate(R.layout.editor_toolbar, rootView, false);
        // Index 1 places the toolbar between the title bar at index 0 and the editor row, which
        // moves down to index 2.
        rootView.addView(toolbar, 1);
        toolbar.setVisibility(View.GONE);
        // Visible only in BIG_EDIT, so switchMode shows it when editing starts and hides it when
        // editing ends.
        visibilityMatrix.entries.add(new VisibilityMatrixTuple("toolbar", toolbar, rootView, false, false, true));
        // The editor's parent is the ConstraintLayout container made in
        // applyLayoutForViewsInitial.
        CustomEditorFunctionUtil.registerRicheditorImagebuttonFunctions(toolbar, editor, this, (ConstraintLayout) editor.getParent());

        menuButton.setOnClickListener(v -> toggleResizeTableView());
        pinButton.setOnClickListener(v -> {
            pinned = !pinned;
            pinButton.setImageResource(pinned ? R.drawable.ic_fw_pinned : R.drawable.ic_fw_pin);
        });
        // Switches between editing and full-size viewing; leaving BIG_EDIT this way saves the text
        // inside switchMode.
        editButton.setOnClickListener(v -> switchMode(mode == FloatingWindowMode.BIG_EDIT ? FloatingWindowMode.BIG_VIEW : FloatingWindowMode.BIG_EDIT));
        saveButton.setOnClickListener(v -> saveEditedText());
        closeButton.setOnClickListener(v -> closeWindow());
        // Separate listener instances, so a drag and a resize each keep their own start values.
        dragHandle.setOnTouchListener(new WindowTouchListener(false));
        resizeHandle.setOnTouchListener(new WindowTouchListener(true));

        // The window starts at the small size. FLAG_NOT_FOCUSABLE keeps keys and the keyboard with
        // the app below, and FLAG_NOT_TOUCH_MODAL lets touches outside the window pass through to
        // it.
        windowParams = new WindowManager.LayoutParams(
                (int) (CommonUtils.getPhoneDisplayWidth(this) * SMALL_WIDTH),
                (int) (CommonUtils.getPhoneDisplayHeight(this) * SMALL_HEIGHT),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // Top-start gravity makes x and y offsets from the top-left corner, which the drag handler
        // changes directly.
        windowParams.gravity = Gravity.TOP | Gravity.START;
        // Without the overlay permission the view is not added. The service keeps running, and
        // updateWindow then does nothing because the root is not attached.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
            windowManager.addView(rootView, windowParams);
        }

        // The alarm receiver is called only after the window has been added, or skipped for lack
        // of permission.
        if (alertWakeupReceiverCallback != null) {
            alertWakeupReceiverCallback.onFloatingWindowNoteSmallWindowCreated(this);
        }
    }

    /**
     * Switches between the small window and the full size one, at once.
     */
    public void toggleResizeTableView() {
        // From BIG_EDIT this also goes to SMALL_VIEW, saving the text on the way.
        switchMode(mode == FloatingWindowMode.SMALL_VIEW ? FloatingWindowMode.BIG_VIEW : FloatingWindowMode.SMALL_VIEW);
    }

    /**
     * Shows the alert in the window's title bar; a later mode switch clears it.
     */
    public void onAlertAlarmFire() {
        topView.setBackgroundColor(getResources().getColor(R.color.redToast));
        titleView.setText(getResources().getString(R.string.floating_window_alarm) + " " + titleFor(this, this));
    }

    private void switchMode(FloatingWindowMode nextMode) {
        for (VisibilityMatrixTuple tuple : visibilityMatrix.getElementsWhichAreVisibleForNextMode(mode, nextMode)) {
            tuple.self.setVisibility(View.VISIBLE);
        }
        for (VisibilityMatrixTuple tuple : visibilityMatrix.getElementsWhichDisappearedForNextMode(mode, nextMode)) {
            tuple.self.setVisibility(View.GONE);
        }
        // Checks the old mode before it is replaced, so any switch away from BIG_EDIT saves the
        // text.
        if (mode == FloatingWindowMode.BIG_EDIT) {
            saveEditedText();
        }
        mode = nextMode;
        // Only SMALL_VIEW counts as small; BIG_VIEW and BIG_EDIT share the big size.
        isCurrentlyFullsize = nextMode != FloatingWindowMode.SMALL_VIEW;
        editor.setInputEnabled(nextMode == FloatingWindowMode.BIG_EDIT);
        topView.setBackgroundColor(getResources().getColor(R.color.transparent));
        titleView.setText(titleFor(this, this));

        // Throws away any size set with the resize handle: every switch goes back to the fixed
        // fractions of the display.
        windowParams.width = (int) (CommonUtils.getPhoneDisplayWidth(this) * (isCurrentlyFullsize ? BIG_WIDTH : SMALL_WIDTH));
        windowParams.height = (int) (CommonUtils.getPhoneDisplayHeight(this) * (isCurrentlyFullsize ? BIG_HEIGHT : SMALL_HEIGHT));
        // Only BIG_EDIT clears FLAG_NOT_FOCUSABLE, so the window can take the keyboard while
        // editing; every other mode sets the flag again.
        if (nextMode == FloatingWindowMode.BIG_EDIT) {
            windowParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            windowParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        updateWindow();
    }

    /**
     * Reads the edited text and saves it: into the slot and its file through patchFloatingNote,
     * which MainActivity's live edit picks up, or, for the alarm window, into its file directly.
     */
    private void saveEditedText() {
        editor.getHtmlTruly(new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // A null result means no text was read, and nothing is saved.
                if (value == null) {
                    return;
                }
                // The decoded HTML replaces the note's text in place on the current note object.
                currentFloatingNote.setMultilineText(CustomEditorFunctionUtil.decodeHtml(value));
                // An empty filename is passed on as null.
                String filename = currentFilename.isEmpty() ? null : currentFilename;
                // Slots 0 to 2 are patched through DataSetVolatile with this window as the source.
                // Any other index, such as the alarm window's, is written only to its file, and
                // not at all when there is no filename.
                if (INDEX >= 0 && INDEX < 3) {
                    DataSetVolatile.get().patchFloatingNote(currentFloatingNote, INDEX, FloatingWindow.this, filename);
                } else if (filename != null) {
                    SaveAndLoadUtils.saveNote(FloatingWindow.this, filename, currentFloatingNote);
                }
            }
        });
    }

    private void closeWindow() {
        // Removes the notification, then stops the service; onDestroy then removes the overlay
        // view and unregisters.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // The root is null if the service stops before the second creation phase, and unattached
        // if the overlay permission was missing.
        if (rootView != null && rootView.isAttachedToWindow()) {
            windowManager.removeView(rootView);
        }
        DataSetVolatile.get().removeFloatingWindow(this);
        super.onDestroy();
    }

    private void updateWindow() {
        // Skips a window that was never added, since updateViewLayout throws for a view that is
        // not attached.
        if (rootView.isAttachedToWindow()) {
            windowManager.updateViewLayout(rootView, windowParams);
        }
    }

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; creating one again with the same id does not
        // duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getResources().getString(R.string.floating_window_channel), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.icon_color_circle)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getResources().getString(R.string.floating_window_notification))
                .build();
    }

    /**
     * Moves the window by its drag handle, or resizes it by its resize handle, unless it is pinned.
     */
    private class WindowTouchListener implements View.OnTouchListener {
        private final boolean resize;
        private float startRawX, startRawY;
        /**
         * While resizing these hold width and height, while moving they hold x and y; both are
         * captured on ACTION_DOWN.
         */
        private int startA, startB;

        WindowTouchListener(boolean resize) {
            this.resize = resize;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (pinned) {
                // Returning false while pinned leaves the gesture unhandled, so nothing moves.
                return false;
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startRawX = event.getRawX();
                startRawY = event.getRawY();
                startA = resize ? windowParams.width : windowParams.x;
                startB = resize ? windowParams.height : windowParams.y;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // New value = start value + finger travel since the press. E.g. a window at x 100
                // dragged 50 px right goes to x 150. Raw coordinates are screen-based, so moving
                // the window does not shift them.
                int a = startA + (int) (event.getRawX() - startRawX);
                int b = startB + (int) (event.getRawY() - startRawY);
                if (resize) {
                    // Width and height never drop below the handle view's own size; e.g. a 48 px
                    // handle stops shrinking at 48 px.
                    windowParams.width = Math.max(a, v.getWidth());
                    windowParams.height = Math.max(b, v.getHeight());
                } else {
                    windowParams.x = a;
                    windowParams.y = b;
                }
                updateWindow();
            }
            // Every action is consumed, including ACTION_DOWN, so the handle keeps receiving the
            // rest of the gesture.
            return true;
        }
    }

    /** The file's name without its suffix, as the main screen shows it, or "new note" without a file. */
    private static String titleFor(Context ctx, FloatingWindow window) {
        // A null window, as in the preview, and a null or empty filename all give the new-note
        // title.
        if (window == null || window.currentFilename == null || window.currentFilename.isEmpty()) {
            return ctx.getResources().getString(R.string.action_clear_new_file);
        }
        // Removes each suffix wherever it occurs, e.g. shopping.fnt becomes shopping.
        return window.currentFilename.replace(".fnt", "").replace(".txt", "");
    }

    /**
     * Builds the window's content into the given, freshly made views: the title bar (menu, pin,
     * title, drag handle), the editor with the note in a ConstraintLayout, the three actions and
     * the resize handle. Which of them show in which mode goes into visibilityMatrix, and the
     * given mode is applied. The root is not attached anywhere.
     *
     * @param window      the window the content is for, or null for a preview
     * @param previewOnly true when nothing may be edited, as in the settings preview
     */
    public static RichEditorCustomized applyLayoutForViewsInitial(Context ctx, FloatingWindowMode mode, FloatingNote note,
            FloatingWindow window, VisibilityMatrix visibilityMatrix, boolean previewOnly,
            LinearLayout root, ConstraintLayout top, LinearLayout middleEditor, ConstraintLayout bottomControls,
            ImageButton menu, ImageButton pin, ImageView dragHandle, ImageView dragResizeHandle,
            ImageButton action1, ImageButton action2, ImageButton action3, TextView title,
            ConstraintLayout bottomResize) {

        // Four rows from top to bottom: title bar, editor, actions and resize. The editor row has
        // height 0 and weight 1, so it fills whatever the other rows leave.
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(note.getBACKGROUND_COLOR());
        root.addView(top, LayoutUtils.getLinLayParam_MATCH_WRAP());
        root.addView(middleEditor, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(bottomControls, LayoutUtils.getLinLayParam_MATCH_WRAP());
        root.addView(bottomResize, LayoutUtils.getLinLayParam_MATCH_WRAP());

        menu.setImageResource(R.drawable.ic_fw_menu);
        pin.setImageResource(R.drawable.ic_fw_pin);
        dragHandle.setImageResource(R.drawable.ic_fw_drag);
        dragResizeHandle.setImageResource(R.drawable.ic_fw_resize);
        action1.setImageResource(R.drawable.ic_fw_edit);
        action2.setImageResource(R.drawable.ic_save);
        action3.setImageResource(R.drawable.ic_fw_close);
        title.setText(titleFor(ctx, window));
        title.setTextColor(note.getFOREGROUND_COLOR());
        title.setSingleLine(true);

        // title bar: menu and pin at the start, drag handle at the end, the title between
        addRow(top, menu, pin, title, dragHandle);
        // addRow chained all four views from the start. These end constraints stretch the title
        // between the pin and the drag handle and put the handle at the parent's end.
        ConstraintSet titleConstraints = new ConstraintSet();
        titleConstraints.clone(top);
        titleConstraints.connect(title.getId(), ConstraintSet.END, dragHandle.getId(), ConstraintSet.START);
        titleConstraints.constrainWidth(title.getId(), ConstraintSet.MATCH_CONSTRAINT);
        titleConstraints.connect(dragHandle.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
        titleConstraints.applyTo(top);
        addRow(bottomControls, action1, action2, action3);
        addRow(bottomResize, dragResizeHandle);
        ConstraintSet resizeConstraints = new ConstraintSet();
        resizeConstraints.clone(bottomResize);
        // The lone resize handle loses the start link from addRow and is tied to the end instead,
        // so it sits at the bottom end corner.
        resizeConstraints.clear(dragResizeHandle.getId(), ConstraintSet.START);
        resizeConstraints.connect(dragResizeHandle.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
        resizeConstraints.applyTo(bottomResize);

        RichEditorCustomized editor = new RichEditorCustomized(ctx);
        // ConstraintLayout children need ids, which the check after adding verifies.
        editor.setId(View.generateViewId());
        ConstraintLayout editorContainer = new ConstraintLayout(ctx);
        editorContainer.addView(editor, LayoutUtils.getConstraintLayParam_MATCH_MATCH());
        LayoutUtils.checkConstraintLayoutAddedChildsHaveValidIds(editorContainer);
        middleEditor.addView(editorContainer, LayoutUtils.getLinLayParam_MATCH_MATCH());
        editor.setBackgroundColor(ctx.getResources().getColor(R.color.transparent));
        editor.setEditorFontSize(note.getTEXT_FONT_SIZE());
        editor.setEditorFontColor(note.getFOREGROUND_COLOR());
        editor.updateTextColorGlobalEqual(note.getFOREGROUND_SECONDARY_COLOR());
        editor.updateTextBackgroundColorGlobalEqual(note.getTEXT_BG_HIGHLIGHT_COLOR());
        editor.setHtml(note.getMultilineText());
        // A preview stays read-only even in BIG_EDIT.
        editor.setInputEnabled(!previewOnly && mode == FloatingWindowMode.BIG_EDIT);

        // which view shows in SMALL_VIEW, BIG_VIEW and BIG_EDIT
        visibilityMatrix.entries.add(new VisibilityMatrixTuple("menu", menu, top, true, true, true));
        visibilityMatrix.entries.add(new VisibilityMatrixTuple("pin", pin, top, true, true, true));
        visibilityMatrix.entries.add(new VisibilityMatrixTuple("title", title, top, true, true, true));
        visibilityMatrix.entries.add(new VisibilityMatrixTuple("drag", dragHandle, top, true, true, true));
        visibilityMatrix.entries.add(new VisibilityMatrixTuple("editor", middleEditor, root, true, true, true));
        // The action and resize rows are hidden in SMALL_VIEW and shown at full size; everything
        // added above them shows in all three modes.
        visibilityMatrix.entries.add(new VisibilityMatrixTuple("actions", bottomControls, root, false, true, true));
        visibilityMatrix.entries.add(new VisibilityMatrixTuple("resize", bottomResize, root, false, true, true));
        // Applies the given mode to every entry in the matrix; entries added after this call, like
        // the window's toolbar, get their visibility set by their caller.
        for (VisibilityMatrixTuple tuple : visibilityMatrix.entries) {
            tuple.self.setVisibility(visibilityMatrix.amIVisible_ForMode(tuple.self, mode) ? View.VISIBLE : View.GONE);
        }
        return editor;
    }

    /**
     * Adds the views to the ConstraintLayout in a row from its start, centred vertically.
     */
    private static void addRow(ConstraintLayout row, View... views) {
        for (View view : views) {
            // Fresh ids replace any earlier ones, because ConstraintSet addresses views only by
            // id.
            view.setId(View.generateViewId());
            row.addView(view, LayoutUtils.getConstraintLayParam_WRAP_WRAP());
        }
        LayoutUtils.checkConstraintLayoutAddedChildsHaveValidIds(row);
        ConstraintSet set = new ConstraintSet();
        set.clone(row);
        // Each view's start is chained to the previous view's end and the first to the parent's
        // start; top and bottom both go to the parent, which centres the view vertically. E.g.
        // menu, pin, title, drag line up left to right.
        for (int i = 0; i < views.length; i++) {
            int id = views[i].getId();
            if (i == 0) {
                set.connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
            } else {
                set.connect(id, ConstraintSet.START, views[i - 1].getId(), ConstraintSet.END);
            }
            set.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            set.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        }
        set.applyTo(row);
    }
}
