package com.pribero.keyboard;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Asks a CustomEditText to lay itself out again at a fixed interval. The Timer thread only posts a
 * message, and the handler calls requestLayout on the main looper, because views must be touched
 * on the UI thread.
 */
public class UpdateEditLayout
{
	//Update Timer
	private Timer m_pTimer = null;
	
	//UpdateTask
	private UpdateTask m_pUpdateTask = null;
	
	//Update Handler
	private class UpdateHandler extends Handler
	{
		//EditText
		private CustomEditText m_pEditText = null;
		
		//Konstruktor
		public UpdateHandler( Looper pLooper )
		{
			super( pLooper );
		}
		
		//Zuweisung EditText
		public void SetEditText( CustomEditText pEditText )
		{
			m_pEditText = pEditText;
		}
		
		//Fordert ein neues Layout des EditText an
		@Override
		public void handleMessage( Message pMSG )
		{
			try
			{
				if ( m_pEditText != null )
					m_pEditText.requestLayout();
			}
			catch( Exception pException )
			{
				//Fehler ausgeben
				pException.printStackTrace();
			}
		}
	}
	
	//Update Task
	private class UpdateTask extends TimerTask
	{
		//Update Handler
		private UpdateHandler m_pUpdateHandler = new UpdateHandler( Looper.getMainLooper() );
		
		//Zuweisung EditText
		public void SetEditText( CustomEditText pEditText )
		{
			m_pUpdateHandler.SetEditText( pEditText );
		}
		
		//Sendet einen Befehl an den Handler
		@Override
		public void run() 
		{
			if ( m_pUpdateHandler != null )
			{
				m_pUpdateHandler.sendEmptyMessage( 0 );
			}
		}
	}
	
	
	//Starten des Updates
	public void Start( CustomEditText pEditText, long lFrequency )
	{
		// Calling Start again while running keeps the first edit text and interval. Stop must run
		// first to change them.
		if( m_pUpdateTask == null )
		{
			m_pUpdateTask = new UpdateTask();
			m_pUpdateTask.SetEditText( pEditText );
		}
		
		if( m_pTimer == null )
		{
			m_pTimer = new Timer();
			// lFrequency is both the first delay and the period in milliseconds. For example, 100
			// lays out after 100 ms and then every 100 ms.
			m_pTimer.schedule( m_pUpdateTask, 
							   lFrequency, 
							   lFrequency );
		}
	}
	
	//Stoppt das Update
	public void Stop()
	{
		if( m_pTimer != null )
		{
			m_pTimer.cancel();
			m_pTimer = null;
		}
		
		// A TimerTask can be scheduled only once, so the task is dropped and the next Start
		// creates a new one.
		m_pUpdateTask = null;
	}
}
