/*
 * Forwards text-input events to an AndroidKeyboard: each text change passes the whole current
 * text, and completion passes whether return was pressed. The before and after callbacks do
 * nothing. Initialize must be called first, and until then every event is dropped.
 */
package com.pribero.keyboard;

import android.text.Editable;

public class EditTextListener implements KBInputListener
{
	private AndroidKeyboard m_pAndroidKeyboard = null; //Android Keyboard
	
	//Initialisierung
	public void Initialize( AndroidKeyboard pAndroidKeyboard )
	{
		m_pAndroidKeyboard = pAndroidKeyboard;
	}
	
	//InputListener afterTextChanged
	@Override
	public void afterTextChanged( Editable s ) 
	{	
	}

	//InputListener beforeTextChanged
	@Override
	public void beforeTextChanged( CharSequence s, 
								   int start, 
								   int count, 
								   int after ) 
	{
	}

	//InputListener onTextChanged
	@Override
	public void onTextChanged( final CharSequence s, 
							   int start, 
							   int before, 
							   int count ) 
	{	
		// The keyboard is null until Initialize runs, so early changes are ignored instead of
		// throwing.
		if( m_pAndroidKeyboard != null )
		{
			//Update des Texts
			m_pAndroidKeyboard.OnTextChanged( s.toString() );
		}
	}

	//InputListener onTextCompleted
	@Override
	public void onTextCompleted( final boolean bReturnPressed )
	{
		if( m_pAndroidKeyboard != null )
		{
			//Übertragung beendet
			m_pAndroidKeyboard.OnTextComplete( bReturnPressed );
		}
	}
	
}
