/*
 * Keeps one process-wide store that maps string keys to result slots, plus a list of listeners. A
 * caller may reserve a key with addKeyEmpty, which marks it unavailable; a later addFutureToKey
 * fills the slot and calls every subscribed listener with the key and object, while
 * addKeyAndObjectImmediately stores without calling anyone. Readers check isFutureResultAvailable
 * or call getFutureObjectFrom, which throws NotAvailableException until the slot is filled.
 * flushClearAll empties both the map and the listener list.
 */
package com.telmevik.floatingnotekeeper.appdata.v2;

import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * This is app-wide Singleton class, meant for caching purposes especially for
 * "Not ready out of the box Activities" such as FilePicker. It can hold any type of object - not only String etc..
 *
 */
@Deprecated
public class OnSaveAsyncDataCollection {

    /**
     * Built when the class loads; with the private constructor, get() is the only way to reach it.
     */
    private static OnSaveAsyncDataCollection INSTANCE = new OnSaveAsyncDataCollection();
    /**
     * An ArrayList, so the same listener can be subscribed twice and is then called twice;
     * unsubscribe removes only the first equal entry.
     */
    private List<FutureResultRetrievalListener> listeners = new ArrayList<>();
    private static Map<String, FutureResult> asyncDataMap = new HashMap<>();

    public void subscribeActivityForFutureResult(FutureResultRetrievalListener listener) {
        listeners.add(listener);
    }

    public void unsubscribe(FutureResultRetrievalListener listener) {
        listeners.remove(listener);
    }

    /**
     * Nothing is sent when the object is null or its toString is empty; otherwise listeners run in
     * subscribe order on the caller's thread.
     */
    private void notifyListeners(String KEY, Object futureResultObject) {
        if(futureResultObject == null || futureResultObject.toString().equals(""))
            System.err.println("futureResult is empty");
        else {
            System.out.println("Send update to {" + listeners.size() + "} FutureResultRetrievalListener listeners");
            for(FutureResultRetrievalListener frl : listeners) {
                frl.onFutureActivityResultPerformed(KEY, futureResultObject);
            }
        }
    }

    private OnSaveAsyncDataCollection() {
    }

    public static OnSaveAsyncDataCollection get() {
        return INSTANCE;
    }

    public void flushClearAll() {
        asyncDataMap.clear();
        listeners.clear();
    }


// HIER WERDEN ASYNC FUTURES BEI DER PLATFORM REGISTRIERT, um dann zu einem beliebigen spokteitpunkt in der app diese listeners über eben diesen Key auch wieder notifyn zu können
    static class FutureResult {
        public Object resultObject;
        public boolean isAvailable;

        public FutureResult(Object resultObject, boolean isAvailable) {
            this.resultObject = resultObject;
            this.isAvailable = isAvailable;
        }
    }
    /**
     * Every reserved key points at this one shared object; filling a key puts a new FutureResult
     * into the map and leaves this one unchanged.
     */
    private static final FutureResult UNAVAILABLE_FUTURE_DEFAULT_KEY_VAL = new FutureResult(null, false);


    /**
     * put overwrites, so calling this on a filled key makes it unavailable again.
     */
    public void addKeyEmpty(String KEY) {
        asyncDataMap.put(KEY, UNAVAILABLE_FUTURE_DEFAULT_KEY_VAL);
    }

    /**
     * Map.replace needs API level 24 and changes only a key already present; addFutureToKey calls
     * it only after containsKey is true.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private synchronized void addFutureToKey_N(String KEY, Object futureResultObject) {
        asyncDataMap.replace(KEY, new FutureResult(futureResultObject, true));
    }

    /**
     * Unlike addFutureToKey, no listener hears about this value.
     */
    public void addKeyAndObjectImmediately(String KEY, Object futureResultObject) {
        if(futureResultObject == null || futureResultObject.toString().equals("")) {
            System.err.println("futureResult is empty");
        }
        else {
            asyncDataMap.put(KEY, new FutureResult(futureResultObject, true));
            System.out.println("OnSaveAsyncDataCollection.addKeyAndObjectImmediately() \t\t saved key{" + KEY + "} val{" + futureResultObject.toString() + "}");
        }
    }

    /**
     * Example: addKeyEmpty("pick") then addFutureToKey("pick", uri) leaves ("pick" -> uri,
     * available) and listeners receive ("pick", uri); with no prior reservation the key is created
     * and listeners are still called.
     */
    public synchronized void addFutureToKey(String KEY, Object futureResultObject) {
        if(futureResultObject == null || futureResultObject.toString().equals("")) {
            System.err.println("futureResult is empty");
        }
        else {
            if(!containsKey(KEY)) {
                System.err.println("This key was not initialized! Going to create this key and fill with it's future value immediately! ---> like addKeyAndObjectImmediately() but with listener notification");
                addKeyAndObjectImmediately(KEY, futureResultObject);
            }
            else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    addFutureToKey_N(KEY, futureResultObject);
                } else {
                    // Older platforms lack replace, so remove and put give the same end state.
                    asyncDataMap.remove(KEY);
                    asyncDataMap.put(KEY, new FutureResult(futureResultObject, true));
                }
                System.out.println("OnSaveAsyncDataCollection.addFutureToKey() \t\t saved key{" + KEY + "} val{" + futureResultObject.toString() + "}");
            }

            notifyListeners(KEY, futureResultObject);

        }
    }

    public boolean containsKey(String KEY) {
        return asyncDataMap.containsKey(KEY);
    }

    public boolean isFutureResultAvailable(String KEY) {
        // containsKey runs first, so get never returns null here; a missing or only reserved key
        // gives false and the whole map is printed.
        boolean res = containsKey(KEY) && asyncDataMap.get(KEY).isAvailable;
        System.out.println("\"OnSaveAsyncDataCollection.isFutureResultAvailable() \t\t future result for {"+KEY+"} isAvailable?=("+res+")");
        if(!res) {
            for (Map.Entry<String, FutureResult> entry : asyncDataMap.entrySet()) {
                System.out.println("******** ******** ******** KEY {" + entry.getKey() + "} ******** ******** ******** VAL.isAvailable{"+entry.getValue().isAvailable+"} VAL.resultObject{"+entry.getValue().resultObject+"}");
            }
        }
        return res;
    }

    /**
     * Throws for a missing or only reserved key, otherwise returns the stored object.
     */
    public Object getFutureObjectFrom(String KEY, boolean verifyKeyExists) throws NotAvailableException {
        if(!isFutureResultAvailable(KEY))
            throw new NotAvailableException("This future object is not available!");
        return asyncDataMap.get(KEY).resultObject;
    }

///////////////////////////////////////////////////////////////////////////////////////////
}
