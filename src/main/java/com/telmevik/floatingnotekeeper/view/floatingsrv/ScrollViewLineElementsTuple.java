/*
 * One node of a singly linked list of lines, pairing an optional checkbox with its text view.
 */
package com.telmevik.floatingnotekeeper.view.floatingsrv;

import android.widget.CheckBox;
import android.widget.TextView;

public class ScrollViewLineElementsTuple
{
	public boolean isCheckboxLine = false;
	public CheckBox checkBox;
	public TextView textView;
	public ScrollViewLineElementsTuple next;
}
