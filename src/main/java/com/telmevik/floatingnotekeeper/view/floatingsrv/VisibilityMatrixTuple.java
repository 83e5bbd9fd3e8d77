/*
 * One row of VisibilityMatrix: a named view and its parent container, plus one visibility flag per
 * mode that the matrix filter reads. The constructor stores every argument as given.
 */
package com.telmevik.floatingnotekeeper.view.floatingsrv;

import android.view.View;
import android.view.ViewGroup;

public class VisibilityMatrixTuple
{
	public String name;
	public View self;
	ViewGroup parentContainer;
	public boolean visibleOnSmallView;
	public boolean visibleOnBigView;
	public boolean visibleOnBigEdit;
	
	public VisibilityMatrixTuple(String name, View self, ViewGroup parentContainer, boolean visibleOnSmallView, boolean visibleOnBigView, boolean visibleOnBigEdit)
	{
		this.name = name;
		this.self = self;
		this.parentContainer = parentContainer;
		this.visibleOnSmallView = visibleOnSmallView;
		this.visibleOnBigView = visibleOnBigView;
		this.visibleOnBigEdit = visibleOnBigEdit;
	}
}
