/*
 * Forwards each received broadcast unchanged to two library referrer receivers in turn, so one
 * registered receiver serves both.
 */
package com.veldavik.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.localytics.android.ReferralReceiver;

public class SwayReferReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
        // A fresh receiver is built for each broadcast, and it handles the intent before the
        // second receiver sees the same intent.
        AdjustReferrerReceiver adjustReferrerReceiver = new AdjustReferrerReceiver(); 
        adjustReferrerReceiver.onReceive(context, intent);
        
        ReferralReceiver localyticsReceiver = new ReferralReceiver(); 
        localyticsReceiver.onReceive(context, intent);
    }
}
