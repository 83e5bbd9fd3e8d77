/*
 * Receives a newly stored tuple and its channel id.
 */
package com.telmevik.floatingnotekeeper.appdata.v3_coolbutunused;

public interface DataSetOnNewDataListener {
    void onNewUpdatedDataEvent(DataSetTuple dataSetTuple, String channel);
}
