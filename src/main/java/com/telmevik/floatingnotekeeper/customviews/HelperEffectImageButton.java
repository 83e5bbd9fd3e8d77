/*
 * Gives an ImageButton lightweight press feedback through a touch listener built here. On down or
 * move it swaps in a pressed background and tints the image. On release or cancel it restores both
 * after a short delay. The listener captures the drawables and tint once, while each button's own
 * public flags and delay are read at every event, so one listener can serve several buttons set up
 * differently. A release also fires the button's click, because the listener returns true and so
 * consumes the whole gesture itself.
 */
package com.telmevik.floatingnotekeeper.customviews;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * Class that goes with ImageButton tree overriding, so that touch effects can be added lightweight
 * to different areas of the app.
 */
public class HelperEffectImageButton extends ImageButton {
    /**
     * Each switch is checked on every event, so it governs both the pressed step and the restoring
     * step.
     */
    public boolean CHANGE_BACKGROUND_EFFECT = true, CHANGE_BASECOLOR_EFFECT = true;

    /**
     * Milliseconds the pressed look is held after the finger lifts; the value is read when the
     * release is handled.
     */
    public int DELAY_MILLIS = 180;

    public HelperEffectImageButton(Context context) {
        super(context);
    }

    public HelperEffectImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HelperEffectImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HelperEffectImageButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * Each call returns a new listener; attach it only to HelperEffectImageButton views, since it
     * casts every view it receives.
     */
    public static OnTouchListener createEffectOnTouchListener_Baselistener_shortClickeventColorEffect(Drawable backgroundNormal, Drawable backgroundPressedDown, int colorPressedDown){

        final Drawable backgroundClicked = backgroundPressedDown;
        final Drawable backgroundNotClicked = backgroundNormal;
        final int colorAccentClicked = colorPressedDown;

        OnTouchListener onTouchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v2, MotionEvent event) {
                // Compares the exact class, so a subclass also logs here; the message is only
                // printed and the cast below still runs.
                if(v2.getClass() != HelperEffectImageButton.class)
                {
                    System.err.println("THIS SHOULD NOT HAPPEN!!! VIEW v2.class != HelperEffectImageButton.class!!!");
                }

                final  HelperEffectImageButton button = (HelperEffectImageButton)v2;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    // Move repeats the pressed styling while the finger stays down.
                    case MotionEvent.ACTION_MOVE:
                        if(button.CHANGE_BACKGROUND_EFFECT)
                            button.setBackground(backgroundClicked);
                        if(button.CHANGE_BASECOLOR_EFFECT)
                            button.setColorFilter(colorAccentClicked, PorterDuff.Mode.SRC_ATOP);

                        return true;
                    case MotionEvent.ACTION_UP:
                        // There is no break, so after the click control falls into the cancel
                        // branch and the restore is scheduled too.
                        button.performClick();
                    case MotionEvent.ACTION_CANCEL:
                        //ensure the desired delay of 'holding released effect'
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The flags are read again when the runnable runs, not when it was
                                // posted.
                                if(button.CHANGE_BACKGROUND_EFFECT)
                                    button.setBackground(backgroundNotClicked);
                                if(button.CHANGE_BASECOLOR_EFFECT)
                                    button.setColorFilter(null);
                            }
                        }, button.DELAY_MILLIS);

                        Thread.yield();
                        return true;
                }
                // Other actions are not consumed and go to the view's default handling.
                return false;
            }
        };
        return onTouchListener;
    }


}
