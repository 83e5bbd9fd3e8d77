/*
 * License screen that inflates content_licenseinfo and closes itself when the done button is
 * pressed.
 */
package com.telmevik.floatingnotekeeper.view.info.license;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.telmevik.floatingnotekeeper.MyAppCompatActivity;
import com.telmevik.floatingnotekeeper.R;

public class LicenseActivity extends MyAppCompatActivity
{
	// DUMMY TO IMPLEMENT ON CLICK LISTENER
	abstract class OnClickListener_L implements View.OnClickListener 
	{
		LicenseActivity activity;
		public OnClickListener_L(LicenseActivity act)
		{
			this.activity = act;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_licenseinfo);
		
		final Button buttonDone = findViewById(R.id.buttonDone);
		buttonDone.setOnClickListener(new OnClickListener_L(this)
		{
			@Override
			public void onClick(View v)
			{
				// Uses the activity captured by the OnClickListener_L constructor, which is this
				// same LicenseActivity, so finish closes this screen.
				activity.finish();
			}
		});
	}
}
