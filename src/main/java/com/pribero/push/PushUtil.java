/*
 * Shared push helpers used by AndroidPush, the receiver, the intent service and LocalPushMgr.
 * Local pushes are armed as AlarmManager broadcasts to GCMBroadcastReceiver and recorded in
 * LocalPushMgr. When they fire, RegisterPush builds the visible notification that opens the Unity
 * activity. State lives in the local-push file, a registration-ID file, an on/off flag file, and
 * the static pause flag that AndroidPush sets and IsRunning reads.
 */
package com.pribero.push;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class PushUtil 
{
	//Zustand der App
	public static boolean	m_bIsPaused = false;
	
	//CancelAllPush
	public static void CancelAllPush( Context pContext )
	{
		try
		{
			AlarmManager alarmManager = (AlarmManager) pContext.getSystemService( Service.ALARM_SERVICE );
			
			if ( alarmManager != null )
			{
				Map<String, ?> pList = LocalPushMgr.GetLocalPushList( pContext );
				
				if ( pList != null )
				{
					//Alle Elemente löschen
					for( Entry<String, ?> element : pList.entrySet() )
					{	
						// Each stored line is split back into its four fields. Malformed lines are
						// not cancelled here but are still removed by DeleteAll afterwards.
						String[] pSplitString = element.getValue().toString().split("\t");
						
						if ( 4 == pSplitString.length )
						{
							//Intent erstellen
					        Intent intent = new Intent( pContext, 
					        							GCMBroadcastReceiver.class );
						    // The intent must match the one ScheduleLocalPush built: the same
						    // receiver class and the request code kept in field 3, for example
						    // 90000. PendingIntent matching ignores extras, so the class and the
						    // request code decide which alarm is found.
						    intent.putExtra( "from", "Pribero_Local_Push" );
					        intent.putExtra( "title", pSplitString[0] );
					        intent.putExtra( "alert", pSplitString[1] );
					        intent.putExtra( "key", element.getKey() );
	
					        //Sendintent
					        PendingIntent sender = PendingIntent.getBroadcast( pContext, 
					        																		 Integer.parseInt( pSplitString[3] ), 
																	 								 intent, 
																	 								 0 );
					        
					        if (sender != null) 
					        {
					        	//Löschen
					        	alarmManager.cancel(sender);
					        	// Cancelling the PendingIntent as well drops it, so a later
					        	// getBroadcast with the same intent and code creates a fresh one.
					        	sender.cancel();
					        }
					    }
					}
					
					//Löschen
					LocalPushMgr.DeleteAll( pContext );
				}
			}
		}
		catch( Exception e )
		{
			Log.e( "Unity", "Error PushUtil.CancelAllPush : " + e.toString() );
		}
	}
		
	//Besorgt sich die Registrierungs ID
	@SuppressWarnings("finally")
	public static final String GetRegistrationID( Context context, String szSenderID ) 
	{
		// Returns the ID saved by SetRegistrationID, or empty text when none is stored or reading
		// fails. The return inside finally also discards any exception.
		String szRegID = "";
		
		try
		{
			SharedPreferences 			settings = context.getSharedPreferences( "Pribero_PushRegID", 
																			     Context.MODE_PRIVATE );
			szRegID = settings.getString( "RegistrationID", "" );
		}
		catch( Exception e )
		{
			Log.e( "Unity", "Error PushUtil.GetRegistrationID : " + e.toString() );
		}
		finally
		{
			return szRegID;
		}
	}
	
	//IsActivated
	public static boolean IsActivated( Context context)
	{
		// Defaults to true, so pushes stay on until SetActive stores false, and also when reading
		// fails.
		boolean bActive = true;
		
		try
		{
			SharedPreferences settings = context.getSharedPreferences( "Pribero_PushActive", 
																       Context.MODE_PRIVATE);
			bActive = settings.getBoolean( "Active", true );
		}
		catch( Exception e )
		{
			Log.e( "Unity", "Error PushUtil.IsActivated : " + e.toString() );
		}
		
		return bActive;
	}
	
	//Ist die Applikation gestartet?
	@SuppressWarnings("deprecation")
	@SuppressLint("DefaultLocale")
	public static boolean IsRunning( Context context )
	{
		boolean bIsRunning = false;
		
		try
		{
			ActivityManager manager = (ActivityManager) context.getSystemService( Service.ACTIVITY_SERVICE );

			if ( manager != null )
			{
				// The app counts as running only when a task's base activity belongs to this
				// package and the pause flag is clear; the first matching task decides.
				List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks( Integer.MAX_VALUE );
		
				for ( ActivityManager.RunningTaskInfo task : tasks )
				{
					//Name auf Packagename prüfen
					if ( context.getPackageName().equalsIgnoreCase( task.baseActivity.getPackageName() ) )
					{
						if ( PushUtil.m_bIsPaused == false )
							bIsRunning = true;
						
						break;
					}
				}
			}
		}
		catch( Exception e )
		{
			Log.e( "Unity", "Error PushUtil.IsRunning : " + e.toString() );
		}
		
		return bIsRunning;
	}
	
	//Push Registrieren
	public static void RegisterPush(Context pContext, 
									String szKey,
									String szTitle,
						   		    String szMessage, 
						   			int nWaitSeconds,
						   			boolean bLocal ) 
	{
		//Nur Registrieren, wenn App nicht gestartet ist!
		if ( pContext != null &&
			 szMessage != null && 
			 szMessage.isEmpty() == false && 
			 IsRunning( pContext ) == false &&
			 IsActivated( pContext ) == true )
		{
			try
			{
				//Icon
				int nIcon = R.drawable.app_icon;// eigenes Icon für App
	
				//Große Icons
				Bitmap 	bmLagreIcon = null;
				
				//Icon setzen
				bmLagreIcon = BitmapFactory.decodeResource( pContext.getResources(), nIcon );
	
				//Uhrzeit und Datum
			    Calendar calendar = Calendar.getInstance();
			    calendar.clear();
			    // Example: nWaitSeconds 0 gives the current time. That time is the shown time and,
			    // cast to int, both the PendingIntent request code and the notification ID, so
			    // pushes posted at different moments do not replace each other.
			    calendar.setTimeInMillis(System.currentTimeMillis() + nWaitSeconds * 1000);
			    
			    //Exakte Zeit
			    long lSetTime = calendar.getTimeInMillis();
		
			    //Intent
			    Intent intent = new Intent( pContext, 
			    							UnityPlayerActivity.class );
			    // If the Unity activity is already on top, it receives these extras through
			    // onNewIntent. Otherwise any activities above it are cleared.
			    intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP );			    			    
			    intent.putExtra( "Push_Key", szKey );
			    intent.putExtra( "Push_Title", szTitle );
			    intent.putExtra( "Push_Message", szMessage );
			    // The local flag travels as the text True or False, not as a boolean extra.
			    intent.putExtra( "Push_IsLocal", bLocal ? "True" : "False" );
	
			    //Sendintent, one per notification so each keeps its own extras
			    PendingIntent sender = PendingIntent.getActivity( pContext, 
			    												  (int)lSetTime, 
			    												  intent, 
			    												  PendingIntent.FLAG_UPDATE_CURRENT );
	
			    //Notification
				NotificationCompat.Builder notBuilder = new NotificationCompat.Builder( pContext );
				notBuilder.setContentIntent( sender );
				notBuilder.setSmallIcon( nIcon ); //Icon
				notBuilder.setLargeIcon( bmLagreIcon ); //Icon
				notBuilder.setContentTitle( szTitle ); //Title
				notBuilder.setContentText( szMessage );
				notBuilder.setWhen( lSetTime );
				// Auto-cancel removes the notification once the user taps it.
				notBuilder.setAutoCancel( true );
				
				//Nacricht
				NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle( notBuilder );
				// The big-text style shows the full message when the notification is expanded.
				bigStyle.bigText( szMessage );
		
				Notification noti = notBuilder.build();
		
				//integer flag
			    noti.defaults |= Notification.DEFAULT_SOUND;
			    noti.defaults |= Notification.DEFAULT_VIBRATE;
			    
			    //Notificationmanager erstellen
				NotificationManager manager = (NotificationManager) pContext.getSystemService( Service.NOTIFICATION_SERVICE );
	
				// Without a notification service nothing is shown, but a local entry is still
				// removed below so that RestartAllPush will not re-arm it.
				if ( manager != null )
				{
					//Notification senden
					manager.notify( (int)lSetTime, noti );
				}
				
				//Lokalen Push löschen
				if ( bLocal &&
					 szKey != null )
					LocalPushMgr.DeleteLocalPush( pContext, 
												  szKey );	
			}
			catch( Exception e )
			{
				Log.e( "Unity", "Error PushUtil.RegisterPush : " + e.toString() );
			}
		}
	}
	
	//Setzen eines lokalen Pushes
	public static void ScheduleLocalPush( Context context,
			   							  String szTitle, 
			   							  String szMessage, 
			   							  long lWaitInMs,
			   							  String szKey,
			   							  boolean bSave )
	{
		try
		{
		    // lWaitInMs is an absolute wall-clock time in milliseconds, as RTC_WAKEUP expects, not
		    // a delay; AndroidPush adds the delay before calling.
		    AlarmManager alarmManager = (AlarmManager) context.getSystemService( Service.ALARM_SERVICE );
		    
			if ( alarmManager != null )
			{
				//Neuen Schlüssel generieren
				String szPushKey = String.format( "%d", lWaitInMs );
				
				// Without a caller key the time itself becomes the key, so 90000 gives the key
				// 90000, and two keyless pushes for the same moment share one entry.
				if ( szKey != null && szKey.length() > 0 )
					szPushKey = szKey;
				
			    // GCMBroadcastReceiver and GCMIntentService read these extras to recognise and
			    // show the local push. The request code is the time cast to int and is stored as
			    // the ID so CancelAllPush can rebuild the match. With flags 0, an existing
			    // matching PendingIntent keeps its old extras.
			    Intent intent = new Intent( context, GCMBroadcastReceiver.class );
			    intent.putExtra( "from", "Pribero_Local_Push" );
			    intent.putExtra( "title", szTitle );
			    intent.putExtra( "alert", szMessage );
			    intent.putExtra( "key", szPushKey );
			    
			    //Neuen Sender erstellen
				PendingIntent sender = PendingIntent.getBroadcast( context, 
																   (int) lWaitInMs, 
																   intent, 
																   0 );
				
				//Setzen des Pushes
				alarmManager.set( AlarmManager.RTC_WAKEUP, 
								  lWaitInMs,
								  sender );
				
				//Speichern des lokalen Push
				if ( bSave )
					LocalPushMgr.AddLocalPush( context, 
										   	   szPushKey, 
										   	   szTitle, 
										   	   szMessage, 
										   	   lWaitInMs, 
										   	   (int) lWaitInMs );
			}
		}
		catch( Exception e )
		{
			Log.e( "Unity", "Error PushUtil.ScheduleLocalPush : " + e.toString() );
		}
	}
	
	//SetActive
	public static void SetActive( Context context, boolean bActive )
	{
		try
		{
			SharedPreferences settings = context.getSharedPreferences( "Pribero_PushActive", 
																       Context.MODE_PRIVATE );
			SharedPreferences.Editor editor = settings.edit();
			// IsActivated reads this flag, and AndroidPush forces it to false when Play Services
			// are unavailable.
			editor.putBoolean( "Active", bActive );
			editor.commit();
		}
		catch( Exception e )
		{
			Log.e( "Unity", "Error PushUtil.SetActive : " + e.toString() );
		}
	}
	
	//Speichert die Registrierungs ID
	public static void SetRegistrationID( Context pContext, 
     								   	  String szRegID ) 
	{
		try
		{
			SharedPreferences 			settings = pContext.getSharedPreferences( "Pribero_PushRegID", 
																			      Context.MODE_PRIVATE );
			SharedPreferences.Editor editor = settings.edit();
			// GetRegistrationID reads this value back on later starts, which lets AndroidPush skip
			// GCM registration.
			editor.putString( "RegistrationID", szRegID );
			editor.commit();
		}
		catch( Exception e )
		{
			Log.e( "Unity", "Error PushUtil.SetRegistrationID : " + e.toString() );
		}
	}
}
