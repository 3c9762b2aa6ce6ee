package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

/**
 * Stand-in for Google Cloud Messaging's client (Google's servers are not here). register makes the
 * registration ID from the app's package and the sender instead of asking the server.
 */
public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

	private final Context m_Context;

	private GoogleCloudMessaging(Context context) {
		m_Context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty())
			throw new IOException("INVALID_SENDER");
		return "APA91" + Integer.toHexString((m_Context.getPackageName() + ":" + senderIds[0]).hashCode());
	}

	/** A GCM intent's message type, or null for an intent that GCM did not send. */
	public String getMessageType(Intent intent) {
		if (intent == null || !RECEIVE_ACTION.equals(intent.getAction()))
			return null;
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
