/*
 * Holds the app's settings in one shared instance that get() creates with default colours:
 * colours, transparency, editor font size, last used file, Google Drive ids, the first-use flag
 * and the last seen release notes version. tryLoadFirstStartSettings fills the fields from a
 * Properties file opened through SaveAndLoadUtils. saveStartSettings writes every field back under
 * the same keys, so a key renamed in one method must be renamed in the other. Colour fields use
 * -12345 as the not-set mark, which each colour getter turns into its default. Whether loading has
 * happened is tracked apart from loading itself, through setLoadedFirstStartSettings.
 */
package com.telmevik.floatingnotekeeper.appdata;

import android.content.Context;
import android.graphics.Color;

import com.telmevik.floatingnotekeeper.R;
import com.telmevik.floatingnotekeeper.persistentdatautils.SaveAndLoadUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Properties file persistent settings
 */
public class DataSetPersistent {

    /**
     * Inclusive bounds checked only by setLastEditorFontSize; a loaded size is not checked against
     * them.
     */
    public static final int MIN_TEXT_SIZE = 8;
    public static final int MAX_TEXT_SIZE = 48;

    public static final int DEFAULT_LAST_EDITOR_FONT_SIZE = 20;
    private static final String DEFAULT_LAST_SAVED_LOADED_USED_FILE = "";
    /**
     * Public and written directly by callers; it is stored under the key
     * INT_LAST_TRANSPARENCY_PERCENT, not under its own name.
     */
    public int INT_LAST_BACKGROUND_TRANSPARENCY_PERCENT = 70;
    /**
     * Color.argb packs alpha, red, green and blue (each 0 to 255) into one int, which is the form
     * every colour field and the properties file hold.
     */
    private static final int DEFAULT_COLOR_ORANGE_HIGHLIGHTING = Color.argb(255, 255, 130, 20);
    private static final int DEFAULT_COLOR_BLACK = Color.argb(255, 0, 0, 0);
    /**
     * Alpha 90 of 255 makes this default background about 35% opaque, unlike the other fully
     * opaque defaults.
     */
    private static final int DEFAULT_COLOR_LIGHT_YELLOW_90ALPH = Color.argb(90, 248, 255, 112);

    private static final int DEFAULT_COLOR_RED = Color.argb(255, 222, 3, 15);
    /**
     * SUBSTANTIAL: WHEN LOADING UP PERSISTENT SETTINGS, THESE VALUES ARE OVERWRITTEN; -12345 MEANS NOT SET
     */
    private int LAST_FOREGROUND_COLOR = -12345,
            LAST_BACKGROUND_COLOR = -12345,
            LAST_FOREGROUND_SECONDARY_COLOR = -12345,
            LAST_TEXT_BACKGROUND_HIGHLIGHT_COLOR = -12345,
            LAST_EDITOR_FONT_SIZE;

    /**
     * Created lazily by get(); the public constructor can still make other instances that skip the
     * colour defaults set there.
     */
    private static DataSetPersistent INSTANCE;

    private String LAST_SAVED_LOADED_USED_FILE = DEFAULT_LAST_SAVED_LOADED_USED_FILE;

    /**
     * Drive ids start empty, and loading also falls back to an empty string when a key is absent.
     */
    private String GOOGLE_DRIVE_REPO_HASHTABLE_META_INFO_FILE_ID = "";
    private String GOOGLE_DRIVE_REPO_HASHTABLE_FILE_ID = "";
    private String GOOGLE_DRIVE_PARENT_FOLDER_ID = "";
    private boolean GOOGLE_DRIVE_USAGE_SET_UP = false;

    /**
     * -1 marks that no release notes were ever seen; it stays -1 when the key is missing or not an
     * integer.
     */
    private int LAST_VIEWED_LATEST_RELEASE_NOTES_VERSION = -1;

    /**
     * Never set by tryLoadFirstStartSettings itself; callers must call
     * setLoadedFirstStartSettings(true) afterwards, or getIsFirsttimeVisitor keeps returning -1.
     */
    private boolean firstStartSettingsLoaded;

    /**
     * Colour fields stay at -12345 here; only get() assigns the default colours at creation.
     */
    public DataSetPersistent() {
        this.LAST_EDITOR_FONT_SIZE = DEFAULT_LAST_EDITOR_FONT_SIZE;
        this.firstStartSettingsLoaded = false;
        this.FIRSTTIME_USAGE = true;
    }

    /**
     * Stays true until a saved "false" is loaded or unflagIsFirsttimeVisitor is called.
     */
    private boolean FIRSTTIME_USAGE;

    /**
     * Does nothing when the file is missing or cannot be opened. Every key is read in its own try,
     * so one bad or absent value leaves just that field at its current value. For example, a
     * missing LAST_EDITOR_FONT_SIZE makes Integer.parseInt(null) throw, and the font size stays
     * 20.
     */
    public void tryLoadFirstStartSettings(Context appCtx, String filename) {
        if (SaveAndLoadUtils.fileExists(appCtx, filename)) {
            FileInputStream fis = SaveAndLoadUtils.openFileIS(appCtx, filename);
            Properties p = new Properties();

            if (fis != null) {
                try {
                    // If load fails, none of the fields below change, but the stream is still
                    // closed after the catch.
                    p.load(fis);

                    try {
                        // Read from INT_LAST_TRANSPARENCY_PERCENT, the key saveStartSettings
                        // writes; the same holds for FOREGROUND_COLOR and BACKGROUND_COLOR below.
                        INT_LAST_BACKGROUND_TRANSPARENCY_PERCENT = Integer.parseInt(p.getProperty("INT_LAST_TRANSPARENCY_PERCENT"));
                        System.out.println("INT_LAST_TRANSPARENCY_PERCENT <- " + INT_LAST_BACKGROUND_TRANSPARENCY_PERCENT);
                    } catch (Exception e) {
                    }

                    try {
                        LAST_FOREGROUND_COLOR = Integer.parseInt(p.getProperty("FOREGROUND_COLOR"));
                        System.out.println("FOREGROUND_COLOR <- " + LAST_FOREGROUND_COLOR);
                    } catch (Exception e) {
                    }
                    try {
                        LAST_BACKGROUND_COLOR = Integer.parseInt(p.getProperty("BACKGROUND_COLOR"));
                        System.out.println("BACKGROUND_COLOR <- " + LAST_BACKGROUND_COLOR);
                    } catch (Exception e) {
                    }
                    try {
                        LAST_FOREGROUND_SECONDARY_COLOR = Integer.parseInt(p.getProperty("LAST_FOREGROUND_SECONDARY_COLOR"));
                        System.out.println("LAST_FOREGROUND_SECONDARY_COLOR <- " + LAST_FOREGROUND_SECONDARY_COLOR);
                    } catch (Exception e) {
                    }
                    try {
                        LAST_TEXT_BACKGROUND_HIGHLIGHT_COLOR = Integer.parseInt(p.getProperty("LAST_TEXT_BACKGROUND_HIGHLIGHT_COLOR"));
                        System.out.println("LAST_TEXT_BACKGROUND_HIGHLIGHT_COLOR <- " + LAST_TEXT_BACKGROUND_HIGHLIGHT_COLOR);
                    } catch (Exception e) {
                    }
                    try {
                        // An absent key defaults to "true", so an old file without it counts as
                        // first use; any text other than "true" (case ignored), such as "yes",
                        // gives false.
                        FIRSTTIME_USAGE = Boolean.parseBoolean(p.getProperty("FIRSTTIME_USAGE", "true"));
                        System.out.println("FIRSTTIME_USAGE <- " + FIRSTTIME_USAGE);
                    } catch (Exception e) {
                    }
                    try {
                        // parseBoolean does not throw, so this try only guards the logging; an
                        // absent key gives false.
                        GOOGLE_DRIVE_USAGE_SET_UP = Boolean.parseBoolean(p.getProperty("GOOGLE_DRIVE_USAGE_SET_UP", "false"));
                        System.out.println("GOOGLE_DRIVE_USAGE_SET_UP <- " + GOOGLE_DRIVE_USAGE_SET_UP);
                    } catch (Exception e) {
                    }
                    try {
                        GOOGLE_DRIVE_REPO_HASHTABLE_META_INFO_FILE_ID = p.getProperty("GOOGLE_DRIVE_REPO_HASHTABLE_META_INFO_FILE_ID", "");
                        System.out.println("GOOGLE_DRIVE_REPO_HASHTABLE_META_INFO_FILE_ID <- " + GOOGLE_DRIVE_REPO_HASHTABLE_META_INFO_FILE_ID);
                    } catch (Exception e) {
                    }
                    try {
                        GOOGLE_DRIVE_REPO_HASHTABLE_FILE_ID = p.getProperty("GOOGLE_DRIVE_REPO_HASHTABLE_FILE_ID", "");
                        System.out.println("GOOGLE_DRIVE_REPO_HASHTABLE_FILE_ID <- " + GOOGLE_DRIVE_REPO_HASHTABLE_FILE_ID);
                    } catch (Exception e) {
                    }
                    try {
                        GOOGLE_DRIVE_PARENT_FOLDER_ID = p.getProperty("GOOGLE_DRIVE_PARENT_FOLDER_ID", "");
                        System.out.println("GOOGLE_DRIVE_PARENT_FOLDER_ID <- " + GOOGLE_DRIVE_PARENT_FOLDER_ID);
                    } catch (Exception e) {
                    }
                    try {
                        // No default here, so a file without this key sets the field to null;
                        // saveStartSettings then writes an empty string for it.
                        LAST_SAVED_LOADED_USED_FILE = p.getProperty("LAST_SAVED_LOADED_USED_FILE");
                        System.out.println("LAST_SAVED_LOADED_USED_FILE <- " + LAST_SAVED_LOADED_USED_FILE);
                    } catch (Exception e) {
                    }
                    try {
                        // The loaded size is taken as stored, even outside MIN_TEXT_SIZE to
                        // MAX_TEXT_SIZE, since setLastEditorFontSize is bypassed.
                        LAST_EDITOR_FONT_SIZE = Integer.parseInt(p.getProperty("LAST_EDITOR_FONT_SIZE"));
                        System.out.println("LAST_EDITOR_FONT_SIZE <- " + LAST_EDITOR_FONT_SIZE);
                    } catch (Exception e) {
                    }
                    try {
                        LAST_VIEWED_LATEST_RELEASE_NOTES_VERSION = Integer.parseInt(p.getProperty("LAST_VIEWED_LATEST_RELEASE_NOTES_VERSION"));
                        System.out.println("LAST_VIEWED_LATEST_RELEASE_NOTES_VERSION <- " + LAST_VIEWED_LATEST_RELEASE_NOTES_VERSION);
                    } catch (Exception e) {
                    }

                    System.out.println("loaded settings from system file");
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Empties or recreates the file first, then writes every field. A colour still at -12345 is
     * written as -12345 and reloads as not set. Returns true only if Properties.store finished; a
     * failure while closing does not change the result.
     */
    public boolean saveStartSettings(Context appCtx, String filename) {
        SaveAndLoadUtils.touchOrRemoveAndCreateEmptyFile(appCtx, filename);
        FileOutputStream fos = SaveAndLoadUtils.openFileOS(appCtx, filename);
        Properties p = new Properties();

        // Numbers and booleans are turned into text with + "", the form the parse calls in
        // tryLoadFirstStartSettings expect.
        p.setProperty("INT_LAST_TRANSPARENCY_PERCENT", INT_LAST_BACKGROUND_TRANSPARENCY_PERCENT + "");
        System.out.println(INT_LAST_BACKGROUND_TRANSPARENCY_PERCENT + " -> INT_LAST_TRANSPARENCY_PERCENT");
        p.setProperty("FOREGROUND_COLOR", LAST_FOREGROUND_COLOR + "");
        System.out.println(LAST_FOREGROUND_COLOR + " -> FOREGROUND_COLOR");
        p.setProperty("BACKGROUND_COLOR", LAST_BACKGROUND_COLOR + "");
        System.out.println(LAST_BACKGROUND_COLOR + " -> BACKGROUND_COLOR");
        p.setProperty("LAST_FOREGROUND_SECONDARY_COLOR", LAST_FOREGROUND_SECONDARY_COLOR + "");
        System.out.println(LAST_FOREGROUND_SECONDARY_COLOR + " -> LAST_FOREGROUND_SECONDARY_COLOR");
        p.setProperty("LAST_TEXT_BACKGROUND_HIGHLIGHT_COLOR", LAST_TEXT_BACKGROUND_HIGHLIGHT_COLOR + "");
        System.out.println(LAST_TEXT_BACKGROUND_HIGHLIGHT_COLOR + " -> LAST_TEXT_BACKGROUND_HIGHLIGHT_COLOR");
        p.setProperty("FIRSTTIME_USAGE", FIRSTTIME_USAGE + "");
        System.out.println(FIRSTTIME_USAGE + " -> FIRSTTIME_USAGE");
        p.setProperty("GOOGLE_DRIVE_USAGE_SET_UP", GOOGLE_DRIVE_USAGE_SET_UP + "");
        System.out.println(GOOGLE_DRIVE_USAGE_SET_UP + " -> GOOGLE_DRIVE_USAGE_SET_UP");
        p.setProperty("GOOGLE_DRIVE_REPO_HASHTABLE_META_INFO_FILE_ID", GOOGLE_DRIVE_REPO_HASHTABLE_META_INFO_FILE_ID + "");
        System.out.println(GOOGLE_DRIVE_REPO_HASHTABLE_META_INFO_FILE_ID + " -> GOOGLE_DRIVE_REPO_HASHTABLE_META_INFO_FILE_ID");
        p.setProperty("GOOGLE_DRIVE_REPO_HASHTABLE_FILE_ID", GOOGLE_DRIVE_REPO_HASHTABLE_FILE_ID + "");
        System.out.println(GOOGLE_DRIVE_REPO_HASHTABLE_FILE_ID + " -> GOOGLE_DRIVE_REPO_HASHTABLE_FILE_ID");
        p.setProperty("GOOGLE_DRIVE_PARENT_FOLDER_ID", GOOGLE_DRIVE_PARENT_FOLDER_ID + "");
        System.out.println(GOOGLE_DRIVE_PARENT_FOLDER_ID + " -> GOOGLE_DRIVE_PARENT_FOLDER_ID");

        // Properties, being a Hashtable, rejects null values, so a null or blank path is written
        // as "". For example, "   " is saved as an empty string.
        if (LAST_SAVED_LOADED_USED_FILE == null || LAST_SAVED_LOADED_USED_FILE.trim().equals("")) {
            p.setProperty("LAST_SAVED_LOADED_USED_FILE", "");
        } else {
            p.setProperty("LAST_SAVED_LOADED_USED_FILE", LAST_SAVED_LOADED_USED_FILE + "");
        }
        System.out.println(LAST_SAVED_LOADED_USED_FILE + " -> LAST_SAVED_LOADED_USED_FILE");
        p.setProperty("LAST_EDITOR_FONT_SIZE", LAST_EDITOR_FONT_SIZE + "");
        System.out.println(LAST_EDITOR_FONT_SIZE + " -> LAST_EDITOR_FONT_SIZE");

        p.setProperty("LAST_VIEWED_LATEST_RELEASE_NOTES_VERSION", LAST_VIEWED_LATEST_RELEASE_NOTES_VERSION + "");
        System.out.println(LAST_VIEWED_LATEST_RELEASE_NOTES_VERSION + " -> LAST_VIEWED_LATEST_RELEASE_NOTES_VERSION");

        boolean storeSuccess = false;

        try {
            // The second argument is the header comment written above the entries; the file's
            // earlier contents were cleared before this by touchOrRemoveAndCreateEmptyFile.
            p.store(fos, "");
            System.out.println("saved settings to system file " +
                    SaveAndLoadUtils.fileExists(appCtx, filename));
            // Reached only when store returned without an IOException.
            storeSuccess = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Closed whether or not store succeeded.
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return storeSuccess;
    }

    /**
     * Defaults are assigned only when the instance is first created; loading afterwards overwrites
     * them with saved values.
     */
    public static DataSetPersistent get() {
        if (INSTANCE == null) {
            INSTANCE = new DataSetPersistent();
            INSTANCE.LAST_FOREGROUND_COLOR = DEFAULT_COLOR_BLACK;
            INSTANCE.LAST_BACKGROUND_COLOR = DEFAULT_COLOR_LIGHT_YELLOW_90ALPH;
            INSTANCE.LAST_FOREGROUND_SECONDARY_COLOR = DEFAULT_COLOR_RED;
            INSTANCE.LAST_EDITOR_FONT_SIZE = DEFAULT_LAST_EDITOR_FONT_SIZE;
            INSTANCE.LAST_TEXT_BACKGROUND_HIGHLIGHT_COLOR = DEFAULT_COLOR_ORANGE_HIGHLIGHTING;
            INSTANCE.LAST_SAVED_LOADED_USED_FILE = DEFAULT_LAST_SAVED_LOADED_USED_FILE;
        }
        return INSTANCE;
    }

    /**
     * A field at the not-set mark is replaced by its default and kept, so later calls and the next
     * save see the default rather than -12345; the three getters below work the same way.
     */
    public int getLastForegroundColorSetting() {
        if (LAST_FOREGROUND_COLOR == -12345) {
            LAST_FOREGROUND_COLOR = DEFAULT_COLOR_BLACK;
        }
        return LAST_FOREGROUND_COLOR;
    }

    public int getLastForegroundSecondaryColorSetting() {
        if (LAST_FOREGROUND_SECONDARY_COLOR == -12345) {
            LAST_FOREGROUND_SECONDARY_COLOR = DEFAULT_COLOR_RED;
        }
        return LAST_FOREGROUND_SECONDARY_COLOR;
    }

    public int getLastTextBackgroundHighlightColorSetting() {
        if (LAST_TEXT_BACKGROUND_HIGHLIGHT_COLOR == -12345) {
            LAST_TEXT_BACKGROUND_HIGHLIGHT_COLOR = DEFAULT_COLOR_ORANGE_HIGHLIGHTING;
        }
        return LAST_TEXT_BACKGROUND_HIGHLIGHT_COLOR;
    }

    public int getLastBackgroundColorSetting() {
        if (LAST_BACKGROUND_COLOR == -12345) {
            LAST_BACKGROUND_COLOR = DEFAULT_COLOR_LIGHT_YELLOW_90ALPH;
        }
        return LAST_BACKGROUND_COLOR;
    }

    /**
     * No check on the value, so passing -12345 marks the background as not set again; the same
     * holds for the three change methods below.
     */
    public void changeBG(int selectedBGNoteColor) {
        this.LAST_BACKGROUND_COLOR = selectedBGNoteColor;
        System.out.println("Changed BG NOTE color to: " + selectedBGNoteColor);
    }

    public void changeBGtextHighlight(int selectedBGNoteColor) {
        this.LAST_TEXT_BACKGROUND_HIGHLIGHT_COLOR = selectedBGNoteColor;
        System.out.println("Changed BG TEXT HIGHLIGHT color to: " + selectedBGNoteColor);
    }

    public void changeFGsecondary(int selectedFGNoteColor) {
        this.LAST_FOREGROUND_SECONDARY_COLOR = selectedFGNoteColor;
        System.out.println("Changed FG SECONDARY color to: " + selectedFGNoteColor);
    }

    public void changeFG(int selectedFGNoteColor) {
        this.LAST_FOREGROUND_COLOR = selectedFGNoteColor;
        System.out.println("Changed FG color to: " + selectedFGNoteColor);
    }

    /**
     * Returns the same flag as getFirstStartSettingsLoaded.
     */
    public boolean getLoadedFirstStartSettings() {
        return firstStartSettingsLoaded;
    }

    public void setLoadedFirstStartSettings(boolean firstStartSettingsLoaded) {
        this.firstStartSettingsLoaded = firstStartSettingsLoaded;
    }

    public boolean getIsGoogleDriveUsageSetUp() {
        return GOOGLE_DRIVE_USAGE_SET_UP;
    }

    public void setGoogleDriveUsageSetUp(boolean googleDriveUsageSetUp) {
        GOOGLE_DRIVE_USAGE_SET_UP = googleDriveUsageSetUp;
    }

    public String getGoogleDriveRepoHashtableMetaInfoFileId() {
        return GOOGLE_DRIVE_REPO_HASHTABLE_META_INFO_FILE_ID;
    }

    public void setGoogleDriveRepoHashtableMetaInfoFileId(String GOOGLE_DRIVE_REPO_HASHTABLE_META_INFO_FILE_ID) {
        this.GOOGLE_DRIVE_REPO_HASHTABLE_META_INFO_FILE_ID = GOOGLE_DRIVE_REPO_HASHTABLE_META_INFO_FILE_ID;
    }

    public String getGoogleDriveRepoHashtableFileId() {
        return GOOGLE_DRIVE_REPO_HASHTABLE_FILE_ID;
    }

    public void setGoogleDriveRepoHashtableFileId(String GOOGLE_DRIVE_REPO_HASHTABLE_FILE_ID) {
        this.GOOGLE_DRIVE_REPO_HASHTABLE_FILE_ID = GOOGLE_DRIVE_REPO_HASHTABLE_FILE_ID;
    }

    public String getGoogleDriveParentFolderFileId() {
        return GOOGLE_DRIVE_PARENT_FOLDER_ID;
    }

    public void setGoogleDriveParentFolderFileId(String GOOGLE_DRIVE_PARENT_FOLDER_ID) {
        this.GOOGLE_DRIVE_PARENT_FOLDER_ID = GOOGLE_DRIVE_PARENT_FOLDER_ID;
    }

    /**
     * Values outside 8 to 48 are ignored and the previous size is kept; for example, 50 leaves 20
     * in place, while 8 and 48 are accepted.
     */
    public void setLastEditorFontSize(int LAST_EDITOR_FONT_SIZE) {
        if (LAST_EDITOR_FONT_SIZE >= MIN_TEXT_SIZE && LAST_EDITOR_FONT_SIZE <= MAX_TEXT_SIZE) {
            this.LAST_EDITOR_FONT_SIZE = LAST_EDITOR_FONT_SIZE;
        }
    }

    public int getLastEditorFontSize() {
        return LAST_EDITOR_FONT_SIZE;
    }

    /**
     * @return -1 if not loaded, otherwise 1 or 0
     */
    public int getIsFirsttimeVisitor() {
        // Until loading is flagged, the saved first-use value is not trusted; for example, a
        // loaded "false" still gives -1 until setLoadedFirstStartSettings(true), and 0 after it.
        if (firstStartSettingsLoaded) {
            if (FIRSTTIME_USAGE) {
                return 1;
            } else {
                return 0;
            }
        } else {
            //not loaded yet return -1 - it is unknown
            return -1;
        }
    }

    /**
     * Clears the flag in memory only; it reaches the file on the next saveStartSettings.
     */
    public void unflagIsFirsttimeVisitor() {
        this.FIRSTTIME_USAGE = false;
    }

    /**
     * Accepts null or blank; either is saved as an empty string.
     */
    public void setLastSavedLoadedUsedFile(String lastSavedLoadedUsedFile) {
        this.LAST_SAVED_LOADED_USED_FILE = lastSavedLoadedUsedFile;
        System.out.println("Changed LAST_SAVED_LOADED_USED_FILE to: " + lastSavedLoadedUsedFile);
    }

    public String getLastSavedFile() {
        return LAST_SAVED_LOADED_USED_FILE;
    }

    public boolean getFirstStartSettingsLoaded() {
        return firstStartSettingsLoaded;
    }

    /**
     * Compares the saved version with the releasenoteversion integer resource. With the initial
     * -1, it returns true unless the resource itself is -1.
     */
    public boolean hasNotAlreadyViewedLatestReleaseNotes(Context appCtx) {
        return appCtx.getResources().getInteger(R.integer.releasenoteversion) != LAST_VIEWED_LATEST_RELEASE_NOTES_VERSION;
    }

    /**
     * Copies the resource value into memory; it is persisted only when saveStartSettings runs
     * next.
     */
    public void updateHasViewedLatestReleaseNotesVersion(Context appCtx) {
        this.LAST_VIEWED_LATEST_RELEASE_NOTES_VERSION = appCtx.getResources().getInteger(R.integer.releasenoteversion);
    }
}
