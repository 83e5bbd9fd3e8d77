package com.telmevik.floatingnotekeeper.utils;

import android.graphics.PointF;

/**
 * Helper class that maps a fixed start point to a movable point, for screen based line drawings.
 */
@Deprecated
public class PointFMap {
    private PointF value;       //movable point
    private PointF key;         //original drawing start point value

    /**
     * The movable point stays null until addValue is called.
     */
    public PointFMap(PointF startFixedDrawMovable){
        this.key = startFixedDrawMovable;
    }

    public PointF getKeyStart(){
        return this.key;
    }

    public PointF getValueMovable() {
        return this.value;
    }

    /**
     * Replaces rather than appends, so only the latest point is kept.
     */
    public void addValue(PointF v){
        value = v;
    }
}
