/*
 * Bundles content of type T with an id, a creation date, a context and a holder for the producing
 * view or activity. Its comparison helpers let the endpoint decide whether a same-id entry is
 * newer or already holds equal content.
 */
package com.telmevik.floatingnotekeeper.appdata.v3_coolbutunused;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.telmevik.floatingnotekeeper.customeditorfunctions.ViewOrActivityHolder;

import java.util.Date;

public class DataSetTuple<T> {

    /**
     * The activity serves as both origin and context.
     */
    public static <T> DataSetTupleBuilder create(Activity activity) {
        return new DataSetTupleBuilder<T>(new ViewOrActivityHolder(activity), activity);
    }
    public static <T> DataSetTupleBuilder create(View view, Context contextByNeed) {
        return new DataSetTupleBuilder<T>(new ViewOrActivityHolder(view), contextByNeed);
    }

    public ViewOrActivityHolder origin;
    public Context ctx;
    public Date dateFrom;
    public String id;
    public T content;

    public DataSetTuple(ViewOrActivityHolder origin, Context ctx, Date dateFrom, String id, T content) {
        this.origin = origin;
        this.ctx = ctx;
        this.dateFrom = dateFrom;
        this.id = id;
        this.content = content;
    }

    public boolean isSameContextOrOrigin(DataSetTuple<T> otherTuple) {
        // True when either the context or the origin matches.
        return this.ctx.equals(otherTuple.ctx) || this.origin.equals(otherTuple.origin);
    }

    public boolean isSameId(DataSetTuple<T> otherTuple) {
        return this.id.equals(otherTuple.id);
    }
    public boolean isSameId(String otherTuplesId) {
        return this.id.equals(otherTuplesId);
    }

    public boolean isSameContent(DataSetTuple<T> otherTuple) {
        // Uses the content's own equals; a null content here throws NullPointerException.
        return this.content.equals(otherTuple.content);
    }

    public boolean isNewer(DataSetTuple<T> otherTuple) {
        // Strictly after, so equal dates count as not newer.
        return this.dateFrom.after(otherTuple.dateFrom);
    }

}
