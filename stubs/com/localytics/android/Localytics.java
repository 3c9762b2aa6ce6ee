/*
 * Nothing is kept or sent: upload, sessions and push registration do no more than their log line,
 * and no attributes or customer values are recorded.
 */
package com.localytics.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Localytics SDK (it is not served): each call logs its name and arguments under
 * the tag "Localytics", so runs and tests can read what reached it.
 */
public final class Localytics {
	private static void log(String call) {
		Log.i("Localytics", call);
	}

	public static void integrate(Context context) {
		log("integrate(" + context.getPackageName() + ")");
	}

	public static void setLoggingEnabled(boolean enabled) {
		log("setLoggingEnabled(" + enabled + ")");
	}

	public static void setSessionTimeoutInterval(long seconds) {
		log("setSessionTimeoutInterval(" + seconds + ")");
	}

	public static void setPushDisabled(boolean disabled) {
		log("setPushDisabled(" + disabled + ")");
	}

	public static void registerPush(String senderId) {
		log("registerPush(" + senderId + ")");
	}

	public static void openSession() {
		log("openSession()");
	}

	public static void closeSession() {
		log("closeSession()");
	}

	public static void upload() {
		log("upload()");
	}

	public static void tagScreen(String screen) {
		log("tagScreen(" + screen + ")");
	}

	public static void tagEvent(String event) {
		log("tagEvent(" + event + ")");
	}

	public static void tagEvent(String event, Map<String, String> attributes) {
		log("tagEvent(" + event + ", " + attributes + ")");
	}

	public static void tagEvent(String event, Map<String, String> attributes, long customerValueIncrease) {
		log("tagEvent(" + event + ", " + attributes + ", " + customerValueIncrease + ")");
	}

	public static void setCustomerId(String customerId) {
		log("setCustomerId(" + customerId + ")");
	}

	public static void setIdentifier(String key, String value) {
		log("setIdentifier(" + key + ", " + value + ")");
	}

	public static void dismissCurrentInAppMessage() {
		log("dismissCurrentInAppMessage()");
	}

	public static void clearInAppMessageDisplayActivity() {
		log("clearInAppMessageDisplayActivity()");
	}
}
