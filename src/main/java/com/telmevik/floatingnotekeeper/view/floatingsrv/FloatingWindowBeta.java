/*
 * Subclass of FloatingWindow whose constructor sets INDEX to 1.
 */
package com.telmevik.floatingnotekeeper.view.floatingsrv;

public class FloatingWindowBeta extends FloatingWindow
{
	public FloatingWindowBeta()
	{
		this.INDEX = 1;
	}
}
