/*
 * Hosts the main rich-text editor screen of the note keeper. On create it loads the last saved
 * note when nothing else is open, applies colours and font size from the active note or the stored
 * settings, and starts a 2-second loop that pulls text edited in floating windows back into the
 * editor. Buttons and sidebar actions read the editor html asynchronously through getHtmlTruly
 * callbacks and decode it into a FloatingNote, which is then saved, launched as a floating window
 * service, shared or given an alarm. Shared state lives in the DataSetVolatile and
 * DataSetPersistent singletons, and Google Drive sign-in hands a Drive client to
 * DriveServiceHelper.
 */
package com.telmevik.floatingnotekeeper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Duration;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.telmevik.floatingnotekeeper.appdata.CacheTempFilesCleanupHelper;
import com.telmevik.floatingnotekeeper.appdata.DataSetPersistent;
import com.telmevik.floatingnotekeeper.appdata.DataSetVolatile;
import com.telmevik.floatingnotekeeper.appdata.DriveServiceHelper;
import com.telmevik.floatingnotekeeper.appdata.FloatingNote;
import com.telmevik.floatingnotekeeper.appdata.v2.FutureResultRetrievalListener;
import com.telmevik.floatingnotekeeper.appdata.v2.NotAvailableException;
import com.telmevik.floatingnotekeeper.appdata.v2.OnSaveAsyncDataCollection;
import com.telmevik.floatingnotekeeper.converter.ConverterUtil;
import com.telmevik.floatingnotekeeper.customeditorfunctions.CustomEditorFunctionUtil;
import com.telmevik.floatingnotekeeper.customeditorfunctions.RichEditorCustomized;
import com.telmevik.floatingnotekeeper.persistentdatautils.KVFloatingNote;
import com.telmevik.floatingnotekeeper.persistentdatautils.SaveAndLoadUtils;
import com.telmevik.floatingnotekeeper.utils.CReturn;
import com.telmevik.floatingnotekeeper.utils.ColorUtils;
import com.telmevik.floatingnotekeeper.utils.CommonUtils;
import com.telmevik.floatingnotekeeper.view.alarmsettings.AlarmSettingsActivity;
import com.telmevik.floatingnotekeeper.view.faq.FaqActivity;
import com.telmevik.floatingnotekeeper.view.filemanager.FilemngrActivity;
import com.telmevik.floatingnotekeeper.view.floatingsrv.FloatingWindow;
import com.telmevik.floatingnotekeeper.view.floatingsrv.FloatingWindowBeta;
import com.telmevik.floatingnotekeeper.view.floatingsrv.FloatingWindowGamma;
import com.telmevik.floatingnotekeeper.view.info.InfoAboutActivity;
import com.telmevik.floatingnotekeeper.view.premium.OwnPremiumActivity;
import com.telmevik.floatingnotekeeper.view.premium.ShopPremiumActivity;
import com.telmevik.floatingnotekeeper.view.settings.SettingsActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * The main editor activity. It is a ParentSidebarActivity, so sidebar actions such as saving,
 * sharing, alarms and Drive arrive as overridden methods. It also listens for deferred results
 * from OnSaveAsyncDataCollection and for Drive sync state changes; the sync state changes drive
 * the cloud icon.
 */
public class MainActivity
        extends ParentSidebarActivity
        implements FutureResultRetrievalListener, DriveServiceHelper.DriveServiceSyncStatusChangeListener {

    /**
     * Key prefixes for OnSaveAsyncDataCollection entries. Each save appends a random UUID to them.
     * The FUTURE key holds the html that arrives through the async callback, and the FALLBACK key
     * holds the html read synchronously at save time. Only the _DELETED methods read or write
     * these keys.
     */
    private static final String EDITOR_CONTENT_ID_FUTURE = "MainActivity.mEditor.htmlContent_Future";
    private static final String EDITOR_CONTENT_ID_FALLBACK = "MainActivity.mEditor.htmlContent_Fallback";
    private static final boolean SHOW_TOAST_ON_ALARM_NOTE_SAVE_SUCCESSFUL = false;

    /**
     * Length of the window for the double back press in onBackPressed: a second press less than
     * 2000 ms after the first closes the app.
     */
    private static final int BACK_PRESS_TWICE_TO_CLOSE_DURATION_MILLIS = 2 * 1000;
    /**
     * Time of the last back press that showed the hint toast. Its start value of 0 makes the first
     * press always count as a first press, because the current time is far more than 2000 ms past
     * 0.
     */
    private long lastBackPressMillis = 0;

    /**
     * Static, so it outlives a single activity instance. synchronizedHtmlUpdateForce_DELETED sets
     * it to true, and onCreate resets it to false after the restore step. Only
     * onCreateRestoreFromSavedInstance_DELETED reads it, and it skips the restore while the flag
     * is true.
     */
    @Deprecated
    private static boolean skipFallbackOnCreateFromSaveInstanceIfInvokedLater = false;
    /**
     * Checked by the Runnable in doRefreshLoop after each tick. onDestroy sets it to true, and
     * onCreate and onResume set it back to false.
     */
    private boolean stopRefreshLoop = false;



    /**
     * Static and never assigned here, so it keeps Java's default of false.
     * handleSignInIntentResult passes that false to DriveServiceHelper when it sets up the Drive
     * service.
     */
    private static boolean automaticallyStartDriveUpdateLoop;
    /**
     * Base for checked-change listeners. It keeps the activity given to its constructor in a
     * field, so anonymous subclasses can reach the activity without qualifying the outer instance.
     */
    abstract class OnCheckedChangeListener_MA
            implements CompoundButton.OnCheckedChangeListener {
        MainActivity mainActivity;
        public OnCheckedChangeListener_MA(MainActivity mainActivity) {
            this.mainActivity = mainActivity;
        }
    }

    /**
     * Base for the button listeners in onCreate. The start-button subclass writes
     * _lastOpenedFloatingNoteIndex and _lastOpenedFloatingNoteId through the mainActivity field,
     * and the save and start subclasses hand that same activity to the FloatingNote constructor.
     */
    abstract class OnClickListener_MA
            implements View.OnClickListener {
        MainActivity mainActivity;
        public OnClickListener_MA(MainActivity mainActivity) {
            this.mainActivity = mainActivity;
        }
    }

    /**
     * Selects what refreshContent does to the editor text. CLEAR empties the editor, and LOAD_NEW
     * copies the active note. IF_EMPTY fills an empty editor from the last edited text. The
     * LIFEEDIT variant also pulls text from the floating window last started from here.
     * DONT_REFRESH leaves the text alone and only lets the UI part run.
     */
    public enum RefreshOption {
        REFRESH_TEXT_LOAD_NEW_FROM_ACTIVE_NOTE,
        REFRESH_TEXT_FROM_LAST_EDITED_TEXT_IF_EMPTY,
        REFRESH_TEXT_FROM_LAST_EDITED_TEXT_IF_EMPTY_OR_DATA_CHANGED_LIFEEDIT,
        DONT_REFRESH_TEXT,
        REFRESH_TEXT_CLEAR
    }

    private String textHtml = "";
    private void setTextHtml(String arg) {
        textHtml = arg;
    }
    private String getTextHtml() {
        return textHtml;
    }

    /**
     * Slot of the floating window last started from this screen, with sentinels. -2 is the start
     * value and means nothing was started, so refreshContent may fill an empty editor with the
     * last edited text. -3 is set by resetLastOpenedInformationAndLockLiveEditSync and blocks that
     * fill. -1 is treated as slot 0, and 0 or more is a real slot index.
     */
    int _lastOpenedFloatingNoteIndex = -2;
    /**
     * ID of the note started in the slot above. refreshContent copies the slot's text into the
     * editor only when the slot note's getID() equals this string. "null" here is a literal
     * string, set by the reset method.
     */
    String _lastOpenedFloatingNoteId = "null";

    /**
     * Stays null when both attempts to inflate the layout fail and the error screen is shown. That
     * is why onSaveInstanceState and onResume return early, and why refreshContent checks it
     * before touching the text.
     */
    private RichEditorCustomized mEditor;
    private Button buttonNew;
    private Button buttonStart;
    private FloatingActionButton floatingActionButtonSave;
    private FloatingActionButton floatingActionButtonColorpalette;

    private LinearLayout layoutBgColorUnderneathEditor;
    private TextView textViewFilename;
    private ImageView imageViewAlarmOnOffMain;

    /**
     * Filled lazily by initSCOPES_LIST and passed to GoogleAccountCredential.usingOAuth2 in
     * handleSignInIntentResult. It must hold the Drive scope before sign-in completes.
     */
    private List<String> SCOPES_LIST = new ArrayList<>();

    // abort mEditor referencing when activity changes, or refreshes
    private boolean isActive = true;

    /**
     * UUID of the last save read back from the Bundle by the _DELETED restore.
     * onFutureActivityResultPerformed_DELETED accepts only keys that contain it.
     */
    @Deprecated
    private String connectivityUuid = "";
    /**
     * Set at the start of onCreate. onFutureActivityResultPerformed_DELETED discards results that
     * arrive more than 1500 ms after this time.
     */
    @Deprecated
    private long millisStartMainActivity = 0;
    /**
     * Whether this app may draw overlays. buildNewWparamsv8_requestPermission and the polling
     * loops recompute it, and onActivityResult sets it to true once Settings.canDrawOverlays
     * reports so on API 23 and later.
     */
    private boolean permissionIsGranted = false;
    /**
     * Time of the latest overlay permission request. The polling loops give up once 30 000 ms have
     * passed since this value.
     */
    private long askedForPermission = 0;
    /**
     * Request code that lets onActivityResult tell the Google sign-in result apart from other
     * results, such as the overlay settings screen.
     */
    private static final int GOOGLE_SIGN_IN_RESULT_ACTIVITY_CODE = 400;

    private ImageView imageView9CloudSyncStatus;

    /**
     * Maps the DriveServiceHelper state to the cloud icon: NOTHING shows disconnected,
     * INITIALIZE_DONE_FREE shows OK and INITIALIZATION_OR_SYNC_ERROR shows an alert. Any other
     * state falls to the default case.
     */
    @Override
    public void onDriveSyncStatusChanged(DriveServiceHelper.DriveServiceHelperLockStates newState,
                                         boolean changedFromSucessToErrorOrViceVersaBySetupFlag) {
        System.out.println("onDriveSyncStatusChanged : "+newState);
        Drawable arrow = null;
        switch (newState) {
            case NOTHING:
                arrow = ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_cloud_disconnected,null);
                break;
            case INITIALIZE_DONE_FREE:
                arrow = ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_cloud_ok,null);
                break;
            case INITIALIZATION_OR_SYNC_ERROR:
                arrow = ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_cloud_alert,null);
                break;
            // Every state not listed above counts as work in progress and shows the progress icon.
            default:
                arrow = ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_cloud_sync_progress,null);
                break;
        }
        // ResourcesCompat.getDrawable may return null. In that case the current icon is left as it
        // is instead of being cleared.
        if (arrow!=null) {
            imageView9CloudSyncStatus.setImageDrawable(arrow);
        }
    }


    /**
     * Adds the one Drive file scope only while the list is empty. connectWithGoogleDrive and the
     * sign-in path can both call it without adding the scope twice.
     */
    private void initSCOPES_LIST() {
        if (SCOPES_LIST.size() == 0) {
            SCOPES_LIST.add("https://www.googleapis.com/auth/drive.file");
        }
    }

    /**
     * The body is empty, so the call from onCreate leaves the editor unchanged. The restore steps
     * are kept in the _DELETED variant below.
     */
    @Deprecated
    private void onCreateRestoreFromSavedInstance(Bundle savedInstanceState) {

    }

    /**
     * Restores editor html after recreation. It uses the UUID that onSaveInstanceState_b_DELETED
     * put in the Bundle to look up OnSaveAsyncDataCollection.
     */
    @Deprecated
    private void onCreateRestoreFromSavedInstance_DELETED(Bundle savedInstanceState) {
        // rotate screen toleration

        if (savedInstanceState != null) {
            // Skipped while the static flag is set. That flag is set once
            // synchronizedHtmlUpdateForce_DELETED has already written the html.
            if (!skipFallbackOnCreateFromSaveInstanceIfInvokedLater) {
                if (savedInstanceState.containsKey("lastHtmlSaveUUID")) {
                    String ident = savedInstanceState.getString("lastHtmlSaveUUID");
                    connectivityUuid = ident;

                    // Prefers the html from the async callback, because it is read via
                    // getHtmlTruly after decoding.
                    if (OnSaveAsyncDataCollection.get().isFutureResultAvailable(EDITOR_CONTENT_ID_FUTURE + ident)) {
                        try {
                            String retrievedHtml = OnSaveAsyncDataCollection.get().getFutureObjectFrom(EDITOR_CONTENT_ID_FUTURE + ident, true).toString();
                            mEditor.setHtml(retrievedHtml);
                            System.out.println("MainActivity.this.onCreateRestoreFromSavedInstance() \t\t loaded mEditor html from previously saved --- FromFuture");
                        } catch (NotAvailableException e) {
                            e.printStackTrace();
                        }

                    } else if (OnSaveAsyncDataCollection.get().isFutureResultAvailable(EDITOR_CONTENT_ID_FALLBACK + ident)) {
                        try {
                            String retrievedHtml = OnSaveAsyncDataCollection.get().getFutureObjectFrom(EDITOR_CONTENT_ID_FALLBACK + ident, false).toString();
                            mEditor.setHtml(retrievedHtml);
                            System.out.println("MainActivity.this.onCreateRestoreFromSavedInstance() \t\t loaded mEditor html from previously saved --- FromFallback");
                        } catch (NotAvailableException e) {
                            e.printStackTrace();
                        }
                    } else {
                        System.out.println("MainActivity.this.onCreateRestoreFromSavedInstance() \t\t neither ident nor identFB can be found");
                    }
                }

            }
        }
    }


    /**
     * Sets the -3 sentinel and the "null" ID. In refreshContent's LIFEEDIT case, an empty editor
     * then gets neither a slot's text nor the last edited text. This keeps a freshly loaded or
     * cleared note from being overwritten by the refresh loop until a floating window is started
     * again.
     */
    public void resetLastOpenedInformationAndLockLiveEditSync() {
        _lastOpenedFloatingNoteIndex = -3;
        _lastOpenedFloatingNoteId = "null";
    }



    /**
     * Besides the base cleanup, it drops this instance from OnSaveAsyncDataCollection's
     * subscribers and tells its own refresh loop to stop.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        OnSaveAsyncDataCollection.get().unsubscribe(MainActivity.this);

        stopRefreshLoop = true;
    }

    /**
     * Reposts itself every 2000 ms on the main looper. The stop flag is checked after the refresh,
     * so one more refresh runs after it is set. Each instance stops only its own loop.
     */
    private void doRefreshLoop() {
        // refresh by time loop --- not using timer
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Passes false, so each tick only syncs text and does not recolour or re-title the
                // UI every two seconds.
                refreshContent(RefreshOption.REFRESH_TEXT_FROM_LAST_EDITED_TEXT_IF_EMPTY_OR_DATA_CHANGED_LIFEEDIT, false);

                if (!stopRefreshLoop) {
                    doRefreshLoop();
                }
            }
        }, 2000);

    }


    /**
     * Sends the editor html to DataSetVolatile through the update variant, which sets
     * waitOnAsyncHtmlTextReturned so the refresh loop does not fill the editor meanwhile. isActive
     * is cleared right after the request. If the callback then finds this same instance
     * registered, it skips the editor; if a recreated instance is registered, its editor receives
     * the html.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mEditor == null) {
            return; // the error screen shows, without the editor
        }

        System.out.println("MainActivity.this.onSaveInstanceState() \t\t starting to save stuff");
        onSaveInstanceState_b(outState);

        storeHtmlBeforeChangingActivitySetLastEditedTextVolatile(true);
        
        isActive = false;
    }

    /**
     * The body is empty, so onSaveInstanceState writes nothing extra into the Bundle.
     */
    @Deprecated
    protected void onSaveInstanceState_b(Bundle outState) {

    }

    /**
     * Saves the editor html under a fresh UUID in two forms. It first clears all earlier entries,
     * then registers an empty FUTURE key for the async getHtmlTruly result and stores the
     * synchronous getHtml result at once under the FALLBACK key. Finally it puts the UUID into the
     * Bundle, so the restore can find both forms.
     */
    @Deprecated
    protected void onSaveInstanceState_b_DELETED(Bundle outState) {
        // rotate toleration

        OnSaveAsyncDataCollection.get().flushClearAll();
        String lastHtmlSaveUUID = UUID.randomUUID().toString();

        ValueCallback<String> mEditorContentGetURLencodedHTMLAsync_callback = new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // The UUID is captured from the enclosing method, so the result lands under the
                // same key that was registered empty below.
                final String keyUUID = lastHtmlSaveUUID;
                final String method_html_RefValue = CustomEditorFunctionUtil.decodeHtml(value);

                // async callback store result
                OnSaveAsyncDataCollection.get()
                        .addFutureToKey(EDITOR_CONTENT_ID_FUTURE + keyUUID, method_html_RefValue);

            }
        };
        OnSaveAsyncDataCollection.get()
                .addKeyEmpty(EDITOR_CONTENT_ID_FUTURE + lastHtmlSaveUUID);
        // async commit future
        mEditor.getHtmlTruly(mEditorContentGetURLencodedHTMLAsync_callback);

        OnSaveAsyncDataCollection.get()
                .addKeyAndObjectImmediately(EDITOR_CONTENT_ID_FALLBACK + lastHtmlSaveUUID, mEditor.getHtml());

        // save reference id to load the above on rotation/reload
        outState.putString("lastHtmlSaveUUID", lastHtmlSaveUUID);

        System.out.println("MainActivity.this.onSaveInstanceState() \t\t saved mEditor html (true sync)");
    }


    /**
     * Handles data shared into the app. For ACTION_SEND, plain text types such as "text/plain" are
     * loaded as a new note, while "text/html" and non-text types only show an error toast.
     * ACTION_MAIN is ignored, any other non-null action shows the toast and a null action does
     * nothing. The error message ends in the type and a closing bracket; for "image/png" it reads
     * "... image/png) (ACTION_SEND)".
     */
    private void onCreateDataReceiveInstance(Bundle savedInstanceState) {
        Intent intent = getIntent();

        String action = intent.getAction();
        String type = intent.getType();

        String errmsg = getResources().getString(R.string.toast_unable_to_use_send_data_receiver) + " " + type + ")";

        if (action != null && action.equals(Intent.ACTION_SEND) && type != null) {
            if (type.startsWith("text/")) {
                if (type.equals("text/html")) {

                    // rich text object is not supported.
                    CommonUtils.showToast(errmsg + " (ACTION_SEND)", CommonUtils.ERR_RED, this);
                } else {
                    handleSendText(intent);
                }
            } else {
                // this might be a file or some other data.
                // not supported by now.
                CommonUtils.showToast(errmsg + " (ACTION_SEND)", CommonUtils.ERR_RED, this);
            }

        } else if (action != null && action.equals(Intent.ACTION_MAIN)) {
            // this happens when pressing the back to main layout button for example
            // just ignore it since main view will recover itself anyways.
            System.out.println("This intent action (Intent.ACTION_MAIN) happens when pressing the back to main layout button for example. Just ignore it since main view will recover itself anyways.");
        } else {
            // not supported data input received.
            if (action != null) CommonUtils.showToast(errmsg + " (" + action.toUpperCase() + ")", CommonUtils.ERR_RED, this);
        }
    }

    /**
     * Only acts when EXTRA_TEXT is present. It clears the current note first, so the shared text
     * never overwrites the loaded file when saved. The text is html-escaped, so "a<b" shows as
     * literal text instead of as a tag.
     */
    void handleSendText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            // clear note identifier: user sends "new" plaintext that is to be interpreted as a new note
            clearAndNewFile();
            // set html content from the plaintext
            mEditor.setHtml(TextUtils.htmlEncode(sharedText));
        }
    }

    /**
     * Builds the editor screen. The order matters: the layout must inflate before any view lookup;
     * colours and the last note load before the share intent is handled; and the refresh loop and
     * listeners start last. A 1-second delayed pass repeats the colour and note loading after the
     * first-start settings are loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActive = true; // set to false in onSaveInstanceState
        stopRefreshLoop = false;

        // Subscribes for deferred results. onDestroy unsubscribes the same instance.
        OnSaveAsyncDataCollection.get().subscribeActivityForFutureResult(this);

        millisStartMainActivity = System.currentTimeMillis();

        // On the first inflate failure it waits 500 ms and tries again. When the second attempt
        // also fails, the error screen replaces the editor and onCreate returns before mEditor is
        // assigned, which the later null checks rely on.
        try {
            setContentView(R.layout.activity_main);
        } catch (Throwable e) {
            System.err.println("Maybe emulator or quickrun is to fast to load XML porperly...? " + e.getMessage() + "\nRetry.");
            Thread.yield();
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {

            }
            try {
                setContentView(R.layout.activity_main);
            } catch (Throwable ex) {
                handleWebviewMissingErrorViewOnCreate(savedInstanceState, ex);
                return;
            }
        }

        initBilling();

        // Navbar
        _onCreateNavbar(savedInstanceState);


        // Headline
        textViewFilename = findViewById(R.id.textViewFilenameHeadline);
        imageView9CloudSyncStatus = findViewById(R.id.imageView9CloudSyncStatus);

        // Topbuttons
        buttonNew = findViewById(R.id.buttonNewFile);

        // Editor
        mEditor = findViewById(R.id.editor);
        buttonStart = findViewById(R.id.buttonStartFloat);
        floatingActionButtonSave = findViewById(R.id.floatingActionButtonSave);
        floatingActionButtonColorpalette = findViewById(R.id.floatingActionButtonColorpalette);

        layoutBgColorUnderneathEditor = findViewById(R.id.layoutBgColorUnderneathEditor);

        imageViewAlarmOnOffMain = findViewById(R.id.imageViewAlarmOnOffMain);

        // set last color settings
        int BG_LAST_COLOR = DataSetPersistent.get().getLastBackgroundColorSetting();
        int FG_LAST_COLOR = DataSetPersistent.get().getLastForegroundColorSetting();
        int FGs_LAST_COLOR = DataSetPersistent.get().getLastForegroundSecondaryColorSetting();
        int TXTBGH_LAST_COLOR = DataSetPersistent.get().getLastTextBackgroundHighlightColorSetting();

        // A note that is active in DataSetVolatile overrides the four persisted colours, so the
        // editor shows the note's own look.
        if (DataSetVolatile.get().getActiveFloatingNote(true) != null) {
            BG_LAST_COLOR = DataSetVolatile.get().getActiveFloatingNote().getBACKGROUND_COLOR();
            FG_LAST_COLOR = DataSetVolatile.get().getActiveFloatingNote().getFOREGROUND_COLOR();
            FGs_LAST_COLOR = DataSetVolatile.get().getActiveFloatingNote().getFOREGROUND_SECONDARY_COLOR();
            TXTBGH_LAST_COLOR = DataSetVolatile.get().getActiveFloatingNote().getTEXT_BG_HIGHLIGHT_COLOR();
        }

        floatingActionButtonColorpalette.setBackgroundTintList(ColorStateList.valueOf(BG_LAST_COLOR));
        floatingActionButtonColorpalette.setColorFilter(FG_LAST_COLOR);

        System.out.println("Color palette updated: { bg: " + BG_LAST_COLOR + " , fg: " + FG_LAST_COLOR + " }");

        // load last opened note
        String lastloaded = DataSetPersistent.get().getLastSavedFile();
        // The last saved file is loaded only on a fresh start: no saved state, no file already
        // loaded, no last edited text and no active note. Returning from another screen or a
        // floating window therefore keeps the current content.
        if (lastloaded != null) {
            if (!lastloaded.trim().equals("")) {

                if ((savedInstanceState == null)
                        && (DataSetVolatile.get().getCurrentlyLoadedFilename() == null)
                        && ((DataSetVolatile.get().getLastEditedTextVolatile() == null) || (DataSetVolatile.get().getLastEditedTextVolatile().trim().equals("")))
                        && (DataSetVolatile.get().getActiveFloatingNote(true) == null)
                        ) {

                    try {
                        KVFloatingNote note = SaveAndLoadUtils.loadNote(MainActivity.this, lastloaded);
                        // prevent LiveEdit and set current selected index
                        resetLastOpenedInformationAndLockLiveEditSync();
                        DataSetVolatile.get().storeFloatingNoteObjectForIndex(note.note,
                                                                              DataSetVolatile.get()
                                                                                             .getSelectedIndex());
                        DataSetVolatile.get().setCurrentlyLoadedFilename(note.key);

                        refreshContent(RefreshOption.REFRESH_TEXT_LOAD_NEW_FROM_ACTIVE_NOTE, true);


                        // Length of the text kept for the log line. A 40-character text gives 29,
                        // a 5-character text gives 4, and a 1-character text gives 1.
                        int ci = note.note.getMultilineText().length() - 1;
                        if (ci<1) {ci = 1;}
                        if (note.note.getMultilineText().length() > 30) {ci=29; }
                        System.out.println("Loaded last saved note instead of empty text: { lastfilepath: "+ lastloaded+" , content_short: "+ note.note.getMultilineText().substring(0, ci) +" }");

                    } catch (Error e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }
        }

        // Font size in sp comes from the active note when there is one, otherwise from the last
        // editor setting.
        int FONT_SIZE_AS_SP = (DataSetVolatile.get().getActiveFloatingNote(true) != null) ? (DataSetVolatile.get().getActiveFloatingNote().getTEXT_FONT_SIZE())
                : (DataSetPersistent.get().getLastEditorFontSize());
        mEditor.setEditorFontSize(FONT_SIZE_AS_SP);
        System.out.println("Settings font size to : " + FONT_SIZE_AS_SP);


        // The editor itself is made transparent further down, so this gradient layout behind it
        // forms the visible note background.
        layoutBgColorUnderneathEditor.setBackground(createGradientBgFromColorsetting(BG_LAST_COLOR));
        layoutBgColorUnderneathEditor.invalidate();

        mEditor.setEditorFontColor(FG_LAST_COLOR);

        // Applies the secondary text colour and the text highlight colour across the whole editor
        // content.
        mEditor.updateTextColorGlobalEqual(FGs_LAST_COLOR);
        mEditor.updateTextBackgroundColorGlobalEqual(TXTBGH_LAST_COLOR);

        mEditor.invalidate();


        System.out.println("Background color gradient updated: { bg: " + BG_LAST_COLOR + " , +-some% }");
        System.out.println("Foreground text color updated: { fg: " + FG_LAST_COLOR + " }");




        showAlarmImageIconIfThisNoteHasStoredAlarm();

        SaveAndLoadUtils.initializeRepoHashtableForOldFilesOnce(this);
        
        // Registers this instance, so async html callbacks can reach the current editor through
        // DataSetVolatile.getMainActivity even after a recreation.
        DataSetVolatile.get().registerMainActivity(this);
        
        // load first start settings if needed, delayed by 1 sec
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The loaded flag is set whether or not tryLoadFirstStartSettings succeeded, so
                // the load is not tried again during this app start.
                if (!DataSetPersistent.get().getLoadedFirstStartSettings()) {
                    System.out.println("tryload...");
                    DataSetPersistent.get().tryLoadFirstStartSettings(MainActivity.this, SaveAndLoadUtils.SETTINGS_FILEPATH);
                    DataSetPersistent.get().setLoadedFirstStartSettings(true);
                }
                System.out.println("tryload done");

                // isFirsttimeVisitor clears and saves the first-time flag when it returns true, so
                // the welcome shows once. The release notes are checked only when the welcome is
                // not shown.
                if (isFirsttimeVisitor()) {
                    showFirsttimeVisitorMessage();
                } else if (hasNotAlreadyViewedLatestReleaseNotes()) {
                    showLatestReleaseNotes();
                }

                // delete cache files that are not tracked by any floating note
                CacheTempFilesCleanupHelper.getINSTANCE().deleteForgottenCacheFiles(
                        MainActivity.this
                );



                // set last color settings
                int BG_LAST_COLOR = DataSetPersistent.get().getLastBackgroundColorSetting();
                int FG_LAST_COLOR = DataSetPersistent.get().getLastForegroundColorSetting();
                int FGs_LAST_COLOR = DataSetPersistent.get().getLastForegroundSecondaryColorSetting();
                int TXTBGH_LAST_COLOR = DataSetPersistent.get().getLastTextBackgroundHighlightColorSetting();

                if (DataSetVolatile.get().getActiveFloatingNote(true) != null) {
                    BG_LAST_COLOR = DataSetVolatile.get().getActiveFloatingNote().getBACKGROUND_COLOR();
                    FG_LAST_COLOR = DataSetVolatile.get().getActiveFloatingNote().getFOREGROUND_COLOR();
                    FGs_LAST_COLOR = DataSetVolatile.get().getActiveFloatingNote().getFOREGROUND_SECONDARY_COLOR();
                    TXTBGH_LAST_COLOR = DataSetVolatile.get().getActiveFloatingNote().getTEXT_BG_HIGHLIGHT_COLOR();
                }

                floatingActionButtonColorpalette.setBackgroundTintList(ColorStateList.valueOf(BG_LAST_COLOR));
                floatingActionButtonColorpalette.setColorFilter(FG_LAST_COLOR);

                System.out.println("Color palette updated: { bg: " + BG_LAST_COLOR + " , fg: " + FG_LAST_COLOR + " }");

                // load last opened note
                String lastloaded = DataSetPersistent.get().getLastSavedFile();
                if (lastloaded != null) {
                    if (!lastloaded.trim().equals("")) {

                        // Uses onCreate's savedInstanceState. If the first pass already loaded a
                        // file, getCurrentlyLoadedFilename is no longer null and this second load
                        // is skipped.
                        if ((savedInstanceState == null)
                                && (DataSetVolatile.get().getCurrentlyLoadedFilename() == null)
                                && ((DataSetVolatile.get().getLastEditedTextVolatile() == null) || (DataSetVolatile.get().getLastEditedTextVolatile().trim().equals("")))
                                && (DataSetVolatile.get().getActiveFloatingNote(true) == null)
                                ) {

                            try {
                                KVFloatingNote note = SaveAndLoadUtils.loadNote(MainActivity.this, lastloaded);

                                // prevent LiveEdit
                                resetLastOpenedInformationAndLockLiveEditSync();
                                DataSetVolatile.get().storeFloatingNoteObjectForIndex(note.note,
                                                                                      DataSetVolatile.get()
                                                                                                     .getSelectedIndex());

                                DataSetVolatile.get().setCurrentlyLoadedFilename(note.key);

                                refreshContent(RefreshOption.REFRESH_TEXT_LOAD_NEW_FROM_ACTIVE_NOTE, true);

                                // Log excerpt length. A text of 8 characters gives 7, and a text
                                // of 100 characters gives 30.
                                int ci = (note.note.getMultilineText().length()< 10) ? (note.note.getMultilineText().length()-1) : (30);
                                System.out.println("Loaded last saved note instead of empty text: { lastfilepath: "+ lastloaded+" , content_short: "+ note.note.getMultilineText().substring(0, ci) +" }");

                            } catch (Error e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }

                int FONT_SIZE_AS_SP = (DataSetVolatile.get().getActiveFloatingNote(true) != null) ? (DataSetVolatile.get().getActiveFloatingNote().getTEXT_FONT_SIZE())
                        : (DataSetPersistent.get().getLastEditorFontSize());
                mEditor.setEditorFontSize(FONT_SIZE_AS_SP);
                System.out.println("Settings font size to : " + FONT_SIZE_AS_SP);



                layoutBgColorUnderneathEditor.setBackground(createGradientBgFromColorsetting(BG_LAST_COLOR));
                layoutBgColorUnderneathEditor.invalidate();

                mEditor.setEditorFontColor(FG_LAST_COLOR);

                mEditor.updateTextColorGlobalEqual(FGs_LAST_COLOR);
                mEditor.updateTextBackgroundColorGlobalEqual(TXTBGH_LAST_COLOR);
                mEditor.invalidate();

                System.out.println("Background color gradient updated: { bg: " + BG_LAST_COLOR + " , +-some% }");
                System.out.println("Foreground text color updated: { fg: " + FG_LAST_COLOR + " }");


                showAlarmImageIconIfThisNoteHasStoredAlarm();


                // Reconnects Drive only when setup was confirmed at an earlier sign-in and only
                // once per app start. Marking it done before the request means a recreated
                // MainActivity does not start a second sign-in.
                if (DataSetPersistent.get().getIsGoogleDriveUsageSetUp()) {
                    if (DataSetVolatile.get().getIsGoogleDriveUsageSetupFirstForThisAppstart()) {
                        DataSetVolatile.get().markAsDoneGoogleDriveUsageSetupFirstForThisAppstart();
                        // new state not locked, will invoke google account -> drive connect here
                        requestGoogleDriveSignIn();
                    }
                }

                // listen to drive sync status
                DriveServiceHelper.getINSTANCE().subscribeForSyncStatusChange(MainActivity.this);

            }
        }, 1000);


        // Runs the restore and then clears the static skip flag, so the next recreation restores
        // again unless a forced update sets the flag anew.
        onCreateRestoreFromSavedInstance(savedInstanceState);
        skipFallbackOnCreateFromSaveInstanceIfInvokedLater = false;


        onCreateDataReceiveInstance(savedInstanceState);


        // The flag is read as the string "true" or "false". When the key is missing the default is
        // "false", so the editor is only overwritten with the last edited text when the key is
        // present and true.
        if (savedInstanceState != null) {
            boolean doReloadLastSavedStore = Boolean.parseBoolean(
                    savedInstanceState.getString("reloadFromLastStore", "false")
            );

            if (doReloadLastSavedStore) {
                mEditor.setHtml(DataSetVolatile.get().getLastEditedTextVolatile());
                System.out.println("****************************\n\nset text onCreate() to: "+ DataSetVolatile.get().getLastEditedTextVolatile() +"\n\n**************************************");

            }
        }

        // Each instance starts its own loop, which its own stopRefreshLoop flag ends.
        doRefreshLoop();

        int FONT_SIZE_AS_SP2 = (DataSetVolatile.get().getActiveFloatingNote(true) != null) ? (DataSetVolatile.get().getActiveFloatingNote().getTEXT_FONT_SIZE())
                : (DataSetPersistent.get().getLastEditorFontSize());
        mEditor.setEditorFontSize(FONT_SIZE_AS_SP2);
        System.out.println("Settings font size to : " + FONT_SIZE_AS_SP2);


        // isInputTextFieldDefault compares the editor html against this same string.
        mEditor.setPlaceholder(getResources().getString(R.string.default_text));

        mEditor.setInputEnabled(true);

        // Transparent, so the gradient on layoutBgColorUnderneathEditor shows through.
        mEditor.setBackgroundColor(this.getResources().getColor(R.color.transparent));

        CustomEditorFunctionUtil.registerRicheditorImagebuttonFunctions(this, mEditor, this);
        CustomEditorFunctionUtil.blinkImageArrow(this, mEditor, this);

        // openSettingsView first sends the editor html to DataSetVolatile, so the text survives
        // while the settings screen is open.
        floatingActionButtonColorpalette.setOnClickListener(new OnClickListener_MA(this) {
            @Override
            public void onClick(View v) {
                openSettingsView();
            }
        });

        // Save flow: onClick asks the editor for its html, the callback decodes it into a
        // FloatingNote and copies values from the active note when there is one, and
        // everythingLikeBefore writes the file.
        floatingActionButtonSave.setOnClickListener(new OnClickListener_MA(MainActivity.this) {

            // Saves the note. Empty text and a lone "\n" are rejected with a toast. A note without
            // a loaded filename gets a name built from its first 15 plain-text characters, which
            // transformFilenameToGuaranteedNewFilename then makes unique; an already loaded file
            // keeps its name.
            private void everythingLikeBefore(final FloatingNote note) {
                String content = note.getMultilineText();

                if ((content != null) && (!content.equals("")) && (!content.equals("\n"))) {

                    boolean isNewFile = false;

                    String filename = DataSetVolatile.get().getCurrentlyLoadedFilename();
                    if (filename == null) {
                        // filename is set to some generated string (filename without extension)
                        filename = ConverterUtil.convertTitleMax15FirstCharactersFromMultilinePlaintext(
                                ConverterUtil.convertHtmlStringToMultiplinePlaintext(content)
                        );
                        // flag
                        isNewFile = true;
                    } else {
                        // keep the already loaded filename
                        isNewFile = false;
                    }

                    if (isNewFile) {
                        filename = SaveAndLoadUtils.transformFilenameToGuaranteedNewFilename(MainActivity.this, filename);
                    }

                    // DO SAVE
                    CReturn<Boolean> cr = SaveAndLoadUtils.saveNote(
                            MainActivity.this,
                            filename,
                            note
                    );

                    // A success with the value true records the file as loaded, shows its title
                    // and stores it as the file to reopen on the next start. A success with false
                    // carries a reason code in cr.message, and a failure means saving threw.
                    if (cr.success && cr.value) {
                        // old or newfile -> must not find conflicts

                        DataSetVolatile.get().setCurrentlyLoadedFilename(filename);
                        // Strips ".fnt" and ".txt" for display, so "shop.fnt" shows as "shop".
                        String title = filename.replace(".fnt", "").replace(".txt", "");
                        textViewFilename.setText(title);

                        CommonUtils.showToast(getResources().getString(R.string.toast_saved) + ": " + filename.replace(".fnt", "") + "", CommonUtils.OK_GREEN, MainActivity.this);

                        // save last selected file for autoopen on start
                        DataSetPersistent.get().setLastSavedLoadedUsedFile(filename);
                        DataSetPersistent.get().saveStartSettings(MainActivity.this, SaveAndLoadUtils.SETTINGS_FILEPATH);
                    } else if (cr.success && !cr.value) {

                        int msgid = 0;

                        // First maps the reason constants from SaveAndLoadUtils to a local code: 1
                        // means no filename, 0 means empty content, 2 means the freemium file
                        // limit and -1 means anything else. The second switch turns that code into
                        // the toast text.
                        switch (cr.message) {
                            case SaveAndLoadUtils.EMPTY_FILENAME:
                                msgid = 1;
                                break;

                            case SaveAndLoadUtils.EMPTY_CONTENT:
                                msgid = 0;
                                break;

                            case SaveAndLoadUtils.FILE_LIMIT_FREEMIUM_REACHED:
                                msgid = 2;
                                break;

                            default:
                                msgid = -1;
                        }

                        String msg = "";

                        switch (msgid) {
                            case 0:
                                msg = getResources().getString(R.string.toast_nothing2save);
                                break;
                            case 1:
                                msg = getResources().getString(R.string.toast_no_filename);
                                break;
                            case 2:
                                // The freemium message puts SaveAndLoadUtils.FREEMIUM_FILE_LIMIT
                                // between its two halves.
                                msg = getResources().getString(R.string.toast_freemium_fileslots_reached)+" "+SaveAndLoadUtils.FREEMIUM_FILE_LIMIT+" "+getResources().getString(R.string.toast_freemium_fileslots_reached2);
                                break;
                            default:
                                msg = getResources().getString(R.string.toast_try_later);
                        }

                        CommonUtils.showToast(msg, CommonUtils.ERR_RED, MainActivity.this);
                    } else if (!cr.success) {
                        // exception
                        System.err.println("EXCEPTION ? : " + cr.message);
                        CommonUtils.showToast(getResources().getString(R.string.toast_try_later), CommonUtils.ERR_RED, MainActivity.this);
                    }
                } else {
                    CommonUtils.showToast(getResources().getString(R.string.toast_nothing2save), CommonUtils.ERR_RED, MainActivity.this);
                }
            }

            @Override
            public void onClick(View v) {

                // Captured so the callback, which runs later, can pass the activity to the
                // FloatingNote constructor and to the premium check.
                final MainActivity mainActivityThis = mainActivity;

                ValueCallback<String> mEditorContentGetURLencodedHTMLAsync_callback = new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        final String method_html_RefValue = CustomEditorFunctionUtil.decodeHtml(value);

                        final FloatingNote originalNote = DataSetVolatile.get().getActiveFloatingNote(true);
                        // The second argument is the result of the premium check with false passed
                        // as the flag.
                        final FloatingNote note = new FloatingNote(method_html_RefValue, checkBoxStyle(mainActivityThis, false), mainActivityThis);

                        if (originalNote != null) {
                            // saving - must store originals on some values changed by active linked running notes
                            note.adaptFromExistingSavedSelfSnapshot(originalNote);
                        } else {
                            // example: new file -> keep standard values
                        }

                        everythingLikeBefore(note);
                    }
                };


                mEditor.getHtmlTruly(mEditorContentGetURLencodedHTMLAsync_callback);

                Thread.yield();
            }
        });

        // Start flow: onClick fetches the editor html, builds a FloatingNote the same way the save
        // button does and hands it to everythingLikeBefore. That method picks a free window slot,
        // stores the note there and starts the matching floating window service.
        buttonStart.setOnClickListener(new OnClickListener_MA(MainActivity.this) {

            private void everythingLikeBefore(final FloatingNote note) {

                // A value of 0 or more is a free slot. -1 means the freemium limit of running
                // notes is reached, and -2 means no slot is usable without an open note.
                final int mNotificationId = DataSetVolatile.get().getFreeFloatingWindowNumberOrZERO();
                // The note is stored in its slot before the service starts.
                if (mNotificationId >= 0) {
                    // remember last highest content of floating note slot
                    DataSetVolatile.get().storeFloatingNoteObjectForIndex(note,
                                                                          mNotificationId);
                }

                switch (mNotificationId) {
                    case -2:
                        // [not supported] support info for user because he has not opened a note with inactive floating window
                        break;
                    case -1:
                        // [not supported] support info for user because he has too many (freemium)
                        CommonUtils.showToast(getResources().getString(R.string.toast_freemium_only_one_note), CommonUtils.GRAY_SHORT, MainActivity.this);

                        break;
                    default:
                        Intent mainservice = null;

                        // Slots 0, 1 and 2 each have their own service class. Any higher index
                        // falls back to the first class.
                        switch (mNotificationId) {
                            case 0:
                                mainservice = new Intent(MainActivity.this, FloatingWindow.class);
                                break;
                            case 1:
                                mainservice = new Intent(MainActivity.this, FloatingWindowBeta.class);
                                break;
                            case 2:
                                mainservice = new Intent(MainActivity.this, FloatingWindowGamma.class);
                                break;
                            default:
                                System.out.println("fallback for unknown index " + mNotificationId + " just invoking FloatingWindow (alpha) again. if it is already present android should deny a second instance...");
                                mainservice = new Intent(MainActivity.this, FloatingWindow.class);

                        }

                        System.out.println("try to open a new floating window. (" + mNotificationId + ")");

                        try {
                            final int sdk_version = Build.VERSION.SDK_INT;
                            DataSetVolatile.get().setAndroidOS(sdk_version);

                            // From API 23 on, drawing over other apps needs the overlay
                            // permission. The request opens the system settings screen, and the
                            // loop below waits for it to be granted.
                            if (sdk_version >= Build.VERSION_CODES.M) {
                                // Marshmallow, this is necessary code for asking permission for drawing over other apps on api 23 / 6.0 / Marshmallow devices
                                // if these devices are not the focus of the project it could change to any higher api level >= 23 (6.0)
                                System.out.println("ask for permission on android... [v" + sdk_version + "]");
                                // Recorded before the request, so the 30-second limit counts time
                                // spent on the settings screen.
                                askedForPermission = System.currentTimeMillis();

                                buildNewWparamsv8_requestPermission();

                                // Polls every 333 ms on the current thread until either check
                                // reports the overlay permission. Once 30 000 ms have passed since
                                // the request, this activity finishes and no window starts.
                                while (!permissionIsGranted) {
                                    Thread.sleep(333);
                                    Thread.yield();

                                    if (!(System.currentTimeMillis() - askedForPermission < 30 * 1000)) {
                                        System.err.println("timeout while asking for permission.");

                                        finish(); // close this activity without result since timeout
                                        return;
                                    }

                                    // Either check passing counts as granted. The loop then ends
                                    // and the window is started.
                                    permissionIsGranted = (checkSelfPermission(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                                            == PackageManager.PERMISSION_GRANTED) || Settings.canDrawOverlays(
                                            MainActivity.this);
                                    System.out.println(permissionIsGranted);
                                }
                                System.out.println(
                                        "successfully granted permission (manage overlay OR can draw overlay)."
                                );
                            }

                            // API 26 and later need startForegroundService for a service started
                            // from the background. Both branches record the slot and note ID
                            // first, so the refresh loop can pull that window's edits back into
                            // the editor.
                            if (sdk_version >= 26) {
                                System.out.println(
                                        "MainActivity: try to open a new floating window on android 8++... [v" +
                                                sdk_version +
                                                "] , noteIndex[" +
                                                mNotificationId +
                                                "] , noteId[" +
                                                note.getID() +
                                                "]"
                                );

                                mainActivity._lastOpenedFloatingNoteIndex = mNotificationId;
                                mainActivity._lastOpenedFloatingNoteId = note.getID();

                                startAndroid8Service(mainservice);
                                // After the service starts, a hint about a scheduled time-of-day
                                // alarm is shown, and a minutes-after-start alarm is scheduled for
                                // the note.
                                showHintDuringNoteStartupForAlarmDateNotes(note, mNotificationId);
                                startAlarmForRunningNoteStartup(note, mNotificationId);
                            } else if (sdk_version == 25) {
                                System.out.println(
                                        "MainActivity: try to open a new floating window on android 7.1 [v" +
                                                sdk_version +
                                                "] , noteIndex[" +
                                                mNotificationId +
                                                "] , noteId[" +
                                                note.getID() +
                                                "]"
                                );

                                mainActivity._lastOpenedFloatingNoteIndex = mNotificationId;
                                mainActivity._lastOpenedFloatingNoteId = note.getID();

                                startAndroidService(mainservice);
                                showHintDuringNoteStartupForAlarmDateNotes(note, mNotificationId);
                                startAlarmForRunningNoteStartup(note, mNotificationId);
                            } else if (sdk_version <= 24) {
                                System.out.println(
                                        "MainActivity: try to open a new floating window on android 7.0 to 5.0 [v" +
                                                sdk_version +
                                                "] , noteIndex[" +
                                                mNotificationId +
                                                "] , noteId[" +
                                                note.getID() +
                                                "]"
                                );

                                mainActivity._lastOpenedFloatingNoteIndex = mNotificationId;
                                mainActivity._lastOpenedFloatingNoteId = note.getID();

                                startAndroidService(mainservice);
                                showHintDuringNoteStartupForAlarmDateNotes(note, mNotificationId);
                                startAlarmForRunningNoteStartup(note, mNotificationId);
                            } else {
                                System.out.println(
                                        "MainActivity: unknown android os [v" +
                                                sdk_version +
                                                "] , noteIndex[" +
                                                mNotificationId +
                                                "] , noteId[" +
                                                note.getID() +
                                                "]"
                                );
                            }

                        } catch (Exception e) {

                            System.err.println("MainActivity: error: " + e.getMessage());
                        }
                }
            }

            @Override
            public void onClick(View v) {


                final MainActivity mainActivityThis = mainActivity;

                ValueCallback<String> mEditorContentGetURLencodedHTMLAsync_callback = new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        final String method_html_RefValue = CustomEditorFunctionUtil.decodeHtml(value);

                        final FloatingNote originalNote = DataSetVolatile.get().getActiveFloatingNote(true);

                        final FloatingNote note = new FloatingNote(method_html_RefValue, checkBoxStyle(mainActivityThis, false), mainActivityThis);

                        if (originalNote != null) {
                            // saving - must store originals on some values changed by active linked running notes
                            note.adaptFromExistingSavedSelfSnapshot(originalNote);
                        } else {
                            // example: new file -> keep standard values
                        }

                        everythingLikeBefore(note);
                    }
                };

                mEditor.getHtmlTruly(mEditorContentGetURLencodedHTMLAsync_callback);

                Thread.yield();
            }
        });

        // Clears the editor and forgets the loaded file, so the next save creates a new file.
        buttonNew.setOnClickListener(new OnClickListener_MA(MainActivity.this) {
            @Override
            public void onClick(View v) {

                clearAndNewFile();
            }
        });
    }

    /**
     * Shown when the layout holding the editor cannot be inflated twice in a row. The visible
     * message holds the exception's simple class name and message, plus its cause if there is one.
     * A fuller report is prepared for the mail button, and a second button opens the store page of
     * the system WebView.
     */
    private void handleWebviewMissingErrorViewOnCreate(Bundle savedInstanceState, Throwable ex) {
        setContentView(R.layout.content_error_main_layout_failed);

        Button mButtonUpdateWebviewPlaystoreLink = findViewById(R.id.buttonUpdateWebviewPlaystoreLink);
        FloatingActionButton mFloatingActionButtonMailX = findViewById(R.id.floatingActionButtonMailX);
        TextView mTextViewMessage2 = findViewById(R.id.textViewMessage2);


        String fnistring = ex.getClass().getSimpleName()+" "+ex.getLocalizedMessage();



        String moreinfo_err_part_causedBy = "";
        if(ex.getCause()!=null) {
            moreinfo_err_part_causedBy = "\ncaused by "+ex.getCause().getClass().getSimpleName()+" "+ex.getCause().getLocalizedMessage();
            fnistring += moreinfo_err_part_causedBy;
        }

        // The report starts with the full class name and message, followed by one line per stack
        // frame in the form class.method:lineN.
        String moreinfo_err_part_topTrace = "ERR: "+ex.getClass().getName()+" "+ex.getMessage()+"\n";
        StackTraceElement[] topTrace = ex.getStackTrace();
        int iter_ = 0;
        final int UPPER_LIMIT_I_TRACES = 50;
        for (StackTraceElement se : topTrace) {
            moreinfo_err_part_topTrace+= se.getClassName()+"."+se.getMethodName()+":line"+se.getLineNumber()+"\n";
            iter_++;
            // Caps the trace at 50 frames. An exception with 120 frames contributes 50 lines, and
            // its cause adds at most 50 more.
            if(iter_>=UPPER_LIMIT_I_TRACES) {
                break;
            }
        }
        // The cause's trace is appended with its own counter, so it also gets up to 50 frames.
        if(ex.getCause()!=null) {
            moreinfo_err_part_topTrace += "caused by ERR: "+ex.getCause().getClass().getName()+" "+ex.getCause().getMessage()+"\n";
            StackTraceElement[] topTraceCaused = ex.getCause().getStackTrace();
            int iter_cause = 0;
            for (StackTraceElement se : topTraceCaused) {
                moreinfo_err_part_topTrace+= se.getClassName()+"."+se.getMethodName()+":line"+se.getLineNumber()+"\n";
                iter_cause++;
                if(iter_cause>=UPPER_LIMIT_I_TRACES) {
                    break;
                }
            }
        }
        final String REPORT_ALL_ERRINFO = moreinfo_err_part_topTrace;



        mTextViewMessage2.setText(fnistring);




        final String MAIL_TO_URL_BODY_C = "Hello Sam, \nThe app Floating Notekeeper crashes when starting. Error-Report:\n========================================\n"+REPORT_ALL_ERRINFO;



        mFloatingActionButtonMailX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a mailto URI to the address in the mail string resource, with the subject
                // and the report body as query parts. It is opened with ACTION_VIEW, so any mail
                // app that handles mailto can take it.
                String uriText =
                        "mailto:" + getResources().getString(R.string.mail) +
                                "?subject=" + encode("ERROR when starting Floating Notekeeper v")
                                +"3.4.1"+     "&body=" + encode(MAIL_TO_URL_BODY_C);

                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                // Opens the target in a new document task with no history, so returning does not
                // land back on a half-started screen.
                sendIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                );
                sendIntent.setData(Uri.parse(uriText));
                startActivity(sendIntent);
            }

            private String encode(String str) {
                return str;
            }
        });



        //updatewebviewlink
        mButtonUpdateWebviewPlaystoreLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tries the store app's own URI scheme first. When no app handles it,
                // startActivity throws ActivityNotFoundException and the same page is opened as a
                // web URL instead.
                Uri uri = Uri.parse("market://details?id=com.google.android.webview");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    Intent goToMarket2 = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview"));
                    goToMarket2.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    startActivity(goToMarket2);
                }
            }
        });


    }


    /**
     * Shows the alarm icon only when the user owns premium and the stored note has an alarm type
     * other than 0. To do that, it reloads the note from storage by the loaded filename. With no
     * loaded filename, or when loading fails, the icon keeps its current visibility.
     */
    private void showAlarmImageIconIfThisNoteHasStoredAlarm() {
        if (DataSetVolatile.get().getCurrentlyLoadedFilename() != null) {
            try {
                KVFloatingNote note = SaveAndLoadUtils.loadNote(
                        this,
                        DataSetVolatile.get().getCurrentlyLoadedFilename()
                );

                if (DataSetVolatile.get().ownPremium() && note.note.getAlarmType() != 0) {
                    // alarm is present
                    imageViewAlarmOnOffMain.setVisibility(View.VISIBLE);
                } else {
                    // no alarm is stored => cant find settingfor this note
                    imageViewAlarmOnOffMain.setVisibility(View.INVISIBLE);
                }

            } catch (Error e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Builds a vertical three-stop gradient: the setting lightened by a factor of 0.25 at the top,
     * the setting itself in the middle and the setting darkened by 0.25 at the bottom.
     */
    private static Drawable createGradientBgFromColorsetting(int COLORSETTING) {

        int BRIGHTER = ColorUtils.colorLightenDarken(COLORSETTING, ColorUtils.LightenDarkenOptions.BRIGHTER, 0.25f);
        int DARKER = ColorUtils.colorLightenDarken(COLORSETTING, ColorUtils.LightenDarkenOptions.DARKER, 0.25f);


        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{
                        BRIGHTER,
                        COLORSETTING,
                        DARKER
                });

        return gradient;
    }


    /**
     * Shows the release notes on demand. The dialog also records them as viewed and saves the
     * start settings.
     */
    @Override
    public boolean showUpdateNotesAgain() {
        showLatestReleaseNotes();
        return true;
    }

    /**
     * Starts the alarm setup: premium check, overlay permission wait, async html read, save in
     * createAlarmActionAsyncPart2 and opening of the alarm screen in createAlarmActionAsyncPart3.
     * A permission timeout throws inside the try, is caught and returns before the html is read,
     * so no alarm screen opens. The method returns true on every path.
     */
    @Override
    public boolean createAlarmAction() {

        // TEST prem function
        if (FloatingNote._validateAllowedPremium(this, true)) {

            try {
                final int sdk_version = Build.VERSION.SDK_INT;
                DataSetVolatile.get().setAndroidOS(sdk_version);

                if (sdk_version >= Build.VERSION_CODES.M) {
                    // Marshmallow, this is necessary code for asking permission for drawing over other apps on api 23 / 6.0 / Marshmallow devices
                    // if these devices are not the focus of the project it could change to any higher api level >= 23 (6.0)
                    System.out.println("ask for permission on android... [v" + sdk_version + "]");
                    askedForPermission = System.currentTimeMillis();

                    buildNewWparamsv8_requestPermission();

                    while (!permissionIsGranted) {
                        Thread.sleep(333);
                        Thread.yield();

                        if (!(System.currentTimeMillis() - askedForPermission < 30 * 1000)) {
                            System.err.println("timeout while asking for permission.");

                            // Throwing here leaves the loop. The catch below then ends the method
                            // before any save is attempted.
                            throw new Exception("Permission is not granted in time (requested@" + askedForPermission + " now@" + System.currentTimeMillis() + ") inside MainActivity.createAlarmAction()");
                        }

                        permissionIsGranted = (checkSelfPermission(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                                == PackageManager.PERMISSION_GRANTED) || Settings.canDrawOverlays(
                                MainActivity.this);
                        System.out.println(permissionIsGranted);
                    }
                    System.out.println("successfully granted permission (manage overlay OR can draw overlay).");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }


            final MainActivity mainActivityThis = this;

            ValueCallback<String> mEditorContentGetURLencodedHTMLAsync_callback = new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    final String method_html_RefValue = CustomEditorFunctionUtil.decodeHtml(value);

                    final FloatingNote originalNote = DataSetVolatile.get().getActiveFloatingNote(true);

                    final FloatingNote note = new FloatingNote(method_html_RefValue, checkBoxStyle(mainActivityThis, false), mainActivityThis);

                    if (originalNote != null) {
                        // saving - must store originals on some values changed by active linked running notes
                        note.adaptFromExistingSavedSelfSnapshot(originalNote);
                    } else {
                        // example: new file -> keep standard values
                    }


                    // Saving must finish before the alarm screen opens, because
                    // AlarmSettingsActivity receives the saved file's name.
                    createAlarmActionAsyncPart2(note);
                }
            };

            mEditor.getHtmlTruly(mEditorContentGetURLencodedHTMLAsync_callback);

            Thread.yield();
        }

        return true;
    }


    /**
     * Saves the note like the save button does, without the success toast. On success it also
     * stores the note in the slot at the selected index and then moves on to part 3, which needs
     * the filename just set. On a failure reason or an exception it shows the matching error toast
     * and stops.
     */
    private void createAlarmActionAsyncPart2(final FloatingNote floatingNote) {
        final String content = floatingNote.getMultilineText();

        if ((content != null) && (!content.equals("")) && (!content.equals("\n"))) {

            boolean isNewFile = false;

            String filename = DataSetVolatile.get().getCurrentlyLoadedFilename();
            if (filename == null) {
                // filename is set to some generated string (filename without extension)
                filename = ConverterUtil.convertTitleMax15FirstCharactersFromMultilinePlaintext(
                        ConverterUtil.convertHtmlStringToMultiplinePlaintext(content)
                );
                // flag
                isNewFile = true;
            } else {
                // keep the already loaded filename
                isNewFile = false;
            }

            if (isNewFile) {
                filename = SaveAndLoadUtils.transformFilenameToGuaranteedNewFilename(this, filename);
            }

            // DO SAVE
            CReturn<Boolean> cr = SaveAndLoadUtils.saveNote(
                    this,
                    filename,
                    floatingNote
            );

            if (cr.success && cr.value) {
                // old or newfile -> must not find conflicts

                DataSetVolatile.get().storeFloatingNoteObjectForIndex(floatingNote, DataSetVolatile.get().getSelectedIndex());
                DataSetVolatile.get().setCurrentlyLoadedFilename(filename);
                String title = filename.replace(".fnt", "").replace(".txt", "");
                textViewFilename.setText(title);

                // save last selected file for autoopen on start
                DataSetPersistent.get().setLastSavedLoadedUsedFile(filename);
                DataSetPersistent.get().saveStartSettings(this, SaveAndLoadUtils.SETTINGS_FILEPATH);


                createAlarmActionAsyncPart3(floatingNote, filename);
            } else if (cr.success && !cr.value) {

                int msgid = 0;

                switch (cr.message) {
                    case SaveAndLoadUtils.EMPTY_FILENAME:
                        msgid = 1;
                        break;

                    case SaveAndLoadUtils.EMPTY_CONTENT:
                        msgid = 0;
                        break;

                    case SaveAndLoadUtils.FILE_LIMIT_FREEMIUM_REACHED:
                        msgid = 2;
                        break;

                    default:
                        msgid = -1;
                }

                String msg = "";

                switch (msgid) {
                    case 0:
                        msg = getResources().getString(R.string.toast_nothing2save);
                        break;
                    case 1:
                        msg = getResources().getString(R.string.toast_no_filename);
                        break;
                    case 2:
                        msg = getResources().getString(R.string.toast_freemium_fileslots_reached)+" "+SaveAndLoadUtils.FREEMIUM_FILE_LIMIT+" "+getResources().getString(R.string.toast_freemium_fileslots_reached2);
                        break;
                    default:
                        msg = getResources().getString(R.string.toast_try_later);
                }

                CommonUtils.showToast(msg, CommonUtils.ERR_RED, MainActivity.this);
            } else if (!cr.success) {
                // exception
                System.err.println("EXCEPTION ? : " + cr.message);
                CommonUtils.showToast(getResources().getString(R.string.toast_try_later), CommonUtils.ERR_RED, MainActivity.this);
            }
        } else {
            CommonUtils.showToast(getResources().getString(R.string.toast_nothing2save), CommonUtils.ERR_RED, this);
        }
    }

    /**
     * Opens the alarm settings only when the loaded filename equals the name just saved. It first
     * sends the editor html to DataSetVolatile without updating the editor. The extra passes the
     * saved file name to AlarmSettingsActivity.
     */
    private void createAlarmActionAsyncPart3(FloatingNote floatingNote, String saveTitle) {
        if ((DataSetVolatile.get().getCurrentlyLoadedFilename() != null)
                && saveTitle.equals(DataSetVolatile.get().getCurrentlyLoadedFilename())) {


            storeHtmlBeforeChangingActivitySetLastEditedTextVolatile();

            Intent alarmSettingsView = new Intent(this, AlarmSettingsActivity.class);
            alarmSettingsView.putExtra(AlarmSettingsActivity.INTENT_EXTRA_FLOATING_NOTE_TITLE_PATH, saveTitle);
            startActivity(alarmSettingsView);

        } else {
            CommonUtils.showToast(
                    "Something went wrong, unable to create alarm for this note: path=" + DataSetVolatile.get()
                                                                                                         .getCurrentlyLoadedFilename(),
                    CommonUtils.ERR_RED,
                    this
            );
        }
    }

    /**
     * Resets the active note, the loaded filename and the last edited text, then empties the
     * editor and refreshes the title. The reset last sets the -3 sentinel, so the refresh loop
     * does not refill the empty editor from a running floating window. Returns true.
     */
    @Override
    public boolean clearAndNewFile() {
        DataSetVolatile.get().setNoActiveFloatingNote_NewFile();
        DataSetVolatile.get().setCurrentlyLoadedFilename(null);
        DataSetVolatile.get().unsetLastEditedTextVolatile_Newfile();

        refreshContent(RefreshOption.REFRESH_TEXT_CLEAR, true);

        resetLastOpenedInformationAndLockLiveEditSync();

        return true;
    }


    /**
     * Shares the editor content as plain text. The html is read asynchronously, decoded, turned
     * into plain text and offered through a system chooser with no title. Returns true as soon as
     * the read is requested.
     */
    @Override
    public boolean shareTextPlain() {


        final ValueCallback<String> mEditorContentGetURLencodedHTMLAsync_callback = new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

                final String method_html_RefValue = CustomEditorFunctionUtil.decodeHtml(value);


                String method_text_RefValue = CustomEditorFunctionUtil.getPlaintextFromHtml(method_html_RefValue);

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, method_text_RefValue);
                startActivity(Intent.createChooser(sendIntent, null));
            }
        };

        mEditor.getHtmlTruly(mEditorContentGetURLencodedHTMLAsync_callback);

        return true;
    }

    /**
     * Shares the decoded editor html as-is, with the MIME type "text/html". Returns true once the
     * read is requested.
     */
    @Override
    public boolean shareTextHtml() {

        final ValueCallback<String> mEditorContentGetURLencodedHTMLAsync_callback = new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

                final String method_html_RefValue = CustomEditorFunctionUtil.decodeHtml(value);

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/html");
                sendIntent.putExtra(Intent.EXTRA_TEXT, method_html_RefValue);
                startActivity(Intent.createChooser(sendIntent, null));
            }
        };

        mEditor.getHtmlTruly(mEditorContentGetURLencodedHTMLAsync_callback);

        return true;
    }


    /**
     * Returns whatever FloatingNote._validateAllowedPremium returns for the given flag.
     */
    @Deprecated
    private static boolean checkBoxStyle(
            Context context,
            boolean allowedIfTrueLockedIfFalse
    ) {
        return FloatingNote._validateAllowedPremium(
                context,
                allowedIfTrueLockedIfFalse
        );
    }

    /**
     * Recomputes permissionIsGranted. When the permission is missing, it opens the overlay
     * settings screen for this package, with a request code taken from
     * DataSetVolatile.getNotificationId.
     */
    private void buildNewWparamsv8_requestPermission() {

        permissionIsGranted = (checkSelfPermission(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                == PackageManager.PERMISSION_GRANTED) || Settings.canDrawOverlays(this);

        if (!permissionIsGranted) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));

            startActivityForResult(intent, DataSetVolatile.get().getNotificationId());
        }
    }

    /**
     * The overlay check runs for every result, whatever the request code, so returning from the
     * overlay settings screen updates permissionIsGranted even though only the sign-in code has
     * its own branch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
            permissionIsGranted = true;
        }

        switch (requestCode) {
            case GOOGLE_SIGN_IN_RESULT_ACTIVITY_CODE:
                // google api users sign in activity result
                if (resultCode == RESULT_OK) {
                    System.out.println(
                            "StartActivityForeResult on GoogleSignInClient returned : " + resultCode + " which is OK.");
                    // Only a RESULT_OK sign-in goes on to build the Drive client. Exceptions from
                    // reading the result are printed and leave Drive unconnected.
                    try {
                        handleSignInIntentResult(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    System.out.println(
                            "-----------------------------------------------------------------------------------------");
                    System.out.println(
                            "StartActivityForeResult on GoogleSignInClient returned : " + resultCode + " which is BAD.");


                    String modmsg_ = "";
                    // Writes every extra of the returned intent to the log as key and value pairs.
                    // This data is only available when the intent and its extras are non-null.
                    if (intent != null && intent.getExtras() != null) {
                        for (String key : intent.getExtras().keySet()) {
                            modmsg_ += " Key("+key+")="+("value("+intent.getExtras().get(key)+")")+" ; ";
                        }

                        System.out.println(
                                "requestCode " + requestCode + " resultCode " + resultCode + " data " + intent.getAction()+" "+intent.getDataString()+" "+intent.toString()+" "+intent.getExtras().toString()+modmsg_
                        );
                    }

                    // The toast appends five entries of the current thread's invocation trace to
                    // the message.
                    CommonUtils.showToast(getResources().getString(R.string.toast_google_drive_developer_err) + " (API KEY?)\n"+CommonUtils.getThreadInvocationTrace(5), CommonUtils.ERR_RED, this);

                    System.out.println(
                            "-----------------------------------------------------------------------------------------");
                }
                break;

            default:

                break;
        }
    }

    /**
     * Reads a three-state setting: 0 means not first time, and 1 means first time. The 1 case
     * clears the flag and saves the start settings, so only the first call returns true. Any other
     * value means the settings are not loaded yet and returns false.
     */
    private boolean isFirsttimeVisitor() {
        int VAL = DataSetPersistent.get().getIsFirsttimeVisitor();
        System.out.println("firstTime"+VAL);
        switch (VAL){
            case 0:
                // sure NOT firsttime
                return false;
            case 1:
                // sure firsttime present
                DataSetPersistent.get().unflagIsFirsttimeVisitor();
                DataSetPersistent.get().saveStartSettings(this, SaveAndLoadUtils.SETTINGS_FILEPATH);
                return true;
            default:
                // settings not loaded yet
                System.err.println("PLEASE INVOKE THIS METHOD LATER! SETTINGS ARE NOT LOADED YET");
                return false;
        }
    }


    /**
     * Returns false until the first-start settings are loaded, so the release notes are not shown
     * from defaults.
     */
    private boolean hasNotAlreadyViewedLatestReleaseNotes() {
        if (!DataSetPersistent.get().getFirstStartSettingsLoaded()) {
            System.err.println("PLEASE INVOKE THIS METHOD LATER! SETTINGS ARE NOT LOADED YET");
            return false;
        }
        boolean newVersionAvailable = DataSetPersistent.get().hasNotAlreadyViewedLatestReleaseNotes(this);
        System.out.println("hasNotAlreadyViewedLatestReleaseNotes: "+newVersionAvailable);
        return newVersionAvailable;
    }

    /**
     * Shows the release notes in a scrollable dialog. The version is marked as viewed and saved
     * right after the dialog is shown, not when OK is pressed, so dismissing it also counts as
     * viewed.
     */
    private void showLatestReleaseNotes() {
        final String txt = getResources().getString(R.string.releasenote);
        final String txt_title = getResources().getString(R.string.releasenote_title);
        final String txt_btn_ok = getResources().getString(R.string.dialog_ok_btn);

        new MaterialStyledDialog.Builder(this)
                .setTitle(txt_title)
                .setDescription(txt)
                .setStyle(Style.HEADER_WITH_ICON)
                .setIcon(R.mipmap.icon_color_circle)
                .withDialogAnimation(true, Duration.FAST)
                .setHeaderColor(R.color.colorAccent)
                .withDarkerOverlay(true)
                .setScrollable(true)
                .setPositiveText(txt_btn_ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .autoDismiss(true)
                .build()
                .show();



        DataSetPersistent.get().updateHasViewedLatestReleaseNotesVersion(this);
        DataSetPersistent.get().saveStartSettings(this, SaveAndLoadUtils.SETTINGS_FILEPATH);
    }

    /**
     * Shows the welcome dialog with the number picker settings layout as its custom view. Unlike
     * the release notes, nothing is saved here; the first-time flag is already cleared by
     * isFirsttimeVisitor.
     */
    private void showFirsttimeVisitorMessage() {
        final String txt = getResources().getString(R.string.dialog_welcome_message);
        final String txt_title = getResources().getString(R.string.dialog_welcome_title);
        final String txt_btn_ok = getResources().getString(R.string.dialog_ok_btn);

        final View dialoguecontent = this.getLayoutInflater().inflate(R.layout.dialogue_numberpicker_settings,null);

        new MaterialStyledDialog.Builder(this)
                .setTitle(txt_title)
                .setDescription(txt)
                .setStyle(Style.HEADER_WITH_ICON)
                .setIcon(R.mipmap.icon_color_circle)
                .withDialogAnimation(true, Duration.SLOW)
                .setHeaderColor(R.color.colorAccent)
                .withDarkerOverlay(true)
                .setScrollable(true)
                .setPositiveText(txt_btn_ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .autoDismiss(true)
                .setCustomView(dialoguecontent)
                .build()
                .show();
    }



    private void startAndroidService(Intent mainservice) {
        startService(mainservice);
    }

    /**
     * Shows a toast only for premium notes whose alarm is set for a time of day. The stored
     * calendar date is compared with today to choose the today or tomorrow wording. The time is
     * shown in the locale's short format. The slot index is not used.
     */
    private void showHintDuringNoteStartupForAlarmDateNotes(FloatingNote note, int mNotificationId) {
        // decide something about alarm sheduling
        if (DataSetVolatile.get().ownPremium()
                && (note.getAlarmType() == FloatingNote.ALARM_SHEDULED_FOR_SPECIFIC_TIME_OF_DAY)) {
            // show info message if the alarm is going to trigger
            Calendar cal = note.getCalendar();
            boolean isToday = CommonUtils.areTwoCalendarDatesOnTheSameDay(cal, Calendar.getInstance());

            String datetext = "";
            if (isToday) {
                datetext = getResources().getString(R.string.alarm_info_at_time_today);

            } else {
                datetext = getResources().getString(R.string.alarm_info_at_time_tomorrow);
            }
            String timetext = DateFormat.getTimeInstance(DateFormat.SHORT).format(cal.getTime());

            CommonUtils.showToast(getResources().getString(R.string.toast_alarm_set_at_date)+" "+timetext+" "+datetext, CommonUtils.GRAY_SHORT, MainActivity.this);

        } else {
            // nothing to do
        }

    }

    /**
     * For premium notes with an alarm set to a number of minutes after start, this replaces any
     * pending alarm of the note with one that many minutes from now. Other notes are left alone;
     * for non-premium notes of that type only a log line is written.
     */
    private void startAlarmForRunningNoteStartup(
            FloatingNote floatingNote,
            int mNotificationId
    ) {
        // decide something about alarm sheduling
        if (DataSetVolatile.get().ownPremium()
                && (floatingNote.getAlarmType() == FloatingNote.ALARM_WHEN_NOTE_STARTS_AFTER_X_MINUTES)) {

            // Adds the ".fnt" extension, so the alarm key matches the stored file name. A null
            // filename stays null.
            String saveTitle = DataSetVolatile.get().getCurrentlyLoadedFilename();
            if (saveTitle != null) {
                if (!saveTitle.endsWith(".fnt")) {
                    saveTitle += ".fnt";
                }
            }


            KVFloatingNote kv = new KVFloatingNote(saveTitle, floatingNote);

            // cancel a previously sheduled alarm of this note first
            AlarmSettingsActivity._cancelAlarm(kv, this);
            Thread.yield();


            // create alarm "minutes" from now on
            Calendar cal = Calendar.getInstance();
            int alarm_trigger_in_minutes = kv.note.getAlarmTimeForMinutesAfterNoteStart();
            // Adds the minutes to the current time. With 20 minutes, a start at 14:50 gives 15:10
            // today, while a start at 23:50 gives 00:10 and the date check below picks the
            // tomorrow wording.
            cal.add(Calendar.MINUTE, alarm_trigger_in_minutes);

            AlarmSettingsActivity._createSheduledAlarm(cal, kv, this);
            CommonUtils.showToast(getResources().getString(R.string.toast_alarm_set_in_xyz)+" "+alarm_trigger_in_minutes+" "+getResources().getString(R.string.toast_alarm_xyz_minutes), CommonUtils.GRAY_SHORT, this);
            boolean isToday = CommonUtils.areTwoCalendarDatesOnTheSameDay(cal, Calendar.getInstance());
            String datetext = "";
            if (isToday) {
                datetext = DateFormat.getTimeInstance(DateFormat.SHORT).format(cal.getTime()) + " "+getResources().getString(R.string.alarm_info_at_time_today);
            } else {
                datetext = DateFormat.getTimeInstance(DateFormat.SHORT).format(cal.getTime()) + " "+getResources().getString(R.string.alarm_info_at_time_tomorrow);
            }
            String debug_info = "(current time is "+ DateFormat.getTimeInstance(DateFormat.SHORT ).format(Calendar.getInstance().getTime())  +")";

            System.out.println(
                    "ALARM_WHEN_NOTE_STARTS_AFTER_X_MINUTES: Created new alarm for started note "
                            + "["+kv.key+" "+kv.note.getID()+","+kv.note.getIDasIntegerForAlarmChannel()+"]"
                            + " by +"
                            +floatingNote.getAlarmTimeForMinutesAfterNoteStart()
                            +"min - alarm sheduled for: "+datetext
                            +debug_info
            );

        } else {
            // nothing to do
            if ( (floatingNote.getAlarmType() == FloatingNote.ALARM_WHEN_NOTE_STARTS_AFTER_X_MINUTES)
                    && (!(DataSetVolatile.get().ownPremium())) ) {
                // free
                System.out.println(
                        "No premium. No alarm sheduled."
                );
            }
        }

    }

    /**
     * Requires API 26. The only caller is the branch for SDK 26 and later.
     */
    private void startAndroid8Service(Intent mainservice) {
        startForegroundService(mainservice);
    }



    /**
     * Skipped on the error screen. Otherwise it deletes old cache files and refreshes text and UI,
     * so changes made in other screens or floating windows show when returning.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mEditor == null) {
            return; // the error screen shows, without the editor
        }
        stopRefreshLoop = false;

        // delete old cache files
        CacheTempFilesCleanupHelper.getINSTANCE().deleteCacheFilesOlderThanX();

        refreshContent(RefreshOption.REFRESH_TEXT_FROM_LAST_EDITED_TEXT_IF_EMPTY_OR_DATA_CHANGED_LIFEEDIT, true);
    }


    /**
     * The body is empty, so deferred results from OnSaveAsyncDataCollection change nothing here.
     */
    @Override
    @Deprecated
    public void onFutureActivityResultPerformed(final String futureKeyId, final Object futureResult) {

    }

    /**
     * Applies a deferred html result only under three conditions. Its key must contain the current
     * UUID, it must arrive within 1500 ms of onCreate, and the editor must still hold exactly the
     * fallback html. That way nothing the user typed after recreation is overwritten.
     */
    @Deprecated
    public void onFutureActivityResultPerformed_DELETED(final String futureKeyId, final Object futureResult) {
        if ((futureResult != null) && (!futureResult.toString().equals(""))) {

            if (!futureKeyId.contains(connectivityUuid)) {
                System.out.println(
                        "UNKNOWN UUID: key{"
                                + futureKeyId
                                + "} but expected connectivityUuid{"
                                + connectivityUuid
                                + "}"
                );
            } else {

                if (System.currentTimeMillis() - millisStartMainActivity > 1500) {
                    // delayed income or async result took longer, prevent setting editor html long after user might already accessed editor
                    System.out.println(
                            "TIMEOUT discard result, user might have already changed something!"
                                    + " (1.5sec)"
                    );
                } else {
                    // replace editor if the content is the same

                    // get most recent value / now value
                    String currentHtml = mEditor.getHtml();

                    // get fallback value
                    String retrievalHtml = null;
                    try {
                        retrievalHtml = OnSaveAsyncDataCollection.get()
                                .getFutureObjectFrom(
                                        EDITOR_CONTENT_ID_FALLBACK + connectivityUuid,
                                        false
                                )
                                .toString();
                    } catch (NotAvailableException e) {
                        e.printStackTrace();
                    }


                    if ((retrievalHtml != null) && (futureResult.toString().length() > 0) && (
                            currentHtml.equals(retrievalHtml))) {
                        // manual sync object
                        synchronizedHtmlUpdateForce(futureResult.toString());
                    } else {
                        System.out.println(
                                "no update eventhough it was in time, reason: (retievalHtml!=null is "
                                        + (retrievalHtml != null)
                                        + ") or (futureResult.toString().length()>0 "
                                        + (futureResult.toString().length() > 0)
                                        + ") or ( currentHtml.equals(retievalHtml)"
                                        + currentHtml.equals(retrievalHtml)
                                        + ")"
                        );
                    }
                }

            }

        } else {
            System.err.println("futureResult is empty");
        }
    }

    /**
     * The body is empty.
     */
    @Deprecated
    private synchronized void synchronizedHtmlUpdateForce(Object futureResult) {

    }
    
    /**
     * Writes the html into the editor, the active note, the last edited text and the running
     * slot's note, if the slot's note ID still matches. It then sets the static skip flag, so a
     * later restore does not apply older html.
     */
    @Deprecated
    private synchronized void synchronizedHtmlUpdateForce_DELETED(Object futureResult) {

        mEditor.setHtml(futureResult.toString());

        if (DataSetVolatile.get().getActiveFloatingNote(true) != null) {
            DataSetVolatile.get().getActiveFloatingNote().setMultilineText(futureResult.toString());
        }
        DataSetVolatile.get().setLastEditedTextVolatile(futureResult.toString());

        if (_lastOpenedFloatingNoteIndex > -2) {
            // -1 is treated as slot 0. The guard above already excludes -2 and -3.
            int noteIndex = (_lastOpenedFloatingNoteIndex == -1) ? (0) : (_lastOpenedFloatingNoteIndex);
            FloatingNote floatingNoteObject = DataSetVolatile.get().getFloatingNoteObject(noteIndex);
            if (_lastOpenedFloatingNoteId.equals(floatingNoteObject.getID())) {
                // fix outdated working copy
                floatingNoteObject.setMultilineText(futureResult.toString());
            }
        }

        mEditor.invalidate();
        skipFallbackOnCreateFromSaveInstanceIfInvokedLater = true;

        System.out.println("set html from listener - success");

    }



    /**
     * Treats the editor as empty when nothing is left after removing newlines, carriage returns
     * and spaces. " \n " counts as empty, but "<br>" does not. A null html also counts as empty.
     */
    private boolean isInputTextFieldEmpty() {
        String html = mEditor.getHtml();
        if (html == null) {
            return true;
        } else {
            return html.replaceAll("\n", "").replaceAll("\r", "").replaceAll(" ", "").trim().equals("");
        }
    }

    /**
     * True only when the html, with newlines removed, equals the placeholder string. A null html
     * is not counted as the placeholder.
     */
    @Deprecated
    private boolean isInputTextFieldDefault() {
        String html = mEditor.getHtml();
        if (html == null) {
            return false;
        } else {
            return html.replaceAll("\n", "").equals(getResources().getString(R.string.default_text));
        }
    }


    /**
     * Has two parts. The first changes the editor text as the option requests, and it runs only
     * when mEditor exists. The second, when refreshUiElements is true, updates the title, colours,
     * font size, gradient, alarm icon and image opacity from the active note or the stored
     * settings.
     */
    public void refreshContent(final RefreshOption refreshOptionEnumId, boolean refreshUiElements) {
        if (mEditor != null) {
            switch (refreshOptionEnumId) {
                case REFRESH_TEXT_CLEAR:
                    mEditor.setHtml("");
                    break;
                // Without an active note the editor keeps its text.
                case REFRESH_TEXT_LOAD_NEW_FROM_ACTIVE_NOTE:
                    if (DataSetVolatile.get().getActiveFloatingNote(true) != null) {
                        String cnt= DataSetVolatile.get().getActiveFloatingNote().getMultilineText();
                        if(cnt.length()>=10) {
                            cnt.substring(0, 9);
                        }
                        mEditor.setHtml(cnt);
                    }
                    break;
                // Fills the editor only when it is empty or shows the placeholder and the stored
                // last edited text is non-empty, so user input is never replaced.
                case REFRESH_TEXT_FROM_LAST_EDITED_TEXT_IF_EMPTY:
                    if ((DataSetVolatile.get().getLastEditedTextVolatile() != null)
                            && (!DataSetVolatile.get().getLastEditedTextVolatile().equals("")) &&
                            ((isInputTextFieldEmpty()) || (isInputTextFieldDefault()))

                            ) {
                        String arga = DataSetVolatile.get().getLastEditedTextVolatile();
                        String arga_substr = (arga.length()>=10) ? (arga.substring(0,9)) : ("");
                        mEditor.setHtml(DataSetVolatile.get().getLastEditedTextVolatile());

                    }
                    break;

                case REFRESH_TEXT_FROM_LAST_EDITED_TEXT_IF_EMPTY_OR_DATA_CHANGED_LIFEEDIT: {
                    // Read once at the top, so every branch below acts on the same value.
                    boolean shouldCheckForRefreshLifeeditOnce = DataSetVolatile.get().shouldCheckForRefreshLifeeditOnce();

                    if ((DataSetVolatile.get().getLastEditedTextVolatile() != null) &&
                            (!DataSetVolatile.get().getLastEditedTextVolatile().equals(""))) {

                        // With an empty editor, text comes from the started slot when its note ID
                        // still matches. Otherwise, when the sentinel is -2, it comes from the
                        // last edited text. -3 suppresses both.
                        if (isInputTextFieldEmpty() || isInputTextFieldDefault()) {


                            // if still a note from the lastOpenedId left
                            if ((_lastOpenedFloatingNoteIndex > -2)) {
                                // Index -1 is mapped to slot 0; 0 or more is used as it is.
                                int noteIndex = (_lastOpenedFloatingNoteIndex == -1) ? (0) : (_lastOpenedFloatingNoteIndex);
                                FloatingNote floatingNoteObject = DataSetVolatile.get().getFloatingNoteObject(noteIndex);
                                if (_lastOpenedFloatingNoteId.equals(floatingNoteObject.getID())) {
                                    String cnt= floatingNoteObject.getMultilineText();
                                    if(cnt.length()>=10) {
                                        cnt.substring(0, 9);
                                    }
                                    mEditor.setHtml(cnt);
                                }
                            } else if (_lastOpenedFloatingNoteIndex != -3) {
                                String arga = DataSetVolatile.get().getLastEditedTextVolatile();
                                String arga_substr = (arga.length()>=10) ? (arga.substring(0,9)) : ("");

                                // skip while an async html result is pending, to not overwrite the editor in the background
                                if (!waitOnAsyncHtmlTextReturned) {

                                    mEditor.setHtml(DataSetVolatile.get().getLastEditedTextVolatile());

                                }

                            }

                        } else {

                            // The editor already holds text, so it is replaced only when
                            // DataSetVolatile flags a live edit to check. In that case the text
                            // comes from the slot's note when its ID still matches. Here -3 and -1
                            // both map to slot 0.
                            if (shouldCheckForRefreshLifeeditOnce) {
                                // if still a note from the lastOpenedId left
                                if ((_lastOpenedFloatingNoteIndex != -2)) {
                                    int noteIndex = (_lastOpenedFloatingNoteIndex < 0) ? (0) : (_lastOpenedFloatingNoteIndex);
                                    FloatingNote floatingNoteObject = DataSetVolatile.get()
                                                                                     .getFloatingNoteObject(noteIndex);
                                    if (_lastOpenedFloatingNoteId.equals(floatingNoteObject.getID())) {
                                        String cnt= floatingNoteObject.getMultilineText();
                                        if(cnt.length()>=10) {
                                            cnt.substring(0, 9);
                                        }
                                        mEditor.setHtml(cnt);
                                    }
                                }
                            }

                        }


                    } else if (shouldCheckForRefreshLifeeditOnce) {
                        // if still a note from the lastOpenedId left
                        if ((_lastOpenedFloatingNoteIndex != -2)) {
                            int noteIndex = (_lastOpenedFloatingNoteIndex < 0) ? (0) : (_lastOpenedFloatingNoteIndex);
                            FloatingNote floatingNoteObject = DataSetVolatile.get()
                                                                             .getFloatingNoteObject(noteIndex);
                            if (_lastOpenedFloatingNoteId.equals(floatingNoteObject.getID())) {
                                String cnt= floatingNoteObject.getMultilineText();
                                if(cnt.length()>=10) {
                                    cnt.substring(0, 9);
                                }
                                mEditor.setHtml(cnt);
                            }
                        }
                    }
                    break;
                }
                // Falls through to default, and both cases leave the text as it is.
                case DONT_REFRESH_TEXT:
                    // nothing to do

                default:
                    break;
            }

        }

        // Shows the loaded file's name without ".fnt" or ".txt", or the "new file" label when no
        // file is loaded.
        if (refreshUiElements) {
            if (textViewFilename != null) {
                if (DataSetVolatile.get().getCurrentlyLoadedFilename() != null) {
                    String title = DataSetVolatile.get()
                                                  .getCurrentlyLoadedFilename()
                                                  .replace(".fnt", "")
                                                  .replace(".txt", "");
                    textViewFilename.setText(title);
                } else {
                    String actionclearnew = getResources().getString(R.string.action_clear_new_file);
                    textViewFilename.setText(actionclearnew);
                }
            } else {
                String actionclearnew = getResources().getString(R.string.action_clear_new_file);
                textViewFilename.setText(actionclearnew);
            }

            if (floatingActionButtonColorpalette != null) {


                int bg = DataSetPersistent.get().getLastBackgroundColorSetting();
                int fg = DataSetPersistent.get().getLastForegroundColorSetting();
                int fg_second = DataSetPersistent.get().getLastForegroundSecondaryColorSetting();
                int text_bgh = DataSetPersistent.get().getLastTextBackgroundHighlightColorSetting();

                // The active note's colours override the stored ones, the same way onCreate
                // chooses them.
                if (DataSetVolatile.get().getActiveFloatingNote(true) != null) {
                    bg = DataSetVolatile.get().getActiveFloatingNote().getBACKGROUND_COLOR();
                    fg = DataSetVolatile.get().getActiveFloatingNote().getFOREGROUND_COLOR();
                    fg_second = DataSetVolatile.get().getActiveFloatingNote().getFOREGROUND_SECONDARY_COLOR();
                    text_bgh = DataSetVolatile.get().getActiveFloatingNote().getTEXT_BG_HIGHLIGHT_COLOR();
                }

                floatingActionButtonColorpalette.setBackgroundTintList(ColorStateList.valueOf(bg));
                floatingActionButtonColorpalette.setColorFilter(fg);

                System.out.println("Color palette updated: { bg: "+bg+" , fg: "+fg+" }");


                int FONT_SIZE_AS_SP = (DataSetVolatile.get().getActiveFloatingNote(true) != null) ? (DataSetVolatile.get().getActiveFloatingNote().getTEXT_FONT_SIZE())
                        : (DataSetPersistent.get().getLastEditorFontSize());
                mEditor.setEditorFontSize(FONT_SIZE_AS_SP);
                System.out.println("Settings font size to : " + FONT_SIZE_AS_SP);



                layoutBgColorUnderneathEditor.setBackground(createGradientBgFromColorsetting(bg));
                layoutBgColorUnderneathEditor.invalidate();

                mEditor.setEditorFontColor(fg);

                mEditor.updateTextColorGlobalEqual(fg_second);
                mEditor.updateTextBackgroundColorGlobalEqual(text_bgh);

                mEditor.invalidate();


                // Rechecks the alarm icon, because the loaded file may have changed since the last
                // refresh.
                showAlarmImageIconIfThisNoteHasStoredAlarm();
            }

            // Divides the stored value by 255. A value of 255 gives an opacity of 1.0, and 128
            // gives about 0.5.
            float alpha = DataSetPersistent.get().INT_LAST_BACKGROUND_TRANSPARENCY_PERCENT / 255f;
            mEditor.updateImageOpacity(alpha);
        }
    }

    /**
     * Stores the editor html without updating the editor afterwards.
     */
    private void storeHtmlBeforeChangingActivitySetLastEditedTextVolatile() {
        boolean andTryUpdateMainActivityMEditorIfActive = false;

        storeHtmlBeforeChangingActivitySetLastEditedTextVolatile(andTryUpdateMainActivityMEditorIfActive);
    }

    /**
     * Static, so it is shared by every instance. It is true while an update-mode html read is
     * pending, and the LIFEEDIT refresh skips filling the editor from the last edited text until
     * the callback clears it.
     */
    private static boolean waitOnAsyncHtmlTextReturned = false;
    /**
     * Reads the editor html asynchronously and always stores the decoded result as the last edited
     * text in DataSetVolatile. In update mode it also writes the html into the editor of the
     * MainActivity registered in DataSetVolatile, if that instance is active, and then clears the
     * wait flag. Without update mode the flag is left untouched.
     */
    private void storeHtmlBeforeChangingActivitySetLastEditedTextVolatile(final boolean andTryUpdateMainActivityMEditorIfActive) {

        if (andTryUpdateMainActivityMEditorIfActive) {
            waitOnAsyncHtmlTextReturned = true;
        }



        ValueCallback<String> mEditorContentGetURLencodedHTMLAsync_callback = new ValueCallback<String>() {


            @Override
            public void onReceiveValue(String value) {


                final String method_html_RefValue = CustomEditorFunctionUtil.decodeHtml(value);

                DataSetVolatile.get().setLastEditedTextVolatile(method_html_RefValue);


                if (andTryUpdateMainActivityMEditorIfActive) {
                    // This looks up the instance registered in DataSetVolatile, not this one.
                    // After recreation it finds the new activity, whose isActive is true, while
                    // the old instance cleared its own flag in onSaveInstanceState.
                    if (DataSetVolatile.get().getMainActivity().isActive) {

                        (DataSetVolatile.get().getMainActivity()).mEditor.setHtml(method_html_RefValue);

                        System.out.println("****************************\n\nset text onSaveInstanceState() to: "+ DataSetVolatile.get().getLastEditedTextVolatile() +"\n\n**************************************");

                    } else {
                        System.out.println("Not trying to update mEditor since MainActivity doesn't seem to be active at time of completion of this function!");
                    }
                    waitOnAsyncHtmlTextReturned = false;
                }

            }


        };


        mEditor.getHtmlTruly(mEditorContentGetURLencodedHTMLAsync_callback);
    }


    @Override
    protected void openSettingsView() {
        // Every screen change through the sidebar first stores the editor html. The IF_EMPTY and
        // LIFEEDIT refreshes can then restore it when the user comes back.
        storeHtmlBeforeChangingActivitySetLastEditedTextVolatile();

        Intent settings = new Intent(this, SettingsActivity.class);
        startActivity(settings);
    }

    @Override
    protected void openLoadFilesView() {
        storeHtmlBeforeChangingActivitySetLastEditedTextVolatile();

        Intent filemngr = new Intent(this, FilemngrActivity.class);
        startActivity(filemngr);
    }

    @Override
    protected void openLoadShopPremiumView() {
        storeHtmlBeforeChangingActivitySetLastEditedTextVolatile();
        // Premium owners see the screen confirming premium; everyone else sees the purchase offer.
        if (DataSetVolatile.get().ownPremium()) {
            // show page with premium currently active hint
            Intent shoppremium = new Intent(this, OwnPremiumActivity.class);
            startActivity(shoppremium);
        } else {
            // show premium offer page for purchase
            Intent shoppremium = new Intent(this, ShopPremiumActivity.class);
            startActivity(shoppremium);
        }
    }

    @Override
    protected void openLoadInformationView() {
        storeHtmlBeforeChangingActivitySetLastEditedTextVolatile();

        Intent infoabout = new Intent(this, InfoAboutActivity.class);
        startActivity(infoabout);
    }

    @Override
    protected void openLoadFAQView() {
        storeHtmlBeforeChangingActivitySetLastEditedTextVolatile();

        Intent faq = new Intent(this, FaqActivity.class);
        startActivity(faq);
    }

    /**
     * Passes the selection to ParentSidebarActivity, which dispatches it to the open and action
     * methods overridden here.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return super.onNavigationItemSelected(item);
    }


    /**
     * Closes the open drawer, otherwise closes the app on a second back press within the timeout.
     */
    @Override
    public void onBackPressed() {
        // A back press closes the open sidebar first. Only when the sidebar is closed does it
        // count towards closing the app.
        final DrawerLayout mDrawerLayout = findViewById(R.id.drawer_layout);


        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            final int MIN_TIMEOUT_MILLIS = BACK_PRESS_TWICE_TO_CLOSE_DURATION_MILLIS;
            // A press at 0 ms shows the hint and stores the time. A second press at 1500 ms calls
            // finishAffinity. A press at 2500 ms instead shows the hint again and restarts the
            // window.
            if (System.currentTimeMillis() - lastBackPressMillis < MIN_TIMEOUT_MILLIS) {
                // second press of possible double press
                finishAffinity();
            } else {
                // first press of possible double press

                CommonUtils.showToast(getResources().getString(R.string.toast_press_back_twice_to_close_app), CommonUtils.GRAY_SHORT, this);
                lastBackPressMillis = System.currentTimeMillis();
            }
        }
    }


    //      GOOGLE DRIVE OPERATIONS:




    @Override
    public void connectWithGoogleDrive() {
        // Called from the sidebar. It makes sure the scope list is ready before the sign-in result
        // is turned into a credential.
        initSCOPES_LIST();

        requestGoogleDriveSignIn();
    }

    /**
     * Checks network availability asynchronously. When online, it starts Google sign-in only if
     * DriveServiceHelper is in the NOTHING or error state; in any other state it reports that
     * Drive is already connected. When offline it asks the user to check the Wi-Fi.
     */
    private void requestGoogleDriveSignIn() {

        CommonUtils.isNetworkAvailable(MainActivity.this, true)
                   .addOnSuccessListener(new OnSuccessListener<Boolean>() {
                       @Override
                       public void onSuccess(Boolean isOnline) {

                           if (isOnline) {

                               if( (DriveServiceHelper.getINSTANCE().getSTATE()== DriveServiceHelper.DriveServiceHelperLockStates.INITIALIZATION_OR_SYNC_ERROR)
                                       || (DriveServiceHelper.getINSTANCE().getSTATE()== DriveServiceHelper.DriveServiceHelperLockStates.NOTHING) ) {


                                   initSCOPES_LIST();

                                   // Requests the email and the Drive file scope. The result
                                   // returns to onActivityResult under
                                   // GOOGLE_SIGN_IN_RESULT_ACTIVITY_CODE.
                                   GoogleSignInOptions gso_dataaccess = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                           .requestEmail()
                                           .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                                           .build();

                                   GoogleSignInClient mGoogleSignInClient_dataaccess = GoogleSignIn.getClient(MainActivity.this, gso_dataaccess);

                                   startActivityForResult(mGoogleSignInClient_dataaccess.getSignInIntent(),
                                                          GOOGLE_SIGN_IN_RESULT_ACTIVITY_CODE);

                               } else {

                                   CommonUtils.showToast(
                                           getResources().getString(R.string.toast_drive_already_connected),
                                           CommonUtils.GRAY_SHORT,
                                           MainActivity.this
                                   );

                               }
                           } else {
                               CommonUtils.showToast(
                                       getResources().getString(R.string.toast_check_wifi),
                                       CommonUtils.ERR_RED,
                                       MainActivity.this
                               );
                           }
                       }
                   });

    }


    /**
     * Turns the sign-in result into a Drive client. It builds an OAuth2 credential from
     * SCOPES_LIST for the signed-in account, builds the client with the Android HTTP transport and
     * Gson, and hands it to DriveServiceHelper. It also subscribes the helper to note save events,
     * so saved notes reach Drive. It then stores the setup flag, which lets onCreate reconnect on
     * the next app start.
     */
    private void handleSignInIntentResult(Intent dataIntent) {
        // Async
        GoogleSignIn.getSignedInAccountFromIntent(dataIntent)
                    .addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                        @Override
                        public void onSuccess(GoogleSignInAccount googleSignInAccount) {

                            // success connected
                            System.out.println(
                                    "GOOGLE DRIVE SIGN IN WAS SUCCESSFULL -> USE CREDENTIALS TO ESTABLISH DRIVE CONNECTION"
                            );


                            try {
                                // Use the authenticated account to sign in to the Drive service.
                                GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                                        MainActivity.this,
                                        SCOPES_LIST
                                );
                                credential.setSelectedAccount(googleSignInAccount.getAccount());

                                Drive googleDriveService = new com.google.api.services.drive.Drive.Builder(
                                        AndroidHttp.newCompatibleTransport(),
                                        new GsonFactory(),
                                        credential
                                ).setApplicationName(getResources().getString(R.string.app_name_drivefix))
                                                 // a setting may point the client at another Drive server
                                                 .setRootUrl(System.getProperty("floatingnotekeeper.drive.rootUrl", Drive.DEFAULT_ROOT_URL))
                                                 .build();

                                // Passes the static auto-loop flag, which is false because it is
                                // never assigned.
                                DriveServiceHelper.getINSTANCE().setDriveServiceAndInitializeAndStartLoop(
                                        MainActivity.this,
                                        googleDriveService,
                                        automaticallyStartDriveUpdateLoop
                                );
                                SaveAndLoadUtils.subscribeAsFloatingNoteSaveEventListener(
                                        DriveServiceHelper.getINSTANCE()
                                );


                                System.out.println(
                                        "STORED DRIVE CONNECTION DONE: "
                                                + (googleDriveService != null)
                                );


                                // confirming - set to true
                                DataSetPersistent.get().setGoogleDriveUsageSetUp(true);
                                DataSetPersistent.get().saveStartSettings(
                                        MainActivity.this,
                                        SaveAndLoadUtils.SETTINGS_FILEPATH
                                );

                                // show toast that it is connected
                                CommonUtils.showToast(
                                        getResources().getString(R.string.toast_google_drive_starting_to_sync),
                                        CommonUtils.GRAY_SHORT,
                                        MainActivity.this
                                );


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            System.out.println(
                                    "GOOGLE SIGN IN WAS NOT SUCCESSFULL - TRY AGAIN"
                            );

                            CommonUtils.showToast(
                                    getResources().getString(R.string.toast_try_later),
                                    CommonUtils.ERR_RED,
                                    MainActivity.this
                            );

                        }
                    });
    }


    /**
     * Restarts Drive sync on request once DriveServiceHelper is ready. The failure flag is set
     * before the restart. The result code picks the toast: 0 means started, 1 means already
     * running and 2 means not connected. The code is always appended, so 1 shows "... (1)". Any
     * other code leaves only the number in brackets.
     */
    @Override
    public void restartSyncManuallyNow() {

        if (!DriveServiceHelper.getINSTANCE().isReady()) {
            CommonUtils.showToast(
                    getResources().getString(R.string.toast_google_drive_is_not_connected_yet),
                    CommonUtils.ERR_RED,
                    this
            );
        } else {
            DriveServiceHelper.getINSTANCE().setShouldOverwriteFlushGoogleDriveIDsEmptyOnFailure(true);
           int resultOfRestart = DriveServiceHelper.getINSTANCE().redoSynchronisation(MainActivity.this);

           String msg = "";
           switch (resultOfRestart) {
               case 0:
                   // CAN START
                   msg = getResources().getString(R.string.toast_google_drive_starting_to_sync);
                   break;
               case 1:
                   // BLOCKED
                   msg = getResources().getString(R.string.toast_google_drive_sync_already_running);
                   break;
               case 2:
                   // NEED_FETCH_DRIVE_SERVICE
                   msg = getResources().getString(R.string.toast_google_drive_is_not_connected_yet);
                   break;
           }

            msg +=" ("+resultOfRestart+")";

            CommonUtils.showToast(
                    msg,
                    CommonUtils.GRAY_SHORT,
                    this
            );
        }
    }

    //      GOOGLE DRIVE OPERATIONS END

    @Override
    @Deprecated
    public void testfunctionABC() {
        // Lists Drive files asynchronously, with file info printed, once DriveServiceHelper is
        // ready; before that it only shows a toast.
        System.out.println(">>> testfunctionABC ...");
        if (!DriveServiceHelper.getINSTANCE().isReady()) {
            CommonUtils.showToast(
                    "press on google drive connect first, not ready for testfunctionABC",
                    CommonUtils.ERR_RED,
                    this
            );
            return;
        }
        DriveServiceHelper.getINSTANCE().listFilesInGoogleDriveASync_ExampleWithPrintFileInfo(this, true);
        System.out.println(">>> testfunctionABC DONE");
    }
}
