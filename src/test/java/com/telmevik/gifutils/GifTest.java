/*
 * Tests the gif helpers under Robolectric with native graphics, so bitmaps hold real pixels. The
 * example activity must load piggy.gif from the assets into a WebView. GifImageView must change
 * frames as main-looper time passes. GifMovieView must draw nothing for bytes that are not a gif.
 */
package com.telmevik.gifutils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.time.Duration;

/**
 * Native graphics mode makes getPixel return colours that were actually drawn, which the frame
 * checks below rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifTest {

    @Test
    public void exampleActivityShowsTheGifInAWebView() {
        ExampleGifAnimationActivity activity = Robolectric.buildActivity(ExampleGifAnimationActivity.class).setup().get();
        // The WebView is taken as the first child of android.R.id.content.
        WebView view = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The shadow does not render the page; it only records the last URL that was loaded.
        assertEquals("file:///android_asset/piggy.gif", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void gifImageViewShowsTheFramesOneAfterTheOther() throws Exception {
        GifImageView view;
        // try-with-resources closes the stream right after the constructor, so the view can only
        // use what it read there.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("piggy.gif")) {
            view = new GifImageView(RuntimeEnvironment.getApplication(), in);
        }
        // The colour at (5, 5) tells the frames apart. After 500 ms a different frame shows, and
        // after another 500 ms the first colour is back, so the animation loops.
        assertEquals(0xffe91e63, shown(view).getPixel(5, 5));
        // Advances the main looper's clock by 500 ms and runs whatever was posted for that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0xff2196f3, shown(view).getPixel(5, 5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0xffe91e63, shown(view).getPixel(5, 5));
    }

    @Test
    public void movieViewDrawsNothingForAStreamThatHoldsNoGif() {
        // Any stream that is not a gif will do; building the view must not throw.
        GifMovieView view = new GifMovieView(RuntimeEnvironment.getApplication(), new java.io.ByteArrayInputStream("milk".getBytes()));
        Bitmap screen = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(screen));
        // A new ARGB_8888 bitmap starts fully transparent (0), so any drawing at (15, 15) would
        // change this pixel.
        assertEquals(0, screen.getPixel(15, 15));
    }

    /**
     * The cast assumes the view's drawable is a BitmapDrawable.
     */
    private static Bitmap shown(GifImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
