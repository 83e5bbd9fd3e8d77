/*
 * Declares one no-argument callback, onGifAnimationDone, for implementers to receive.
 */
package com.telmevik.gifutils;

public interface GifDoneListener {
	void onGifAnimationDone();
}
