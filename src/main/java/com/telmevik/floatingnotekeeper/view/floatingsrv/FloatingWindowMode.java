/*
 * Lists the window modes; VisibilityMatrix matches entries only for the first three.
 */
package com.telmevik.floatingnotekeeper.view.floatingsrv;

public enum FloatingWindowMode 
{
	SMALL_VIEW, BIG_VIEW, BIG_EDIT, NONE;
}
