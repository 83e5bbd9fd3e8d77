package com.telmevik.floatingnotekeeper.alarm;

import com.telmevik.floatingnotekeeper.persistentdatautils.KVFloatingNote;
import com.telmevik.floatingnotekeeper.view.floatingsrv.FloatingWindow;
import com.telmevik.floatingnotekeeper.view.floatingsrv.FloatingWindowOmegaAlarmReserved;

/**
 * Callbacks a reserved alarm window makes to the receiver: first to get its note and filename,
 * then once its small window exists.
 */
public interface AlertWakeupReceiverFloatingWindowNoteCallbackInterface {

    void onFloatingWindowNoteFirstCreatedPhase(FloatingWindowOmegaAlarmReserved fw, KVFloatingNote note);
    /** Called once the small window is set up; fw.currentFloatingNote and fw.currentFilename are already set. */
    void onFloatingWindowNoteSmallWindowCreated(FloatingWindow fw);
}
