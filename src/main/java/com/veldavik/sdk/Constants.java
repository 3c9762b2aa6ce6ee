/*
 * Shared constants for the SDK: pieces of the server address and API paths, request and response
 * JSON keys, tracking keys and values, local file names, settings for the in-app message worker
 * thread, and activation bit flags. Implementing the interface or naming it directly gives access
 * to the same compile-time values.
 */
package com.veldavik.sdk;

public interface Constants {
	/**
	 * Also feeds CONFIG_FILENAME, so changing the version changes the name of the config file too.
	 */
	public final static String SDK_VERSION 							= "1.91";
	public final static String SDK_SERVER_URL						= "http://sdkiam-dev.example:8200";
	public final static String SDK_SERVER_API 						= "/api/v1/sdk/";
	public final static String SDK_API_GETIAM 						= "getIAM/";		
	public final static String SDK_API_GETCONFIG 					= "getConfig/";
	public final static String SDK_API_DISABLEACTION 				= "disableAction/";
	public final static String SDK_API_ENABLEACTION 				= "enableAction/";
	
	public final static String SDK_REQUEST_KEY_TZ 					= "tz";
	public final static String SDK_REQUEST_KEY_LANG 				= "lang";
	public final static String SDK_REQUEST_KEY_COUNTRY 				= "country";
	public final static String SDK_REQUEST_KEY_APP_V 				= "app_v";
	public final static String SDK_REQUEST_KEY_SDK_V 				= "sdk_v";
	public final static String SDK_REQUEST_KEY_PKG					= "pkg";
	
	/**
	 * SDK_REQUEST_KEY_SDK_V and TRACK_WITH_SDK_VERSION_KEY_SDK both hold "sdk_v", so a request and
	 * a tracked event carry the SDK version under the same key.
	 */
	public final static String SDK_USER_ID							= "user_id";
	
	public final static String SDK_RESPONSE_KEY_RESCODE				= "response";
	public final static String SDK_RESPONSE_KEY_MESSAGE				= "message";
	/**
	 * Key of the message array inside an IAM response; IAMHandler reads and rewrites this array.
	 */
	public final static String SDK_RESPONSE_KEY_IAM_MSGS			= "msgs";
	/**
	 * IAMHandler matches messages on this field, ignoring case, both to avoid duplicates and to
	 * find the message to disable.
	 */
	public final static String SDK_RESPONSE_KEY_MSG_SERIAL			= "msg_serial";	
	public final static String SDK_RESPONSE_KEY_RESULT				= "result";	
	
	public final static String TRACK_ATTRIBUTION_SWAY_CAMPAIGN		= "softlaunch";
	public final static String TRACK_KEY_REVENUE 					= "revenue";
	public final static String TRACK_KEY_EVENT 						= "event";
	public final static String TRACK_KEY_SCREENNAME							= "screenName";
	public final static String TRACK_VALUE_SCREEN							= "Screen";
	public final static String TRACK_KEY_POSTBACK					= "postBack";
	public final static String TRACK_KEY_ENCODE_CUSTOMEVENT			= "_encode";
	public final static String TRACK_KEY_ENCODE_IDENTIFIER			= "_encode_ids";
	public final static String TRACK_WITH_SDK_VERSION_EVENTNAME		= "AppStart";
	public final static String TRACK_WITH_SDK_VERSION_EVENTNAME2	= "app_start";
	public final static String TRACK_KEY_TIMEDEVENT_INTERVAL		= "intervalSec";
	public final static String TRACK_WITH_SDK_VERSION_KEY_SDK		= "sdk_v";
	public final static String TRACK_WITH_SDK_VERSION_KEY_PLUGIN	= "plugin_v";
	public final static String TRACK_DISABLE								= "sdk_disabled";
	public final static String TRACK_ENABLE									= "sdk_enabled";
	
	/**
	 * With SDK_VERSION at "1.91" this evaluates to "saanalytics_1.91".
	 */
	public final static String CONFIG_FILENAME						= "saanalytics_" + SDK_VERSION;
	public final static String CONFIG_ACTIVATE_KEY					= "activate";
	public final static String RESERVED_KEY_IDENTIFIER				= "customer_id";
	public final static String FILE_IDENTIFIERS 					= ".identifiers";
	public final static String FILE_EVENTFILTER						= ".eventFilter";
	public final static String FILE_TIMED_EVENT_NAMES				= ".timedEventNames";
	public final static String FILE_TIMED_EVENT_PREFIX				= ".timedEvent_";	

	/**
	 * IAMHandler.getInstance passes this name and the priority below to its HandlerThread
	 * constructor.
	 */
	public final static String IAM_THREAD_NAME						="IAMHandler";
	public final static int IAM_THREAD_PRIORITY						=Thread.MIN_PRIORITY;
	
	/**
	 * Each flag is a separate bit (1, 2, 4), so flags can be ORed into one mask; 0x0005, for
	 * example, sets both ADJUST and IAM.
	 */
	public final static int ACTIVATE_BIT_FOR_IAM					=0x0004;
	public final static int ACTIVATE_BIT_FOR_ADJUST					=0x0001;
	public final static int ACTIVATE_BIT_FOR_LOCALYTICS				=0x0002;

}
