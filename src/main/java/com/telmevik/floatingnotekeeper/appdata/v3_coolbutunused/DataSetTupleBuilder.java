/*
 * Collects origin, context, content and id, then build stamps the current time onto a new tuple.
 */
package com.telmevik.floatingnotekeeper.appdata.v3_coolbutunused;

import android.content.Context;

import com.telmevik.floatingnotekeeper.customeditorfunctions.ViewOrActivityHolder;

import java.util.Date;

public class DataSetTupleBuilder<T> {

    private ViewOrActivityHolder viewOrActivityHolder;
    private Context ctx;
    private T content;
    private String id;

    public DataSetTupleBuilder(ViewOrActivityHolder viewOrActivityHolder, Context ctx) {
        this.viewOrActivityHolder = viewOrActivityHolder;
        this.ctx = ctx;
    }

    /**
     * Returns this so calls can be chained.
     */
    public DataSetTupleBuilder addContent(T content) {
        this.content = content;
        return this;
    }

    public DataSetTupleBuilder addId(String id) {
        this.id = id;
        return this;
    }

    public DataSetTuple<T> build() {
        // Each call takes a fresh Date, so two builds differ in time; an unset id or content stays
        // null.
        return new DataSetTuple<T>(viewOrActivityHolder, ctx, new Date(), id, content);
    }

}
