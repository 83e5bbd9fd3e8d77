/*
 * An ImageView that decodes a GIF from a stream once, in its constructor, and animates it on the
 * main thread. The bitmap provider allocates a fresh bitmap or array for every request, and its
 * release methods do nothing. The nextFrame runnable draws a frame and reposts itself after that
 * frame's delay. Detaching from the window removes the pending post.
 */
package com.telmevik.gifutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.InputStream;

/**
 * Reads a GIF from a stream and shows its frames one after the other, each for its own delay, in
 * a loop. The decoding is done by Glide's GIF decoder.
 */
public class GifDecoderView extends ImageView {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GifDecoder decoder = new StandardGifDecoder(new GifDecoder.BitmapProvider() {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] array) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    });

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            // advance runs before getNextFrame on every pass, the first one included.
            decoder.advance();
            Bitmap frame = decoder.getNextFrame();
            if (frame != null) {
                setImageBitmap(frame);
            }
            // A single-frame GIF is drawn once and never reposted.
            if (decoder.getFrameCount() > 1) {
                handler.postDelayed(this, decoder.getNextDelay());
            }
        }
    };

    public GifDecoderView(Context context, InputStream stream) {
        super(context);
        // Reads the stream in the constructor, passing 0 as the content length.
        decoder.read(stream, 0);
        // With no frames, nothing is drawn or scheduled.
        if (decoder.getFrameCount() > 0) {
            nextFrame.run();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this the runnable would keep reposting itself through the handler after the view
        // is gone.
        handler.removeCallbacks(nextFrame);
        super.onDetachedFromWindow();
    }
}
