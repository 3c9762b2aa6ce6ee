/*
 * Persists scheduled local pushes in a private SharedPreferences file, one entry per push key, so
 * they can be cancelled or re-armed later. Each value is a tab-separated line holding the title,
 * the message, the alarm time in milliseconds and the PendingIntent request code. Readers accept
 * only lines that split into exactly four fields.
 */
package com.pribero.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class LocalPushMgr
{
	//Name des ConfigFiles
	private static String PUSH_PREFS_NAME = "Pribero_LocalPush";

	//AddLocalPush
	public static boolean AddLocalPush( Context context, String szKey, String szTitle, String szMessage, long time, int nID )
	{
		try
		{
			SharedPreferences 			settings = context.getSharedPreferences( PUSH_PREFS_NAME, 
																			     Context.MODE_PRIVATE );
			SharedPreferences.Editor 	editor = settings.edit();
			
			// Example: title Hi, message Back, time 90000 and ID 90000 are stored as Hi, Back,
			// 90000, 90000 joined by tabs. A tab inside the title or message adds a field, so
			// readers later skip that entry. A second push with the same key replaces the first.
			editor.putString( szKey, 
							  String.format( "%s\t%s\t%d\t%d", 
					  				         szTitle,
					  				         szMessage,
					  				         time,
					  				         nID ) );

			editor.commit();
		}
		catch( Exception e )
		{
			Log.e( "Unity", "Error LocalPushMgr.AddLocalPush : " + e.toString() );
		}
		
		// The result is true whether or not the write succeeded.
		return true;
	}
	
	//DeleteAllLocalPush
	public static void DeleteAll( Context context )
	{
		try
		{
			SharedPreferences 			settings = context.getSharedPreferences( PUSH_PREFS_NAME, 
																			     Context.MODE_PRIVATE );
			SharedPreferences.Editor 	editor = settings.edit();
			
			//Alle Pushes löschen
			for( Entry<String, ?> element : settings.getAll().entrySet() )
			{	
				// Removing every key leaves the file empty, and commit writes synchronously.
				editor.remove( element.getKey() );
			}
			
			editor.commit();				
		}
		catch( Exception e )
		{
			Log.e( "Unity", "Error LocalPushMgr.DeleteAll : " + e.toString() );
		}
	}
	
	//DeleteLocalPush
	public static void DeleteLocalPush( Context context, String szKey )
	{
		try
		{
			SharedPreferences 			settings = context.getSharedPreferences( PUSH_PREFS_NAME, 
																			     Context.MODE_PRIVATE );
			SharedPreferences.Editor 	editor = settings.edit();
			
			//Liste mit Pushes bekommen
			Set<? extends Map.Entry<String, ?>> pList = settings.getAll().entrySet();
			
			for( Entry<String, ?> element : pList )
			{	
				// Scans for the exact key, removes and commits it, then returns at once; a missing
				// key causes no write.
				if ( szKey.equals( element.getKey() ) )
				{
					editor.remove( element.getKey() );
					editor.commit();
					return;
				}
			}				
		}
		catch( Exception e )
		{
			Log.e( "Unity", "Error LocalPushMgr.DeleteLocalPush : " + e.toString() );
		}
	}
	
	//GetLocalPushList
	public static Map<String, ?> GetLocalPushList( Context context )
	{
		//Settings
		SharedPreferences pSettings = context.getSharedPreferences( PUSH_PREFS_NAME, Context.MODE_PRIVATE);
		
		if ( pSettings != null )
		{
			return pSettings.getAll();
		}
		
		return null;
	}
	
	//Wiederstarten jeden Push
	public static void RestartAllPush( Context context )
	{
		//Settings
		SharedPreferences pSettings = context.getSharedPreferences( PUSH_PREFS_NAME, Context.MODE_PRIVATE);				
		String[] pSplitString = null;
		
		if ( pSettings != null )
		{
			//Aktuelle Systemzeit bekommen
			long currentTime = System.currentTimeMillis();
			long lAlarmTime = 0;
			
			// Each stored entry is re-armed with bSave false, because it is already in the file.
			for (Map.Entry<String,?> entry : pSettings.getAll().entrySet())
			{			
				pSplitString = entry.getValue().toString().split("\t");
				
				//Gültiger Eintrag?
				if ( 4 == pSplitString.length )
				{
					// Field 2 holds the absolute alarm time. Entries whose time has passed are
					// kept in the file but not re-armed.
					lAlarmTime =  Long.parseLong( pSplitString[2] );

					//Zeit über Systemzeit ?
					if ( currentTime < lAlarmTime )
					{
						//Push setzen
						PushUtil.ScheduleLocalPush( context, 
												   	pSplitString[0],
												   	pSplitString[1],
												   	lAlarmTime,
												   	entry.getKey(), 
												   	false );
					}
				}
			}
		}
	}
}
