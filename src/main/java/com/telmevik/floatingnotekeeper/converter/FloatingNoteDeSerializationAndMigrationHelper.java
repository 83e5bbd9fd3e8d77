/*
 * Turns note JSON read from a file path into a KVFloatingNote that pairs the final path with the
 * note, and upgrades older note formats to the current version on the way. fromRawString first
 * resolves which file really exists (the path, then with ".fnt", then with ".txt"), then parses
 * ".fnt" content strictly and other content with a fallback that treats unparsable text as a plain
 * first-version note. patchFloatingNote runs the upgrade steps in order, each raising the version
 * so the next step fires in the same call, and rewrites the file after each step. The test entry
 * point skips every existence check, delete and save, and takes checkbox colors from a stack
 * instead.
 */
package com.telmevik.floatingnotekeeper.converter;

import android.content.Context;

import com.google.gson.Gson;
import com.telmevik.floatingnotekeeper.appdata.FloatingNote;
import com.telmevik.floatingnotekeeper.customeditorfunctions.CustomEditorFunctionUtil;
import com.telmevik.floatingnotekeeper.persistentdatautils.KVFloatingNote;
import com.telmevik.floatingnotekeeper.persistentdatautils.SaveAndLoadUtils;

import java.util.ArrayList;
import java.util.UUID;

/**
 *from raw json string                      KVFloatingNote fromRawString(Context context, String path, String jsonString)

 *from FloatingNote object/instance         String fromFloatingNote(FloatingNote note)

 * helper tests if a note was already migrated
 */

abstract public class FloatingNoteDeSerializationAndMigrationHelper {

    /**
     * One Gson instance serves both directions, so the JSON written by fromFloatingNote is what
     * fromRawString reads back.
     */
    static Gson gson = new Gson();
    private static String TEST_MSG = "THIS IS A TEST - NO FILE OPERATIONS";

    /**
     * The Context is not used; this gives the same JSON as the one-argument form.
     */
    public static String fromFloatingNote(Context context,FloatingNote note) {
        return gson.toJson(note);
    }
    public static String fromFloatingNote(FloatingNote note){
        return gson.toJson(note);
    }
    /**
     * Runs the full parse and upgrade with a null Context and no file access. The stack must hold
     * one color for each checkbox line met during the version-2 step; colors are popped top first,
     * in line order.
     */
    public static KVFloatingNote fromRawString_TEST_NO_FILEOPERATIONS(String jsonString,String path, java.util.Stack<String> checkBoxColorStack) {
        return fromRawString(null,path,jsonString,true,checkBoxColorStack);
    }
    public static KVFloatingNote fromRawString(Context context, String path, String jsonString) {
        return fromRawString(context,path,jsonString,false,null);
    }

    private static KVFloatingNote fromRawString(Context context, String path, String jsonString, boolean test_noFileOperationsonlyReturnValue, java.util.Stack<String> checkBoxColorStack_forPopping) {
        String localpath = path;
        // In normal mode a path without an existing file is tried with ".fnt" and then ".txt"
        // appended; if none exists a RuntimeException ends the load. In test mode the path is used
        // exactly as given.
        if(!test_noFileOperationsonlyReturnValue&&!SaveAndLoadUtils.fileExists(context, path)){
            if(SaveAndLoadUtils.fileExists(context, path+".fnt")){
                localpath = path+".fnt";
            }else if(SaveAndLoadUtils.fileExists(context, path+".txt")){
                localpath = path+".txt";
            }else{
                throw new RuntimeException("file does not exist!");
            }
        }

        KVFloatingNote ret;

        // The extension picks the parser: ".fnt" content goes straight to Gson, so a parse error
        // propagates to the caller, while ".txt" and any other name take the fallback path.
        if(localpath.toLowerCase().endsWith(".fnt")){
            ret=patchFloatingNote(context,localpath,gson.fromJson(jsonString,FloatingNote.class),test_noFileOperationsonlyReturnValue,checkBoxColorStack_forPopping);
        }else if(localpath.toLowerCase().endsWith(".txt")){
            ret=patchFloatingNoteFromTxtOrUnknown(context,localpath,jsonString,test_noFileOperationsonlyReturnValue,checkBoxColorStack_forPopping);
        }else{
            ret=patchFloatingNoteFromTxtOrUnknown(context,localpath,jsonString,test_noFileOperationsonlyReturnValue,checkBoxColorStack_forPopping);
        }

        return ret;
    }

    /**
     * JSON parsing is tried first; any Exception thrown while parsing or upgrading, including a
     * null note from empty input, drops into the catch, where the whole string is wrapped as note
     * text.
     */
    private static KVFloatingNote patchFloatingNoteFromTxtOrUnknown(Context context,String path, String jsonString,boolean test_noFileOperationsonlyReturnValue, java.util.Stack<String> checkBoxColorStack_forPopping){

        KVFloatingNote ret = null;
        try {
            FloatingNote f = gson.fromJson(jsonString, FloatingNote.class);
            ret=patchFloatingNote(context,path,f,test_noFileOperationsonlyReturnValue,checkBoxColorStack_forPopping);
        }catch (Exception e){
            //v1
            FloatingNote fnew = new FloatingNote(jsonString);
            if(!test_noFileOperationsonlyReturnValue) {

                try {
                    // A ".txt" suffix becomes ".fnt" and other names get ".fnt" appended, e.g.
                    // "a.txt" gives "a.fnt" and "a" gives "a.fnt". The path is switched only after
                    // both the delete and the save succeed, so on failure the old path is
                    // returned.
                    String newPath = path.replaceAll("\\.txt$", ".fnt");
                    if (!newPath.endsWith(".fnt")) {
                        newPath = newPath + ".fnt";
                    }
                    SaveAndLoadUtils.deleteSingle(context, path);
                    SaveAndLoadUtils.saveNote(context, newPath, fnew);
                    path = newPath;
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }else{
                System.out.println(TEST_MSG);
            }
            // This fallback note is returned as built and does not go through patchFloatingNote.
            ret = new KVFloatingNote( path, fnew);
        }
        return ret;
    }

    /**
     * The version checks are sequential ifs, not else-ifs, so a note below version 2 passes
     * through every step in one call and ends at version 3. newPath carries the ".fnt" name from
     * one step to the next.
     */
    private static KVFloatingNote patchFloatingNote(Context context,String path, FloatingNote f,boolean test_noFileOperationsonlyReturnValue, java.util.Stack<String> checkBoxColorStack_forPopping){
        String newPath = path;
        KVFloatingNote ret;

        // A "+" that starts a line of a checkbox note becomes "#". The version-2 step below reads
        // "#" as the checked marker.
        if (f.getVersion() < 2) {
            // Notes upgraded from before version 2 get a fresh random ID.
            f.setID(UUID.randomUUID().toString());
            if(f.isUseCheckboxStyle()){
                String txt = f.getMultilineText();
                txt = txt.replaceAll("(?m)^\\+","#");
                f.setMultilineText(txt);
            }
            f.setVersion(2);

            if(!test_noFileOperationsonlyReturnValue) {
                // Removes the old file, then saves under a name ending in ".fnt"; the version-3
                // step below deletes and rewrites this same file again.
                SaveAndLoadUtils.deleteSingle(context, path);
                if (!newPath.endsWith(".fnt")) {
                    newPath = newPath + ".fnt";
                }
                SaveAndLoadUtils.saveNote(context, newPath, f);

            }else{
                System.out.println(TEST_MSG);
            }
        }
        //select "version" method
        if (f.getVersion() == 2) {
            String text = f.getMultilineText();
            // CRLF and lone CR are turned into LF before splitting, e.g. "a\r\nb\r" becomes
            // "a\nb\n" and then ["a", "b"]; split also drops trailing empty lines.
            text = text.replaceAll("\r\n?", "\n");
            String[] arr = text.split("\n");

            ArrayList<String> arr2 = new ArrayList<>();

            for (String item : arr) {
                StringBuilder attr_prefix = new StringBuilder();
                StringBuilder attr_suffix = new StringBuilder();

                if (f.isUseCheckboxStyle()) {
                    // Only the first character is read as a marker: "#" gives a checked box and
                    // "-" an unchecked one, and the marker is removed. In test mode the box is
                    // rebuilt with a popped color, and an empty stack throws EmptyStackException.
                    if (item.startsWith("#")) {
                        item = item.substring(1);
                        String checkboxHtml = CustomEditorFunctionUtil.generateCheckboxHtmlString(null,true);
                        if(test_noFileOperationsonlyReturnValue){
                            String color = checkBoxColorStack_forPopping.pop();
                            checkboxHtml = CustomEditorFunctionUtil.generateCheckboxHtmlString(color,true);
                        }
                        attr_prefix.append(checkboxHtml);
                    } else if (item.startsWith("-")) {
                        item = item.substring(1);
                        String checkboxHtml = CustomEditorFunctionUtil.generateCheckboxHtmlString(null,false);
                        if(test_noFileOperationsonlyReturnValue){
                            String color = checkBoxColorStack_forPopping.pop();
                            checkboxHtml = CustomEditorFunctionUtil.generateCheckboxHtmlString(color,false);
                        }
                        attr_prefix.append(checkboxHtml);
                    }
                }

                //check how many (leading) spaces there have been in original text
                while (item.startsWith(" ")) {
                    item = item.substring(1);
                    attr_prefix.append("&nbsp;");
                }
                while (item.endsWith(" ")) {
                    item = item.substring(0, item.length() - 1);
                    attr_suffix.append("&nbsp;");
                }

                // Only the line text is escaped. The checkbox HTML and &nbsp; prefix are added
                // afterwards so they stay markup.
                item = ConverterUtil.escapeCharactersForHtmlFormatFromPlaintext(item);
                arr2.add(attr_prefix.toString() + item + attr_suffix.toString());
            }

            // Lines are joined with "<br>" between them and none after the last.
            StringBuilder new_long_html_text_linebreaks = new StringBuilder();
            for(int i = 0 ; i < arr2.size();i++){
                new_long_html_text_linebreaks.append(arr2.get(i));
                if(i<arr2.size()-1){
                    new_long_html_text_linebreaks.append("<br>");
                }
            }

            f.setMultilineText(new_long_html_text_linebreaks.toString());
            f.setVersion(3);

            if(!test_noFileOperationsonlyReturnValue) {
                SaveAndLoadUtils.deleteSingle(context, newPath);
                if (!newPath.endsWith(".fnt")) {
                    newPath = newPath + ".fnt";
                }
                SaveAndLoadUtils.saveNote(context, newPath, f);

            }else{
                System.out.println(TEST_MSG);
            }
        }
        if (f.getVersion() == FloatingNote.CURRENT_VERS) {
            //version 3 is the current version, nothing to migrate
        }

        // A version still below CURRENT_VERS means no step handled it; an Error rather than an
        // Exception is thrown, so the catch in patchFloatingNoteFromTxtOrUnknown does not swallow
        // it. A version above the current one passes through unchanged.
        if(f.getVersion()<FloatingNote.CURRENT_VERS){
            System.err.println("HEY DID YOU MISS TO IMPLEMENT VERSION UPDATE FOR NEW VERSION?!");
            throw new Error("HEY DID YOU MISS TO IMPLEMENT VERSION UPDATE FOR NEW VERSION?!");
        }



        // The key is newPath, which ends in ".fnt" whenever an upgrade step wrote a file in normal
        // mode.
        ret = new KVFloatingNote(newPath,f);
        return ret;
    }



}
