package com.telmevik.floatingnotekeeper.appdata;

import android.content.Context;

import com.google.gson.Gson;
import com.telmevik.floatingnotekeeper.persistentdatautils.KVFloatingNote;
import com.telmevik.floatingnotekeeper.persistentdatautils.SaveAndLoadUtils;

import java.util.UUID;

public abstract class FloatingNoteMigrationHelper {

    static Gson gson = new Gson();

    public static String fromFloatingNote(Context context, FloatingNote note) {
        return gson.toJson(note);
    }

    /**
     * patches the Floating Note object if needed and returns it back as a KVFloatingNote
     *
     * @param context
     * @param KEY
     * @param j_string
     * @return  KVFloatingNote -> KEY(floatingNoteFileName), VALUE (FloatingNote)
     */
    public static KVFloatingNote fromRawString(Context context, String KEY, String j_string) {

        // If no file exists under KEY, the same name with ".fnt" and then ".txt" is tried. The
        // first match wins; otherwise KEY stays as given.
        if(!SaveAndLoadUtils.fileExists(context, KEY)) {
            if(SaveAndLoadUtils.fileExists(context, KEY + ".fnt")) {
                KEY += ".fnt";
            }
            else if(SaveAndLoadUtils.fileExists(context, KEY + ".txt")) {
                KEY += ".txt";
            }
        }

        // The extension check ignores case. Only ".fnt" content is parsed as JSON with no
        // plain-text fallback, so a parse error here reaches the caller.
        if(KEY.toLowerCase().endsWith(".fnt")) {
            FloatingNote fn = gson.fromJson(j_string, FloatingNote.class);
            return patchFloatingNote(context, KEY, fn);
        }
        else if(KEY.toLowerCase().endsWith(".txt")) {
            return patchFloatingNoteFromTxtOrUnknown(context, KEY, j_string);
        }
        else {
            // A key with no known extension takes the same path as ".txt".
            return patchFloatingNoteFromTxtOrUnknown(context, KEY, j_string);
        }
    }

    /**
     * Any exception from the JSON attempt makes the whole string the text of a new note. That note
     * is saved under a ".fnt" name in place of the old file.
     */
    private static KVFloatingNote patchFloatingNoteFromTxtOrUnknown(Context context, String KEY, String j_string) {
        // the content might still be a JSON note, try to map it first
        try {
            FloatingNote fn = gson.fromJson(j_string, FloatingNote.class);
            return patchFloatingNote(context, KEY, fn);
        }
        catch (Exception e) {
            // very old note, this is just a textfile

            FloatingNote fn = new FloatingNote(j_string);

            try {
                // current uri matches that very old "txt"-Storage, just need to make sure that it gets renamed to .fnt
                String newPath = KEY.replaceAll("\\.txt$", ".fnt");
                // Guarantees a ".fnt" ending even when the key held no ".txt" to replace.
                if(!newPath.endsWith(".fnt"))
                    newPath += ".fnt";

                // If the delete or the save throws, the assignment below is skipped. KEY keeps its
                // old name, and the in-memory note is still returned.
                SaveAndLoadUtils.deleteSingle(context, KEY);
                SaveAndLoadUtils.saveNote(context, newPath, fn);

                KEY = newPath;
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            return new KVFloatingNote(KEY, fn);
        }
    }

    private static KVFloatingNote patchFloatingNote(Context context, String KEY, FloatingNote fn) {
        // A note below version 2 gets a fresh random ID. It is then stored again under a name
        // ending in ".fnt".
        if(fn.getVersion() < 2) {
            // old version detected
            fn.setVersion(2);
            fn.setID(UUID.randomUUID().toString());

            if(fn.isUseCheckboxStyle()) {
                // replace the old checkbox symbol with a single monospace symbol
                String newMultiLine = fn.getMultilineText();
                // A "+" that starts a line becomes "#". For example, "+ milk + honey" becomes
                // "# milk + honey".
                newMultiLine = newMultiLine.replaceAll("(?m)^\\+", "#");
                fn.setMultilineText(newMultiLine);
            }

            SaveAndLoadUtils.deleteSingle(context, KEY);
            if(!KEY.endsWith(".fnt"))
                KEY += ".fnt";
            SaveAndLoadUtils.saveNote(context, KEY, fn);
        }

        return new KVFloatingNote(KEY, fn);
    }

}
