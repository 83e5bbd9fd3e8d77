package com.telmevik.gifutils;

import android.app.Activity;
import android.os.Bundle;

import java.io.IOException;

public class ExampleGifAnimationActivity extends Activity {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle orientationState) {
    	super.onCreate(orientationState);
    	GifWebView view = null;
		try {
			// Opening the asset throws IOException when it is missing, so the view is built only
			// when the file exists.
			getAssets().open("piggy.gif").close();
			view = new GifWebView(this,"file:///android_asset/" + "piggy.gif");
		} catch (IOException e) {
			e.printStackTrace();
		};
		setContentView(view);
       

    }
}
