/*
 * Unity-facing entry point for push notifications: it registers the device with Google Cloud
 * Messaging, schedules and cancels local pushes, and stores the on/off switch, handing storage and
 * alarms to PushUtil. Initialize must run first, because it captures the activity and application
 * context that every other method uses and decides whether Play Services are usable. Registration
 * reuses a stored ID or asks GCM on a background thread, then saves the ID and reports it to Unity
 * through PluginInterface.
 */
package com.pribero.push;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class AndroidPush
{
	//Registrierung für PlayServices
	private GoogleCloudMessaging m_GCM = null;
	
	//Unity Activity
	private Activity 	m_Activity = null;
	private Context 	m_Context =  null;
	
	//Sender ID und gestartete PlayServices
	private String 		m_szSenderID =  "";
	private boolean		m_bEnableService = false;
	
	//PlayServices aktiviert ?
	private boolean CheckPlayServices() 
	{
		boolean bResult = false;
		
	    try
	    {
			int nResultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable( m_Context );
			
		    // A recoverable error shows the Play Services dialog over the Unity activity; any
		    // other failure just returns false.
		    if ( nResultCode != ConnectionResult.SUCCESS )
		    {
			    if( GooglePlayServicesUtil.isUserRecoverableError( nResultCode ) ) 
			    {
			    	//Fehlerdialog anzeigen
			    	GooglePlayServicesUtil.getErrorDialog( nResultCode, 
			    										   m_Activity, 
			    										   9000 ).show();
			    }
		    } 
		    else 
		    {
		    	bResult = true;
		    }
	    }
	    catch( Exception e )
	    {
	    	Log.e( "Unity", "Error AndroidPush.CheckPlayServices : " + e.toString() );
	    }
	    
	    return bResult;
	}
	
	private void OnRegister( final String szRegID )
	{		
		// Failed background registrations arrive as text starting with Error and are neither
		// stored nor reported. An empty answer is stored but not sent, because SendToUnity skips
		// empty text.
		if ( !szRegID.startsWith("Error") )
		{
			//RegistrierungsID speichern
			PushUtil.SetRegistrationID( m_Context, 
										szRegID ); 
			
			//RegistrierungsID an Unity schicken
			PluginInterface.SendToUnity( szRegID );
		}
	}
	
	//Registrierung im Hintergrund
	private void RegisterInBackground()
	{
		final String szRegID = PushUtil.GetRegistrationID( m_Context,
														   m_szSenderID );
		
		// A stored ID skips the network call and is reported to Unity straight away.
		if ( !szRegID.isEmpty() )
		{
			OnRegister( szRegID );
		}
		else
		{
		    // GCM registration blocks, so it runs in doInBackground, and onPostExecute then hands
		    // the result to OnRegister on the main thread.
		    new AsyncTask<Void, Void, String>()
	        {
	            @Override
	            protected String doInBackground( Void... params ) 
	            {
	                String szAnswer = "";
	                
	                try
	                {
	                	if ( m_GCM == null )
	                	{
	                		m_GCM = GoogleCloudMessaging.getInstance( m_Context );
	                	}
	                	
	                	if ( m_GCM != null )
	                	{
		                    //Registrierungs-ID bekommen
		                    szAnswer = m_GCM.register( m_szSenderID );
	                	}
	                }
	                catch( Exception e )
	                {
	                	// Exceptions become an Error-prefixed answer so that OnRegister can filter
	                	// them out.
	                	szAnswer = "Error :" + e.getMessage();
	                }
	                
	                return szAnswer;
	            }

	            //Nach der Anfrage
	            @Override
	            protected void onPostExecute( String szRegID ) 
	            {
	            	OnRegister( szRegID );
	            }

	        }.execute( null, null, null );
		}
	}
	
	//Löscht alle gespeicherten lokalen Pushes
	public void CancelAllPush()
	{		  
		PushUtil.CancelAllPush( m_Context );
	}
	
	//Initialisierung
	public void Initialize( String szGame,
							String szID )
	{
		//Aktivität Finden erstellen
		m_Activity = UnityPlayer.currentActivity;
		m_Context = m_Activity.getApplicationContext();
		
		//ID setzen
		m_szSenderID = szID;	
		
		//Interface
		PluginInterface.Initialize( szGame );
		
		//PlayServices aktiviert?
		m_bEnableService = CheckPlayServices();
		
		//Registrierung
		if ( m_bEnableService )
		{
			RegisterInBackground();
		}
	}
	
	//Kontextwechsel
	public void OnApplicationPause( boolean bPaused )
	{
		// PushUtil.IsRunning reads this flag and treats a paused app as not running, so incoming
		// pushes still show a notification.
		PushUtil.m_bIsPaused = bPaused;
	}
	
	//Lokalen Push setzen
	public void ScheduleLocalPush( String szTitle, 
								   String szMessage,
								   int nSeconds,
								   String szKey )
	{
		// Turns a delay in seconds into an absolute wall-clock time in milliseconds; for example
		// 60 seconds gives now plus 60000. If the calendar step throws, the time stays 0 and the
		// push is still passed on.
		long lSetTime = 0;
		
		try
		{
			//Aktuelle Zeit
			Calendar pCalendar = Calendar.getInstance();
			pCalendar.setTimeInMillis(System.currentTimeMillis());
			
			//Zeit hinzufügen
			pCalendar.add( Calendar.SECOND, 
						   nSeconds );
					
			//Zeit bekommen
			lSetTime = pCalendar.getTimeInMillis();
		}
		catch( Exception e )
		{
			Log.e( "Unity", "Error AndroidPush.ScheduleLocalPush : " + e.toString() );
		}
		
		//Push setzen
		PushUtil.ScheduleLocalPush( m_Context,
									szTitle,
									szMessage,
									lSetTime,
									szKey,
									true );
	}
	
	//PushActiv setzen
	public void SetActive( boolean bActive )
	{
		// Without Play Services the stored flag is always forced to false, which makes
		// PushUtil.RegisterPush show nothing.
		if ( m_bEnableService )
			PushUtil.SetActive( m_Context,
								bActive );
		else
			PushUtil.SetActive( m_Context,
								false );
	}
}
