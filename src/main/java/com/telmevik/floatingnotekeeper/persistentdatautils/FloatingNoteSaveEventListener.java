package com.telmevik.floatingnotekeeper.persistentdatautils;

import android.content.Context;

import com.telmevik.floatingnotekeeper.appdata.FloatingNote;

/**
 * Receives both save notifications and delete or rename notifications. In both, the last boolean
 * tells whether the operation actually took place. Implementations may leave either method empty
 * to ignore that kind of event.
 */
public interface FloatingNoteSaveEventListener {
    /*
       Called when a note save operation happens.
       Can be empty if class does not want to listen to this type of event.

       Parameters for it:
       Context c: context that was used at called
       String previous: Previously saved data, sometimes empty
       FloatingNote newly: The new data object,
       HashtableLine entryPoint: Data entry point where the value got stored.
       eType: type of event (for example from rename state)
       status: either _did_ actually happen or not
     */

    void onFloatingNoteSavedEvent(Context c, String previous, FloatingNote newly, SaveAndLoadUtils.HashtableLine entryPoint, FloatingNoteSaveEventType eType, boolean didOrNot);

    /*
          Called when a note gets deleted or renamed.
          Can be empty if class does not want to listen to this type of event.

             Parameters for it:
             Context c: context that was used at called
             String otherDetailData: previous saved data, sometimes empty
             HashtableLine entryPoint: where the data was stored
             status: either _did_ actually happen or not
     */
    void onFloatingNoteDeltedOrRenamedEvent(Context c, String otherDetailData, SaveAndLoadUtils.HashtableLine entryPoint, boolean didOrNot);
}
