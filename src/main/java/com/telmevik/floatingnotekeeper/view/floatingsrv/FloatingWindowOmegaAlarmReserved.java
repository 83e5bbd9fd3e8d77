/*
 * FloatingWindow subclass that sets INDEX to 99, prints a console warning when built, and answers
 * true to the behaviour check.
 */
package com.telmevik.floatingnotekeeper.view.floatingsrv;

public class FloatingWindowOmegaAlarmReserved extends FloatingWindow
{
	public FloatingWindowOmegaAlarmReserved()
	{
		System.out.println("WATCH OUT FOR THIS! y");
		this.INDEX = 99;
	}
	
	@Override
	boolean behaveDifferentForFloatingWindowOmegaAlarmReverved()
	{
		return true;
	}
}
