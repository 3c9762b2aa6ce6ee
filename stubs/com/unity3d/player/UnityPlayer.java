package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's player (the engine is not here). It holds the activity that the plug-ins
 * use and logs each message sent to a GameObject under the tag "Unity", so runs and tests can read
 * what reached Unity.
 */
public class UnityPlayer {
	public static Activity currentActivity = null;

	public static void UnitySendMessage(String szObject, String szMethod, String szMessage) {
		Log.i("Unity", szObject + "." + szMethod + ": " + szMessage);
	}
}
