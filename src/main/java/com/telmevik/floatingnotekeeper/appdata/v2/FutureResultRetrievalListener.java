/*
 * Callback for keys filled in the async result store.
 */
package com.telmevik.floatingnotekeeper.appdata.v2;

@Deprecated
public interface FutureResultRetrievalListener {
    void onFutureActivityResultPerformed(String KEY, Object futureResultObject);
}
