/*
 * Enumerates three move kinds: a one-touch drag, a two-touch resize and any other move.
 */
package com.telmevik.floatingnotekeeper.view.filemanager;

public enum MoveType {
    DRAG_ONETOUCH,
    RESIZE_TWOTOUCH,
    OTHER
}
