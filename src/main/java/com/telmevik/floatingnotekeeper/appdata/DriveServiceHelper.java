/*
 * Keeps the app's note files in step with a Drive folder through one shared instance. Sync runs
 * start from note save, delete or rename events, from a repeating Handler tick, and from first
 * setup in setDriveServiceAndInitializeAndStartLoop. Each run downloads the Drive copies of the
 * repo hashtable and its meta file, merges that hashtable with the local one by filename, deletes,
 * downloads and uploads notes, and then uploads the merged hashtable again. Every Drive request is
 * a Task on one single-thread executor, and the inner counter classes fire listeners once a set
 * number of Task results or errors has arrived. After construction the phase in STATE changes only
 * in setState, which shows toasts and notifies listeners; a new run starts only from
 * INITIALIZE_DONE_FREE or INITIALIZATION_OR_SYNC_ERROR.
 */
package com.telmevik.floatingnotekeeper.appdata;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.telmevik.floatingnotekeeper.R;
import com.telmevik.floatingnotekeeper.persistentdatautils.FloatingNoteSaveEventListener;
import com.telmevik.floatingnotekeeper.persistentdatautils.FloatingNoteSaveEventType;
import com.telmevik.floatingnotekeeper.persistentdatautils.SaveAndLoadUtils;
import com.telmevik.floatingnotekeeper.utils.CReturn;
import com.telmevik.floatingnotekeeper.utils.CommonUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.NotImplementedException;

/**
 * A utility for performing read/write operations on Drive files via the REST API
 * and synchronizing the local note files with Google Drive.
 */
public class DriveServiceHelper implements FloatingNoteSaveEventListener {
    /**
     * Minutes between loop ticks when setDriveServiceAndInitializeAndStartLoop starts the loop.
     * startBackgroundLoopForSynchronisation reads the value at that moment and turns it into
     * milliseconds, so 2 gives a delay of 120000 ms. The field is static and not final, so a value
     * set before the start call applies to the next loop started.
     */
    public static int DEFAULT_MINUTES_FOR_LOOP_CREATION = 2;
    /**
     * Null until setDriveServiceAndInitializeAndStartLoop stores a service. isReady tests this
     * field, and each Drive method below checks isReady and returns null, or returns early,
     * instead of sending a request while it is null.
     */
    private Drive driveService;
    /**
     * One worker thread, so the Drive requests queued here run one after another in the order they
     * were submitted; a deletion queued before an upload finishes first. The Task listeners added
     * below without an executor run on the main thread, which is the default of the Play services
     * Tasks API.
     */
    private final Executor executor;
    /**
     * Created by the first getINSTANCE call. Every later caller, including the callbacks below,
     * works on this same object and its STATE.
     */
    private static DriveServiceHelper INSTANCE;
    /**
     * Receivers of every setState call, kept in subscription order without duplicates.
     */
    private List<DriveServiceSyncStatusChangeListener> listenerListForSyncStatusChange;
    /**
     * Current sync phase. redoSynchronisation and setDriveServiceAndInitializeAndStartLoop read it
     * to decide whether a new run may start. The paired hashtable uploads read it to tell whether
     * they finished first or second.
     */
    private DriveServiceHelperLockStates STATE;
    /**
     * True from startBackgroundLoopForSynchronisation until the tick that sees stopLoop. While it
     * is true, a second loop cannot be started.
     */
    private boolean loopRunning;
    /**
     * Set by setStopLoop and read by the next scheduled tick, which then ends the loop and resets
     * both flags.
     */
    private boolean stopLoop;
    /**
     * When true, a failed download of the repo hashtable or meta file clears all three stored
     * Drive ids, so the next initializeGoogleDrive lists Drive and looks the files up by name
     * again. When false, the ids are kept.
     */
    private boolean shouldOverwriteFlushGoogleDriveIDsEmptyOnFailure;

    /**
     * Constructor.
     */
    private DriveServiceHelper() {
        this.executor = Executors.newSingleThreadExecutor ();
        listenerListForSyncStatusChange = new ArrayList<>();
        // Starting in NOTHING lets the first setDriveServiceAndInitializeAndStartLoop call pass
        // its state check and run the initialization.
        STATE = DriveServiceHelperLockStates.NOTHING;
        loopRunning = false;
        stopLoop = false;
        shouldOverwriteFlushGoogleDriveIDsEmptyOnFailure = false;
    }

    /**
     * Creates the instance on the first call and returns the same object afterwards. The
     * constructor is private, so this method is how callers obtain it.
     */
    public static DriveServiceHelper getINSTANCE() {
        if (null == INSTANCE) {
            INSTANCE = new DriveServiceHelper();
        }
        return INSTANCE;
    }

    /**
     * Calls every subscribed listener in subscription order. An exception from one listener is
     * caught and dropped, so the remaining listeners are still told. stateChanged is false when
     * setState was called with the state already held, which lets listeners ignore repeats.
     */
    private void fireOnSyncStatusChangeEvent(DriveServiceHelperLockStates states, boolean stateChanged) {
        for (DriveServiceSyncStatusChangeListener listener : listenerListForSyncStatusChange) {
            try {
                listener.onDriveSyncStatusChanged(states, stateChanged);
            } catch (Exception e) {
                //ignore fail
            }
        }
    }

    /**
     * A saved note starts a sync run. redoSynchronisation returns 1 and does nothing while another
     * run or the setup is in progress, and returns 2 while the Drive ids are unknown. Such events
     * are therefore dropped rather than queued, and a later event or loop tick picks up the
     * change.
     */
    @Override
    public void onFloatingNoteSavedEvent(Context context, String filename, FloatingNote inputnote, SaveAndLoadUtils.HashtableLine oldEntry, FloatingNoteSaveEventType type, boolean isHashCleared) {
        redoSynchronisation(context);
    }

    /**
     * A deletion or a rename takes the same path as a save, through redoSynchronisation with its
     * busy and unknown-id checks.
     */
    @Override
    public void onFloatingNoteDeltedOrRenamedEvent(Context context, String note_filename, SaveAndLoadUtils.HashtableLine entry, boolean isHashCleared) {
        redoSynchronisation(context);
    }

    /**
     * Adds the listener once. Subscribing an object that is already in the list, by equals, has no
     * effect.
     */
    public void subscribeForSyncStatusChange(DriveServiceSyncStatusChangeListener listener) {
        if (! listenerListForSyncStatusChange.contains(listener)) {
            listenerListForSyncStatusChange.add(listener);
        }
    }

    /**
     * Returns the phase last set by setState, for example INITIALIZE_DONE_FREE once a run has
     * finished.
     */
    public DriveServiceHelperLockStates getSTATE() {
        return STATE;
    }

    /**
     * sets the new state, shows a toast on a change into the error or done state (if allowed) and notifies the listeners.
     */
    private synchronized void setState(Context context, DriveServiceHelperLockStates newState, boolean showErrorToast, boolean showDoneToast) {
        // Toasts appear only on a real change. When several failing callbacks each set
        // INITIALIZATION_OR_SYNC_ERROR, only the first one shows the error toast, although
        // listeners are notified on every call.
        boolean stateChanged = STATE != newState;
        // A null context skips both toasts, but the state is still stored and listeners are still
        // notified.
        if (context != null && stateChanged && showErrorToast && newState == DriveServiceHelperLockStates.INITIALIZATION_OR_SYNC_ERROR) {
            CommonUtils.showToast(context.getResources().getString(R.string.toast_error_in_google_drive_synchronization), CommonUtils.ERR_RED, context);
        }
        if (context != null && stateChanged && showDoneToast && newState == DriveServiceHelperLockStates.INITIALIZE_DONE_FREE) {
            CommonUtils.showToast(context.getResources().getString(R.string.toast_google_drive_synchronization_done), CommonUtils.OK_GREEN, context);
        }
        // STATE is written before the notification, so a listener that calls getSTATE sees the new
        // value.
        STATE = newState;
        fireOnSyncStatusChangeEvent(newState, stateChanged);
    }

    /**
     * helper lock class, waiting for a given amount of results (or errors)
     */
    public class WaitMultipleResultsSemaphor<T> {
        private List<IsDoneListener<T>> listeners;
        /**
         * Results in arrival order. This same list object is handed to the listeners.
         */
        private List<T> resultLists;
        private Context context;
        private int maxAmount;
        private int amountErrors;

        private List<Exception> errors;

        public WaitMultipleResultsSemaphor(int maxAmount) {
            this.maxAmount = 0;
            amountErrors = 0;
            listeners = new ArrayList<>();
            resultLists = new ArrayList<>();
            errors = new ArrayList<>();
            this.maxAmount = maxAmount;
            System.out.println("SEMAPHOR: new semaphor created with results(" + resultLists.size() + " " + resultLists.getClass() + ")+errs(" + amountErrors + ") >= maxAmount " + maxAmount +".");
        }

        /**
         * REGISTER.
         * @param listener
         */
        public void subscribeForIsDoneEvent(Context context, IsDoneListener<T> listener) {
            //only add when not already in list prevents leak when subscription called twice
            if (! listeners.contains(listener)) {
                listeners.add(listener);
            }
            // Each subscribe call replaces the context, so every listener receives the context
            // from the last subscribe call.
            this.context = context;
        }

        /**
         * Add one result to SEMAPHOR.
         */
        public synchronized void addResult(T response) {
            // Synchronized together with check and addResultError, so results arriving from
            // different threads are counted one at a time.
            resultLists.add(response);
            check();
        }

        //private helper
        private synchronized void check() {
            // Fires as soon as results plus errors reach maxAmount. For maxAmount 3, two successes
            // and one error give 2 + 1 = 3, and the listeners run with two files and one
            // exception. Each later call that keeps the sum at or above maxAmount fires the
            // listeners again.
            if (resultLists.size() + amountErrors >= maxAmount) {
                fireIsDoneEvent();
                System.out.println("SEMAPHOR: results(" + resultLists.size() + ")+errs(" + amountErrors + ") >= maxAmount " + maxAmount + ". OK");
            }
            else {
                System.out.println("SEMAPHOR: results+errs " + (resultLists.size()+amountErrors) + " didn't reached maxAmount " + maxAmount + " yet.");
            }
        }
        
        //in case of ERROR (exception)
        public synchronized void addResultError(Exception e) {
            // Counting the error keeps the total moving toward maxAmount, so one failed request
            // does not leave the waiters without a done event.
            amountErrors ++;
            errors.add(e);
            check();
        }

        //TRIGGERS ALL LISTENERS
        private void fireIsDoneEvent() {
            // Runs the listeners on the calling thread while the synchronized check still holds
            // the lock. It passes the live lists, not copies.
            for (IsDoneListener<T> temp : listeners) {
                temp.onIsDoneResponse(context, resultLists, errors);
            }
        }
    }
    /**
     * Receives the collected results and errors once a counter or page collector is done. Both
     * lists may be empty, as when maxAmount is 0.
     */
    public interface IsDoneListener<T> {
        void onIsDoneResponse(Context context, List<T> results, List<Exception> errors);
    }

    //2nd variant of the helper lock, only counting results
    public class WaitMultipleDifferentResultsSemaphor {
        private List<SimpleIsDoneListener> listeners;
        private Context context;
        private int maxAmount;
        private int amount;

        public WaitMultipleDifferentResultsSemaphor(int maxAmount) {
            amount = 0;
            listeners = new ArrayList<>();
            this.maxAmount = maxAmount;
            System.out.println("SEMAPHOR: new semaphor created with amount " + amount + " >= maxAmount " + maxAmount +".");
        }

        /**
         * REGISTER.
         * @param listener
         */
        public void subscribeForIsDoneEvent(Context context, SimpleIsDoneListener listener) {
            //only add when not already in list prevents leak when subscription called twice
            if (! listeners.contains(listener)) {
                listeners.add(listener);
            }
            // As in the other counter, the context from the last subscribe call is the one every
            // listener receives.
            this.context = context;
        }

        /**
         * Each call counts one finished group. The calls are synchronized with check.
         */
        public synchronized void addResult() {
            amount ++;
            check();
        }

        //private helper
        private synchronized void check() {
            // For maxAmount 2, the first group's call gives 1, which only logs, and the second
            // gives 2, which fires the listeners.
            if (amount >= maxAmount) {
                fireIsDoneEvent();
                System.out.println("SEMAPHOR: amount " + amount + " >= maxAmount " + maxAmount + ". OK");
            }
            else {
                System.out.println("SEMAPHOR: amount " + amount + " didn't reached maxAmount " + maxAmount + " yet.");
            }
        }

        /**
         * Although this method is private, synchronizeFiles calls it directly from the outer
         * class, which Java allows for members of a nested class.
         */
        private void fireIsDoneEvent() {
            for (SimpleIsDoneListener temp : listeners) {
                temp.onIsDoneResponse(context);
            }
        }
    }
    /**
     * Receives only the context stored at subscription.
     */
    public interface SimpleIsDoneListener {
        void onIsDoneResponse(Context context);
    }

    /**
     * RESPONSE OBJECT DEFINITION FOR
     * listAllAplicationAccessableFileInDrive(String mNextPage_TokenOrNull)
     * to store the results.
     */
    public class GoogleDriveFilePageListing {
        public List<File> files;
        public String nextPageTokenOrNull_Response;
        public FileList resultResponse;
    }

    /**
     * this object bundles several later responses and calls LISTENERS when its FINISHED()
     * it collects the GoogleDriveFilePageListing pages
     */
    public class LaterResponseFilePagesListingCollector {
        public boolean isDone;
        public List<GoogleDriveFilePageListing> listOfFilePageResponses;

        private List<IsDoneListener<GoogleDriveFilePageListing>> listeners;
        private Context context;
        private List<Exception> errorsEmptyTodo;

        public LaterResponseFilePagesListingCollector() {
            isDone = false;
            listOfFilePageResponses = new ArrayList<>();
            listeners = new ArrayList<>();
            errorsEmptyTodo = new ArrayList<>();
        }

        /**
         * REGISTER.
         * @param listener
         */
        public void subscribeForIsDoneEvent(Context context, IsDoneListener<GoogleDriveFilePageListing> listener) {
            //only add when not already in list prevents leak when subscription called twice
            if (! listeners.contains(listener)) {
                listeners.add(listener);
            }
            this.context = context;
        }

        //TRIGGERS ALL LISTENERS
        public void fireIsDoneEvent() {
            for (IsDoneListener<GoogleDriveFilePageListing> temp : listeners) {
                temp.onIsDoneResponse(context, listOfFilePageResponses, errorsEmptyTodo);
            }
        }
    }

    //ENUM
    public enum UploadMode {
        UPLOAD_NEW_VERSION_FOR_EXISTING_FILE,
        UPLOAD_AND_CREATE_NEW_FILE;
    }

    /**
     * different file loading ways from source
     */
    public enum LoadFrom {
        LOAD_FROM_JAVA_IO_FILE,
        LOAD_FROM_SAVEANDLOADMNGR_INTERNAL;
    }

    /**
     * statuses
     */
    public enum DriveServiceHelperLockStates {
        NOTHING,
        START_INITIALIZE,
        REPOHASHTABLE_IDS_KNOWN_REGULAR_UPDATEMODE_INPROGRESS,
        INITIALIZE_FIRSTTIME_FOUND_REPO_HASHTABLE_FROM_OTHER_DEVICE_IN_DRIVE_INPROGRESS,
        INITIALIZE_FIRSTTIME_WITH_NOTHING_IN_DRIVE_INPROGRESS,
        /**
         * Each _0OF2/_1OF2 pair, here for first-time setup and below for the merge, counts the two
         * parallel uploads of the hashtable and the meta file. The first success turns 0OF2 into
         * 1OF2. The second success sees 1OF2 and sets INITIALIZE_DONE_FREE.
         */
        INITIALIZE_FIRSTTIME_WITH_NOTHING_IN_DRIVE_INPROGRESS_NOTE_FILES_DONE_START_REPO_INPROGRESS_0OF2,
        INITIALIZE_FIRSTTIME_WITH_NOTHING_IN_DRIVE_INPROGRESS_NOTE_FILES_DONE_START_REPO_INPROGRESS_1OF2,
        /**
         * Idle after a finished run. From this state, note events and loop ticks may start the
         * next run.
         */
        INITIALIZE_DONE_FREE,
        MERGE_REPO_HASHTABLE_FROM_DRIVE_DL_WITH_LOCAL_HASHTABLE_COMPARISON_INPROGRESS,
        MERGE_REPO_HASHTABLE_FROM_DRIVE_DL_WITH_LOCAL_HASHTABLE_COMPARED_DELETING_LOCAL_OUTDATED_REMOVED_INPROGRESS,
        MERGE_REPO_HASHTABLE_FROM_DRIVE_DL_WITH_LOCAL_HASHTABLE_COMPARED_DELETING_DRIVE_OUTDATED_REMOVED_INPROGRESS,
        MERGE_REPO_HASHTABLE_FROM_DRIVE_DL_WITH_LOCAL_HASHTABLE_COMPARED_DOWNLOADING_AND_UPLOADING_SIMULTANEOUS_INPROGRESS,
        MERGE_REPO_HASHTABLE_FROM_DRIVE_DL_WITH_LOCAL_HASHTABLE_COMPARED_DOWNLOADING_UPLOADING_DONE_UPDATING_MERGED_REPO_HASHTABLE_INPROGRESS_0OF2,
        MERGE_REPO_HASHTABLE_FROM_DRIVE_DL_WITH_LOCAL_HASHTABLE_COMPARED_DOWNLOADING_UPLOADING_DONE_UPDATING_MERGED_REPO_HASHTABLE_INPROGRESS_1OF2,
        /**
         * Set by any failed step. It also lets the next redoSynchronisation or setup call start
         * again, and the toast is shown only on the change into it.
         */
        INITIALIZATION_OR_SYNC_ERROR;
    }
    /**
     * Receives every setState call. The boolean is false when the state was set again to the value
     * it already had.
     */
    public interface DriveServiceSyncStatusChangeListener {
        public void onDriveSyncStatusChanged(DriveServiceHelperLockStates newState, boolean isActualChangeComparedToOldState);
    }

    /**
     * listall(null, someint) as default. (e.g. 10)
     * @param mNextPage_TokenOrNull
     * @return
     */
    public Task<GoogleDriveFilePageListing> listAllAplicationAccessableFileInDrive(String mNextPage_TokenOrNull) {
        int defaultAmountInPage = 10;
        // Passes 10 as the page size to the two-argument listing.
        return listAllAplicationAccessableFileInDrive(mNextPage_TokenOrNull, defaultAmountInPage);
    }

    public boolean isReady() {
        // True once setDriveServiceAndInitializeAndStartLoop has stored a non-null Drive service.
        if (driveService != null) {
            return true;
        }
        return false;
    }

    /**
     * USE WITH CAUTION!!!!!!!!!!!!
     * lists one page of files; the page size is fixed to 10, mPageSize is not used.
     * @param mNextPage_TokenOrNull
     * @param mPageSize
     * @return
     */
    public Task<GoogleDriveFilePageListing> listAllAplicationAccessableFileInDrive(String mNextPage_TokenOrNull, int mPageSize) {
        // Requests one page on the executor. It returns null when Drive is not ready, so callers
        // check the Task for null before adding listeners. A null token asks for the first page,
        // and a token from the previous response asks for the page after it.
        if (!isReady()) {
            System.err.println("ERR: Google Drive is not ready for this action: LIST DriveServiceHelper.INSTANCE.isReady()="+isReady()+" ---- return NULL instead");
            return null;
        }

        return Tasks.call(executor, () -> {
            int localpagesize = 10;
            try {
                FileList result = null;
                // The fields mask asks Drive for the page token plus the id, name, trashed flag,
                // created and modified times and md5 checksum of each file. Any other File
                // property stays unset on the results.
                Drive.Files.List request_fileslisting = driveService.files()
                        .list()
                        .setPageSize(localpagesize)
                        .setFields("nextPageToken, files(id, name, trashed, createdTime, modifiedTime, md5Checksum)");
                if (mNextPage_TokenOrNull != null) {
                    request_fileslisting.setPageToken(mNextPage_TokenOrNull);
                }

                // execute blocks the executor thread until Drive answers. An IOException goes to
                // the catch below and fails the Task.
                result = request_fileslisting.execute();

                List<File> fileBuffer = result.getFiles();
                GoogleDriveFilePageListing responsebuffer = new GoogleDriveFilePageListing();
                // An empty page leaves files null instead of an empty list, which is why the
                // readers check for null.
                if (fileBuffer != null && !fileBuffer.isEmpty()) {
                    responsebuffer.files = fileBuffer;
                }
                // A null or empty token leaves the response token null.
                // listFilesInGoogleDriveASync_Repeat uses that null to stop asking for pages.
                if (result.getNextPageToken() != null && !result.getNextPageToken().equals("")) {
                    responsebuffer.nextPageTokenOrNull_Response = result.getNextPageToken();
                }
                responsebuffer.resultResponse = result;

                return responsebuffer;
            }
            catch (IOException e) {
                // The IOException is printed and fails the task.
                e.printStackTrace();
                // Rethrowing fails the Task, so the failure listeners run instead of the success
                // listeners.
                throw e;
            }
        });
    }
    /**
     * returns FILE (as is)
     * uploads the local file as a new version of the given existing google drive file.
     * @param localFilename
     * @param driveFilename
     * @param googleDriveFileIdToUpdate
     * @return
     */
    public Task<File> uploadNewVersionForFileUpdate(final Context context, final String localFilename, final String driveFilename,
                                final LoadFrom mLoadFrom, final String googleDriveFileIdToUpdate) {
        // Overwrites the content of an existing Drive file and sets its name again from
        // driveFilename. No parent is applied, because parents are used only when creating.
        return uploadFile(context, localFilename, driveFilename, mLoadFrom, UploadMode.UPLOAD_NEW_VERSION_FOR_EXISTING_FILE, googleDriveFileIdToUpdate);
    }

    /**
     * returns FILE (as is)
     * same as the update-version,
     * except that it creates a new file in google drive and passes null as googleDriveFileIdToUpdate.
     * @param localFilename
     * @param driveFilename
     * @return
     */
    public Task<File> createAndUploadNewFile(final Context context, final String localFilename, final String driveFilename,
                                           final LoadFrom mLoadFrom) {
        // Creates a new Drive file. The parent folder is added when its id is known.
        return uploadFile(context, localFilename, driveFilename, mLoadFrom, UploadMode.UPLOAD_AND_CREATE_NEW_FILE, null);
    }

    /**
     * returns FILE (as is)
     * uses the google drive parent folder as parent, if its id is known.
     * must EXPLICITLY CALL FOR CREATION OR UPDATE METHOD.
     * @param localFilename
     * @return
     */
    protected Task<File> uploadFile(final Context context, final String localFilename, final String driveFilename,
                                    final LoadFrom mLoadFrom, final UploadMode mode, final String googleDriveFileIdToUpdate) {
        List<String> parentIds_Folder = new ArrayList<>();
        // The folder id is read at call time. Uploads started after the id was stored land inside
        // the folder. While the id is still empty, the list stays empty and the file is created
        // without a parent.
        if (! DataSetPersistent.get().getGoogleDriveParentFolderFileId().equals("")) {
            parentIds_Folder.add(DataSetPersistent.get().getGoogleDriveParentFolderFileId());
        }

        return uploadFile(context, localFilename, driveFilename, mLoadFrom, mode, googleDriveFileIdToUpdate, parentIds_Folder);
    }

    /**
     * Creates a folder on the executor and resolves with its File; the setup stores that File's id
     * as the parent for later uploads. Returns null when Drive is not ready.
     */
    protected Task<File> uploadCreateFolder(final String googleDriveFolderName) {
        if (!isReady()) {
            System.err.println("ERR: Google Drive is not ready for this action: CREATE FOLDER DriveServiceHelper.INSTANCE.isReady()="+isReady()+" ---- return NULL instead");
            return null;
        }

        return Tasks.call(executor, () -> {
            // Create a File on Drive to store the folder data
            File driveFile = new File();
            driveFile.setName(googleDriveFolderName);
            // The Drive API marks a file as a folder through this mime type. No content is sent
            // with it.
            driveFile.setMimeType("application/vnd.google-apps.folder");

            File gFile = driveService.files().create(driveFile)
                            .execute();

            // A null response becomes an IOException, so the Task fails and the failure listener
            // runs.
            if (gFile == null) {
                throw new IOException("NULL response when requesting FOLDER-file upload/creation for google drive service");
            }

            System.out.println("Created google drive FOLDER-file " + googleDriveFolderName + " SUCCESS with google drive ID " + gFile.getId());

            return gFile;
        });
    }

    /**
     * returns FILE (as is)
     * using an OPTIONAL PARAM driveParentFolderIds == File IDs of Google drive Folders, only used when creating.
     * must EXPLICITLY CALL FOR CREATION OR UPDATE METHOD.
     * @param localFilename
     * @param driveFilename
     * @param googleDriveFileIdToUpdate GIVEN ONLY IN MODE == mode.UPLOAD_NEW_VERSION_FOR_EXISTING_FILE !!!!!!!!!!!!!
     * @return
     */
    protected Task<File> uploadFile(final Context context, final String localFilename, final String driveFilename,
                                    final LoadFrom mLoadFrom,
                                    final UploadMode mode, final String googleDriveFileIdToUpdate, final List<String> driveParentFolderIds) {
        // Builds Drive metadata from driveFilename, prepares a local file to send, then creates or
        // updates on the executor. Returns null when Drive is not ready. Any exception from the
        // Drive call is printed, and the Task then fails with one IOException, so callers see the
        // same failure message whatever the cause.
        if (!isReady()) {
            System.err.println("ERR: Google Drive is not ready for this action: UPLOAD DriveServiceHelper.INSTANCE.isReady()="+isReady()+" ---- return NULL instead");
            return null;
        }

        return Tasks.call(executor, () -> {
            // Create a File on Drive to store the data
            File driveFile = new File();
            driveFile.setName(driveFilename);
            File gFile = null;

            java.io.File fileOnDisk = null;
            // Turns the content source into a java.io.File that FileContent can stream.
            switch (mLoadFrom) {
                case LOAD_FROM_JAVA_IO_FILE:
                    // The path is used as given, without a cache copy.
                    fileOnDisk = new java.io.File(localFilename);
                    break;
                case LOAD_FROM_SAVEANDLOADMNGR_INTERNAL:
                    //copy the internal file into the cache dir for the upload
                    String temp_filename = context.getCacheDir()+"/"+localFilename;
                    // An internal note named n1 is copied to the cache dir as n1 under the same
                    // name. The copy is added to the cleanup list only after the write has
                    // succeeded.
                    fileOnDisk = new java.io.File(temp_filename);

                    String filecontent = SaveAndLoadUtils.loadRaw(context, localFilename);
                    byte[] dataarr = filecontent.getBytes();

                    // createNewFile returns false for an existing file, which does no harm: the
                    // FileOutputStream then truncates the file, so a copy left by an earlier
                    // upload is overwritten.
                    fileOnDisk.createNewFile();
                    try (OutputStream cacherawfileOutp = new FileOutputStream(fileOnDisk)) {
                        cacherawfileOutp.write(dataarr);
                        CacheTempFilesCleanupHelper.getINSTANCE().addToCacheFileList(temp_filename);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        throw e; // an incomplete copy must not replace the note in Drive
                    }
                    break;
                default: //not implemented
                    break;
            }
            System.out.println(">>>>>>>> DriveServiceHelper: \t\t fileContent.exists() " + fileOnDisk.exists());
            // Every upload is sent as text/plain, whatever the file holds.
            FileContent mediaContent = new FileContent("text/plain", fileOnDisk);

            try {
                switch (mode) {
                    case UPLOAD_AND_CREATE_NEW_FILE:
                        // Parents are set only in create mode. In update mode the Drive file keeps
                        // its place.
                        if (driveParentFolderIds!=null && !driveParentFolderIds.isEmpty()) {
                            driveFile.setParents(driveParentFolderIds); //ONLY when CREATING
                        }
                        gFile = driveService.files().create(driveFile, mediaContent).execute();
                        break;
                    case UPLOAD_NEW_VERSION_FOR_EXISTING_FILE:
                        //UPDATE MODE
                        gFile = driveService.files().update(googleDriveFileIdToUpdate, driveFile, mediaContent).execute();
                        break;
                    default:
                        //not implemented exception, caught below and ends in the IOException for the NULL response
                        throw new NotImplementedException("not implemented");
                }
            }
            catch (Exception e) {
                // The exception is printed and swallowed, and gFile stays null. The check below
                // then fails the Task with a generic IOException.
                e.printStackTrace();
            }

            if (gFile == null) {
                throw new IOException("NULL response when requesting file upload/creation for google drive service");
            }

            System.out.println("Uploaded file " + driveFilename + " SUCCESS with google drive ID " + gFile.getId());

            return gFile;
        });
    }

    /**
     * Always stores the service, but starts initialization only from NOTHING or
     * INITIALIZATION_OR_SYNC_ERROR; during a run or after a finished one, it only replaces the
     * service. The loop starts only together with an initialization, and
     * startBackgroundLoopForSynchronisation refuses a second loop in any case. Returns this so
     * calls can be chained.
     */
    public DriveServiceHelper setDriveServiceAndInitializeAndStartLoop(Context context, Drive mDriveService, boolean startLoop) {
        this.driveService = mDriveService;
        if (STATE == DriveServiceHelperLockStates.INITIALIZATION_OR_SYNC_ERROR || STATE == DriveServiceHelperLockStates.NOTHING) {
            // START_INITIALIZE is set before initializeGoogleDrive, so redoSynchronisation and a
            // second call of this method see a run in progress and stay out.
            setState(context, DriveServiceHelperLockStates.START_INITIALIZE, true, true);
            initializeGoogleDrive(context);
            if (startLoop) {
                startBackgroundLoopForSynchronisation(context, DEFAULT_MINUTES_FOR_LOOP_CREATION);
            }
        }

        return this;
    }

    /**
     * Takes effect at the next tick, which then resets both flags without syncing. Until that
     * tick, loopRunning stays true and a new loop cannot start.
     */
    public void setStopLoop() {
        this.stopLoop = true;
    }

    /**
     * Starts a loop only when none is running. The delay is computed in int before it is widened
     * to long: 2 minutes gives 2*60*1000 = 120000 ms, and values above 35791 minutes exceed the
     * int range.
     */
    public void startBackgroundLoopForSynchronisation(Context context, int minutes) {
        if (! loopRunning) {
            loopRunning = true;
            executeDelayedRedoSynchronisation_RecurseDelayLoop(context, minutes*60*1000);
        }
        else {
            System.err.println("UNABLE TO START A SECONDARY SYNCHRONIZE LOOP. PLEASE CALL DriveServiceHelper.getINSTANCE().setStopLoop() first");
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the loop must be started from a
     * thread that has one, such as the main thread, and its ticks run on that thread. Each tick
     * calls redoSynchronisation and then schedules the next tick with the same delay, so ticks are
     * spaced by the delay whether or not the sync started.
     */
    private void executeDelayedRedoSynchronisation_RecurseDelayLoop(Context context, long delayInMs) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // When stopLoop is set, the tick schedules nothing further, which ends the chain.
                if (!stopLoop) {
                    redoSynchronisation(context);

                    executeDelayedRedoSynchronisation_RecurseDelayLoop(context, delayInMs);
                }
                else {
                    loopRunning = false;
                    stopLoop = false;
                }
            }
        }, delayInMs);
    }

    /**
     * Starts a run only from INITIALIZE_DONE_FREE or INITIALIZATION_OR_SYNC_ERROR, and only when
     * all three Drive ids are known. Returns 0 when a run was started, 1 when the state forbids
     * one, and 2 when an id is missing; with 2 the state is left as it was. The method is
     * synchronized, so two callers cannot both pass the state check before the state is changed.
     */
    public synchronized int redoSynchronisation(Context context) {
        if (STATE == DriveServiceHelperLockStates.INITIALIZE_DONE_FREE || STATE == DriveServiceHelperLockStates.INITIALIZATION_OR_SYNC_ERROR) {
            String mRepoHashtableFileId = DataSetPersistent.get().getGoogleDriveRepoHashtableFileId();
            String mRepoHashtableMetaInfoFileId = DataSetPersistent.get().getGoogleDriveRepoHashtableMetaInfoFileId();
            String mGoogleDriveParentFolderFileId = DataSetPersistent.get().getGoogleDriveParentFolderFileId();
            // An id is empty before the setup has stored it or after a flush. That case is left to
            // initializeGoogleDrive, reached through setDriveServiceAndInitializeAndStartLoop.
            if (mGoogleDriveParentFolderFileId.equals("") || mRepoHashtableFileId.equals("") || mRepoHashtableMetaInfoFileId.equals("")) {
                return 2;
            }

            // The busy state is set before the downloads are queued, so event calls that arrive
            // meanwhile get 1.
            setState(context, DriveServiceHelperLockStates.REPOHASHTABLE_IDS_KNOWN_REGULAR_UPDATEMODE_INPROGRESS, true, true);

            _downloadHashtableInfoAndMergeWithLocal(context, mRepoHashtableFileId, mRepoHashtableMetaInfoFileId);

            return 0;
        }
        else {
            System.err.println("WARNING: redoSynchronisation() can not be executed while STATE==" + STATE + ". Please wait until "
                    + DriveServiceHelperLockStates.INITIALIZE_DONE_FREE + " and try again.");
            return 1;
        }
    }

    /**
     * this is only an example, how to use the .listAllAplicationAccessableFileInDrive(null) NEXT PAGE TOKEN mechanism
     * with an ANONYMOUS INNER Listener CLASS,
     * listing the whole google drive files over multiple pages and printing the file info.
     */
    public void listFilesInGoogleDriveASync_ExampleWithPrintFileInfo(Context context, boolean displayProgressForUI) {
        // A ProgressDialog is shown only when displayProgressForUI is set. The listing dismisses
        // it on its last page or on failure. The listener prints one line per file across all
        // pages.
        final ProgressDialog mProgressOrNull;
        if (displayProgressForUI) {
            mProgressOrNull = new ProgressDialog(context);
            mProgressOrNull.setTitle("Listing files from Google Drive");
            mProgressOrNull.setMessage("Please wait...");
            mProgressOrNull.show();
        }
        else {
            mProgressOrNull = null;
        }

        LaterResponseFilePagesListingCollector mFullResultGoogleDriveFileList = new LaterResponseFilePagesListingCollector();
        mFullResultGoogleDriveFileList.subscribeForIsDoneEvent(context, new IsDoneListener<DriveServiceHelper.GoogleDriveFilePageListing>() {
            @Override
            public void onIsDoneResponse(Context context1, List<GoogleDriveFilePageListing> listOfFilePageResponses, List<Exception> errorsEmptyTodo) {
                //GOOGLE DRIVE WHOLE TOTAL FILE LIST now in mFullResultGoogleDriveFileList;))
                for (GoogleDriveFilePageListing temppage : listOfFilePageResponses) {
                    // temppage.files is never null here, because the listing adds only pages that
                    // hold files.
                    for (File tempfile : temppage.files) {
                        // createdTime and modifiedTime were requested in the fields mask, so they
                        // are set on each listed file.
                        System.out.printf("%s (driveid=%s) (trashed=%b) (created=%s) (modifiedtime=%s) (md5=%s)\n",
                                tempfile.getName(), tempfile.getId(), tempfile.getTrashed(),
                                tempfile.getCreatedTime().toStringRfc3339(), tempfile.getModifiedTime().toStringRfc3339(),
                                tempfile.getMd5Checksum());
                    }
                }
            }
        });

        //recursive (= page by page)
        listFilesInGoogleDriveASync_Repeat(mFullResultGoogleDriveFileList, context, null, mProgressOrNull, displayProgressForUI);
    }

    /**
     * lists the google drive files page by page, recursing with the next PageToken,
     * collects the pages in mCollectTotalResultList and fires its done event after the last page.
     *
     * USE WITH CAUTION
     *
     * @param contextOrNullIfNoUIToastMsg
     * @param nextPageTokenOrNull_IN
     *
     * @param progressToDismiss dismissed at the end, when displayProgressForUI
     */
    public void listFilesInGoogleDriveASync_Repeat(final LaterResponseFilePagesListingCollector mCollectTotalResultList, final Context contextOrNullIfNoUIToastMsg, final String nextPageTokenOrNull_IN, final ProgressDialog progressToDismiss, final boolean displayProgressForUI) {
        // Requests one page and stores it in the collector. From the success callback it requests
        // the next page with the returned token, so pages are fetched one after another. For
        // example, 25 files at 10 per page take three requests with tokens null, t1 and t2; the
        // third response has no token, so the collector fires with three pages. When Drive is not
        // ready, the Task is null and nothing further runs: neither the done event nor the error
        // state.
        List<File> fileBuffer = new ArrayList<>();
        Task<GoogleDriveFilePageListing> fileTaskToGetListAlln = getINSTANCE().listAllAplicationAccessableFileInDrive(nextPageTokenOrNull_IN);

        if (fileTaskToGetListAlln != null) {
            fileTaskToGetListAlln
                    .addOnSuccessListener(new OnSuccessListener<GoogleDriveFilePageListing>() {
                        @Override
                        public void onSuccess(GoogleDriveFilePageListing result) {
                            System.out.println("Sucessfully got a page(" + nextPageTokenOrNull_IN + ") of files listed: " + result);
                            // Pages without files are not stored, so listeners never meet a null
                            // files list.
                            if (result != null && result.files!=null && !result.files.isEmpty()) {
                                mCollectTotalResultList.listOfFilePageResponses.add(result);
                            }
                            else {
                                System.out.println("No files in google drive found.");
                            }

                            //RECURSIVE to get further PAGES HERE
                            if (result!=null && result.nextPageTokenOrNull_Response!=null) {
                                // This recursion happens in a callback, not on the stack. The
                                // current call returns at once, and the next page is requested
                                // when this Task succeeds.
                                listFilesInGoogleDriveASync_Repeat(mCollectTotalResultList, contextOrNullIfNoUIToastMsg, result.nextPageTokenOrNull_Response, progressToDismiss, displayProgressForUI);
                            }
                            else {
                                //last page reached
                                if (displayProgressForUI) {
                                    // progressToDismiss is null when displayProgressForUI is
                                    // false, as in initializeGoogleDrive, so the flag must be
                                    // false whenever no dialog is passed.
                                    progressToDismiss.dismiss();
                                }
                                // The done event fires only after the last page has succeeded. A
                                // failed page ends the listing in the error state without firing it.
                                mCollectTotalResultList.isDone = true;
                                mCollectTotalResultList.fireIsDoneEvent();
                                System.out.println("listing files complete");
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // Handle failure
                            System.out.println("Unable to list google drive files ERRRR ------> " + e.getMessage());
                            System.out.println("Check your Google Drive Api Key");
                            System.err.println("UNABLE TO LIST FILES IN GOOGLE DRIVE : " + e.getMessage());
                            e.printStackTrace();
                            if (displayProgressForUI) {
                                progressToDismiss.dismiss();
                            }
                            // Uses the context saved in the collector at subscription. No done
                            // event follows, so in the setup neither uploads nor a merge start
                            // after this.
                            setState(mCollectTotalResultList.context, DriveServiceHelperLockStates.INITIALIZATION_OR_SYNC_ERROR, true, true);
                        }
                    });
        }
    }

    /**
     * Downloads a file from Drive into the cache dir, using a random file name.
     */
    @Deprecated
    Task<DownloadFileResult> downloadGoogleDriveFile(String googleDriveFileIdToDownload, Context context) {
        // Stores the download under a random UUID name in the cache dir.
        return downloadGoogleDriveFile(googleDriveFileIdToDownload, UUID.randomUUID().toString(), context);
    }

    /**
     * inflexible version, where you can only store in INTERNAL STORAGE CACHE DIR;)))
     * but custom filename ... (for now)
     *
     * due to COMMON CACHE_DIR usage, you MUST CALL the addOnSuccessListener, to copy the file out to a safe location
     *
     * about how to handle: registerSelfForCleanup()  -> use in onSuccess!
     *
     * @param googleDriveFileIdToDownload
     * @param downloadedFilenameInCacheDir
     * @param context
     * @return
     */
    public Task<DownloadFileResult> downloadGoogleDriveFile(final String googleDriveFileIdToDownload, final String downloadedFilenameInCacheDir, final Context context) {
        if (!isReady()) {
            System.err.println("ERR: Google Drive is not ready for this action: DOWNLOAD DriveServiceHelper.INSTANCE.isReady()="+isReady()+" ---- return NULL instead");
            return null;
        }

        // The path is built on the calling thread, where the context is used, so the background
        // lambda needs only the string.
        String temp_cache_filename = context.getCacheDir()+"/"+downloadedFilenameInCacheDir;
        return Tasks.call(executor, () -> {
            DownloadFileResult result = new DownloadFileResult();
            java.io.File fileOnDisk = new java.io.File(temp_cache_filename);

            fileOnDisk.createNewFile();
            try (OutputStream cacherawfileOutp = new FileOutputStream(fileOnDisk)) {
                // Metadata is fetched first so the result carries the Drive name, which the
                // download listeners match against hashtable lines. If either request throws, the
                // stream is closed, the Task fails and the created cache file stays on disk.
                result.file = driveService.files().get(googleDriveFileIdToDownload).execute();
                driveService.files()
                        .get(googleDriveFileIdToDownload)
                        .executeMediaAndDownloadTo(cacherawfileOutp);
                // The path is filled in only after both requests succeed, so a successful result
                // always carries it.
                result.filepathInCachedirForDownloads = temp_cache_filename;
            }

            return result;
        });
    }

    /**
     * initializes the google drive synchronisation:
     * if all google drive ids are known, the repo hashtable files are downloaded and merged with the local ones.
     * otherwise the drive files are listed: if the repo hashtable files and the folder are found (e.g. from another device),
     * their ids are stored and the hashtables are merged,
     * else the folder is created and all local note files, the hashtable and the hashtable meta file are uploaded.
     */
    private void initializeGoogleDrive(Context context) {
        // The listing used here searches every file the app can reach in Drive, not only the
        // folder, and matches the three files by name.
        String mGoogleDriveParentFolderFileId = DataSetPersistent.get().getGoogleDriveParentFolderFileId();
        String mRepoHashtableFileId = DataSetPersistent.get().getGoogleDriveRepoHashtableFileId();
        String mRepoHashtableMetaInfoFileId = DataSetPersistent.get().getGoogleDriveRepoHashtableMetaInfoFileId();
        // With all three ids stored, the listing is skipped and the merge runs straight away, as
        // in redoSynchronisation.
        if (! mGoogleDriveParentFolderFileId.equals("") && ! mRepoHashtableFileId.equals("") && ! mRepoHashtableMetaInfoFileId.equals("")) {
            setState(context, DriveServiceHelperLockStates.REPOHASHTABLE_IDS_KNOWN_REGULAR_UPDATEMODE_INPROGRESS, true, true);

            _downloadHashtableInfoAndMergeWithLocal(context, mRepoHashtableFileId, mRepoHashtableMetaInfoFileId);
        }
        else {
            LaterResponseFilePagesListingCollector listCollector = new LaterResponseFilePagesListingCollector();
            listCollector.subscribeForIsDoneEvent(context, new IsDoneListener<GoogleDriveFilePageListing>() {
                @Override
                public void onIsDoneResponse(Context mContext, List<GoogleDriveFilePageListing> mListOfFilePageResponses, List<Exception> errorsEmptyTodo) {
                    File hashtableFile = null;
                    File metaFile = null;
                    File googleDriveRepoFolder = null;
                    boolean foundHashtableFile = false;
                    boolean foundMetaFile = false;
                    boolean foundGoogleDriveRepoFolder = false;

                    for (GoogleDriveFilePageListing pageResult : mListOfFilePageResponses) {
                        for (File temp_file : pageResult.files) {
                            // Names match case-insensitively, and a later match replaces an
                            // earlier one. When Drive holds several files with the same name, the
                            // one listed last is used.
                            if (temp_file.getName().equalsIgnoreCase(SaveAndLoadUtils.HASHTABLE_FILEPATH)) {
                                foundHashtableFile = true;
                                hashtableFile = temp_file;
                            }
                            if (temp_file.getName().equalsIgnoreCase(SaveAndLoadUtils.HASHTABLE_META_FILEPATH)) {
                                foundMetaFile = true;
                                metaFile = temp_file;
                            }
                            if (temp_file.getName().equalsIgnoreCase(SaveAndLoadUtils.FLOATING_NOTEKEEPER_CLOUD_FOLDER_NAME)) {
                                foundGoogleDriveRepoFolder = true;
                                googleDriveRepoFolder = temp_file;
                            }
                        }
                    }

                    //if all found
                    if (foundHashtableFile && foundMetaFile && foundGoogleDriveRepoFolder) {
                        setState(context, DriveServiceHelperLockStates.INITIALIZE_FIRSTTIME_FOUND_REPO_HASHTABLE_FROM_OTHER_DEVICE_IN_DRIVE_INPROGRESS, true, true);

                        // The ids are stored and saved before the merge starts, so the next start
                        // takes the known-id path even if this merge fails, unless
                        // shouldOverwriteFlushGoogleDriveIDsEmptyOnFailure clears them.
                        DataSetPersistent.get().setGoogleDriveRepoHashtableFileId(hashtableFile.getId());
                        DataSetPersistent.get().setGoogleDriveRepoHashtableMetaInfoFileId(metaFile.getId());
                        DataSetPersistent.get().setGoogleDriveParentFolderFileId(googleDriveRepoFolder.getId());

                        DataSetPersistent.get().saveStartSettings(context, SaveAndLoadUtils.SETTINGS_FILEPATH);

                        _downloadHashtableInfoAndMergeWithLocal(context, hashtableFile.getId(), metaFile.getId());
                    }
                    else {
                        // Order on this path: create the folder, upload every local note into it,
                        // wait for all notes through mLockSemaphor, then write the Drive ids into
                        // the local hashtable and upload it and its meta file as new Drive files.
                        setState(mContext, DriveServiceHelperLockStates.INITIALIZE_FIRSTTIME_WITH_NOTHING_IN_DRIVE_INPROGRESS, true, true);

                        //create and upload all existing local note files, then store their google drive IDs in the local hashtable
                        ArrayList<String> allExistingLocalNoteFiles = SaveAndLoadUtils.getAvailableNoteFilesS(mContext);

                        // One count per local note. Each upload adds a result or an error, so the
                        // listener runs once every note has finished, whatever the outcome. For
                        // example, 4 notes with 3 uploaded and 1 failed give 3 + 1 = 4, and the
                        // listener fires with three files.
                        WaitMultipleResultsSemaphor<File> mLockSemaphor = new WaitMultipleResultsSemaphor<File>(allExistingLocalNoteFiles.size());
                        mLockSemaphor.subscribeForIsDoneEvent(mContext, new IsDoneListener<File>() {
                            @Override
                            public void onIsDoneResponse(Context context1, List<File> filesCreatedInDriveSuccess, List<Exception> notedoErrors) {
                                setState(context1, DriveServiceHelperLockStates.INITIALIZE_FIRSTTIME_WITH_NOTHING_IN_DRIVE_INPROGRESS_NOTE_FILES_DONE_START_REPO_INPROGRESS_0OF2, true, true);

                                //all NOTES uploaded, update hashtable
                                //+++++++++++++++++++++++++
                                ArrayList<SaveAndLoadUtils.HashtableLine> rawhashtableHList = SaveAndLoadUtils.parseStringAsRepoHashtable(SaveAndLoadUtils.fileExists(context1, SaveAndLoadUtils.HASHTABLE_FILEPATH) ? SaveAndLoadUtils.loadRaw(context1, SaveAndLoadUtils.HASHTABLE_FILEPATH) : "[]");
                                int successfullyUploadedMatchings = 0;
                                // Only notes that were created successfully are in this list, so a
                                // note whose upload failed gets no Drive id here.
                                for (File tempUploadedFileStub : filesCreatedInDriveSuccess) {
                                    String filename = tempUploadedFileStub.getName();
                                    String gdriveID = tempUploadedFileStub.getId();

                                    boolean found=false;
                                    for (SaveAndLoadUtils.HashtableLine line : rawhashtableHList) {
                                        // Every line whose filename matches case-insensitively
                                        // receives the id and a fresh save time, and each match is
                                        // counted once.
                                        if (filename.equalsIgnoreCase(line.filename)) {
                                            found=true;
                                            line.linkedGoogleDriveFileId=gdriveID;
                                            line.timeMillisSavedFile = System.currentTimeMillis();
                                            successfullyUploadedMatchings++;

                                            System.out.println("(UPDATE HASHTABLE WITH GOOGLE DRIVE FILE IDS) Matched file in hashtable " + line.filename +"(" + line.md5 + ") to google drive id: " + line.linkedGoogleDriveFileId);
                                        }
                                    }

                                    //FAILURE HANDLING MISSING ENTRY ---> add the entry to the hashtable
                                    if (!found) {
                                        System.err.println("WARNING: (UPDATE HASHTABLE WITH GOOGLE DRIVE FILE IDS) This uploaded file is missing in local hashtable entirely!!! missing entry " + filename +"\nGoing to try to add it now...");

                                        try {
                                            // A note that was uploaded without a hashtable line
                                            // gets a new line built from the md5 of its current
                                            // content, the current time and the new Drive id. If
                                            // reading the note fails, the line is skipped and the
                                            // error is logged.
                                            SaveAndLoadUtils.HashtableLine newcreatedline = new SaveAndLoadUtils.HashtableLine();
                                            String md5 = CommonUtils.getMd5(SaveAndLoadUtils.loadRaw(context, filename));

                                            newcreatedline.filename=filename;
                                            newcreatedline.md5=md5;
                                            newcreatedline.timeMillisSavedFile = System.currentTimeMillis();
                                            newcreatedline.linkedGoogleDriveFileId=gdriveID;

                                            rawhashtableHList.add(newcreatedline);

                                            System.err.println("WARNING: (UPDATE HASHTABLE WITH GOOGLE DRIVE FILE IDS) Resolved missing entry success: " + filename);

                                            successfullyUploadedMatchings++;
                                        }
                                        catch (Exception e) {
                                            System.err.println("ERROR: (UPDATE HASHTABLE WITH GOOGLE DRIVE FILE IDS) Resolved missing entry  failure: " + filename + e.getMessage());
                                            e.printStackTrace();
                                        }
                                    }
                                    //FAILURE HANDLING MISSING ENTRY ENDS
                                }
                                // A count below the number of uploaded files means some uploaded
                                // note could neither be matched nor given a new line. This is only
                                // logged.
                                if (successfullyUploadedMatchings < filesCreatedInDriveSuccess.size()) {
                                    System.err.println("ERROR: (UPDATE HASHTABLE WITH GOOGLE DRIVE FILE IDS) not all uploaded files have an entry in hashtable file!!!");
                                }

                                // The hashtable and meta file are written to internal storage
                                // before the uploads are queued, because those uploads read the
                                // internal files through loadRaw when they run.
                                CReturn<Boolean> success_HASH = SaveAndLoadUtils.storeUpdatedHashtable(context1, rawhashtableHList);
                                boolean success_META = SaveAndLoadUtils.createOrUpdateOverwriteRepoHashtableMetaInfoFile(context1);
                                //+++++++++++++++++++++++++

                                if ((success_META && success_HASH.success && success_HASH.value)) {
                                    //ignore
                                }
                                else {
                                    // A failed store of either file is only logged. The uploads
                                    // below still send whatever the internal files hold.
                                    System.err.println("ERROR: (UPDATE HASHTABLE WITH GOOGLE DRIVE FILE IDS) Saving Hashtable is done " + success_HASH.success + " with " + success_HASH.value + " and saving hashtablemeta is done with " + success_META);
                                }

                                // Both tables are created as new Drive files. uploadFile reads the
                                // folder id that the folder callback stored, so both land in that
                                // folder.
                                Task<File> uploadHashtableTask = createAndUploadNewFile(context1, SaveAndLoadUtils.HASHTABLE_FILEPATH, SaveAndLoadUtils.HASHTABLE_FILEPATH, LoadFrom.LOAD_FROM_SAVEANDLOADMNGR_INTERNAL);
                                Task<File> uploadMetaTask = createAndUploadNewFile(context1, SaveAndLoadUtils.HASHTABLE_META_FILEPATH, SaveAndLoadUtils.HASHTABLE_META_FILEPATH, LoadFrom.LOAD_FROM_SAVEANDLOADMNGR_INTERNAL);

                                if (uploadHashtableTask != null) {
                                    uploadHashtableTask
                                            .addOnSuccessListener(new OnSuccessListener<File>() {
                                                @Override
                                                public void onSuccess(File result) {
                                                    System.out.println("HASHTABLE File was uploaded to drive!!!!!!! ------> " + result.getId());
                                                    // The id is saved to the settings at once, so it
                                                    // survives a restart even if the meta upload fails.
                                                    DataSetPersistent.get().setGoogleDriveRepoHashtableFileId(result.getId());
                                                    DataSetPersistent.get().saveStartSettings(context1, SaveAndLoadUtils.SETTINGS_FILEPATH);

                                                    // Both table uploads share this check, so the order
                                                    // in which they finish does not matter; either one
                                                    // may be the first.
                                                    synchronized (DriveServiceHelper.this.STATE) {
                                                        if (STATE == DriveServiceHelperLockStates.INITIALIZE_FIRSTTIME_WITH_NOTHING_IN_DRIVE_INPROGRESS_NOTE_FILES_DONE_START_REPO_INPROGRESS_0OF2) {
                                                            setState(context1, DriveServiceHelperLockStates.INITIALIZE_FIRSTTIME_WITH_NOTHING_IN_DRIVE_INPROGRESS_NOTE_FILES_DONE_START_REPO_INPROGRESS_1OF2, true, true);
                                                        }
                                                        else {
                                                            setState(context1, DriveServiceHelperLockStates.INITIALIZE_DONE_FREE, true, true);
                                                        }
                                                    }
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(Exception e) {
                                                    // Handle failure
                                                    System.out.println("HASHTABLE File was NOT uploaded to drive!!!!!!! ERRRR ------> " + e.getMessage());
                                                    System.out.println("Check your Google Drive Api Key");
                                                    e.printStackTrace();
                                                    // A failed hashtable upload ends the setup in the
                                                    // error state. The folder id stays stored while the
                                                    // hashtable id is still empty, so the next setup
                                                    // lists Drive again.
                                                    setState(context1, DriveServiceHelperLockStates.INITIALIZATION_OR_SYNC_ERROR, true, true);
                                                }
                                            });
                                }

                                if (uploadMetaTask != null) {
                                    uploadMetaTask
                                            .addOnSuccessListener(new OnSuccessListener<File>() {
                                                @Override
                                                public void onSuccess(File result) {
                                                    System.out.println("HASHTABLE_META File was uploaded to drive!!!!!!! ------> " + result.getId());
                                                    // As with the hashtable, the meta file's id is
                                                    // stored and saved as soon as its upload succeeds.
                                                    DataSetPersistent.get().setGoogleDriveRepoHashtableMetaInfoFileId(result.getId());
                                                    DataSetPersistent.get().saveStartSettings(context1, SaveAndLoadUtils.SETTINGS_FILEPATH);

                                                    synchronized (DriveServiceHelper.this.STATE) {
                                                        if (STATE == DriveServiceHelperLockStates.INITIALIZE_FIRSTTIME_WITH_NOTHING_IN_DRIVE_INPROGRESS_NOTE_FILES_DONE_START_REPO_INPROGRESS_0OF2) {
                                                            setState(context1, DriveServiceHelperLockStates.INITIALIZE_FIRSTTIME_WITH_NOTHING_IN_DRIVE_INPROGRESS_NOTE_FILES_DONE_START_REPO_INPROGRESS_1OF2, true, true);
                                                        }
                                                        else {
                                                            setState(context1, DriveServiceHelperLockStates.INITIALIZE_DONE_FREE, true, true);
                                                        }
                                                    }
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(Exception e) {
                                                    // Handle failure
                                                    System.out.println("HASHTABLE_META File was NOT uploaded to drive!!!!!!! ERRRR ------> " + e.getMessage());
                                                    System.out.println("Check your Google Drive Api Key");
                                                    e.printStackTrace();
                                                    setState(context1, DriveServiceHelperLockStates.INITIALIZATION_OR_SYNC_ERROR, true, true);
                                                }
                                            });
                                }
                            }
                        });

                        // The folder is created before any note upload. uploadFile reads the
                        // parent id from DataSetPersistent when each upload is submitted, and the
                        // id is stored only in this success callback.
                        Task<File> createFolderTask = uploadCreateFolder(SaveAndLoadUtils.FLOATING_NOTEKEEPER_CLOUD_FOLDER_NAME);
                        if (createFolderTask!=null) {
                            createFolderTask
                                    .addOnSuccessListener(new OnSuccessListener<File>() {
                                        @Override
                                        public void onSuccess(File folderCreatedResult) {
                                            DataSetPersistent.get().setGoogleDriveParentFolderFileId(folderCreatedResult.getId());
                                            // Saving the folder id to the settings here keeps it
                                            // across a restart, even when no note upload
                                            // completes.
                                            DataSetPersistent.get().saveStartSettings(context, SaveAndLoadUtils.SETTINGS_FILEPATH);

                                            for (String tempLocalFilename : allExistingLocalNoteFiles) {
                                                // Each note keeps its local name in Drive and is
                                                // read from internal storage through a cache copy.
                                                // Its result or error is counted in mLockSemaphor.
                                                Task<File> createNoteFileTask = createAndUploadNewFile(mContext, tempLocalFilename, tempLocalFilename, LoadFrom.LOAD_FROM_SAVEANDLOADMNGR_INTERNAL);
                                                if (createNoteFileTask!=null) {
                                                    createNoteFileTask
                                                            .addOnSuccessListener(new OnSuccessListener<File>() {
                                                                @Override
                                                                public void onSuccess(File result) {
                                                                    System.out.println("NOTE File was uploaded to drive!!!!!!! ------> " + result.getId());
                                                                    mLockSemaphor.addResult(result);
                                                                }
                                                            })
                                                            .addOnFailureListener(new OnFailureListener() {
                                                                @Override
                                                                public void onFailure(Exception e) {
                                                                    // Handle failure
                                                                    System.out.println("NOTE File was NOT uploaded to drive!!!!!!! ERRRR ------> " + e.getMessage());
                                                                    System.out.println("Check your Google Drive Api Key");
                                                                    e.printStackTrace();
                                                                    mLockSemaphor.addResultError(e);
                                                                }
                                                            });
                                                }
                                            }
                                            // with no notes to upload, the tables go up at once
                                            if (allExistingLocalNoteFiles.isEmpty()) {
                                                // With no notes, mLockSemaphor has maxAmount 0 and
                                                // would never receive a call, so check is run once
                                                // directly: 0 + 0 >= 0 fires the hashtable step.
                                                mLockSemaphor.check();
                                            }
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            System.err.println("Unable to create google drive folder: " + e.getMessage());
                                            e.printStackTrace();
                                            setState(mContext, DriveServiceHelperLockStates.INITIALIZATION_OR_SYNC_ERROR, true, true);
                                        }
                                    });
                        }
                    }
                }
            });

            // The listing runs with no context and no dialog. If it fails, it calls setState with
            // the collector's context, which the subscribe call above set.
            boolean displayProgressForUI = false;
            listFilesInGoogleDriveASync_Repeat(listCollector, null, null, null, displayProgressForUI);
        }
    }
    //helpers
    private void _downloadHashtableInfoAndMergeWithLocal(Context context, String hashtableFileId, String metaFileId) {
        // Waits for two outcomes. Errors count as outcomes too, so one success and one failure
        // fire it with a single result, which the else branch below treats as a failure.
        WaitMultipleResultsSemaphor<DownloadFileResult> dontUseSemaphor = new WaitMultipleResultsSemaphor<>(2);
        dontUseSemaphor.subscribeForIsDoneEvent(context, new IsDoneListener<DownloadFileResult>() {
            @Override
            public void onIsDoneResponse(Context context1, List<DownloadFileResult> results, List<Exception> errors) {
                DownloadFileResult tempHashtableFile = null;
                DownloadFileResult tempHashtableMetaFile = null;
                for (DownloadFileResult tempresult : results) {
                    // Results arrive in completion order, so each one is identified by the suffix
                    // of its cache path, which downloadGoogleDriveFile built from the name passed
                    // below.
                    if (tempresult.filepathInCachedirForDownloads.endsWith(SaveAndLoadUtils.HASHTABLE_FILEPATH)) {
                        tempHashtableFile = tempresult;
                    }
                    else if (tempresult.filepathInCachedirForDownloads.endsWith(SaveAndLoadUtils.HASHTABLE_META_FILEPATH)) {
                        tempHashtableMetaFile = tempresult;
                    }
                }
                if (tempHashtableFile!=null && tempHashtableMetaFile!=null) {
                    _onInitializationCompareDownloadedHashtableAndMetaFileWithLocal(context1, tempHashtableFile, tempHashtableMetaFile);
                }
                else {
                            // The monitor of the DataSetPersistent object is held while the ids
                            // are compared and cleared, so the failure paths in this method do
                            // their check-and-clear one at a time.
                            synchronized (DataSetPersistent.get()) {
                                setState(context1, DriveServiceHelperLockStates.INITIALIZATION_OR_SYNC_ERROR, true, true);

                                // Ids are cleared only when a stored id still equals the one that
                                // was downloaded, so ids stored meanwhile by another run are kept.
                                // Clearing empties all three, so the next setup lists Drive from
                                // scratch.
                                if (DataSetPersistent.get().getGoogleDriveRepoHashtableFileId().equalsIgnoreCase(hashtableFileId)
                                        || DataSetPersistent.get().getGoogleDriveRepoHashtableMetaInfoFileId().equalsIgnoreCase(metaFileId)) {
                                    System.err.println("IT IS RECOMMENDED TO OVERWRITE/FLUSH THE GOOGLE DRIVE IDs ON THIS KIND OF FAILURE");
                                    if (DriveServiceHelper.getINSTANCE().getShouldOverwriteFlushGoogleDriveIDsEmptyOnFailure()) {
                                        DataSetPersistent.get().setGoogleDriveRepoHashtableFileId("");
                                        DataSetPersistent.get().setGoogleDriveRepoHashtableMetaInfoFileId("");
                                        DataSetPersistent.get().setGoogleDriveParentFolderFileId("");
                                        DataSetPersistent.get().saveStartSettings(context, SaveAndLoadUtils.SETTINGS_FILEPATH);
                                    }
                                }
                            }
                }
            }
        });

        // The cache name HASHTABLE_FILEPATH is the suffix the listener above looks for.
        final Task<DownloadFileResult> temptaskHashtable = getINSTANCE().downloadGoogleDriveFile(hashtableFileId, SaveAndLoadUtils.HASHTABLE_FILEPATH, context);
        if (temptaskHashtable!= null) {
            temptaskHashtable
                    .addOnSuccessListener(new OnSuccessListener<DownloadFileResult>() {
                        @Override
                        public void onSuccess(DownloadFileResult result) {
                            System.out.println("DOWNLOADING GOOGLE DRIVE FILE TO "+ result.filepathInCachedirForDownloads +" SUCCESS: " + "drive://"+result.file.getName() + " downloaded to ===> " + result.filepathInCachedirForDownloads + " "
                                    + SaveAndLoadUtils.fileExists(context, result.filepathInCachedirForDownloads) + " " + new java.io.File(result.filepathInCachedirForDownloads).exists());

                            try {
                                // The file counts as present when it exists as a plain path or
                                // when SaveAndLoadUtils.fileExists finds it. Only then is the
                                // result counted.
                                if (new java.io.File(result.filepathInCachedirForDownloads).exists() || SaveAndLoadUtils.fileExists(context, result.filepathInCachedirForDownloads)) {
                                    dontUseSemaphor.addResult(result);
                                }
                                else {
                                    throw new IOException("Didn't find file after download. Error File not exist: " + result.filepathInCachedirForDownloads);
                                }
                            }
                            catch(IOException e) {
                                e.printStackTrace();
                                // The error is counted before the state change, so the pair still
                                // reaches two outcomes, and the listener above also runs its
                                // failure branch.
                                dontUseSemaphor.addResultError(e);
                                synchronized (DataSetPersistent.get()) {
                                    setState(context, DriveServiceHelperLockStates.INITIALIZATION_OR_SYNC_ERROR, true, true);
                                    // This path compares only the hashtable id; the meta callbacks
                                    // compare the meta id. A match on either clears all three ids.
                                    if (DataSetPersistent.get().getGoogleDriveRepoHashtableFileId().equalsIgnoreCase(hashtableFileId)) {
                                        System.err.println("IT IS RECOMMENDED TO OVERWRITE/FLUSH THE GOOGLE DRIVE IDs ON THIS KIND OF FAILURE");
                                        if (DriveServiceHelper.getINSTANCE().getShouldOverwriteFlushGoogleDriveIDsEmptyOnFailure()) {
                                            DataSetPersistent.get().setGoogleDriveRepoHashtableFileId("");
                                            DataSetPersistent.get().setGoogleDriveRepoHashtableMetaInfoFileId("");
                                            DataSetPersistent.get().setGoogleDriveParentFolderFileId("");
                                            DataSetPersistent.get().saveStartSettings(context, SaveAndLoadUtils.SETTINGS_FILEPATH);
                                        }
                                    }
                                }
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // Handle failure
                            System.out.println("DOWNLOADING GOOGLE DRIVE FILE TO "+ context.getCacheDir() + "/FlNtKpr_hashes.fnk ERR: " + e.getMessage());
                            e.printStackTrace();
                            // Counted as one of the two outcomes, just like a missing file above.
                            dontUseSemaphor.addResultError(e);
                            synchronized (DataSetPersistent.get()) {
                                setState(context, DriveServiceHelperLockStates.INITIALIZATION_OR_SYNC_ERROR, true, true);
                                if (DataSetPersistent.get().getGoogleDriveRepoHashtableFileId().equalsIgnoreCase(hashtableFileId)) {
                                    System.err.println("IT IS RECOMMENDED TO OVERWRITE/FLUSH THE GOOGLE DRIVE IDs ON THIS KIND OF FAILURE");
                                    if (DriveServiceHelper.getINSTANCE().getShouldOverwriteFlushGoogleDriveIDsEmptyOnFailure()) {
                                        DataSetPersistent.get().setGoogleDriveRepoHashtableFileId("");
                                        DataSetPersistent.get().setGoogleDriveRepoHashtableMetaInfoFileId("");
                                        DataSetPersistent.get().setGoogleDriveParentFolderFileId("");
                                        DataSetPersistent.get().saveStartSettings(context, SaveAndLoadUtils.SETTINGS_FILEPATH);
                                    }
                                }
                            }
                        }
                    });
        }
        // Queued right after the hashtable download on the same executor, so the two requests run
        // one after the other in that order.
        final Task<DownloadFileResult> temptaskHashtableMeta = getINSTANCE().downloadGoogleDriveFile(metaFileId, SaveAndLoadUtils.HASHTABLE_META_FILEPATH, context);
        if (temptaskHashtableMeta!= null) {
            temptaskHashtableMeta
                    .addOnSuccessListener(new OnSuccessListener<DownloadFileResult>() {
                        @Override
                        public void onSuccess(DownloadFileResult result) {
                            System.out.println("DOWNLOADING GOOGLE DRIVE FILE TO "+ result.filepathInCachedirForDownloads +" SUCCESS: " + "drive://"+result.file.getName() + " downloaded to ===> " + result.filepathInCachedirForDownloads + " "
                                    + SaveAndLoadUtils.fileExists(context, result.filepathInCachedirForDownloads) + " " + new java.io.File(result.filepathInCachedirForDownloads).exists());

                            try {
                                if (new java.io.File(result.filepathInCachedirForDownloads).exists() || SaveAndLoadUtils.fileExists(context, result.filepathInCachedirForDownloads)) {
                                    dontUseSemaphor.addResult(result);
                                }
                                else {
                                    throw new IOException("Didn't find file after download. Error File not exist: " + result.filepathInCachedirForDownloads);
                                }
                            }
                            catch(IOException e) {
                                e.printStackTrace();
                                dontUseSemaphor.addResultError(e);
                                synchronized (DataSetPersistent.get()) {
                                    setState(context, DriveServiceHelperLockStates.INITIALIZATION_OR_SYNC_ERROR, true, true);
                                    if (DataSetPersistent.get().getGoogleDriveRepoHashtableMetaInfoFileId().equalsIgnoreCase(metaFileId)) {
                                        System.err.println("IT IS RECOMMENDED TO OVERWRITE/FLUSH THE GOOGLE DRIVE IDs ON THIS KIND OF FAILURE");
                                        if (DriveServiceHelper.getINSTANCE().getShouldOverwriteFlushGoogleDriveIDsEmptyOnFailure()) {
                                            DataSetPersistent.get().setGoogleDriveRepoHashtableFileId("");
                                            DataSetPersistent.get().setGoogleDriveRepoHashtableMetaInfoFileId("");
                                            DataSetPersistent.get().setGoogleDriveParentFolderFileId("");
                                            DataSetPersistent.get().saveStartSettings(context, SaveAndLoadUtils.SETTINGS_FILEPATH);
                                        }
                                    }
                                }
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // Handle failure
                            System.out.println("DOWNLOADING GOOGLE DRIVE FILE TO "+ context.getCacheDir() + "/FlNtKpr_hashes_meta.fnk ERR: " + e.getMessage());
                            e.printStackTrace();
                            dontUseSemaphor.addResultError(e);
                            synchronized (DataSetPersistent.get()) {
                                setState(context, DriveServiceHelperLockStates.INITIALIZATION_OR_SYNC_ERROR, true, true);
                                if (DataSetPersistent.get().getGoogleDriveRepoHashtableMetaInfoFileId().equalsIgnoreCase(metaFileId)) {
                                    System.err.println("IT IS RECOMMENDED TO OVERWRITE/FLUSH THE GOOGLE DRIVE IDs ON THIS KIND OF FAILURE");
                                    if (DriveServiceHelper.getINSTANCE().getShouldOverwriteFlushGoogleDriveIDsEmptyOnFailure()) {
                                        DataSetPersistent.get().setGoogleDriveRepoHashtableFileId("");
                                        DataSetPersistent.get().setGoogleDriveRepoHashtableMetaInfoFileId("");
                                        DataSetPersistent.get().setGoogleDriveParentFolderFileId("");
                                        DataSetPersistent.get().saveStartSettings(context, SaveAndLoadUtils.SETTINGS_FILEPATH);
                                    }
                                }
                            }
                        }
                    });
        }
    }

    private boolean getShouldOverwriteFlushGoogleDriveIDsEmptyOnFailure() {
        // Read through getINSTANCE in the callbacks, which returns this same object.
        return shouldOverwriteFlushGoogleDriveIDsEmptyOnFailure;
    }

    public void setShouldOverwriteFlushGoogleDriveIDsEmptyOnFailure(boolean shouldOverwriteFlushGoogleDriveIDsEmptyOnFailure) {
        // Defaults to false. Set it before a run to let download failures clear the stored Drive
        // ids.
        this.shouldOverwriteFlushGoogleDriveIDsEmptyOnFailure = shouldOverwriteFlushGoogleDriveIDsEmptyOnFailure;
    }

    /**
     * compares the downloaded repo hashtable (A, drive) with the local one (B), both sorted by filename,
     * and sorts the entries into lists for downloading, download-replacing, uploading and uploading new versions,
     * which are then handled by synchronizeFiles().
     */
    private void _onInitializationCompareDownloadedHashtableAndMetaFileWithLocal(Context context1, DownloadFileResult repo_hashtable_file, DownloadFileResult meta_file) {
        // Reads both downloaded files and deletes the cache copies. It then parses the Drive and
        // local hashtables and walks the two lists, sorted by filename, in a single pass. The
        // resulting four lists, together with the local line objects, go to synchronizeFiles.
        setState(context1, DriveServiceHelperLockStates.MERGE_REPO_HASHTABLE_FROM_DRIVE_DL_WITH_LOCAL_HASHTABLE_COMPARISON_INPROGRESS, true, true);

        String driveHashtableString="";
        try {
            // The lines are joined without a separator, so line breaks are dropped before parsing.
            // If reading fails, the string stays empty.
            List<String> list = FileUtils.readLines(new java.io.File(repo_hashtable_file.filepathInCachedirForDownloads), StandardCharsets.UTF_8);
            driveHashtableString="";
            for (String string : list) {
                System.out.println(string);
                driveHashtableString+=string;
            }
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }

        String driveHashtableMETAString="";
        try {
            List<String> list = FileUtils.readLines(new java.io.File(meta_file.filepathInCachedirForDownloads), StandardCharsets.UTF_8);
            driveHashtableMETAString="";
            for (String string : list) {
                System.out.println(string);
                driveHashtableMETAString+=string;
            }
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }

        //delete the downloaded cache files
        repo_hashtable_file.cleanupImmediately();
        meta_file.cleanupImmediately();
        //request all local hashtables
        String localHashtableString = "";
        String localHashtableMETAString = "";
        // Local text is read only when both the hashtable and its meta file exist. If either is
        // missing, both strings stay empty.
        if (SaveAndLoadUtils.fileExists(context1, SaveAndLoadUtils.HASHTABLE_FILEPATH) && SaveAndLoadUtils.fileExists(context1, SaveAndLoadUtils.HASHTABLE_META_FILEPATH)) {
            localHashtableString = SaveAndLoadUtils.loadRaw(context1, SaveAndLoadUtils.HASHTABLE_FILEPATH);
            localHashtableMETAString = SaveAndLoadUtils.loadRaw(context1, SaveAndLoadUtils.HASHTABLE_META_FILEPATH);
        }
        System.out.println("=========================== COMPARE THESE AND UPDATE FILES... ============================");
        System.out.println("hashtableFromGoogleDriveString");
        System.out.println(driveHashtableString);
        ArrayList<SaveAndLoadUtils.HashtableLine> hashtableFromGoogleDriveHList = SaveAndLoadUtils.parseStringAsRepoHashtable(driveHashtableString);
        System.out.println("hashtableFromGoogleDriveHList.size() = " + hashtableFromGoogleDriveHList.size());
        System.out.println("---");
        System.out.println("hashtableMetaFromGoogleDriveString");
        System.out.println(driveHashtableMETAString);
        try {
            SaveAndLoadUtils.parseStringAsRepoHashtableMetaInfo(driveHashtableMETAString);
        }
        catch (Exception e) {e.printStackTrace();}
        System.out.println("---");
        System.out.println("localHashtableString");
        System.out.println(localHashtableString);
        ArrayList<SaveAndLoadUtils.HashtableLine> localHashtableHList = SaveAndLoadUtils.parseStringAsRepoHashtable(localHashtableString);
        System.out.println("localHashtableHList.size() = " + localHashtableHList.size());
        System.out.println("---");
        System.out.println("localHashtableMetaString");
        System.out.println(localHashtableMETAString);
        try {
            SaveAndLoadUtils.parseStringAsRepoHashtableMetaInfo(localHashtableMETAString);
        }
        catch (Exception e) {e.printStackTrace();}
        System.out.println("=========================================================================================");

        //comparison: walk through both lists sorted by filename
        Comparator<SaveAndLoadUtils.HashtableLine> comparator = SaveAndLoadUtils.getHashtableEntryFilenameComparator();
        // Both lists are sorted with the same comparator. The walk below depends on this, because
        // a comparator result of 0 is what pairs a Drive line with a local line.
        Collections.sort(hashtableFromGoogleDriveHList, comparator);
        Collections.sort(localHashtableHList, comparator);


        // Drive lines that have no local partner.
        List<SaveAndLoadUtils.HashtableLine> listOnlyDownload = new ArrayList<>();
        // Paired lines where the Drive side is newer, or where the same content was removed on the
        // Drive side.
        List<SaveAndLoadUtils.HashtableLine> listOnlyDownloadReplace = new ArrayList<>();
        // Local lines that have no Drive partner.
        List<SaveAndLoadUtils.HashtableLine> listOnlyUploadOrRemoveLocalSide = new ArrayList<>();
        // Paired lines where the local side is newer, or where the same content was removed
        // locally.
        List<SaveAndLoadUtils.HashtableLine> listUploadNewVersions = new ArrayList<>();

        SaveAndLoadUtils.HashtableLine tempA;
        SaveAndLoadUtils.HashtableLine tempB;

        // indexB moves only when a local line is consumed, either as a pair or as local-only. A
        // Drive line that sorts before the current local line leaves that local line in place for
        // the next Drive line.
        int indexB = 0;

        // Worked example with A = [a, c] and B = [b, c]. a vs b is negative, so a goes to
        // listOnlyDownload. c vs b is positive, so b goes to listOnlyUploadOrRemoveLocalSide and
        // indexB becomes 1. c vs c is zero, so the pair is compared by md5 and indexB becomes 2,
        // leaving no lines in either list.
        for (int indexA = 0; indexA < hashtableFromGoogleDriveHList.size(); indexA++) {
            tempA = hashtableFromGoogleDriveHList.get(indexA);

            if (indexB < localHashtableHList.size()) {
                boolean toggleB = true;
                while (toggleB && indexB < localHashtableHList.size()) {
                    tempB = localHashtableHList.get(indexB);

                    String log_comparisonA;
                    String log_compareEquals;
                    String log_compareMd5;
                    String log_compareRE;
                    String log_compareErr;
                    String log_compareTime;

                    // These strings are only printed. The decision below makes its own compare
                    // call.
                    log_comparisonA = "comparator.compare(" + tempA.filename+", "+tempB.filename+") === " + comparator.compare(tempA, tempB);
                    log_compareEquals = "tempA.filename.equalsIgnoreCase(tempB.filename) = " + tempA.filename.equalsIgnoreCase(tempB.filename);
                    log_compareMd5 = "tempA.md5.equalsIgnoreCase(tempB.md5) = " + tempA.md5.equalsIgnoreCase(tempB.md5);
                    log_compareRE = "tempA.removed = " + tempA.removed + " // tempB.removed = " + tempB.removed;
                    log_compareErr = "tempB.linkedGoogleDriveFileId = " + tempB.linkedGoogleDriveFileId + " // tempA.linkedGoogleDriveFileId = "+tempA.linkedGoogleDriveFileId;
                    log_compareTime = "tempA.timeMillisSavedFile = " + tempA.timeMillisSavedFile + " // tempB.timeMillisSavedFile = "+tempB.timeMillisSavedFile;
                    System.out.println("++++++++++++++");
                    System.out.println(log_comparisonA    + "\n"
                            + log_compareEquals + "\n"
                            + log_compareMd5    + "\n"
                            + log_compareRE     + "\n"
                            + log_compareErr    + "\n"
                            + log_compareTime);
                    System.out.println("++++++++++++++");

                    // Negative means the Drive line sorts first, positive means the local line
                    // sorts first, and zero means both are treated as the same file.
                    int travelDirection = comparator.compare(tempA, tempB);
                    if (travelDirection == 0) {
                        boolean realDatabaseEqualsName = tempA.filename.equalsIgnoreCase(tempB.filename);
                        // An empty local Drive id matches any Drive id, so a local line that is
                        // not yet linked pairs with the Drive line of the same name.
                        boolean realDatabaseEqualsLinkedGoogleDriveFileId = (tempB.linkedGoogleDriveFileId.equals("") || tempB.linkedGoogleDriveFileId.equalsIgnoreCase(tempA.linkedGoogleDriveFileId));

                        // For a pair with different md5, the newer timeMillisSavedFile wins, and
                        // equal times go to the local side: A at 1000 and B at 1000 uploads B.
                        // With equal md5, only a differing removed flag leads to an action.
                        if (realDatabaseEqualsName && realDatabaseEqualsLinkedGoogleDriveFileId) {
                            //IF FILENAME AND LINKED DRIVE ID (OR EMPTY) MATCH
                            if (! tempA.md5.equalsIgnoreCase(tempB.md5)) {
                                //THE FILES ARE DIFFERENT; the newer one wins
                                if (tempA.timeMillisSavedFile > tempB.timeMillisSavedFile) {
                                    System.out.println("MATCH: "+tempA.filename+" with newer A. -> Download A from drive and replace local version.");
                                    listOnlyDownloadReplace.add(tempA);
                                } else {
                                    System.out.println("MATCH: "+tempB.filename+" with newer B. -> Upload B into drive as a new version.");
                                    listUploadNewVersions.add(tempB);
                                }
                            }
                            else if (tempA.md5.equalsIgnoreCase(tempB.md5) && (tempA.removed != tempB.removed)) {
                                // For the same content with one side removed, the removal is
                                // carried to the other side only when the removed side's time is
                                // at least the other side's; when it is older, neither list gets
                                // the pair. Only one side is removed, so at most one of the two
                                // ifs applies.
                                if (tempA.removed && tempA.timeMillisSavedFile >= tempB.timeMillisSavedFile) {
                                    System.out.println("MATCH: "+tempA.filename+" with removed A. Same md5 but A got removed -> Download/Remove local copy B.");
                                    listOnlyDownloadReplace.add(tempA);
                                }
                                if (tempB.removed && tempA.timeMillisSavedFile <= tempB.timeMillisSavedFile) {
                                    System.out.println("MATCH: "+tempB.filename+" with removed B. Same md5 but B got removed -> Upload/Remove google drive copy A.");
                                    listUploadNewVersions.add(tempB);
                                }
                            }
                            else {
                                System.out.println("MATCH: "+tempA.filename+" with same md5 and still exists, nothing to do.");
                            }
                        }
                        else if (realDatabaseEqualsName && ! tempB.linkedGoogleDriveFileId.equalsIgnoreCase(tempA.linkedGoogleDriveFileId)) {
                            //CONFLICT SAME FILENAME BUT DIFFERENT LINKEDGOOGLEDRIVEFILEIDS
                            System.out.println("WHAT SHOULD I DO? SAME FILENAME WITH DIFFERENT, BUT GIVEN linkedGoogleDriveFileIds! " + tempA.filename +" / aID=" + tempA.linkedGoogleDriveFileId+" / bID="+tempB.linkedGoogleDriveFileId);
                        }
                        else {
                            //almost unreachable
                            System.out.println("WHAT THE CLOWN: ");
                        }
                        // A zero comparison consumes the local line as well, so each local line
                        // pairs with at most one Drive line.
                        indexB++;
                        //continue with next A
                        toggleB = false;
                    } else if (travelDirection < 0) {
                        // The Drive line sorts before the local one, and since the local list is
                        // sorted, no later local line can match it.
                        System.out.println("MISS: comparator.compare("+tempA.filename+", "+tempB.filename+") is < 0 ===>insert ListA.A into ListB.B. (:= download A from drive)");
                        //A is missing on side B
                        listOnlyDownload.add(tempA);
                        //continue with next A, without advancing B
                        toggleB = false;
                    }
                    else if (travelDirection > 0) {
                        // The local line sorts first, and since the Drive list is sorted, no later
                        // Drive line can match it. The same Drive line is then compared with the
                        // next local line.
                        System.out.println("MISS: comparator.compare("+tempA.filename+", "+tempB.filename+") is > 0 ===>insert ListB.B into ListA.A. (:= upload B into drive)");
                        //B is missing on side A, continue with next B
                        listOnlyUploadOrRemoveLocalSide.add(tempB);
                        indexB++;
                    }
                    else {
                        System.out.println("WHAT THE CLOWN: comparator.compare("+tempA.filename+", "+tempB.filename+") returned some strange stuff");
                    }

                }
                // B ran out while every remaining B sorted before A: A is missing locally
                if (toggleB) {
                    listOnlyDownload.add(tempA);
                }
            }
            else {
                //A HAS TO RUN TILL THE END BUT B RAN OUT OF ITEMS
                System.out.println("MISS_EX: listB was exhausted before listA -> add rest from listA for downloading ===> " + tempA.filename);
                listOnlyDownload.add(tempA);
                continue;
            }
        }

        //while there are still lines in B, that haven't been compared to A, transfer them to the upload list
        if (indexB < localHashtableHList.size()) {
            // Local lines beyond the last Drive line have no partner. For example, A = [a] and B =
            // [a, d] leave d to be added here.
            while (indexB < localHashtableHList.size()) {
                tempB = localHashtableHList.get(indexB);
                System.out.println("MISS_EX: listA was exhausted before listB -> add rest from listB for uploading  ===> " + tempB.filename);
                listOnlyUploadOrRemoveLocalSide.add(tempB);
                indexB++;
            }
        }

        // The sorted local list is passed on, so synchronizeFiles updates these same line objects.
        synchronizeFiles(context1, localHashtableHList, listOnlyDownload, listOnlyDownloadReplace, listOnlyUploadOrRemoveLocalSide, listUploadNewVersions);
    }

    /**
     * performs the action lists of the comparison
     * @param context1
     * @param driveFilenameNewFilenameLocalFileSystem the local hashtable or null to load it
     * @param listOnlyDownload
     * @param listOnlyDownloadReplace
     * @param listUploadOrRemoveDriveSide
     * @param listUploadNewVersions
     *
     * @see _onInitializationCompareDownloadedHashtableAndMetaFileWithLocal
     */
    private synchronized void synchronizeFiles(Context context1, ArrayList<SaveAndLoadUtils.HashtableLine> driveFilenameNewFilenameLocalFileSystem, List<SaveAndLoadUtils.HashtableLine> listOnlyDownload, List<SaveAndLoadUtils.HashtableLine> listOnlyDownloadReplace, List<SaveAndLoadUtils.HashtableLine> listUploadOrRemoveDriveSide, List<SaveAndLoadUtils.HashtableLine> listUploadNewVersions) {
        ArrayList<SaveAndLoadUtils.HashtableLine> localHashtableHList = new ArrayList<>();
        ArrayList<SaveAndLoadUtils.HashtableLine> listGot_8NOTPRESENTLOCAL_ONLYREMOVED = new ArrayList<>();

        // A null argument makes the method load and parse the local hashtable itself. When a list
        // is passed, the new list holds the same line objects, so edits below also reach the
        // caller's list.
        if (driveFilenameNewFilenameLocalFileSystem == null) {
            localHashtableHList.addAll((SaveAndLoadUtils.parseStringAsRepoHashtable(SaveAndLoadUtils.loadRaw(context1, SaveAndLoadUtils.HASHTABLE_FILEPATH))));
        }
        else {
            localHashtableHList.addAll(driveFilenameNewFilenameLocalFileSystem);
        }

        // With nothing to do, the state goes straight to INITIALIZE_DONE_FREE, and neither
        // hashtable is uploaded or rewritten.
        if (listOnlyDownload.size() == 0 && listOnlyDownloadReplace.size() == 0 && listUploadOrRemoveDriveSide.size() == 0 && listUploadNewVersions.size() == 0) {
            System.out.println("NOTHING TO SYNCHRONIZE. -> DONE IMMEDIATELY.");
            setState(context1, DriveServiceHelperLockStates.INITIALIZE_DONE_FREE, true, true);
            return;
        }

        //all files to download or to remove locally
        List<SaveAndLoadUtils.HashtableLine> listToDownloadOrRemoveLocal = new ArrayList<>();
        List<SaveAndLoadUtils.HashtableLine> listToDownloadLocalFileSystem = new ArrayList<>();
        // Downloads and download-replacements are handled together. Removed entries are split off
        // below.
        listToDownloadOrRemoveLocal.addAll(listOnlyDownload);
        listToDownloadOrRemoveLocal.addAll(listOnlyDownloadReplace);

        //all files to upload or to remove in drive
        List<SaveAndLoadUtils.HashtableLine> listToUploadOrRemoveDrive = new ArrayList<>();
        List<SaveAndLoadUtils.HashtableLine> listToUploadNewFile = new ArrayList<>();
        List<SaveAndLoadUtils.HashtableLine> listToUploadNewVersion = new ArrayList<>();
        listToUploadOrRemoveDrive.addAll(listUploadOrRemoveDriveSide);
        listToUploadOrRemoveDrive.addAll(listUploadNewVersions);

        //1. local remove operations, apply first
        setState(context1, DriveServiceHelperLockStates.MERGE_REPO_HASHTABLE_FROM_DRIVE_DL_WITH_LOCAL_HASHTABLE_COMPARED_DELETING_LOCAL_OUTDATED_REMOVED_INPROGRESS, true, true);
        // A Drive line marked removed deletes the local note and overwrites the matching local
        // lines with the Drive values, so the removal is recorded locally. Every other line is
        // queued for download.
        for (SaveAndLoadUtils.HashtableLine tempA : listToDownloadOrRemoveLocal) {
            if (tempA.removed) {
                if (SaveAndLoadUtils.fileExists(context1, tempA.filename)) {
                    SaveAndLoadUtils.deleteSingle(context1, tempA.filename);
                }

                boolean foundMatch = false;
                for (SaveAndLoadUtils.HashtableLine tempB : localHashtableHList) {
                    if (tempB.filename.equalsIgnoreCase(tempA.filename)) {
                        tempB.copyValuesFrom(tempA);
                        foundMatch=true;
                    }
                }
                if (! foundMatch) {
                    listGot_8NOTPRESENTLOCAL_ONLYREMOVED.add(tempA);
                }
            }
            else {
                listToDownloadLocalFileSystem.add(tempA);
            }
        }
        //add the removed entries missing in the local hashtable
        for (SaveAndLoadUtils.HashtableLine line : listGot_8NOTPRESENTLOCAL_ONLYREMOVED) {
            localHashtableHList.add(line);
        }

        //update hashtable and hashtablemeta local side
        SaveAndLoadUtils.storeUpdatedHashtable(context1, localHashtableHList);
        SaveAndLoadUtils.createOrUpdateOverwriteRepoHashtableMetaInfoFile(context1);

        //1b. drive remove operations, sort the rest into the upload lists
        setState(context1, DriveServiceHelperLockStates.MERGE_REPO_HASHTABLE_FROM_DRIVE_DL_WITH_LOCAL_HASHTABLE_COMPARED_DELETING_DRIVE_OUTDATED_REMOVED_INPROGRESS, true, true);
        // A locally removed line deletes its Drive file by linked id, without waiting for the
        // result. The other lines are split by whether they came from listUploadNewVersions,
        // tested with contains and therefore with the lines' equals.
        for (SaveAndLoadUtils.HashtableLine tempB : listToUploadOrRemoveDrive) {
            if (tempB.removed) {
                // The delete is queued on the single-thread executor ahead of the uploads below,
                // so it runs before them.
                removeDeleteFileFromGoogleDrive(tempB.linkedGoogleDriveFileId);
            }
            else {
                if (listUploadNewVersions.contains(tempB)) {
                    listToUploadNewVersion.add(tempB);
                }
                else {
                    listToUploadNewFile.add(tempB);
                }
            }
        }
        //END POINT OF IF THERE IS NO MORE ACTIONS
        if (listToUploadNewFile.size() == 0 && listToUploadNewVersion.size() == 0 && listToDownloadLocalFileSystem.size() == 0) {
            System.out.println("NOTHING TO SYNCHRONIZE EXCEPT REMOVAL. -> GOTO HASHTABLE UPDATe only.");
            setState(context1, DriveServiceHelperLockStates.INITIALIZE_DONE_FREE, true, true);

            // Both tables are sent as new versions of the Drive files whose ids are stored, after
            // the local save above.
            Task<File> taskUpdatehashtable = uploadNewVersionForFileUpdate(context1, SaveAndLoadUtils.HASHTABLE_FILEPATH, SaveAndLoadUtils.HASHTABLE_FILEPATH, LoadFrom.LOAD_FROM_SAVEANDLOADMNGR_INTERNAL, DataSetPersistent.get().getGoogleDriveRepoHashtableFileId());
            Task<File> taskUpdatehashtablemeta = uploadNewVersionForFileUpdate(context1, SaveAndLoadUtils.HASHTABLE_META_FILEPATH, SaveAndLoadUtils.HASHTABLE_META_FILEPATH, LoadFrom.LOAD_FROM_SAVEANDLOADMNGR_INTERNAL, DataSetPersistent.get().getGoogleDriveRepoHashtableMetaInfoFileId());
            if (taskUpdatehashtable != null) {
                taskUpdatehashtable
                        .addOnSuccessListener(new OnSuccessListener<File>() {
                            @Override
                            public void onSuccess(File result) {
                                System.out.println("HASHTABLE File was uploaded/updated to drive!!!!!!! ------> " + result.getId());
                                if (STATE == DriveServiceHelperLockStates.MERGE_REPO_HASHTABLE_FROM_DRIVE_DL_WITH_LOCAL_HASHTABLE_COMPARED_DOWNLOADING_UPLOADING_DONE_UPDATING_MERGED_REPO_HASHTABLE_INPROGRESS_0OF2) {
                                    setState(context1, DriveServiceHelperLockStates.MERGE_REPO_HASHTABLE_FROM_DRIVE_DL_WITH_LOCAL_HASHTABLE_COMPARED_DOWNLOADING_UPLOADING_DONE_UPDATING_MERGED_REPO_HASHTABLE_INPROGRESS_1OF2, true, true);
                                } else {
                                    setState(context1, DriveServiceHelperLockStates.INITIALIZE_DONE_FREE, true, true);
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // Handle failure
                                System.out.println("HASHTABLE File was NOT uploaded/updated to drive!!!!!!! ERRRR ------> " + e.getMessage());
                                System.out.println("Check your Google Drive Api Key");
                                e.printStackTrace();
                                setState(context1, DriveServiceHelperLockStates.INITIALIZATION_OR_SYNC_ERROR, true, true);
                            }
                        });
            }

            if (taskUpdatehashtablemeta != null) {
                taskUpdatehashtablemeta
                        .addOnSuccessListener(new OnSuccessListener<File>() {
                            @Override
                            public void onSuccess(File result) {
                                System.out.println("HASHTABLE_META File was uploaded/updated to drive!!!!!!! ------> " + result.getId());
                                if (STATE == DriveServiceHelperLockStates.MERGE_REPO_HASHTABLE_FROM_DRIVE_DL_WITH_LOCAL_HASHTABLE_COMPARED_DOWNLOADING_UPLOADING_DONE_UPDATING_MERGED_REPO_HASHTABLE_INPROGRESS_0OF2) {
                                    setState(context1, DriveServiceHelperLockStates.MERGE_REPO_HASHTABLE_FROM_DRIVE_DL_WITH_LOCAL_HASHTABLE_COMPARED_DOWNLOADING_UPLOADING_DONE_UPDATING_MERGED_REPO_HASHTABLE_INPROGRESS_1OF2, true, true);
                                } else {
                                    setState(context1, DriveServiceHelperLockStates.INITIALIZE_DONE_FREE, true, true);
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // Handle failure
                                System.out.println("HASHTABLE_META File was NOT uploaded/updated to drive!!!!!!! ERRRR ------> " + e.getMessage());
                                System.out.println("Check your Google Drive Api Key");
                                e.printStackTrace();
                                setState(context1, DriveServiceHelperLockStates.INITIALIZATION_OR_SYNC_ERROR, true, true);
                            }
                        });
            }

            return;
        }
        else {
            System.out.println("STARTING FILE SYNCHRONIZATION...");

            // Uploads and downloads are queued now and run one at a time on the executor: new
            // versions first, then new files, then downloads.
            setState(context1, DriveServiceHelperLockStates.MERGE_REPO_HASHTABLE_FROM_DRIVE_DL_WITH_LOCAL_HASHTABLE_COMPARED_DOWNLOADING_AND_UPLOADING_SIMULTANEOUS_INPROGRESS, true, true);

            int driveActionsUploads = listToUploadNewVersion.size() + listToUploadNewFile.size();
            int driveActionsDowndownload = listToDownloadLocalFileSystem.size();

            // One lock per non-empty group. For example, 3 uploads and no downloads give
            // amountLocks 1: the upload counter fires after its 3 outcomes and adds the single
            // count mLockSemaphor needs. A counter for an empty group never fires, which is why an
            // empty group is not counted.
            int amountLocks = 0;
            //lock counter: one for all uploads, one for all downloads
            if (driveActionsUploads>0) amountLocks ++;
            if (driveActionsDowndownload>0) amountLocks ++;

            WaitMultipleDifferentResultsSemaphor mLockSemaphor = new WaitMultipleDifferentResultsSemaphor(amountLocks);
            WaitMultipleResultsSemaphor<DownloadFileResult> mLockSemaphor_Downloads = new WaitMultipleResultsSemaphor<>(driveActionsDowndownload);
            WaitMultipleResultsSemaphor<File> mLockSemaphor_UploadsWithFolderParent = new WaitMultipleResultsSemaphor<>(driveActionsUploads);
            if (amountLocks == 0) {
                mLockSemaphor.fireIsDoneEvent();
            }
            // Runs once all uploads and downloads have finished. It saves the merged table and
            // meta file locally, then uploads both as new versions, finishing through the 0OF2 and
            // 1OF2 states.
            mLockSemaphor.subscribeForIsDoneEvent(context1, new SimpleIsDoneListener() {
                @Override
                public void onIsDoneResponse(Context context) {
                    setState(context1, DriveServiceHelperLockStates.MERGE_REPO_HASHTABLE_FROM_DRIVE_DL_WITH_LOCAL_HASHTABLE_COMPARED_DOWNLOADING_UPLOADING_DONE_UPDATING_MERGED_REPO_HASHTABLE_INPROGRESS_0OF2, true, true);
                    //all downloads and uploads done, store and upload the merged hashtable

                    SaveAndLoadUtils.storeUpdatedHashtable(context, localHashtableHList);
                    SaveAndLoadUtils.createOrUpdateOverwriteRepoHashtableMetaInfoFile(context);

                    Task<File> taskUpdatehashtable = uploadNewVersionForFileUpdate(context, SaveAndLoadUtils.HASHTABLE_FILEPATH, SaveAndLoadUtils.HASHTABLE_FILEPATH, LoadFrom.LOAD_FROM_SAVEANDLOADMNGR_INTERNAL, DataSetPersistent.get().getGoogleDriveRepoHashtableFileId());
                    Task<File> taskUpdatehashtablemeta = uploadNewVersionForFileUpdate(context, SaveAndLoadUtils.HASHTABLE_META_FILEPATH, SaveAndLoadUtils.HASHTABLE_META_FILEPATH, LoadFrom.LOAD_FROM_SAVEANDLOADMNGR_INTERNAL, DataSetPersistent.get().getGoogleDriveRepoHashtableMetaInfoFileId());
                    if (taskUpdatehashtable!=null) {
                        taskUpdatehashtable
                                .addOnSuccessListener(new OnSuccessListener<File>() {
                                    @Override
                                    public void onSuccess(File result) {
                                        System.out.println("HASHTABLE File was uploaded/updated to drive!!!!!!! ------> " + result.getId());
                                        if (STATE == DriveServiceHelperLockStates.MERGE_REPO_HASHTABLE_FROM_DRIVE_DL_WITH_LOCAL_HASHTABLE_COMPARED_DOWNLOADING_UPLOADING_DONE_UPDATING_MERGED_REPO_HASHTABLE_INPROGRESS_0OF2) {
                                            setState(context1, DriveServiceHelperLockStates.MERGE_REPO_HASHTABLE_FROM_DRIVE_DL_WITH_LOCAL_HASHTABLE_COMPARED_DOWNLOADING_UPLOADING_DONE_UPDATING_MERGED_REPO_HASHTABLE_INPROGRESS_1OF2, true, true);
                                        }
                                        else {
                                            setState(context1, DriveServiceHelperLockStates.INITIALIZE_DONE_FREE, true, true);
                                        }
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        // Handle failure
                                        System.out.println("HASHTABLE File was NOT uploaded/updated to drive!!!!!!! ERRRR ------> " + e.getMessage());
                                        System.out.println("Check your Google Drive Api Key");
                                        e.printStackTrace();
                                        setState(context1, DriveServiceHelperLockStates.INITIALIZATION_OR_SYNC_ERROR, true, true);
                                    }
                                });
                    }

                    if (taskUpdatehashtablemeta!=null) {
                        taskUpdatehashtablemeta
                                .addOnSuccessListener(new OnSuccessListener<File>() {
                                    @Override
                                    public void onSuccess(File result) {
                                        System.out.println("HASHTABLE_META File was uploaded/updated to drive!!!!!!! ------> " + result.getId());
                                        if (STATE == DriveServiceHelperLockStates.MERGE_REPO_HASHTABLE_FROM_DRIVE_DL_WITH_LOCAL_HASHTABLE_COMPARED_DOWNLOADING_UPLOADING_DONE_UPDATING_MERGED_REPO_HASHTABLE_INPROGRESS_0OF2) {
                                            setState(context1, DriveServiceHelperLockStates.MERGE_REPO_HASHTABLE_FROM_DRIVE_DL_WITH_LOCAL_HASHTABLE_COMPARED_DOWNLOADING_UPLOADING_DONE_UPDATING_MERGED_REPO_HASHTABLE_INPROGRESS_1OF2, true, true);
                                        }
                                        else {
                                            setState(context1, DriveServiceHelperLockStates.INITIALIZE_DONE_FREE, true, true);
                                        }
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        // Handle failure
                                        System.out.println("HASHTABLE_META File was NOT uploaded/updated to drive!!!!!!! ERRRR ------> " + e.getMessage());
                                        System.out.println("Check your Google Drive Api Key");
                                        e.printStackTrace();
                                        setState(context1, DriveServiceHelperLockStates.INITIALIZATION_OR_SYNC_ERROR, true, true);
                                    }
                                });
                    }
                }
            });

            // For each downloaded note: find its download line by Drive name, write the content as
            // an internal file, and hand the cache copy to the cleanup helper. Then copy the Drive
            // values into the local line, or add a copy when the note is new to this device.
            mLockSemaphor_Downloads.subscribeForIsDoneEvent(context1, new IsDoneListener<DownloadFileResult>() {
                @Override
                public void onIsDoneResponse(Context context, List<DownloadFileResult> results, List<Exception> errors) {
                    for (DownloadFileResult tempresult : results) {
                        SaveAndLoadUtils.HashtableLine tempA = null;

                        try {
                            for (SaveAndLoadUtils.HashtableLine localHInfo : listToDownloadLocalFileSystem) {
                                // Matched case-insensitively by Drive name against the lines
                                // queued for download.
                                if (localHInfo.filename.equalsIgnoreCase(tempresult.file.getName())) {
                                    tempA= localHInfo;
                                    break;
                                }
                            }

                            //store the downloaded file as internal file
                            List<String> filecontentList = FileUtils.readLines(new java.io.File(tempresult.filepathInCachedirForDownloads), StandardCharsets.UTF_8);
                            SaveAndLoadUtils.saveRaw(context1, tempresult.file.getName(), filecontentList, false);
                            tempresult.registerSelfForCleanup();

                            // Locked because the upload listener also edits this list.
                            synchronized (localHashtableHList) {
                                boolean hasLine = false;
                                for (SaveAndLoadUtils.HashtableLine tempB : localHashtableHList) {
                                    if (tempB.filename.equalsIgnoreCase(tempresult.file.getName())) {
                                        tempB.copyValuesFrom(tempA);
                                        hasLine = true;
                                    }
                                }
                                // a note new to this device gets its line too
                                if (!hasLine) {
                                    // The new line is a copy of the Drive line, not the same
                                    // object.
                                    localHashtableHList.add(SaveAndLoadUtils.HashtableLine.createCopyObjectFrom(tempA, false, false));
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }


                    }
                    //lock counter
                    synchronized (mLockSemaphor) {
                        mLockSemaphor.addResult();
                    }
                }
            });

            // Links newly created Drive files to their local lines. A line with no Drive id and
            // the same name gets the new id; lines that already carry an id are left alone, so
            // new-version uploads change nothing here.
            mLockSemaphor_UploadsWithFolderParent.subscribeForIsDoneEvent(context1, new IsDoneListener<File>() {
                @Override
                public void onIsDoneResponse(Context context, List<File> results, List<Exception> errors) {

                    //store the google drive ids of newly created files
                    for (File file : results) {
                        synchronized (localHashtableHList) {
                            for (SaveAndLoadUtils.HashtableLine tempB : localHashtableHList) {
                                if (tempB.linkedGoogleDriveFileId.equals("")) {
                                    if (tempB.filename.equalsIgnoreCase(file.getName())) {
                                        tempB.linkedGoogleDriveFileId = file.getId();
                                    }
                                }
                            }
                        }
                    }
                    //lock counter
                    synchronized (mLockSemaphor) {
                        mLockSemaphor.addResult();
                    }
                }
            });

            Task<File> taskResolveMeUpload;

            for (SaveAndLoadUtils.HashtableLine tempB : listToUploadNewVersion) {
                UploadMode mode = UploadMode.UPLOAD_NEW_VERSION_FOR_EXISTING_FILE;
                // A line meant for a new version but without a Drive id is created as a new file
                // instead, because an update needs an id.
                if (tempB.linkedGoogleDriveFileId.equals("")) {
                    mode = UploadMode.UPLOAD_AND_CREATE_NEW_FILE;
                }

                taskResolveMeUpload = uploadFile(context1, tempB.filename, tempB.filename, LoadFrom.LOAD_FROM_SAVEANDLOADMNGR_INTERNAL, mode, tempB.linkedGoogleDriveFileId);
                if (taskResolveMeUpload != null) {
                    taskResolveMeUpload
                            .addOnSuccessListener(new OnSuccessListener<File>() {
                                @Override
                                public void onSuccess(File result) {
                                    System.out.println("NOTE File was uploaded to drive!!!!!!! ------> " + result.getId());
                                    // Each outcome counts once in the upload counter, which is
                                    // sized to both upload loops together.
                                    mLockSemaphor_UploadsWithFolderParent.addResult(result);
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    // Handle failure
                                    System.out.println("NOTE File was NOT uploaded to drive!!!!!!! ERRRR ------> " + e.getMessage());
                                    System.out.println("Check your Google Drive Api Key");
                                    e.printStackTrace();
                                    mLockSemaphor_UploadsWithFolderParent.addResultError(e);
                                }
                            });
                }
            }


            for (SaveAndLoadUtils.HashtableLine tempB : listToUploadNewFile) {
                UploadMode mode = UploadMode.UPLOAD_AND_CREATE_NEW_FILE;
                // The id passed here is ignored in create mode. A failed new-file upload also
                // switches to the error state at once, while a failed new-version upload is only
                // counted.
                taskResolveMeUpload = uploadFile(context1, tempB.filename, tempB.filename, LoadFrom.LOAD_FROM_SAVEANDLOADMNGR_INTERNAL, mode, tempB.linkedGoogleDriveFileId);
                if (taskResolveMeUpload != null) {
                    taskResolveMeUpload
                            .addOnSuccessListener(new OnSuccessListener<File>() {
                                @Override
                                public void onSuccess(File result) {
                                    System.out.println("NOTE File was uploaded to drive!!!!!!! ------> " + result.getId());
                                    mLockSemaphor_UploadsWithFolderParent.addResult(result);
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    // Handle failure
                                    System.out.println("NOTE File was NOT uploaded to drive!!!!!!! ERRRR ------> " + e.getMessage());
                                    System.out.println("Check your Google Drive Api Key");
                                    e.printStackTrace();
                                    mLockSemaphor_UploadsWithFolderParent.addResultError(e);
                                    setState(context1, DriveServiceHelperLockStates.INITIALIZATION_OR_SYNC_ERROR, true, true);
                                }
                            });
                }
            }

            //downloads
            Task<DownloadFileResult> taskResolveMeDownloads;
            for (SaveAndLoadUtils.HashtableLine tempA : listToDownloadLocalFileSystem) {
                // Each note is downloaded by its linked Drive id into a cache file named after the
                // note. The group listener later copies that file into internal storage.
                taskResolveMeDownloads = getINSTANCE().downloadGoogleDriveFile(tempA.linkedGoogleDriveFileId, tempA.filename, context1);

                if (taskResolveMeDownloads != null) {
                    taskResolveMeDownloads
                            .addOnSuccessListener(new OnSuccessListener<DownloadFileResult>() {
                                @Override
                                public void onSuccess(DownloadFileResult result) {
                                    System.out.println("DOWNLOADING GOOGLE DRIVE FILE TO "+ result.filepathInCachedirForDownloads+" SUCCESS: " + "drive://"+result.file.getName() + " downloaded to ===> " + result.filepathInCachedirForDownloads + " "
                                            + SaveAndLoadUtils.fileExists(context1, result.filepathInCachedirForDownloads) + " " + new java.io.File(result.filepathInCachedirForDownloads).exists());

                                    try {
                                        // A missing cache file is treated as a failed download: it
                                        // is counted as an error and switches to the error state.
                                        if (new java.io.File(result.filepathInCachedirForDownloads).exists() || SaveAndLoadUtils.fileExists(context1, result.filepathInCachedirForDownloads)) {
                                            mLockSemaphor_Downloads.addResult(result);
                                        }
                                        else {
                                            throw new IOException("Didn't find file after download. Error File not exist: " + result.filepathInCachedirForDownloads);
                                        }
                                    }
                                    catch(IOException e) {
                                        e.printStackTrace();
                                        mLockSemaphor_Downloads.addResultError(e);
                                        setState(context1, DriveServiceHelperLockStates.INITIALIZATION_OR_SYNC_ERROR, true, true);
                                    }
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    // Handle failure
                                    System.out.println("DOWNLOADING GOOGLE DRIVE FILE TO "+ context1.getCacheDir() + "/FlNtKpr_hashes.fnk ERR: " + e.getMessage());
                                    e.printStackTrace();
                                    // Counted as an error, so the download group still reaches its
                                    // total.
                                    mLockSemaphor_Downloads.addResultError(e);
                                    setState(context1, DriveServiceHelperLockStates.INITIALIZATION_OR_SYNC_ERROR, true, true);

                                }
                            });
                }
            }
        }
    }

    /**
     * Queues a Drive delete for a non-empty id and returns at once. Nothing observes the Task, so
     * its success or failure changes neither the state nor any counter. An empty id, as on a line
     * never linked to Drive, sends nothing.
     */
    private void removeDeleteFileFromGoogleDrive(String googleDriveFileIdToRemoveDelete) {
        if (!isReady()) {
            System.err.println("ERR: Google Drive is not ready for this action: REMOVE DriveServiceHelper.INSTANCE.isReady()="+isReady()+" ---- return void instead");
            return;
        }

        if (! googleDriveFileIdToRemoveDelete.equals("")) {
            Task<String> taskDeletingDELETE = Tasks.call(executor, () -> {
                //drive remove
                driveService.files().delete(googleDriveFileIdToRemoveDelete).execute();
                return "";
            });
        }
    }

    /**
     * Result of downloadGoogleDriveFile, holding the Drive metadata and the cache path. The path
     * stays empty until both requests succeed.
     */
    public class DownloadFileResult {
        public File file;
        public String filepathInCachedirForDownloads;

        public DownloadFileResult() {
            file = null;
            filepathInCachedirForDownloads = "";
        }

        /**
         * registers the downloaded cache file for the later cleanup by the CacheTempFilesCleanupHelper
         */
        public void registerSelfForCleanup() {
            // Leaves the file in place and adds its path to the cleanup helper's list, as the
            // download listener does after copying the content.
            CacheTempFilesCleanupHelper.getINSTANCE().addToCacheFileList(filepathInCachedirForDownloads);
        }

        /**
         * Deletes the file at once. File.delete returns false for a missing file, which is only
         * printed.
         */
        public void cleanupImmediately() {
            try {
                java.io.File cachefiletodel = new java.io.File(filepathInCachedirForDownloads);
                boolean result = cachefiletodel.delete();
                System.out.println("\tcache file ("+ filepathInCachedirForDownloads +") deleted: " + result);
            }
            catch (Exception e) {
                System.out.println("ERR in Cache Files Cleanup Routine.");
                e.printStackTrace();
            }
        }
    }
}
