/*
 * Checks AndroidUtil's answers about the running game: storage paths, version code and name,
 * launch-intent extras flattened into key and value lines, and network type. The second test
 * covers removed storage, no connected network, an intent without extras, and no current activity.
 * With no current activity, the version name falls back to 1.0.0 and the network state to an empty
 * string.
 */
package com.pribero.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilTest {
	private final AndroidUtil util = new AndroidUtil();

	/**
	 * Builds a NetworkInfo of the given type, either fully connected or disconnected in both its
	 * detailed and coarse state.
	 */
	private static NetworkInfo network(int type, boolean connected) {
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	@Test
	public void answersFromTheDevice() {
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), UnityPlayerActivity.class).putExtra("Push_Key", "daily");
		// The activity is launched with a Push_Key extra so GetExtras has one pair to report.
		UnityPlayerActivity unity = Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup().get();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		assertEquals(unity.getExternalFilesDir(null).getAbsolutePath(), util.GetExternalStoragePath());
		assertEquals(unity.getFilesDir().getAbsolutePath(), util.GetInternalStoragePath());
		assertEquals("7", util.GetVersionCode());
		assertEquals("1.2.0", util.GetVersionName());
		// Each key and each value is followed by a newline, so one pair gives "Push_Key\ndaily\n".
		assertEquals("Push_Key\ndaily\n", util.GetExtras());

		ConnectivityManager cm = (ConnectivityManager) unity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, true));
		// Mobile disconnected and Wi-Fi connected give WIFI; once mobile is connected too, MOBILE
		// is reported.
		assertEquals("WIFI", util.GetNetworkState());
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, true));
		assertEquals("MOBILE", util.GetNetworkState());
	}

	@Test
	public void noNetworkNoStorageNoActivity() {
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ConnectivityManager cm = (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null mobile entry and a disconnected Wi-Fi entry give DISCONNECTED.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
		assertEquals("DISCONNECTED", util.GetNetworkState());
		// Removed external storage yields an empty path, and no extras yield an empty string.
		assertEquals("", util.GetExternalStoragePath());
		assertEquals("", util.GetExtras());

		// With the static current activity cleared, AndroidUtil has no activity to ask, so it
		// returns its fallbacks.
		UnityPlayer.currentActivity = null;
		assertEquals("1.0.0", util.GetVersionName());
		assertEquals("", util.GetNetworkState());
	}
}
