/*
 * Keeps one instance per channel id, each holding dated tuples and the listeners of that channel.
 * addDataAndSyncEventIfNewestAndChangedForSameId stores a tuple only when no same-id tuple is
 * newer and none has equal content; it then drops older same-id tuples, stores the new one and
 * notifies each listener but the excluded one. getNewestDataSetWithId reads back the latest tuple
 * for an id.
 */
package com.telmevik.floatingnotekeeper.appdata.v3_coolbutunused;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataSetEndpointSingltnPerChannel<T> {

    /**
     * Filled lazily by get, one entry per channel id.
     */
    private static HashMap<String,DataSetEndpointSingltnPerChannel<?>> INSTANCES = new HashMap<>();

    /**
     * Keyed only by this instance's own channel id, so it holds at most one list.
     */
    private HashMap<String,List<DataSetOnNewDataListener>> listenersOnChannelMap = new HashMap<>();
    private List<DataSetTuple<T>> dataList = new ArrayList<>();

    private String _dataChannelID;

    private DataSetEndpointSingltnPerChannel(String dataChannelID) {
        this._dataChannelID = dataChannelID;
    }

    /**
     * First call for an id creates the instance, later calls return the same one; the cast to T is
     * unchecked.
     */
    public static <T> DataSetEndpointSingltnPerChannel get(String dataChannelID) {
        if(!INSTANCES.containsKey(dataChannelID))
            INSTANCES.put(dataChannelID, new DataSetEndpointSingltnPerChannel(dataChannelID));
        return (DataSetEndpointSingltnPerChannel<T>) INSTANCES.get(dataChannelID);
    }



    /**
     * The list is created on first subscribe.
     */
    public void subscribe(DataSetOnNewDataListener listener) {
        if(!listenersOnChannelMap.containsKey(_dataChannelID))
            listenersOnChannelMap.put(_dataChannelID, new ArrayList<>());
        listenersOnChannelMap.get(_dataChannelID).add(listener);
    }
    public void unsubscribe(DataSetOnNewDataListener listener) {
        List<DataSetOnNewDataListener> channelListeners = listenersOnChannelMap.get(_dataChannelID);
        if(channelListeners != null)
            channelListeners.remove(listener);
    }


    /**
     * Returns null when no tuple has the id; with equal dates the first found wins, since isNewer
     * is strict.
     */
    public DataSetTuple<T> getNewestDataSetWithId(String dataSetId) {
        DataSetTuple<T> newest = null;
        for (DataSetTuple<T> dataSetTuple : dataList) {
            if(dataSetTuple.isSameId(dataSetId)) {
                if(newest == null || dataSetTuple.isNewer(newest))
                    newest = dataSetTuple;
            }
        }
        return newest;
    }


    /**
     * Example with stored ("a", 10:00, "x"): incoming ("a", 10:05, "y") replaces it and notifies;
     * ("a", 09:00, "z") is dropped; ("a", 10:05, "x") is dropped as equal content.
     */
    public void addDataAndSyncEventIfNewestAndChangedForSameId(DataSetTuple dataSetTuple, DataSetOnNewDataListener exceptlistener) {
        boolean isDataSetAlreadyRegistered = false;
        boolean isDataSetNewest = true;
        List<DataSetTuple<T>> toRemoveBecauseAlreadyContained = new ArrayList<>();

        for (DataSetTuple<T> dat: dataList) {
            if(dat.isSameId(dataSetTuple)) {
                if(dat.isSameContent(dataSetTuple)) {
                    isDataSetAlreadyRegistered = true;
                }

                // The loop stops at the first same-id tuple that is newer than the incoming one.
                if(dat.isNewer(dataSetTuple)) {
                    isDataSetNewest = false; // what comes in is older then the newest what we got
                    break;
                }
                else {
                    toRemoveBecauseAlreadyContained.add(dat);
                }
            }
        }
        if(!isDataSetNewest)
            return;
        else if(isDataSetAlreadyRegistered)
            return;

        // Removal waits until after the loop, since removing inside a for-each over dataList would
        // throw ConcurrentModificationException.
        for (DataSetTuple<T> old: toRemoveBecauseAlreadyContained) {
            dataList.remove(old);
        }
        dataList.add(dataSetTuple);

        List<DataSetOnNewDataListener> channelListeners = listenersOnChannelMap.get(_dataChannelID);
        // With no subscribers the tuple is still stored, just without an event.
        if(channelListeners == null)
            return;
        for (DataSetOnNewDataListener l : channelListeners) {
            // The excluded listener is matched by identity, typically the sender, so it does not
            // get its own data back.
            if(exceptlistener != null && l == exceptlistener)
                continue;
            l.onNewUpdatedDataEvent(dataSetTuple, _dataChannelID);
        }
    }

}
