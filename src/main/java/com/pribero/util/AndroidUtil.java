/*
 * Answers queries from the Unity side about the running activity: app-specific storage
 * directories, the package version code and name, the launch intent extras and the connected
 * network type. Each method reads UnityPlayer.currentActivity afresh and keeps no state, so calls
 * can come in any order. When something is absent or fails, the result is an empty string rather
 * than null, except the version name, which falls back to "1.0.0". Most methods also catch
 * exceptions and log them under the Unity tag.
 */
package com.pribero.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AndroidUtil
{
	/**
	 * Returns the app's own external directory only when storage is mounted writable and every
	 * step from activity to directory is non-null; otherwise it returns the empty string.
	 */
	public final String GetExternalStoragePath( )
	{
		String state = Environment.getExternalStorageState();

		if ( Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) )
		{
			if( UnityPlayer.currentActivity != null && UnityPlayer.currentActivity.getApplicationContext() != null && UnityPlayer.currentActivity.getApplicationContext().getExternalFilesDir(null) != null)
				return UnityPlayer.currentActivity.getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
		}

		return "";
	}
	
	/**
	 * Uses the same null-guarded chain as the external path, but internal storage needs no mount
	 * check.
	 */
	public final String GetInternalStoragePath ( )
	{
		if( UnityPlayer.currentActivity != null && UnityPlayer.currentActivity.getApplicationContext() != null && UnityPlayer.currentActivity.getApplicationContext().getFilesDir() != null)
			return UnityPlayer.currentActivity.getApplicationContext().getFilesDir().getAbsolutePath();

		return "";
	}
	
	/**
	 * The numeric code is returned as text, so a version code of 42 comes back as "42"; a missing
	 * activity or failed lookup gives "".
	 */
	public final String GetVersionCode ( )
	{
		try
		{
			if( UnityPlayer.currentActivity != null )
			{
				PackageInfo activityInfo	= UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
				
				if ( activityInfo != null )
				{
					return String.valueOf( activityInfo.versionCode );
				}
			}
		}
		catch( Exception e )
		{
			Log.e ("Unity","Error AndroidUtil.GetVersion : " + e.toString() );
		}
		
		return "";
	}
	
	public final String GetVersionName ( )
	{
		try
		{
			if( UnityPlayer.currentActivity != null )
			{
				PackageInfo activityInfo	= UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);

				if ( activityInfo != null )
				{
					return activityInfo.versionName;
				}
			}
		}
		catch( Exception e )
		{
			Log.e ("Unity","Error AndroidUtil.GetVersion : " + e.toString() );
		}
		
		// Unlike the version code, a failed lookup yields this default rather than an empty
		// string.
		return "1.0.0";
	}
	
	public final String GetExtras( )
	{
		try
		{
			if ( UnityPlayer.currentActivity != null )
			{
				Intent oIntent	= UnityPlayer.currentActivity.getIntent();
			
				if ( oIntent != null )
				{
					Bundle oExtra	= oIntent.getExtras();
				
					if ( oExtra != null )
					{
						// Extras "id"=7 and "mode"="test" give "id\n7\nmode\ntest\n", in whatever
						// order keySet yields; a missing activity, intent or bundle gives "".
						String strBundles	= "";
					
						// Each extra is written as its key line followed by its value line
						for ( String strKey : oExtra.keySet() )
						{
							Object oValue	= oExtra.get( strKey );

							strBundles	+= strKey;
							strBundles	+= "\n";
							strBundles	+= oValue.toString();
							strBundles	+= "\n";
						}
				
						return strBundles;
					}
				}
			}
		}
		catch( Exception e )
		{
			Log.e ("Unity","Error AndroidUtil.GetExtras : " + e.toString() );
		}
		
		return "";
	}
	
	
	/**
	 * Mobile is checked before Wi-Fi, so a device connected on both reports "MOBILE".
	 * "DISCONNECTED" means the activity exists but neither network is connected, while "" means
	 * there is no activity or an exception was thrown.
	 */
	public final String GetNetworkState ( )
	{
		try
		{
			if ( UnityPlayer.currentActivity != null )
			{
				ConnectivityManager cm = (ConnectivityManager)UnityPlayer.currentActivity.getApplicationContext().getSystemService( Context.CONNECTIVITY_SERVICE );

				NetworkInfo mobileNetworkInfo	= cm.getNetworkInfo( ConnectivityManager.TYPE_MOBILE );
				NetworkInfo wifiNetworkInfo		= cm.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
			
				if ( mobileNetworkInfo != null && mobileNetworkInfo.isConnected() )
				{
					return "MOBILE";
				}
				else if ( wifiNetworkInfo != null && wifiNetworkInfo.isConnected() )
				{
					return "WIFI";
				}
				else
				{
					return "DISCONNECTED";
				}
			}
		}
		catch( Exception e )
		{
			Log.e ("Unity","Error AndroidUtil.GetNetworkState : " + e.toString() );
		}

		return "";
	}
}
