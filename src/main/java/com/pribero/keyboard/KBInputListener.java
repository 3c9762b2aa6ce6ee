package com.pribero.keyboard;

import android.text.TextWatcher;

/**
 * Text changes of the keyboard's edit field, and the end of editing: true for Done, false for
 * Back.
 */
public interface KBInputListener extends TextWatcher
{
	public void onTextCompleted( boolean bReturnPressed );
}
