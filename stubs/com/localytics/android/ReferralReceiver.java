package com.localytics.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for Localytics' install referrer receiver (the SDK is not served): it logs the referrer
 * under the tag "Localytics".
 */
public class ReferralReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("Localytics", "ReferralReceiver.onReceive(" + intent.getStringExtra("referrer") + ")");
	}
}
