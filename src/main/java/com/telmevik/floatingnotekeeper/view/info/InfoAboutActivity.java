/*
 * About screen that inflates content_aboutinfo, shows a fixed version string, and opens
 * LicenseActivity when the floating action button is tapped.
 */
package com.telmevik.floatingnotekeeper.view.info;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telmevik.floatingnotekeeper.MyAppCompatActivity;
import com.telmevik.floatingnotekeeper.R;
import com.telmevik.floatingnotekeeper.view.info.license.LicenseActivity;

public class InfoAboutActivity extends MyAppCompatActivity
{
	
	// DUMMY TO IMPLEMENT ON CLICK LISTENER
	abstract class OnClickListener_INF implements View.OnClickListener 
	{
		/**
		 * Activity handed to the listener; the anonymous listener below reaches it through
		 * InfoAboutActivity.this instead.
		 */
		InfoAboutActivity activity;
		public OnClickListener_INF(InfoAboutActivity act)
		{
			this.activity = act;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_aboutinfo);
		
		TextView textViewVersion = findViewById(R.id.textViewVersion);
		// The version text is a literal here, so it must be edited by hand with each release.
		textViewVersion.setText("3.4.1 (41)");

		FloatingActionButton floatingActionButtonLic = findViewById(R.id.floatingActionButtonLic);
		floatingActionButtonLic.setOnClickListener(new OnClickListener_INF(this)
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(InfoAboutActivity.this, LicenseActivity.class);
		    	startActivity(i);
			}
		});
	}
}
