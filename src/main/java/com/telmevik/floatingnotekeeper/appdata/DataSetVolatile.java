/*
 * Holds the app's in-memory state for one process as a lazily created singleton, reached through
 * get(). It tracks up to three floating-window slots and the notes stored at the same indices,
 * plus which note index is active. It also holds the purchased product ids that decide premium
 * features and how many slots are free, the last edited text, and one-shot flags. Two stacks are
 * pushed and popped in pairs to hand the note for each pending alarm receiver to the next alarm
 * window that registers. patchFloatingNote ties the note slots to file saving through
 * SaveAndLoadUtils.
 */
package com.telmevik.floatingnotekeeper.appdata;

import android.content.Context;

import com.google.gson.Gson;
import com.telmevik.floatingnotekeeper.MainActivity;
import com.telmevik.floatingnotekeeper.PurchaseInfo;
import com.telmevik.floatingnotekeeper.R;
import com.telmevik.floatingnotekeeper.alarm.AlertWakeupReceiverFloatingWindowNoteCallbackInterface;
import com.telmevik.floatingnotekeeper.persistentdatautils.KVFloatingNote;
import com.telmevik.floatingnotekeeper.persistentdatautils.SaveAndLoadUtils;
import com.telmevik.floatingnotekeeper.utils.CReturn;
import com.telmevik.floatingnotekeeper.utils.CommonUtils;
import com.telmevik.floatingnotekeeper.view.floatingsrv.FloatingWindow;
import com.telmevik.floatingnotekeeper.view.floatingsrv.FloatingWindowBeta;
import com.telmevik.floatingnotekeeper.view.floatingsrv.FloatingWindowGamma;
import com.telmevik.floatingnotekeeper.view.floatingsrv.FloatingWindowOmegaAlarmReserved;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

public class DataSetVolatile {

    public static final int DEBUG_PRINT_VERBOSE = 2;

    /**
     * Stays -1 until setAndroidOS is called; nothing here fills it in.
     */
    private int androidOS = -1;

    private MainActivity mainActivity;
    private String currentlyLoadedFilename = null;


    public int getSelectedIndex() {
        return selectedIndex;
    }

    private List<String> purchasedItems = new ArrayList<>();
    /**
     * Fixes the size of both slot arrays, and every index check below tests against it, so valid
     * indices are 0..2.
     */
    private final int COUNT = 3;    // total 3 overlay notes simultanelously
    private FloatingWindow[] runningFloatingWindows = new FloatingWindow[COUNT]; // either alpha, beta or gamma
    private FloatingNote[] floatingNotesArray = new FloatingNote[COUNT]; // probably, the indices should match
    /**
     * An index into floatingNotesArray, or -1 after setNoActiveFloatingNote_NewFile, which makes
     * getActiveFloatingNote hand out a fresh empty note.
     */
    private int activeNoteIndex = 0; // actually no need to doublecheck runningFloatingWindows!=null. there is an active note, even if runningFloatinWindows are empty
    private int selectedIndex = 0;
    /**
     * The clock in milliseconds modulo 10000, so the value is in 0..9999. For example, a clock
     * reading ending in ...123456 gives 3456. It is set once per instance, and so once per process
     * for the singleton.
     */
    final int notificationId = (int) (System.currentTimeMillis() % 10000);
    /**
     * Changed only when addAvailablePurchasedProduct sees a product id for the first time; stays
     * FREE until then.
     */
    private PurchaseInfo lastaddedPurchaseInfo = PurchaseInfo.FREE;
    private String lastEditedTextVolatile;
    /**
     * Set by patchFloatingNote and cleared by the first shouldCheckForRefreshLifeeditOnce call
     * that reads it.
     */
    private boolean checkForRefreshLifeedit=false;

    /**
     * Used only together with the stack below: both are pushed in
     * setAlarmWakeupReceiverForNoteCallbackListener and popped in
     * registerFloatingWindowOmegaAlarmReservedOnFirstCreationPhase. This keeps the same depth in
     * each, so the pairs line up.
     */
    private Stack<AlertWakeupReceiverFloatingWindowNoteCallbackInterface> alertWakeupReceiverFloatingWindowNoteCallbackInterface = new Stack<>(); // can be filled by 1 or more AlertWakeupReceiverFloatingWindowNoteCallbackInterface. callbacks are performed in LIFO mode so that whenever the last received interface can be connected in the first place
    private Stack<KVFloatingNote> alertWakeupReceiverFloatingWindowNote_UseMatchNote = new Stack<>(); // filled anyway in pairs together with every interface
    private boolean isGoogleDriveUsageSetupFirstForThisAppstart = true;

    private static final Gson GSON = new Gson();
    /**
     * Debug helper that returns "NULL" for a null argument and the Gson JSON text of the object
     * otherwise.
     */
    public static String DEBUG_PRINT_OBJECT_JSON(Object o){
        if (o==null){
            return "NULL";
        }
        return GSON.toJson(o);
    }

    /**
     * singleton: private constructor
     */
    private DataSetVolatile() {
    }

    public String getCurrentlyLoadedFilename() {
        return currentlyLoadedFilename;
    }

    public void setCurrentlyLoadedFilename(String currentlyLoadedFilename) {
        this.currentlyLoadedFilename = currentlyLoadedFilename;
    }

    public int getAndroidOS() {
        return androidOS;
    }

    public void setAndroidOS(int androidOS) {
        this.androidOS = androidOS;
    }

    public int getNotificationId() {
        return notificationId;
    }

    /**
     * singleton: method to reach out this data set
     */
    private static DataSetVolatile INSTANCE = null;

    /**
     * Creates the single instance on the first call and returns that same object on every later
     * call.
     */
    public static DataSetVolatile get() {
        if (INSTANCE == null) {
            INSTANCE = new DataSetVolatile();
        }
        return INSTANCE;
    }

    public void registerMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public int getAmountOfPurchaseProductInfos() {
        return purchasedItems.size();
    }

    /**
     * A product id already in the list is ignored entirely, so lastaddedPurchaseInfo reflects the
     * most recent new id only.
     */
    public void addAvailablePurchasedProduct(String sku, PurchaseInfo purchaseInfo) {

        if (!purchasedItems.contains(sku)) {
            purchasedItems.add(sku);
            this.lastaddedPurchaseInfo = purchaseInfo;
            System.out.println("***\n*** UNLOCK: " + sku + "\n***");
        }
    }



    private static final boolean ENABLE_PREMIUM_TESTWISE = true;
    private static final String ENABLE_PREMIUM_TEST_YYYY = "2021";
    private static final String ENABLE_PREMIUM_TEST_MM = "11";
    private static final String ENABLE_PREMIUM_TEST_DD = "18";

    /**
     * Formats today's date as yyyy-MM-dd in the default time zone and compares it with the three
     * constants joined by dashes. Premium is granted only on that exact day, and only while
     * ENABLE_PREMIUM_TESTWISE is true.
     */
    public boolean ownPremiumTESTWISE() {
        if (!ENABLE_PREMIUM_TESTWISE) {
            return false;
        }
        String now = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        System.out.println(now + " ? " + ENABLE_PREMIUM_TEST_YYYY + "-" + ENABLE_PREMIUM_TEST_MM + "-" + ENABLE_PREMIUM_TEST_DD);
        if (now.equals(ENABLE_PREMIUM_TEST_YYYY + "-" + ENABLE_PREMIUM_TEST_MM + "-" + ENABLE_PREMIUM_TEST_DD)) {
            System.err.println("PREMIUM DEBUG\nPREMIUM DEBUG\nPREMIUM DEBUG\nPREMIUM DEBUG");
            return true;
        }
        return false;
    }

    /**
     * Premium means the test-day check passes or either of the two premium product ids has been
     * added.
     */
    public boolean ownPremium() {
        if (ownPremiumTESTWISE()) {
            return true;
        }
        return purchasedItems.contains("com.telmevik.floatingnotekeeper.premium01") || purchasedItems.contains("com.telmevik.floatingnotekeeper.premium02subscrip");
    }

    /**
     * The one-time product id is checked before the subscription id, so a user holding both gets
     * OWN_PREMIUM.
     */
    public PurchaseInfo ownPremiumPurchaseInfo() {
        if (ownPremiumTESTWISE()) {
            return PurchaseInfo.OWN_PREMIUM;
        }

        if (!ownPremium()) {
            return PurchaseInfo.FREE;
        }

        if (purchasedItems.contains("com.telmevik.floatingnotekeeper.premium01")) {
            return PurchaseInfo.OWN_PREMIUM;
        } else if (purchasedItems.contains("com.telmevik.floatingnotekeeper.premium02subscrip")) {
            return PurchaseInfo.SUBSCRIBED_PREMIUM_UNKNOWN;
        }
        return PurchaseInfo.FREE;
    }


    public FloatingWindow[] getRunningFloatingWindows() {
        return runningFloatingWindows;
    }

    /**
     * Free users may use only slot 0: the result is 0 if it is empty, else -1. Premium users get
     * the lowest empty slot of 0..2, or -2 when all three are taken. For example, with slot 0
     * filled and slot 1 empty, a premium user gets 1.
     */
    public int getFreeFloatingWindowNumberOrZERO() {
        if (!ownPremium()) {
            if (runningFloatingWindows[0] == null) {
                return 0;
            } else {
                return -1;
            }
        } else {
            if (runningFloatingWindows[0] == null) {
                return 0;
            } else if (runningFloatingWindows[1] == null) {
                return 1;
            } else if (runningFloatingWindows[2] == null) {
                return 2;
            } else {
                System.out.println("Propably used all 3 floating notes");
                return -2;
            }
        }

    }

    /**
     * Storing a note also makes its index the active one, so the most recently stored note becomes
     * active.
     */
    public void storeFloatingNoteObjectForIndex(FloatingNote fnote, int index) {
        if (index < 0 || index >= COUNT) {
            throw new Error("Programming error : index (" + index + ") is not a valid floating note index");
        }
        floatingNotesArray[index] = fnote;
        activeNoteIndex = index; // set the active note to the note which is added now
    }

    public FloatingNote getFloatingNoteObject(int index) {
        if (index < 0 || index >= COUNT) {
            throw new Error("Programming error : index (" + index + ") is not a valid floating note index");
        }
        return floatingNotesArray[index];
    }

    /**
     * The slot is chosen by exact runtime class, not by instanceof: Gamma goes to 2, Beta to 1,
     * and any other class except the alarm window goes to slot 0. Alarm windows never take a slot.
     */
    public void addFloatingWindow(FloatingWindow floatingWindow) {
        if (floatingWindow.getClass() == FloatingWindowGamma.class) {
            runningFloatingWindows[2] = floatingWindow;
        } else if (floatingWindow.getClass() == FloatingWindowBeta.class) {
            runningFloatingWindows[1] = floatingWindow;
        } else if (floatingWindow.getClass() == FloatingWindowOmegaAlarmReserved.class) {
            System.out.println("NOT GOING TO ADD FloatingWindowOmegaAlarmReserved.class to DataSetVolatile... SKIP");
        } else {
            runningFloatingWindows[0] = floatingWindow;

        }
    }

    /**
     * Clears the slot for the window's class, whichever window object is currently stored there.
     */
    public void removeFloatingWindow(FloatingWindow floatingWindow) {
        if (floatingWindow.getClass() == FloatingWindowGamma.class) {
            runningFloatingWindows[2] = null;
        } else if (floatingWindow.getClass() == FloatingWindowBeta.class) {
            runningFloatingWindows[1] = null;
        } else if (floatingWindow.getClass() == FloatingWindowOmegaAlarmReserved.class) {
            System.out.println("NOT GOING TO REMOVE FloatingWindowOmegaAlarmReserved.class to DataSetVolatile... SKIP");
        } else {
            runningFloatingWindows[0] = null;
        }
    }

    /**
     * After this call getActiveFloatingNote returns a new empty note each time until a note is
     * stored again.
     */
    public void setNoActiveFloatingNote_NewFile() {
        activeNoteIndex = -1;
    }

    /**
     * Returns the active floating note; throws a NullPointerException if none can be found.
     */
    public FloatingNote getActiveFloatingNote() {
        return getActiveFloatingNote(false);
    }

    /**
     * @param catchNullPointer if a nullpointer is given set this true and check for the return value. if return value is null then something went maybe wrong and catching the nullpointer was a success
     */
    public FloatingNote getActiveFloatingNote(boolean catchNullPointer) {

        // This prefix only marks the log lines written during a call that asked to tolerate a
        // missing note.
        String catchNPE = "";
        if (catchNullPointer) {
            catchNPE = "CATCH NULLPOINTER ACTIVE --- ";
        }

        // no active note: hand out a fresh empty note
        if(activeNoteIndex==-1){
            // The new note is not stored in any slot, so edits to it are not kept here.
            return new FloatingNote("");
        }


        FloatingNote x = floatingNotesArray[activeNoteIndex];
        if (x == null) {
            System.err.println(catchNPE + "Some major error occured! Unable to find a floating note object for index[" + activeNoteIndex + "]");
            System.err.println("Try to find a fallback...");

            // try and find
            for (int n = 0; n < COUNT; n++) {
                try {
                    x = floatingNotesArray[n];
                    if (x != null) {
                        System.err.println("Sucessfully found a fallback: index=[" + n + "] contains a usable note. Going to use it instead");
                        activeNoteIndex = n;
                        break;
                    }
                } catch (Exception e) {
                }
            }
            // return the finally found object... or null if it wasnt found.
            if (x == null) {
                System.err.println(catchNPE + "Unable to find a fallback. propably going to crash with a nullpointer exception soon");
                // Null is returned only when the caller passed true; the no-argument overload
                // always throws instead.
                if (!catchNullPointer) {
                    throw new NullPointerException("Unable to find an active FloatingNote in DataSetVolatile.getActiveFloatingNote()");
                }


            }
        }
        return x;
    }

    /**
     * Writes "" directly, which the setter below would refuse, so this is the one way to clear the
     * remembered text.
     */
    public void unsetLastEditedTextVolatile_Newfile(){
        System.out.println("Pressed new file / Saved text upon last edit: \"\"");
        this.lastEditedTextVolatile="";
    }
    /**
     * Null or empty input leaves the previous text in place. Text of 10 or more characters is
     * logged as its first 9 characters plus " [...]". For example, "0123456789" is logged as
     * "012345678 [...]".
     */
    public void setLastEditedTextVolatile(String lastEditedTextVolatile) {
        if (lastEditedTextVolatile == null || lastEditedTextVolatile.equals("")) {
            // do not overwrite with something empty
            return;
        }

        String msgShow = "";
        if (lastEditedTextVolatile.length() >= 10) {
            msgShow = lastEditedTextVolatile.substring(0, 9) + " [...]";
        } else {
            msgShow = lastEditedTextVolatile;
        }

        System.out.println("Saved text upon last edit: " + msgShow);

        this.lastEditedTextVolatile = lastEditedTextVolatile;
    }

    public String getLastEditedTextVolatile() {
        return lastEditedTextVolatile;
    }


    /**
     * A read-and-clear check: it returns true at most once for each patchFloatingNote that stored
     * a note.
     */
    public boolean shouldCheckForRefreshLifeeditOnce() {
       if(checkForRefreshLifeedit){
           checkForRefreshLifeedit = false;
           return true;
       }
       return false;
    }

    /**
     * replaces the stored note at the given index (if empty or with the same id) and, if a filename is given, saves it to that file as well
     */
    public void patchFloatingNote(FloatingNote updatedFloatingNote, int idx, Context context, String filename) {
        // getFloatingNoteObject throws an Error for an index outside 0..2 before anything is
        // changed.
        FloatingNote x = getFloatingNoteObject(idx);
        if(x != null && !x.getID().equals(updatedFloatingNote.getID())){
            // a different note occupies this index: do not store and do not plan a lifeedit refresh
            return;
        }

        floatingNotesArray[idx] = updatedFloatingNote;
        // The refresh flag is raised as soon as the note is stored, even if the file save below
        // fails.
        checkForRefreshLifeedit=true;

        // save the edits we observed also to the currently loaded file
        if (filename != null) {
            try {
                CReturn<Boolean> cr = SaveAndLoadUtils.saveNote(context, filename, updatedFloatingNote);
                // A failed save has two shapes. If the call succeeded but returned false, the
                // message code is mapped to a localized text. If success is false, a generic retry
                // text is used. Either way the text reaches the catch block as an Exception.
                if (!cr.success || !cr.value) {
                    String throwMsg = "";
                    if (cr.success && !cr.value) {
                        switch (cr.message) {
                            case SaveAndLoadUtils.EMPTY_CONTENT:
                                throwMsg = context.getResources().getString(R.string.toast_nothing2save);
                                break;
                            case SaveAndLoadUtils.EMPTY_FILENAME:
                                throwMsg = context.getResources().getString(R.string.toast_no_filename);
                                break;
                            case SaveAndLoadUtils.FILE_LIMIT_FREEMIUM_REACHED:
                                // Builds the message as the first localized text, the freemium
                                // file limit, and the second text, separated by spaces.
                                throwMsg = context.getResources().getString(R.string.toast_freemium_fileslots_reached) + " " + SaveAndLoadUtils.FREEMIUM_FILE_LIMIT + " " + context.getResources().getString(R.string.toast_freemium_fileslots_reached2);
                                break;
                            default:
                                throwMsg = context.getResources().getString(R.string.toast_try_later);
                        }
                        // These exceptions only carry text to the catch below, which logs it and
                        // shows it in a toast. Nothing is rethrown.
                        throw new Exception(throwMsg);
                    }
                    // Reached only when success is false, because the success-with-false case has
                    // already thrown above.
                    if (!cr.success) {
                        System.err.println("EXCEPTION ? : " + cr.message);
                        throwMsg = context.getResources().getString(R.string.toast_try_later);
                        throw new Exception("EXCEPTION ? : " + cr.message + "\n" + throwMsg);
                    }
                } else {
                    System.out.println("SUCCESSFULLY SAVED UPDATE TO FILE AS WELL.");
                }
            } catch (Exception e) {
                // yes, some error
                e.printStackTrace();
                System.err.println("\nUnable to save edits to file as well\n");
                // The user sees the exception message as a red toast; the note stays stored in
                // memory whatever the save result.
                CommonUtils.showToast(e.getMessage(), CommonUtils.ERR_RED, context);
            }
        }


    }

    /**
     * Each call adds one receiver and its note. Because both stacks are LIFO, the most recently
     * added receiver is connected to the next alarm window that registers.
     */
    public void setAlarmWakeupReceiverForNoteCallbackListener(AlertWakeupReceiverFloatingWindowNoteCallbackInterface alertWakeupReceiverFloatingWindowNoteCallbackInterface, KVFloatingNote use_match_floatingNote) {
        System.out.println("DataSetVolatile: fired method setAlarmWakeupReceiverForNoteCallbackListener(...) to store AlertWakeupReceiver for later connection setup");
        this.alertWakeupReceiverFloatingWindowNoteCallbackInterface.push(alertWakeupReceiverFloatingWindowNoteCallbackInterface);
        this.alertWakeupReceiverFloatingWindowNote_UseMatchNote.push(use_match_floatingNote);
    }

    public void registerFloatingWindowOmegaAlarmReservedOnFirstCreationPhase(FloatingWindowOmegaAlarmReserved associatedFloatingWindowOmegaAlarmReserved) { // this is so we know that a floatingOmegaWindow is actually displaying the given event from AlarmWakeupReceiver
        // With nothing pending, the new alarm window is left unconnected and no callback fires.
        if (alertWakeupReceiverFloatingWindowNoteCallbackInterface.isEmpty() || this.alertWakeupReceiverFloatingWindowNote_UseMatchNote.isEmpty()) {
            System.out.println("DataSetVolatile: fired method registerFloatingWindowOmegaAlarmReservedOnFirstCreationPhase(...) to connect FloatingNoteOmega<->AlertWakeupReceiver - SKIP EMPTY STACK");
        } else {
            System.out.println("DataSetVolatile: fired method registerFloatingWindowOmegaAlarmReservedOnFirstCreationPhase(...) to connect FloatingNoteOmega<->AlertWakeupReceiver - START");

            // Pops one receiver and its paired note and passes the window and note to that
            // receiver. Each registration consumes exactly one pending pair.
            AlertWakeupReceiverFloatingWindowNoteCallbackInterface current_use_awrfwnci = this.alertWakeupReceiverFloatingWindowNoteCallbackInterface.pop();
            current_use_awrfwnci.onFloatingWindowNoteFirstCreatedPhase(associatedFloatingWindowOmegaAlarmReserved, this.alertWakeupReceiverFloatingWindowNote_UseMatchNote.pop());
        }
    }

    /**
     * A one-way switch: the flag starts true for each process and nothing here sets it back.
     */
    public void markAsDoneGoogleDriveUsageSetupFirstForThisAppstart(){
        isGoogleDriveUsageSetupFirstForThisAppstart = false;
    }

    public boolean getIsGoogleDriveUsageSetupFirstForThisAppstart() {
        return isGoogleDriveUsageSetupFirstForThisAppstart;
    }
}
