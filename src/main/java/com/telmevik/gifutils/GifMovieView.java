package com.telmevik.gifutils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

import java.io.InputStream;

public class GifMovieView extends View {

    private Movie mMovie;
    private long mMoviestart;

    public GifMovieView(Context context, InputStream stream) {
        super(context);
        mMovie = Movie.decodeStream(stream);	    			  
    }


	@Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0x00000000);
        super.onDraw(canvas);
        if (mMovie == null) {
            return; // the stream held no movie
        }
        long now = SystemClock.uptimeMillis();
        if (mMoviestart == 0) { // first time
            mMoviestart = now;
        }
        // Position within the current loop. For example, 2500 ms elapsed in a 1000 ms movie gives
        // 500. A single frame has no duration and stays at 0.
        int relTime = mMovie.duration() == 0 ? 0 : (int)((now - mMoviestart) % mMovie.duration());


        mMovie.setTime(relTime);
        mMovie.draw(canvas, 10, 10);
        // Requests another draw at once, so frames keep advancing for as long as the view is
        // drawn.
        invalidate();
    }
}
