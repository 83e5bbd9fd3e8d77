/*
 * Holds view entries, each flagged visible or hidden per mode, and answers which views show in a
 * mode and which appear or disappear on a mode switch. Every query starts from
 * getVisibleElementsFromPredefinedMatrix_FilterFor, which scans entries in list order. The two
 * difference methods then compare the filtered lists by the equals of each entry's view. The
 * entries list is public and filled from outside, so each answer reflects whatever it holds at
 * call time.
 */
package com.telmevik.floatingnotekeeper.view.floatingsrv;

import android.view.View;

import java.util.ArrayList;

public class VisibilityMatrix
{
	public ArrayList<VisibilityMatrixTuple> entries = new ArrayList<>();

	// ---------------------------------------------------------- GET VIEWS
	// RECALCULATION METHODS
	
	public boolean amIVisible_ForMode(View view, FloatingWindowMode mode)
	{
		// Linear scan of the mode's visible entries that returns true on the first view equal to
		// the argument; for NONE the list is empty, so the result is false.
		ArrayList<VisibilityMatrixTuple> li = getVisibleElementsFromPredefinedMatrix_FilterFor(mode);
		for (VisibilityMatrixTuple t : li)
		{
			if (t.self.equals(view))
			{
				System.out.println("DEBUG_PRINT_VERBOSE visibility matrixELEMENT IS VISIBLE FOR MODE: " + mode + " " + view.getClass() + " " + view.toString());
				return true;
			}
		}
		return false;
	}
	
	public ArrayList<VisibilityMatrixTuple> getElementsWhichAreVisibleForNextMode(FloatingWindowMode currentMode, FloatingWindowMode futureMode)
	{
		ArrayList<VisibilityMatrixTuple> newVisibleElements = new ArrayList<>();
		ArrayList<VisibilityMatrixTuple> visibilityForNewView = getVisibleElementsFromPredefinedMatrix_FilterFor(futureMode);
		ArrayList<VisibilityMatrixTuple> currentVisible = this.getVisibleElementsFromPredefinedMatrix_FilterFor(currentMode);
		
		// Keeps each future-mode entry whose view is absent from the current mode. Example: with A
		// and B visible now and B and C next, the result is [C]. Duplicate entries in the list are
		// kept as duplicates.
		ELEMENTLOOP: for (VisibilityMatrixTuple newVisibleElement : visibilityForNewView)
		{
			for (VisibilityMatrixTuple currentVisibleElement : currentVisible)
			{
				if (newVisibleElement.self.equals(currentVisibleElement.self))
				{
					continue ELEMENTLOOP;
				}
			}
			newVisibleElements.add(newVisibleElement);
		}
		return newVisibleElements;
	}
	

	public ArrayList<VisibilityMatrixTuple> getElementsWhichDisappearedForNextMode(FloatingWindowMode currentMode, FloatingWindowMode futureMode)
	{
		ArrayList<VisibilityMatrixTuple> newInvisibleElements = new ArrayList<>();
		ArrayList<VisibilityMatrixTuple> currentVisible = this.getVisibleElementsFromPredefinedMatrix_FilterFor(currentMode);
		ArrayList<VisibilityMatrixTuple> visibilityForNewView = getVisibleElementsFromPredefinedMatrix_FilterFor(futureMode);
		
		// Mirror of the method above. With A and B visible now and B and C next, this returns [A],
		// the entries to hide.
		ELEMENTLOOP: for (VisibilityMatrixTuple currentVisibleElement : currentVisible)
		{
			for (VisibilityMatrixTuple newVisibleElement : visibilityForNewView)
			{
				if (newVisibleElement.self.equals(currentVisibleElement.self))
				{
					continue ELEMENTLOOP;
				}
			}
			newInvisibleElements.add(currentVisibleElement); // our current visibles dont show in target view!
		}
		return newInvisibleElements;
		
	}
	
	public ArrayList<VisibilityMatrixTuple> getVisibleElementsFromPredefinedMatrix_FilterFor(FloatingWindowMode filterMode)
	{
		ArrayList<VisibilityMatrixTuple> result = new ArrayList<VisibilityMatrixTuple>();
		for (VisibilityMatrixTuple vmt : entries)
		{
			// NONE falls to the default branch and adds nothing, so filtering for NONE always
			// returns an empty list.
			switch(filterMode)
			{
				case SMALL_VIEW:
					if (vmt.visibleOnSmallView == true)
					{
						result.add(vmt);
					}
					break;
				case BIG_VIEW:
					if (vmt.visibleOnBigView == true)
					{
						result.add(vmt);
					}
					break;
				case BIG_EDIT:
					if (vmt.visibleOnBigEdit == true)
					{
						result.add(vmt);
					}
					break;
				default:
					break;
			}
		}
		return result;
	}
	
}
