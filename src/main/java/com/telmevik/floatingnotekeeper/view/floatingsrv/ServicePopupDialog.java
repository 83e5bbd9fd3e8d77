package com.telmevik.floatingnotekeeper.view.floatingsrv;

import android.app.Activity;
import android.os.Bundle;

import com.telmevik.floatingnotekeeper.customeditorfunctions.CustomEditorFunctionUtil;

/**
 * This Class is a popup which asks the user (interactively) for the values of an up/down counter
 * custom editor function and then creates it.
 * 
 * The original object is looked up via CustomEditorFunctionUtil by the object id passed in the intent extras.
 */
@Deprecated
public class ServicePopupDialog extends Activity
{
	@Override
	@Deprecated
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		System.out.println("ServicePopupDialog started");
		
		// Throws if the intent has no extras, because this line sits outside the try block below.
		String uniqueObjectIdentifier = this.getIntent().getExtras().getString("com.example.floatingnotekeeper.richeditor.objectid");
		System.out.println("ServicePopupDialog lookup: uniqueObjectIdentifier=" + uniqueObjectIdentifier);
		try
		{
			// GET OBJECT FROM STORAGE
			CustomEditorFunctionUtil._askForUpDownCounterValuesAndCreateIt(this,
					CustomEditorFunctionUtil._getBundleObjectReferenceValue(uniqueObjectIdentifier), true, null);
		}
		catch (Exception e)
		{
			System.err.println("ServicePopupDialog crashed! " + e.getMessage());
			e.printStackTrace();
			// exitGracefullyOnError is never set to true, so every failure is rethrown instead of
			// just finishing the activity.
			if (exitGracefullyOnError)
			{
				this.finish();
			}
			else
			{
				throw new RuntimeException("ServicePopupDialog crashed! " + e.getMessage(), e);
			}
		}
	}
	private boolean exitGracefullyOnError = false;
}
