/*
 * Stores notes and app system files as URL-encoded text in the app's private files directory, and
 * keeps a JSON hashtable file that lists each note file with its content hash, save time, removed
 * flag and Drive id. Saving a note goes through saveRaw; renaming goes through saveRaw and
 * deleteSingle; deleting goes through deleteSingle. When a .fnt or .txt note is written with
 * listeners enabled, it is rehashed, the hashtable and a properties meta file holding the
 * last-change time are rewritten, and the static list of subscribed listeners is told. Deleting a
 * note file keeps a marked-removed copy of its hashtable line. Names without a suffix resolve to
 * an existing .fnt file first, then .txt, and new note files get .fnt.
 */
package com.telmevik.floatingnotekeeper.persistentdatautils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.telmevik.floatingnotekeeper.appdata.DataSetVolatile;
import com.telmevik.floatingnotekeeper.appdata.FloatingNote;
import com.telmevik.floatingnotekeeper.converter.ConverterUtil;
import com.telmevik.floatingnotekeeper.converter.FloatingNoteDeSerializationAndMigrationHelper;
import com.telmevik.floatingnotekeeper.utils.CReturn;
import com.telmevik.floatingnotekeeper.utils.CommonUtils;
import com.telmevik.floatingnotekeeper.utils.GenericJsonConversionUnMarshaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

/**
 * Every method and field here is static, so the listener list and the Gson instance are shared by
 * all callers in the process.
 */
public abstract class SaveAndLoadUtils
{
    
    /**
     * One row of the repository hashtable, written and read by Gson through its public fields.
     * Deleting a note does not drop its row; the row is replaced by a copy with removed set, so
     * the deletion itself stays recorded.
     */
    public static class HashtableLine {
        public String filename;
        public String md5;
        public boolean removed = false;
        public long timeMillisSavedFile;
        /**
         * Defaults to an empty id rather than null, so rows built here without a Drive link still
         * serialize a value for it.
         */
        public String linkedGoogleDriveFileId = "";
        /**
         * Returns this so a freshly made copy can be marked and added in one expression, as
         * removeHashtableEntryForDeletedFile does.
         */
        public HashtableLine setAsRemovedInline() {
            removed = true;
            return this;
        }
        /**
         * Copies every field except md5, so the receiving row keeps its own hash.
         */
        public void copyValuesFrom(HashtableLine other) {
            filename = other.filename;
            removed = other.removed;
            linkedGoogleDriveFileId = other.linkedGoogleDriveFileId;
            timeMillisSavedFile = other.timeMillisSavedFile;
        }
        /**
         * Each flag replaces one field instead of copying it. For example, (entry, false, true)
         * keeps entry's hash and stamps the current time, while (entry, true, false) blanks the
         * hash and keeps the old time.
         */
        public static HashtableLine createCopyObjectFrom(HashtableLine entry, boolean newMd5Value, boolean newModDate) {
            HashtableLine h = new HashtableLine();
            h.filename = entry.filename;
            if (newMd5Value == true) {
                h.md5 = "";
            } else {
                h.md5 = entry.md5;
            }
            if (newModDate == true) {
                h.timeMillisSavedFile = System.currentTimeMillis();
            } else {
                h.timeMillisSavedFile = entry.timeMillisSavedFile;
            }
            h.linkedGoogleDriveFileId = entry.linkedGoogleDriveFileId;
            h.removed = entry.removed;
            return h;
        }
    }
    
    /**
     * Counted over both .fnt and .txt files. The count is only checked when saving a .fnt name
     * without premium and without ignoreLimit.
     */
    public final static int FREEMIUM_FILE_LIMIT = 15;
    /**
     * Message texts that saveRaw puts into its CReturn results, so callers can compare a result's
     * message against these constants.
     */
    public final static String OK = "ok";
    public final static String FILE_LIMIT_FREEMIUM_REACHED = "free filelimit reached - consider to buy premium";
    public final static String EMPTY_FILENAME = "empty filename could not be saved";
    public final static String EMPTY_CONTENT = "empty content could not be saved";
    /**
     * Older note suffix; these files are still listed, loaded and overwritten under their existing
     * name.
     */
    public final static String SUFFIX_OLD = ".txt";
    public final static String SUFFIX = ".fnt";
    public final static String BACKUP = ".bak";
    /**
     * System files use the .fnk suffix. saveRaw, loadRaw and openFileOS take such names as given,
     * and these files are never counted or hashed as notes.
     */
    public final static String SETTINGS_FILEPATH = "FlNtKpr_settings.fnk";
    public final static String HASHTABLE_FILEPATH = "FlNtKpr_hashes.fnk";
    public final static String HASHTABLE_META_FILEPATH = "FlNtKpr_hashes_meta.fnk";
    public final static String HASHTABLE_META_KEY_LAST_CHANGE = "HashtableLastChange";
    
    public final static String SYSTEM_FILE_SUFFIX = ".fnk";
    public final static String FLOATING_NOTEKEEPER_CLOUD_FOLDER_NAME = "Floating Notekeeper Sync";
    
    /**
     * Every reserved character below is replaced by this string in note titles.
     */
    private final static String REPLACEMENT = "_";
    private final static String RESERVED_CHAR_SLASH = "/";
    /**
     * These values are regular expressions for String.replaceAll, so the backslash, star and pipe
     * are escaped; the four source characters here form the pattern for a single backslash.
     */
    private final static String RESERVED_CHAR_BACKSLASH = "\\\\";
    private final static String RESERVED_CHAR_TICK = "`";
    private final static String RESERVED_CHAR_STAR = "\\*";
    private final static String RESERVED_CHAR_PIPE = "\\|";
    private final static String RESERVED_CHAR_AND = "&";
    private final static String RESERVED_CHAR_EXCLAMATION = "!";
    private final static String RESERVED_CHAR_SEMICOLON = ";";
    private final static String RESERVED_CHAR_COLON = ":";
    private final static String RESERVED_CHAR_QUOTE_1 = "\"";
    private final static String RESERVED_CHAR_QUOTE_2 = "\'";
    
    /**
     * One Gson instance reused for every hashtable read and write.
     */
    static Gson gson = new Gson();
    
    /**
     * Listeners are notified in subscription order, and subscribe keeps out entries that are equal
     * to one already in the list.
     */
    private static List<FloatingNoteSaveEventListener> floatingNoteSaveEventListeners = new ArrayList<FloatingNoteSaveEventListener>();
    
    
    /**
     * Builds the first hashtable only when note files exist but no hashtable file does. Once the
     * file has been written, later calls skip the whole block.
     */
    public static void initializeRepoHashtableForOldFilesOnce(Context context) {
        
        //only runs when no hashtable file exists yet but note files are already present in the app data directory
        if ( fileExists(context, HASHTABLE_FILEPATH) == false &&
                getAvailableNoteFilesS(context).size() > 0 ) {
            
            // Lists the directory again, so the loop sees the same filter as the size check above.
            ArrayList<String> currentNoteFilesInPrivateFolder = getAvailableNoteFilesS(context);
            
            //hash the raw content of every existing note file
            List<HashtableLine> hashtable = new ArrayList<>();
            for (String entry : currentNoteFilesInPrivateFolder) {
                // Hashes the decoded content as loadRaw returns it, the same basis
                // addEntryForFloatingNoteFilesHashtableAndCallEventListeners uses. Stored hashes
                // from both paths can therefore be compared.
                String md5 = CommonUtils.getMd5(loadRaw(context, entry));
                HashtableLine ht = new HashtableLine();
                ht.filename = entry;
                ht.md5 = md5;
                // Each row gets the current time rather than the file's own modification time, and
                // keeps the default empty Drive id.
                ht.timeMillisSavedFile = System.currentTimeMillis();
                hashtable.add(ht);
            }
            
            CReturn<Boolean> a  = storeUpdatedHashtable(context, hashtable);
            boolean b = createOrUpdateOverwriteRepoHashtableMetaInfoFile(context);
            
            // Failures are only logged; no listener is told and nothing is rolled back.
            if (b==false || !a.success || a.value==false) {
                System.err.println("ERROR: (FIRST TIME INITIALIZING FOR OLD FILES) " +
                        "Saving Hashtable is done " + a.success + " with " + a.value + " and saving hashtablemeta is done with " + b);
            }
            
        }
        
    }
    
    /**
     * Replaces the line this filename already has, keeping its Drive id unless it was removed, so
     * each note keeps one line. Starts from an empty list when no hashtable file exists yet.
     */
    private static void addEntryForFloatingNoteFilesHashtableAndCallEventListeners
            (CReturn<Boolean> result, Context context, String actualFileNameWithoutTimestamps, FloatingNote note) {
        
        // Reads back the file just written, so the hash covers what is on disk, not the in-memory
        // note.
        String notejson = loadRaw(context, actualFileNameWithoutTimestamps);
        String md5 = CommonUtils.getMd5(notejson);
        HashtableLine thisone = new HashtableLine();
        thisone.filename = actualFileNameWithoutTimestamps;
        thisone.md5 = md5;
        thisone.timeMillisSavedFile = System.currentTimeMillis();
        
        List<HashtableLine> previous = new ArrayList<SaveAndLoadUtils.HashtableLine>();
        Type listType = new TypeToken<ArrayList<HashtableLine>>(){}.getType();
        if (fileExists(context, HASHTABLE_FILEPATH)) {
            String json = loadRaw(context, HASHTABLE_FILEPATH);
            // Rows are taken from the existing file; the new row is merged into them below.
            previous = gson.fromJson(json, listType);
        }
        // When several rows match, the Drive id of the last one that is not removed wins. A
        // removed row never passes its id on, so a note saved again under a deleted name starts
        // unlinked.
        for (HashtableLine line : previous) {
            if (line.filename.equalsIgnoreCase(actualFileNameWithoutTimestamps) && !line.removed) {
                thisone.linkedGoogleDriveFileId = line.linkedGoogleDriveFileId;
            }
        }
        // Walks backwards so that removing an index does not shift rows that have not been checked
        // yet. This drops every case-insensitive match, removed rows included.
        for (int i = previous.size() - 1; i >= 0; i--) {
            if (previous.get(i).filename.equalsIgnoreCase(actualFileNameWithoutTimestamps)) {
                previous.remove(i);
            }
        }
        previous.add(thisone);
        CReturn<Boolean> b  = storeUpdatedHashtable(context, previous);
        boolean c = createOrUpdateOverwriteRepoHashtableMetaInfoFile(context);
        
        // Reports success only if the note write, the hashtable write and the meta write all
        // succeeded.
        boolean ok = false;
        if (result.success && result.value==true &&
                b.success && b.value==true &&
                c ) {
            ok = true;
        } else {
            System.err.println("ERROR: (APPENDING ENTRY) " +
                    "Saving note file is done " + result.success + " with " + result.value +
                    " saving Hashtable is done " + b.success + " with " + b.value + " and saving hashtablemeta is done with " + c);
        }
        // Listeners are called even on failure, and the flag tells them so. They receive the new
        // row with its fresh hash and time.
        tellListenersAboutFloatingNoteSaveEvent(context, actualFileNameWithoutTimestamps, note, thisone, ok);
    }
    
    /**
     * Rewrites the meta file so that its single property holds the current time in milliseconds,
     * marking when the hashtable last changed. Returns true only if Properties.store finished
     * without an IOException.
     */
    public static boolean createOrUpdateOverwriteRepoHashtableMetaInfoFile(Context context) {
        
        boolean ok = false;
        
        Properties props = new Properties();
        props.setProperty(HASHTABLE_META_KEY_LAST_CHANGE, "" + System.currentTimeMillis());
        
        // Deletes any old meta file first; the .fnk suffix means the deletion never touches the
        // hashtable.
        touchOrRemoveAndCreateEmptyFile(context, HASHTABLE_META_FILEPATH);
        // The .fnk name is kept as given. Opening in private mode truncates the file, so the store
        // below replaces its whole content.
        FileOutputStream fos = openFileOS(context, HASHTABLE_META_FILEPATH);
        try {
            props.store(fos, "");
            // Reads the file back only for the log output.
            System.out.println("<<<<<<<<<<< saved hashtable meta to system file " + fileExists(context, HASHTABLE_META_FILEPATH));
            System.out.println("\t" + loadRaw(context, HASHTABLE_META_FILEPATH));
            System.out.println(">>>>>>>>>>>>>");
            ok = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Closes the stream whether or not the store succeeded.
        try {fos.close();} catch (IOException e) {e.printStackTrace();}
        
        return ok;
    }
    
    public static void subscribeAsFloatingNoteSaveEventListener(FloatingNoteSaveEventListener listener) {
        if (floatingNoteSaveEventListeners.contains(listener) == false) {
            floatingNoteSaveEventListeners.add(listener);
        }
    }
    
    private static void tellListenersAboutFloatingNoteSaveEvent(Context context, String actualFileNameWithoutTimestamps, FloatingNote note, HashtableLine thisone, boolean success) {
        // The event type comes only from whether a note object was passed. saveNote passes one,
        // while renameFile saves through saveRaw with a null note and so produces the rename type.
        FloatingNoteSaveEventType eventType = FloatingNoteSaveEventType.FROM_SAVE_NOTE_FUNC_WITH_NOTE_OBJECT;
        if (note == null) {
            eventType = FloatingNoteSaveEventType.FROM_RENAME_NOTE_FUNC_WITH_NULL_OBJECT;
        }
        for (FloatingNoteSaveEventListener listener : floatingNoteSaveEventListeners) {
            // Each listener is wrapped on its own, so one listener throwing does not stop later
            // listeners or the save.
            try {
                listener.onFloatingNoteSavedEvent(context, actualFileNameWithoutTimestamps, note, thisone, eventType, success);
            } catch (Exception e) {
                System.err.println("ERROR IN tellListenersAboutFloatingNoteSaveEvent caught before interrupting SaveAndLoadUtils: " + e.getMessage());
            }
        }
    }
    
    /**
     * Serializes the whole list and replaces the hashtable file with it. Callers must pass the
     * complete table, not just changed rows. The .fnk name keeps this write out of the freemium
     * count and the listener path.
     */
    public static CReturn<Boolean> storeUpdatedHashtable(Context context, List<HashtableLine> updatedHashtable) {
        String json = gson.toJson(updatedHashtable);
        System.out.println("<<<<<<<<<<<Saving repository hashtable for files: \n " + json + "\n>>>>>>>>>>>>>");
        return saveRaw(context, HASHTABLE_FILEPATH, json, false);
    }
    
    private static void tellListenersAboutFloatingNoteDeleteEvent(Context context, String actualFileNameWithoutTimestamps, HashtableLine thisone, boolean success) {
        for (FloatingNoteSaveEventListener listener : floatingNoteSaveEventListeners) {
            try {
                // Same isolation as for save events: an exception from one listener is logged and
                // the rest are still called.
                listener.onFloatingNoteDeltedOrRenamedEvent(context, actualFileNameWithoutTimestamps, thisone, success);
            } catch (Exception e) {
                System.err.println("ERROR IN tellListenersAboutFloatingNoteDeleteEvent caught before interrupting SaveAndLoadUtils: " + e.getMessage());
            }
        }
    }
    
    /**
     * Matches the name case-insensitively and stops at the first matching row, even if that row is
     * already marked removed.
     */
    private static void removeHashtableEntryForDeletedFile(Context context, String actualFileNameWithTimestamps) {
        List<HashtableLine> hashtable = new ArrayList<SaveAndLoadUtils.HashtableLine>();
        Type listType = new TypeToken<ArrayList<HashtableLine>>(){}.getType();
        String json = "";
        if (fileExists(context, HASHTABLE_FILEPATH)) {
            
            json = loadRaw(context, HASHTABLE_FILEPATH);
            hashtable = gson.fromJson(json, listType);
        }
        
        HashtableLine found = null;
        for (HashtableLine ht : hashtable) {
            if (ht.filename.equalsIgnoreCase(actualFileNameWithTimestamps)) {
                found = ht;
                break;
            }
        }
        if (found != null) {
            
            // The found row is swapped for a copy that keeps its hash, filename and Drive id, gets
            // the current time and removed set. The copy is appended at the end of the list.
            hashtable.remove(found);
            boolean ok = true;
            hashtable.add(HashtableLine.createCopyObjectFrom(found, false, true).setAsRemovedInline());
            
            CReturn<Boolean> a = storeUpdatedHashtable(context, hashtable);
            
            boolean b = createOrUpdateOverwriteRepoHashtableMetaInfoFile(context);
            
            if (b==false || a.success==false || a.value==false) {
                ok = false;
            }
            if (ok == false) {
                System.err.println("ERROR: (REMOVAL OF ENTRY) " +
                        "Saving Hashtable is done " + a.success + " with " + a.value + " and saving hashtablemeta is done with " + b);
            }
            
            // Listeners get the row as it was before the deletion, not the marked copy that was
            // stored.
            tellListenersAboutFloatingNoteDeleteEvent(context, actualFileNameWithTimestamps, found, ok);
            
        } else {
            
            // With no matching row, nothing is written and no listener is called; the raw table is
            // only logged.
            System.err.println(">>>>>>>>>>>>>>>");
            System.err.println("ERR: UNABLE TO FIND FILENAME " + actualFileNameWithTimestamps + " IN REPOSITORY HASHTABLE FOR REMOVAL ON DELETE. ---> DO NOTHING, CHECK MANUALLY");
            System.err.println(json);
            System.err.println("<<<<<<<<<<<<<<<");
        }
    }
    /**
     * Each reserved character becomes an underscore, for example a/b:c!d turns into a_b_c_d. The
     * replacements run one after another on the result of the previous one.
     */
    private static String removeReservedCharactersFromTitle(String title) {
        return title
                .replaceAll(RESERVED_CHAR_SLASH, REPLACEMENT)
                .replaceAll(RESERVED_CHAR_BACKSLASH, REPLACEMENT)
                .replaceAll(RESERVED_CHAR_TICK, REPLACEMENT)
                .replaceAll(RESERVED_CHAR_STAR, REPLACEMENT)
                .replaceAll(RESERVED_CHAR_PIPE, REPLACEMENT)
                .replaceAll(RESERVED_CHAR_AND, REPLACEMENT)
                .replaceAll(RESERVED_CHAR_EXCLAMATION, REPLACEMENT)
                .replaceAll(RESERVED_CHAR_SEMICOLON, REPLACEMENT)
                .replaceAll(RESERVED_CHAR_COLON, REPLACEMENT)
                .replaceAll(RESERVED_CHAR_QUOTE_1, REPLACEMENT)
                .replaceAll(RESERVED_CHAR_QUOTE_2, REPLACEMENT);
    }
    
    
    
    /**
     * Sorts rows by filename with String.compareTo, which is case-sensitive, unlike the lookups in
     * this class.
     */
    public static Comparator<HashtableLine> getHashtableEntryFilenameComparator() {
        Comparator<HashtableLine> comparator = new Comparator<HashtableLine>() {
            @Override
            public int compare(HashtableLine o1, HashtableLine o2) {
                return o1.filename.compareTo(o2.filename);
            }
        };
        return comparator;
    }
    public static Comparator<HashtableLine> getHashtableEntryMd5Comparator() {
        Comparator<HashtableLine> comparator = new Comparator<HashtableLine>() {
            @Override
            public int compare(HashtableLine o1, HashtableLine o2) {
                return o1.md5.compareTo(o2.md5);
            }
        };
        return comparator;
    }
    /**
     * Sorts rows by save time, oldest first. Long.compareTo avoids the overflow that subtracting
     * two long values could cause.
     */
    public static Comparator<HashtableLine> getHashtableEntrySavedAtComparator() {
        Comparator<HashtableLine> comparator = new Comparator<HashtableLine>() {
            @Override
            public int compare(HashtableLine o1, HashtableLine o2) {
                return Long.valueOf(o1.timeMillisSavedFile).compareTo(Long.valueOf(o2.timeMillisSavedFile));
            }
        };
        return comparator;
    }
    
    public static String transformFilenameToGuaranteedNewFilename(Context context, String filenameWithTimestampsuffix) {
        // String.replace drops every .fnt in the name, not only a trailing one. A .txt ending is
        // left in place and becomes part of the title.
        String fileName = removeReservedCharactersFromTitle(filenameWithTimestampsuffix.replace(SaveAndLoadUtils.SUFFIX, ""));
        
        ArrayList<String> allFilesS = SaveAndLoadUtils.getAvailableNoteFilesS(context);
        String targetFileName = fileName;
        boolean fileNameFound;
        int counter = 1;
        do {
            fileNameFound = false;
            for (String f : allFilesS) {
                if (f.replace(SaveAndLoadUtils.SUFFIX, "").replace(SaveAndLoadUtils.SUFFIX_OLD, "").toLowerCase().equals(targetFileName.toLowerCase())) {
                    targetFileName = fileName + " (" + counter + ")";
                    counter++;
                    fileNameFound = true;
                    break;
                }
            }
        } while (fileNameFound==true);
        
        
        System.out.println("Transformed \"" + fileName + "\" to guaranteed new filename \"" + targetFileName + "\"");
        // Returns the name without a suffix; saveRaw appends .fnt when the file is written.
        return targetFileName;
    }
    
    /**
     * note must not be null, since its id is read before saving. The note is saved with the
     * freemium check and listeners enabled.
     */
    public static CReturn<Boolean> saveNote(Context context, String actualFileNameWithoutTimestamps, FloatingNote note) {
        System.out.println("Saving note " +
                "[file: " + actualFileNameWithoutTimestamps + " , id: " + note.getID() + "] STARTED... " +
                "Details: " +
                "\n\t{ " + new GenericJsonConversionUnMarshaller().setT(note).ObjectToString() + " }");
        CReturn<Boolean> result = saveRaw(context, actualFileNameWithoutTimestamps, FloatingNoteDeSerializationAndMigrationHelper.fromFloatingNote(context, note), false, note, true);
        System.out.println("Saving note [" + note.getID() + "] DONE, status: " + result.success +
                "," + result.value +
                "," + result.message);
        return result;
    }
    
    /**
     * Joins the lines with newline separators and no trailing newline, so a, b becomes a newline
     * b. An empty list gives empty content, which saveRaw rejects.
     */
    public static CReturn<Boolean> saveRaw(Context c, String fileName, List<String> params, boolean ignoreLimit)
    {
        String content = "";
        for (int i = 0; i < params.size(); i++) {
            if ((i + 1) < params.size()) {
                content += params.get(i) + "\n";
            } else {
                content += params.get(i);
            }
        }
        
        return saveRaw(c, fileName, content, ignoreLimit);
    }
    
    private static CReturn<Boolean> saveRaw(Context c, String fileName, String content, boolean ignoreLimit)
    {
        return saveRaw(c, fileName, content, false, null, ignoreLimit);
    }
    
    /**
     * Content is checked first, then the filename. A name with no known suffix resolves to an
     * existing .fnt, then an existing .txt, else a new .fnt. The freemium limit may refuse the
     * write. The content is URL-encoded and written, and for note files with callListeners set the
     * hashtable and listeners are updated.
     */
    private static CReturn<Boolean> saveRaw(Context c, String fileName, String content, boolean ignoreLimit, FloatingNote note, boolean callListeners)
    {
        CReturn<Boolean> result = new CReturn<Boolean>(false, true, EMPTY_CONTENT);
        // Null, empty or single-newline content returns EMPTY_CONTENT without touching any file.
        if (null != content && !content.equals("") && !content.equals("\n"))
        {
            
            if (fileName.equals("")) {
                return new CReturn<Boolean>(false, true, EMPTY_FILENAME);
            }
            
            
            // Names that already end in a known suffix, .bak included, are used exactly as given.
            if (fileName.endsWith(BACKUP)
                    || fileName.endsWith(SUFFIX)
                    || fileName.endsWith(SUFFIX_OLD)
                    || fileName.endsWith(SYSTEM_FILE_SUFFIX) ) {
            } else {
                // Existing .fnt is tried before .txt, so an old .txt note is overwritten in place
                // instead of gaining a .fnt twin.
                if (fileExists(c, fileName + SUFFIX)){
                    fileName += SUFFIX;
                }else if (fileExists(c, fileName + SUFFIX_OLD)){
                    fileName += SUFFIX_OLD;
                }else{
                    //new file
                    fileName += SUFFIX;
                }
                
            }
            
            
            // Only .fnt and .txt files take part in the hashtable. System and backup files skip
            // that step.
            boolean isNoteFile = fileName.endsWith(SUFFIX) || fileName.endsWith(SUFFIX_OLD);
            
            System.out.println("SAVING FILE " + fileName);
            
            
            if (!ignoreLimit)
            {
                if (!DataSetVolatile.get().ownPremium())
                {
                    if (fileName.endsWith(SUFFIX))
                    {
                        // The count includes the target itself when it already exists, and counts
                        // both note suffixes. With 15 note files present, any .fnt save through
                        // this check is refused before the file is opened.
                        if (getAvailableNoteFilesS(c).size() >= FREEMIUM_FILE_LIMIT)
                        {
                            System.out.println("SAVING FILE " + fileName + " LIMIT REACHED");
                            return new CReturn<Boolean>(false, true, FILE_LIMIT_FREEMIUM_REACHED);
                        }
                    }
                }
            }
            
            // Private mode without append truncates an existing file, so the write replaces the
            // whole note. The stream is closed by try-with-resources.
            try (FileOutputStream fos = c.openFileOutput(fileName, Context.MODE_PRIVATE))
            {
                // Stored text is URL-encoded; loadRaw decodes it. Converted to bytes with the
                // platform default charset.
                String c1 = ConverterUtil.encodeStringToUrlEncoded(content);
                fos.write(c1.getBytes());
                result = new CReturn<Boolean>(true, true, OK);
                System.out.println("SAVING FILE " + fileName + " OK");
            } catch (Exception e)
            {
                e.printStackTrace();
                // Any exception turns into a failed result that carries the exception's message
                // instead of being thrown.
                result = new CReturn<Boolean>(false, false, e.getMessage());
                System.out.println("SAVING FILE " + fileName + " ERR");
            }
            
            // Runs after a failed write too. The failed result is passed along, so the hashtable
            // is still refreshed and listeners hear ok as false.
            if (isNoteFile && callListeners ) {
                addEntryForFloatingNoteFilesHashtableAndCallEventListeners(result, c, fileName, note);
            }
            
            
        }
        else
        {
            result = new CReturn<Boolean>(false, true, EMPTY_CONTENT);
        }
        return result;
    }
    
    /**
     * Returns file names only, suffix included, in the order File.listFiles gives them, which is
     * not specified.
     */
    public static ArrayList<String> getAvailableNoteFilesS(Context c)
    {
        ArrayList<String> filenames = new ArrayList<>();
        File[] files = c.getFilesDir().listFiles();
        for (File file : files)
        {
            String fname = file.getName();
            if (fname.endsWith(SUFFIX) || fname.endsWith(SUFFIX_OLD)) {
                filenames.add(fname);
            }
        }
        return filenames;
    }
    
    /**
     * The array has one slot per listed file. A file whose load throws an Exception leaves a null
     * slot, while an Error thrown by loadNote propagates to the caller.
     */
    public static KVFloatingNote[] getAvailableNoteFilesN(Context c)
    {
        ArrayList<String> fileNames = getAvailableNoteFilesS(c);
        KVFloatingNote[] notes = new KVFloatingNote[fileNames.size()];
        for (int i = 0; i < fileNames.size(); i++)
        {
            String file = fileNames.get(i);
            KVFloatingNote note = null;
            try{
                note = loadNote(c, file);
            }catch(Exception e){}
            notes[i] = note;
        }
        return notes;
    }
    
    /**
     * Rejects empty names and .fnk names with an Error. It then resolves a bare name to .fnt or
     * .txt like saveRaw does, but throws instead of inventing a new name, and decodes the content
     * into a key and note pair.
     */
    public static KVFloatingNote loadNote(Context c, String fileName)  throws Exception
    {
        System.out.println("Reading note " +
                "[" + fileName + "] STARTED...");
        
        //just load the stored file contents and return it (KVFloatingNote data object)
        if (null==fileName || fileName.trim().equals("")) {
            throw new Error("Programmatic error : you passed an empty string as filepath to this function: loadNote(context," + fileName + ")");
        }
        if (fileName.endsWith(SYSTEM_FILE_SUFFIX)) {
            throw new Error("Programmatic error : do not load a normal file ("+fileName+") as a FloatingNote file (....fnt)");
        }
        if (fileName.endsWith(SUFFIX_OLD)
                || fileName.endsWith(SUFFIX) ) {
        } else {
            // A missing file, for example one deleted just before a reload, ends here as an Error
            // rather than a null return.
            if (fileExists(c, fileName + SUFFIX)) {
                fileName += SUFFIX;
            } else if (fileExists(c, fileName + SUFFIX_OLD)){
                fileName += SUFFIX_OLD;
            } else {
                throw new Error("Programmatic error : do not load a normal file ("+fileName+") as a FloatingNote file (....fnt) since it doesn't exist or is not recognized as a floatingnotefile (by suffix) \n THIS CAN HAPPEN IF YOU JUST DELETED A FILE AND TRY TO RELOAD IT IN ." +
                        "MainActivity.refreshContent(MainActivity.java:1922)");
            }
        }
        
        System.out.println("Reading note " +
                "[" + fileName + "] STARTED... " +
                "existance check ok");
        
        // Parsing and any format migration are left to the helper; this method only passes in the
        // filename and raw text.
        KVFloatingNote note= FloatingNoteDeSerializationAndMigrationHelper.fromRawString(c,fileName,loadRaw(c, fileName));
        
        System.out.println("Reading note " +
                "[" + fileName + "] DONE, " +
                "Details: " +
                "\n\t{ notekey: " + note.key + " , note: " + new GenericJsonConversionUnMarshaller().setT(note.note).ObjectToString() + " }");
        
        return note;
    }
    
    /**
     * Resolves a bare name to .fnt then .txt and keeps it unchanged if neither exists. A name that
     * is still missing throws an Error. An I/O failure while reading returns null instead.
     */
    public static String loadRaw(Context c, String fileName)
    {
        if (fileName.endsWith(SUFFIX)
                || fileName.endsWith(SUFFIX_OLD)
                || fileName.endsWith(SYSTEM_FILE_SUFFIX) ) {
        } else {
            if (fileExists(c, fileName + SUFFIX)){
                fileName += SUFFIX;
            }else if (fileExists(c, fileName + SUFFIX_OLD)){
                fileName += SUFFIX_OLD;
            }
        }
        if (! fileExists(c, fileName)) {
            throw new Error("Programmatic error : do not load a normal file ("+fileName+") since it doesn't exist");
        }
        
        
        System.out.println("LOADING FILE " + fileName);
        try (FileInputStream fis = c.openFileInput(fileName))
        {
            StringBuffer fileContent = new StringBuffer("");
            int ch;
            
            // Reads one byte at a time and casts each byte to one char, so no multibyte character
            // decoding happens here; only the URL decoding below rebuilds the text.
            while ((ch = fis.read()) != -1)
                fileContent.append((char) ch);
            String c1 = ConverterUtil.decodeUrlEncodedString(fileContent.toString());
            System.out.println("LOADING FILE " + fileName + " OK");
            return c1;
        } catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("LOADING FILE " + fileName + " ERR");
            return null;
        }
    }
    
    /**
     * Removes any existing file of this exact name first. When that name ends in .fnt or .txt, the
     * deletion also marks its hashtable row removed and notifies listeners.
     */
    public static void touchOrRemoveAndCreateEmptyFile(Context c, String actualFileNameWithoutTimestamps) {
        if (fileExists(c, actualFileNameWithoutTimestamps)) {
            deleteSingle(c, actualFileNameWithoutTimestamps);
        }
        saveRaw(c, actualFileNameWithoutTimestamps, "", false);
    }
    /**
     * Resolves the name like saveRaw, with a new .fnt as the fallback. Returns null if the file
     * cannot be opened, and the caller must close the stream it gets.
     */
    public static FileOutputStream openFileOS(Context c, String fileName)
    {
        if (fileName.endsWith(SUFFIX)
                || fileName.endsWith(SUFFIX_OLD)
                || fileName.endsWith(SYSTEM_FILE_SUFFIX) ) {
        } else {
            if (fileExists(c, fileName + SUFFIX)){
                fileName += SUFFIX;
            }else if (fileExists(c, fileName + SUFFIX_OLD)){
                fileName += SUFFIX_OLD;
            }else{
                //new file
                fileName += SUFFIX;
            }
        }
        
        try {
            return c.openFileOutput(fileName, Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public static void printFileContent(Context context, String actualFileNameWithoutTimestamps) {
        String content = loadRaw(context, actualFileNameWithoutTimestamps);
        System.out.println(content);
    }
    
    /**
     * Resolves like loadRaw, without a default suffix. Returns null when the file cannot be
     * opened, and the caller must close the stream.
     */
    public static FileInputStream openFileIS(Context c, String fileName)
    {
        if (fileName.endsWith(SUFFIX)
                || fileName.endsWith(SUFFIX_OLD)
                || fileName.endsWith(SYSTEM_FILE_SUFFIX) ) {
        } else {
            if (fileExists(c, fileName + SUFFIX)){
                fileName += SUFFIX;
            }else if (fileExists(c, fileName + SUFFIX_OLD)){
                fileName += SUFFIX_OLD;
            }
            
        }
        
        try {
            return c.openFileInput(fileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Checks the exact name in the files directory with no suffix resolution, so callers pass the
     * full name with its suffix.
     */
    public static boolean fileExists(Context c, String fileName)
    {
        File file = new File(c.getFilesDir(), fileName);
        return file.exists();
    }
    
    /**
     * Deletes the exact name given. Only a successful delete of a .fnt or .txt file updates the
     * hashtable and notifies delete listeners.
     */
    public static boolean deleteSingle(Context c, String fileName)
    {
        System.out.println("DELETING " + fileName);
        boolean b = c.deleteFile(fileName);
        if (b) {
            System.out.println("DELETING " + fileName + " OK");
            //update filenames repo hashtable if it was a FloatingNote File
            if (fileName.endsWith(SUFFIX) || fileName.endsWith(SUFFIX_OLD)) {
                removeHashtableEntryForDeletedFile(c, fileName);
            }
        } else {
            System.out.println("DELETING " + fileName + " ERR");
        }
        return b;
    }
    
    /**
     * Gson exceptions on malformed JSON reach the caller. A null result or null rows are dropped,
     * so the caller always gets a list, possibly empty.
     */
    public static ArrayList<HashtableLine> parseStringAsRepoHashtable(String json) throws JsonParseException, JsonSyntaxException {
        ArrayList<HashtableLine> hashtable = new ArrayList<HashtableLine>();
        Type listType = new TypeToken<ArrayList<HashtableLine>>(){}.getType();
        ArrayList<HashtableLine> hashtablenullable = gson.fromJson(json, listType);
        if (hashtablenullable != null) {
            for (HashtableLine hl : hashtablenullable) {
                if (hl != null) {
                    hashtable.add(hl);
                }
            }
        }
        // Warnings are only logged; an empty or null parse still returns the empty list.
        if (hashtablenullable == null) {
            System.err.println("WARNING: Problem in SaveAndLoadUtils.parseStringAsRepoHashtable() ===> gson returned NULL on this: " + json );
        }
        if (hashtable.isEmpty()) {
            System.err.println("WARNING: Problem in SaveAndLoadUtils.parseStringAsRepoHashtable() ===> hashtable List ist EMPTY on this: " + json );
        }
        return hashtable;
    }
    
    /**
     * Parses the meta file's text with Properties.load. An empty string gives an empty Properties
     * object instead of an exception.
     */
    public static Properties parseStringAsRepoHashtableMetaInfo(String content) throws IOException {
        Properties props = new Properties();
        StringReader reader = new StringReader(content);
        props.load(reader);
        reader.close();
        return props;
    }
    
    /** @deprecated do not use - always throws **/
    @Deprecated
    public static boolean replaceFileWithNewContentSafely(Context c, String actualFileNameWithoutTimestamps, String content ) {
        throw new Error("do not use - this causes huge problems!");
    }
    
    /**
     * Copies the content to a new, collision-free name, then deletes the old file. Returns the
     * name actually used, without a suffix, or the old name when the copy failed.
     */
    public static String renameFile(Context c, String fileNameOld, String fileNameNew)
    {
        String actualFileNameOld = fileNameOld;
        // Loaded before the new name is chosen, so a missing old file fails here with an Error
        // before anything is written.
        String content = loadRaw(c, fileNameOld);
        String uniqueFilename = transformFilenameToGuaranteedNewFilename(c, fileNameNew);
        // Saved with ignoreLimit and listeners on and a null note, so the copy is never refused by
        // the freemium limit and listeners get the rename event type for the new file.
        CReturn<Boolean> cr = saveRaw(c, uniqueFilename, content, true, null, true);
        if (null != cr && cr.success && cr.value)
        {
            // The old file is removed only after the copy succeeded. Its deletion marks the old
            // hashtable row removed and fires the delete listeners.
            deleteSingle(c, actualFileNameOld);
            return uniqueFilename;
        }
        else
        {
            // Null content from a failed load, or any failed save, ends here, and nothing is
            // deleted.
            System.err.println("an error occured during rename of the file (" +
                    fileNameOld + " -> " +
                    uniqueFilename + ")" +
                    "... keeping oldfile instead!");
            //the old file is kept when the new one could not be stored
            return fileNameOld;
        }
    }
    
    
    
}
