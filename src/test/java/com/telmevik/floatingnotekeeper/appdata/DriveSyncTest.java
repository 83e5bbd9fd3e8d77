/*
 * Runs the app's Drive sync end to end against a LocalDriveServer that serves a temp directory.
 * Before each test, the drive root URL and the HTTP and HTTPS proxy properties all point at that
 * server, so every request the app makes lands there; after each test they are cleared. connect
 * drives the sidebar entry, answers the sign-in screen and waits for DriveServiceHelper to reach
 * one of its two end states. The tests then check the drive listing, file contents, toasts and the
 * cloud icon. switchDevice swaps the whole files directory so that one drive can be synced from
 * two simulated devices.
 */
package com.telmevik.floatingnotekeeper.appdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.google.android.material.navigation.NavigationView;
import com.telmevik.floatingnotekeeper.AppTestBase;
import com.telmevik.floatingnotekeeper.MainActivity;
import com.telmevik.floatingnotekeeper.R;
import com.telmevik.floatingnotekeeper.persistentdatautils.SaveAndLoadUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import localdrive.LocalDriveServer;

public class DriveSyncTest extends AppTestBase {

    /**
     * A new server for each test, stopped in stopDrive.
     */
    private LocalDriveServer drive;

    @Before
    public void localDrive() throws Exception {
        // With port 0 the server takes a free port; getPort reports the port it actually uses, and
        // both the root URL and the proxies are built from it.
        drive = new LocalDriveServer(Files.createTempDirectory("drive").toFile(), 0);
        String port = String.valueOf(drive.getPort());
        System.setProperty("floatingnotekeeper.drive.rootUrl", "http://127.0.0.1:" + port + "/");
        // Setting the standard Java proxy properties for both schemes sends any request to another
        // host to the local server as well. withTheProbeUnreachableConnectAsksToCheckTheWifi
        // relies on this.
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", port);
        }
    }

    @After
    public void stopDrive() {
        drive.stop();
        // These are JVM-wide system properties, so clearing them keeps one test's addresses from
        // reaching the next.
        for (String p : new String[]{"floatingnotekeeper.drive.rootUrl", "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"}) {
            System.clearProperty(p);
        }
    }

    /** Lets the app's threads and its main looper work until done, for up to 30 s of real time. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean isDone = false;
        // The condition is checked before each step. Each step advances the main looper by 50 ms
        // with idle, then waits 20 ms of real time so background threads can run. 1500 steps of 20
        // ms give the 30 s limit.
        for (int i = 0; i < 1500 && !(isDone = done.getAsBoolean()); i++) {
            idle(50);
            // A latch that is never counted down makes this a plain timed wait of 20 ms.
            new java.util.concurrent.CountDownLatch(1).await(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertTrue("timed out", isDone);
    }

    private List<String> driveNames() {
        List<String> names = new ArrayList<>();
        for (LocalDriveServer.DriveFile f : drive.listing().values()) names.add(f.name);
        return names;
    }

    private static DriveServiceHelper.DriveServiceHelperLockStates state() {
        return DriveServiceHelper.getINSTANCE().getSTATE();
    }

    /** Connect from the sidebar; the sign-in screen opens. */
    private static Intent openSignIn(MainActivity main) throws Exception {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_drive_connect));
        // The lambda may only capture effectively final variables, so the started Intent goes back
        // through a one-element array.
        Intent[] signIn = new Intent[1];
        waitFor(() -> (signIn[0] = shadowOf(main).getNextStartedActivity()) != null);
        return signIn[0];
    }

    /** Connect from the sidebar; the user picks the account in the sign-in screen. */
    private MainActivity connect() throws Exception {
        MainActivity main = startMain();
        Intent signIn = openSignIn(main);
        // The sign-in Intent is passed back as its own result data, with RESULT_OK, as if an
        // account had been picked.
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, signIn);
        // Both end states are accepted so that the error test can use connect too; each test then
        // asserts which of the two was reached.
        waitFor(() -> state() == DriveServiceHelper.DriveServiceHelperLockStates.INITIALIZE_DONE_FREE
                || state() == DriveServiceHelper.DriveServiceHelperLockStates.INITIALIZATION_OR_SYNC_ERROR);
        return main;
    }

    @Test
    public void connectCreatesTheFolderAndUploadsTheNotesAndTables() throws Exception {
        for (String n : new String[]{"One", "Two", "Three"}) {
            SaveAndLoadUtils.saveNote(context, n, new FloatingNote(n + " text"));
        }
        MainActivity main = connect();
        assertEquals(DriveServiceHelper.DriveServiceHelperLockStates.INITIALIZE_DONE_FREE, state());
        List<String> names = driveNames();
        // Six entries: the sync folder, the three .fnt notes and the two FlNtKpr_ .fnk tables. The
        // size check below rules out duplicate uploads.
        assertTrue(names.toString(), names.containsAll(List.of("Floating Notekeeper Sync", "One.fnt", "Two.fnt", "Three.fnt",
                "FlNtKpr_hashes.fnk", "FlNtKpr_hashes_meta.fnk")));
        assertEquals(6, names.size());
        ImageView icon = main.findViewById(R.id.imageView9CloudSyncStatus);
        assertEquals(R.drawable.ic_cloud_ok, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void anUnreachableDriveEndsInTheErrorStateWithTheAlertIcon() throws Exception {
        // This runs after @Before and overrides only the root URL. Port 1 on localhost refuses
        // connections, so every Drive call fails while the proxies still point at the local
        // server.
        System.setProperty("floatingnotekeeper.drive.rootUrl", "http://127.0.0.1:1/");
        MainActivity main = connect();
        assertEquals(DriveServiceHelper.DriveServiceHelperLockStates.INITIALIZATION_OR_SYNC_ERROR, state());
        assertEquals(context.getString(R.string.toast_error_in_google_drive_synchronization), ShadowToast.getTextOfLatestToast());
        ImageView icon = main.findViewById(R.id.imageView9CloudSyncStatus);
        assertEquals(R.drawable.ic_cloud_alert, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void cancellingTheSignInShowsTheError() throws Exception {
        MainActivity main = startMain();
        // The result has RESULT_CANCELED and null data, and no sync state is waited for: only the
        // error toast is checked.
        shadowOf(main).receiveResult(openSignIn(main), Activity.RESULT_CANCELED, null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(context.getString(R.string.toast_google_drive_developer_err)));
    }

    @Test
    public void withTheProbeUnreachableConnectAsksToCheckTheWifi() throws Exception {
        // Both proxies now point at port 1, so any request to a host other than the root URL
        // fails. The flow stops at the Wi-Fi toast and the sign-in screen is never opened.
        System.setProperty("http.proxyPort", "1");
        System.setProperty("https.proxyPort", "1");
        MainActivity main = startMain();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_drive_connect));
        String wifi = context.getString(R.string.toast_check_wifi);
        waitFor(() -> wifi.equals(ShadowToast.getTextOfLatestToast()));
    }

    private String driveContent(String name) throws Exception {
        for (LocalDriveServer.DriveFile f : drive.listing().values()) {
            // Returns null when no drive file has this name.
            if (f.name.equals(name)) return new String(drive.content(f.id), java.nio.charset.StandardCharsets.UTF_8);
        }
        return null;
    }

    private void waitForSyncDone() throws Exception {
        waitFor(() -> state() == DriveServiceHelper.DriveServiceHelperLockStates.INITIALIZE_DONE_FREE
                || state() == DriveServiceHelper.DriveServiceHelperLockStates.INITIALIZATION_OR_SYNC_ERROR);
        assertEquals(DriveServiceHelper.DriveServiceHelperLockStates.INITIALIZE_DONE_FREE, state());
    }

    @Test
    public void savingOrDeletingANoteSyncsItAndResyncStarts() throws Exception {
        SaveAndLoadUtils.saveNote(context, "One", new FloatingNote("first"));
        SaveAndLoadUtils.saveNote(context, "Two", new FloatingNote("second"));
        MainActivity main = connect();

        idle(3 * 60_000); // the user comes back to the note later
        SaveAndLoadUtils.saveNote(context, "One", new FloatingNote("first, changed"));
        waitForSyncDone();
        // Exactly one One.fnt means the changed note replaced the drive copy rather than adding a
        // second file.
        assertEquals(1, driveNames().stream().filter("One.fnt"::equals).count());
        assertTrue(driveContent("One.fnt").contains("first, changed"));

        SaveAndLoadUtils.deleteSingle(context, "Two.fnt");
        waitForSyncDone();
        assertTrue(driveNames().toString(), !driveNames().contains("Two.fnt"));

        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_drive_resync));
        // The toast text, including its " (0)" suffix, is checked right after the menu item is
        // selected, before the sync has run.
        assertEquals(context.getString(R.string.toast_google_drive_starting_to_sync) + " (0)", ShadowToast.getTextOfLatestToast());
        waitForSyncDone();
    }

    @Test
    public void connectingWithoutNotesStillCreatesTheRepository() throws Exception {
        connect();
        assertEquals(DriveServiceHelper.DriveServiceHelperLockStates.INITIALIZE_DONE_FREE, state());
        assertTrue(driveNames().containsAll(List.of("Floating Notekeeper Sync", "FlNtKpr_hashes.fnk", "FlNtKpr_hashes_meta.fnk")));
    }

    /** Keeps this device's app data in its own folder and brings the other device's back. */
    private void switchDevice(File keepThisIn, File bringBack) throws Exception {
        File data = context.getFilesDir();
        // Copying first and then cleaning leaves the files directory empty, so the brought-back
        // data is the only data present. On the first switch, bringBack is a new, empty temp
        // directory, so the second device starts with no notes.
        org.apache.commons.io.FileUtils.copyDirectory(data, keepThisIn);
        org.apache.commons.io.FileUtils.cleanDirectory(data);
        org.apache.commons.io.FileUtils.copyDirectory(bringBack, data);
        // freshProcess runs after the files are in place, so the app starts again on the swapped
        // data.
        freshProcess();
    }

    private String note(String name) throws Exception {
        return SaveAndLoadUtils.loadNote(context, name).note.getMultilineText();
    }

    @Test
    public void twoDevicesMergeBothWaysAndTheNewerEditWins() throws Exception {
        File firstDevice = Files.createTempDirectory("device1").toFile();
        File secondDevice = Files.createTempDirectory("device2").toFile();
        SaveAndLoadUtils.saveNote(context, "Zebra", new FloatingNote("zebra"));
        connect();

        // The first device's data, which includes Zebra, is put aside. The second device starts
        // empty, adds Apple and connects, so this sync must download Zebra and upload Apple.
        switchDevice(firstDevice, secondDevice);
        SaveAndLoadUtils.saveNote(context, "Apple", new FloatingNote("apple"));
        connect();
        assertEquals("zebra", note("Zebra"));
        assertTrue(driveNames().contains("Apple.fnt"));

        SaveAndLoadUtils.saveNote(context, "Zebra", new FloatingNote("zebra, edited on the second device"));
        waitForSyncDone();
        // The edit made on the second device must overwrite Zebra.fnt on the drive, not add a
        // copy.
        assertEquals(1, driveNames().stream().filter("Zebra.fnt"::equals).count());

        switchDevice(secondDevice, firstDevice);
        // Back on the first device, which still holds the older Zebra. The sync must bring Apple
        // down and replace Zebra with the second device's newer text. The local list and the drive
        // each end with exactly the two notes.
        connect();
        assertEquals("apple", note("Apple"));
        assertEquals("zebra, edited on the second device", note("Zebra"));
        assertEquals(List.of("Apple.fnt", "Zebra.fnt"), SaveAndLoadUtils.getAvailableNoteFilesS(context).stream().sorted().toList());
        // Counts only note files: the FlNtKpr_ tables also end in names that start with FlNtKpr,
        // so they are left out.
        assertEquals(2, driveNames().stream().filter(n -> n.endsWith(".fnt") && !n.startsWith("FlNtKpr")).count());

        // in step: a further sync has nothing to upload
        String zebraVersion = modifiedTimeOf("Zebra.fnt");
        // Once both sides agree, a further sync must leave the drive file untouched, so its
        // modifiedTime stays the same.
        DriveServiceHelper.getINSTANCE().redoSynchronisation(context);
        waitForSyncDone();
        assertEquals(zebraVersion, modifiedTimeOf("Zebra.fnt"));
    }

    private String modifiedTimeOf(String name) {
        // findFirst().get() throws NoSuchElementException if no file has the name, which fails the
        // test.
        return drive.listing().values().stream().filter(f -> f.name.equals(name)).findFirst().get().modifiedTime;
    }
}
