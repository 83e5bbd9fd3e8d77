/*
 * Subclass of FloatingWindow whose constructor sets INDEX to 2.
 */
package com.telmevik.floatingnotekeeper.view.floatingsrv;

public class FloatingWindowGamma extends FloatingWindow
{
	public FloatingWindowGamma()
	{
		this.INDEX = 2;
	}
}
