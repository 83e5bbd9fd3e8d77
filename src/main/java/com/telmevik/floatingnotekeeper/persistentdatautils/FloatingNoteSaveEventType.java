/*
 * Tells save listeners whether an event came from saving or renaming.
 */
package com.telmevik.floatingnotekeeper.persistentdatautils;

public enum FloatingNoteSaveEventType {
    FROM_SAVE_NOTE_FUNC_WITH_NOTE_OBJECT,
    FROM_RENAME_NOTE_FUNC_WITH_NULL_OBJECT
}
