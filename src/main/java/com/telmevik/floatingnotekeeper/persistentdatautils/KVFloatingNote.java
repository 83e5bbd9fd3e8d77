package com.telmevik.floatingnotekeeper.persistentdatautils;

import com.telmevik.floatingnotekeeper.appdata.FloatingNote;

/*
Key/value pair of a note key and its saved FloatingNote object
 */
public class KVFloatingNote {
    public FloatingNote note;
    public String key;

    /**
     * Returns a fresh instance on each call with an empty key, so callers may change its public
     * fields.
     */
    public static KVFloatingNote getEmptyKFFloatingNoteDummy(){
        return new KVFloatingNote("", new FloatingNote(""));
    }

    public KVFloatingNote(String key, FloatingNote note){
        this.note = note;
        this.key = key;
    }
}
