/*
 * Lists three play modes: loop, take the loop setting from the GIF file, or play once.
 */
package com.telmevik.gifutils;

public enum GifPlayOptions {
	PLAY_LOOP, GET_LOOP_OPTIONS_FROM_GIF_FILE, NO_LOOP_PLAY_ONCE
}
