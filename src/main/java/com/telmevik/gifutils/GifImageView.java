/*
 * Passes its context and stream unchanged to GifDecoderView's constructor and adds nothing else.
 */
package com.telmevik.gifutils;

import android.content.Context;

import java.io.InputStream;

public class GifImageView extends GifDecoderView  {

	public GifImageView(Context context, InputStream stream) {
		super(context, stream);

	}

}
