package com.veldavik.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.Reflection;
import com.localytics.android.Localytics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class Analytics implements SDKServer.Callback {

	public static final String TAG = "AnalyticsNative";

	private static Analytics instance = null;

	private static Context s_appContext;
	private static Context s_activityContext;
	private static boolean isQC = false;
	private static boolean isDebug = true;
	private static boolean bLogLocalytics = true;
	private static String s_appToken = "";
	private static String s_defaultTracker = "";
	private static String s_localyticsAppKey = "";
	private static LogLevel s_logLevel = LogLevel.DEBUG;
	private static String s_environment = "sandbox";
	private static String s_pushId = "";
	private static boolean s_pushEnable = false;
	private static String s_packageName = "";
	// Bit flags: 1 = Adjust, 2 = Localytics, 4 = IAM
	private static int s_iCfg = 3;

	private static Set<String> s_timedEvent = new HashSet<String>();
	private static EventFilter s_eventFilter = new EventFilter();
	private static Map<String, String> s_identifiers = new HashMap<String, String>();
	
	private static Map<String, String> postBackMap;
	public static String attributionFromSoftLaunch;
	public static String androidId;
	public static String playAdId;
	public static String str_formatMSG;
	public static String s_serverURL;

	public static boolean isValid = false;

	protected SDKServer mSDKServer;

	@Override
	public void onSDKServerGetConfigResponsed(final int iCfg) {

		LogD("callback onSDKServerGetConfigResponsed invoked!");

		// Config flags from the server go through setConfig exactly like local changes.
		setConfig(iCfg, s_activityContext);
	}

	@Override
	public void onSDKServerGetIAMResponsed(final JSONObject iamData) {

		LogD("callback onSDKServerGetIAMResponsed invoked!");

		IAMHandler.getInstance().setIAM(iamData);
	}

	@Override
	public void onSDKServerFailed(final Exception e) {

		LogE("callback onSDKServerFailed invoked!", e);
	}

	/**
	 * Debug output is suppressed in QC mode and when SAEnvironment is production.
	 */
	protected static void LogD(final String msg) {

		if ( ! isQC && isDebug ) {

			Log.d(TAG, msg);
		}
	}

	protected static void LogE(final String msg, final Exception e) {

		Log.e(TAG, msg, e);
	}

	protected static void LogQC(final String msg) {

		if ( isQC ) {

			Log.d(TAG, msg);
		}
	}

	private static Boolean deleteFile(final String fileName) {

		return s_appContext.deleteFile(fileName);
	}

	/**
	 * Bit 1 is Adjust and bit 2 Localytics; the didUse forms test a previous config, the doesUse
	 * forms the current s_iCfg. With 3 both are on and IAM is off.
	 */
	private static boolean didUseAdjust(final int iCfg) {

		return (iCfg & Constants.ACTIVATE_BIT_FOR_ADJUST) > 0;
	}

	private static boolean didUseLocalytics(final int iCfg) {

		return (iCfg & Constants.ACTIVATE_BIT_FOR_LOCALYTICS) > 0;
	}

	private static boolean doesUseAdjust() {

		return (s_iCfg & Constants.ACTIVATE_BIT_FOR_ADJUST) > 0;
	}

	private static boolean doesUseLocalytics() {

		return (s_iCfg & Constants.ACTIVATE_BIT_FOR_LOCALYTICS) > 0;
	}

	private static boolean doesUseIAM() {

		return (s_iCfg & Constants.ACTIVATE_BIT_FOR_IAM) > 0;
	}

	/**
	 * URL encoding turns slashes into %2F, e.g. "a/b" becomes ".timedEvent_a%2Fb", so each name
	 * maps to a single plain file name. Returns null only if UTF-8 encoding fails.
	 */
	private static String timedEventFileName(final String name) {

		// Because the name is intended to be used as a file name, we want to get rid of any
		// slashes ("/"), so we URLEncode it.
		String encodedName = null;
		try {

			encodedName = Constants.FILE_TIMED_EVENT_PREFIX + URLEncoder.encode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {

			LogE("TimedEvent FileName has UnsupportedEncodingException", e);
		}
		return encodedName;
	}

	/**
	 * Returns null when the file is missing, unreadable or holds neither type. A TimedEventInfo is
	 * wrapped in a new TimedEvent; if that throws, the file and its name are removed so later
	 * lookups stop failing on it.
	 */
	private static TimedEvent ReadTimedEvent(final String eventName) {

        TimedEvent ret = null;
        Object ob = readObjectFromFile(Analytics.timedEventFileName(eventName));
		try {

            ret = (TimedEvent) ob;
		} catch (ClassCastException cce) {

			try {

			    LogD("TimedEvent backward-compatibility code");
				ret = new TimedEvent((TimedEventInfo) ob);
			} catch (Exception e) {

				LogD("TimedEvent backward-compatibility error occured, so the file removed. ");
				if (deleteFile(timedEventFileName(eventName))) {

					s_timedEvent.remove(eventName);
					writeObjectToFile(Constants.FILE_TIMED_EVENT_NAMES, s_timedEvent);
				}
			}
		}

		return ret;
	}

	/**
	 * Replaces the whole file. Failures are only logged and never reach the caller, so the
	 * in-memory state and the file can differ afterwards.
	 */
	private static void writeObjectToFile(final String fileName, final Object object) {

		ObjectOutputStream objectOutput;
		try {

			FileOutputStream fileOutput = s_appContext.openFileOutput(fileName, Context.MODE_PRIVATE);
			BufferedOutputStream bufferedOutput = new BufferedOutputStream(fileOutput);
			objectOutput = new ObjectOutputStream(bufferedOutput);
			try {

				objectOutput.writeObject(object);
			} catch (NotSerializableException nse) {

				LogE("Failed to serialize Object", nse);
			} finally {

				objectOutput.close();
			}
		} catch (Exception e) {

			LogE("Failed to write Object to file " + fileName, e);
		}
	}

	/**
	 * Returns null for a missing file and for any read or deserialization failure, so every caller
	 * must handle null.
	 */
	private static Object readObjectFromFile(final String fileName) {

		ObjectInputStream objectInput;
		try {

			FileInputStream fileInput = s_appContext.openFileInput(fileName);
			BufferedInputStream bufferedInput = new BufferedInputStream(fileInput);
			try {

				objectInput = new ObjectInputStream(bufferedInput);
			} catch (IOException e) {

				fileInput.close();
				throw e;
			}
			try {

				return objectInput.readObject();

			} catch (ClassNotFoundException cnfe) {

				LogE("Failed to find Object", cnfe);
			} catch (IOException ioe) {

				LogE("Failed to read Object", ioe);
			} catch (ClassCastException cce) {

				LogE("Failed to cast Object object", cce);
			} finally {

				objectInput.close();
			}

		} catch (FileNotFoundException e) {

			LogD("'" + fileName + "' file not found");
		} catch (Exception e) {

			LogE("Failed to read " + fileName + " file", e);
		}

		return null;
	}

	/**
	 * Works on a copy, so the caller's map is never modified. A null map yields an empty map.
	 */
	protected static Map<String, String> preProcessingWithMap(final Map<String, String> list, final String filedName) {

		Map<String, String> resultMap = new HashMap<String, String>();
		if (list != null) {

			resultMap.putAll(list);
			if (resultMap.containsKey(filedName)) {

				// The value under filedName is a comma-separated list of other keys whose values
				// get URL-encoded. For {"_encode": "title, url", "title": "a b"}, title becomes
				// "a+b"; listed names that are absent are skipped, and the list key itself stays
				// in the result.
				String[] valueNameList = resultMap.get(filedName).split(",");
				for (int index = 0; index < valueNameList.length; index++) {

					String name = valueNameList[index].trim();
					if (resultMap.containsKey(name)) {

						String value = "";
						try {
							value = URLEncoder.encode(resultMap.get(name), "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						resultMap.remove(name);
						resultMap.put(name, value);
					}
				}
			}
		}
		return resultMap;
	}

	/**
	 * Sets the filter for Analytics events, allowing or preventing any
	 * subsequent events tagged with the listed names from being sent.
     *
	 * @param list is a list of names of the events to be filtered.
	 * @param bWhiteList indicates whether the specified event names are included in the whitelist (true)
	 *            or in the blacklist (false).
	 */
    public static void setFilter(Set<String> list, boolean bWhiteList) {
        LogD("setFilter invoked! list:" + list + " bWhiteList:" + bWhiteList);

		if ( list != null ) {

			s_eventFilter.setFilter(list, bWhiteList);
			writeObjectToFile(Constants.FILE_EVENTFILTER, s_eventFilter);
		}
	}

    /**
     * This method should be called in the onCreate() method of your main activity.
     *
     * @param context Any Android context object. It can be the main activity.
     */
    public static void onActivityCreate(final Context context) {
        LogD("onActivityCreate invoked!");

        // Only the first context is kept; later calls do not replace it.
        if (s_activityContext == null) {

            s_activityContext = context;
        }

        // One Analytics instance and SDKServer per process; the server's handler uses the activity
        // context's main looper.
        if (instance == null) {

            instance = new Analytics();
            instance.mSDKServer = new SDKServer(new Handler(s_activityContext.getMainLooper()), instance);
            instance.mSDKServer.start();
            instance.mSDKServer.prepareHandler();
        }

        registerPush();
	}

    /**
     * Checks whether the SAEnvironment setting in the manifest matches the given flag
     * and stores the result in isValid.
     *
     * @param isSandBox true if the sandbox environment is expected.
     */
    public static void validateSetting(final boolean isSandBox) {

        // A missing or unrecognized SAEnvironment counts as sandbox. isValid ends true only when
        // the app context and manifest bundle exist and isSandBox matches, e.g. "production" with
        // isSandBox false.
        boolean check = true;

        if (s_appContext != null) {

            Bundle bundle = Util.getApplicationBundle(s_appContext);
            if (bundle != null) {

                String environment = bundle.getString("SAEnvironment");

                if (environment != null) {

                    if ( environment.equalsIgnoreCase("production") ) {

                        check = false;
                    } else if (environment.equalsIgnoreCase("sandbox")) {

                        check = true;
                    }
                }

                if ( isSandBox == check ) {

                    isValid = true;

                    return;
                }
            }
        }

        isValid = false;
    }

    /**
	 * This method returns the state of Android Manifest setting.
	 *
	 * @param isSandBox true if the sandbox environment is expected.
	 * @return true if setting is valid, or false
	 */
	public static boolean validate_setting(final boolean isSandBox)
	{
        validateSetting(isSandBox);

        return isValid;
	}

    /**
     * This method should be called in the onCreate() method of <application>
     *
     * @param context Any Android context object. It can be application.
     */
    public static void onAppCreate(final Context context) {

        Log.i(TAG, "Version=" + getSDKVersion());
		LogD("onAppCreate invoked!" + context);

        // Only the first call stores the context, loads the saved config over the default 3
        // (Adjust and Localytics) and sets up IAMHandler. Later calls, such as the one from
        // setConfig, reread the manifest and reinitialize the enabled SDKs.
        if (s_appContext == null) {
            s_appContext = context;

			s_packageName = s_appContext.getPackageName();

			SharedPreferences prefs = s_appContext.getSharedPreferences(Constants.CONFIG_FILENAME, Context.MODE_PRIVATE);
			s_iCfg = prefs.getInt(Constants.CONFIG_ACTIVATE_KEY, s_iCfg);
			LogD("onAppCreate s_iCfg loaded as " + s_iCfg);

			IAMHandler.setContext(s_appContext);
        }

        Bundle bundle = Util.getApplicationBundle(s_appContext);
        if (bundle != null) {

            String appToken = bundle.getString("SAAppToken");
            String defaultTracker = bundle.getString("SADefaultTracker");
			String localyticsAppKey = bundle.getString("LOCALYTICS_APP_KEY");
			String environment = bundle.getString("SAEnvironment");
			String logLevel = bundle.getString("SALogLevel");
			String pushId = bundle.getString("SAPushID");
			boolean pushEnable = bundle.getBoolean("SAPushEnable", false);

			if (appToken != null) {
                s_appToken = appToken;
            }

            if (defaultTracker != null) {
                s_defaultTracker = defaultTracker;
            }

			if (localyticsAppKey != null) {

				s_localyticsAppKey = localyticsAppKey;
			}

			// An unrecognized SALogLevel keeps the previous level, DEBUG by default.
			if (logLevel != null) {

				if (logLevel.equalsIgnoreCase("verbose")) {

					s_logLevel = LogLevel.VERBOSE;
				} else if (logLevel.equalsIgnoreCase("debug")) {

					s_logLevel = LogLevel.DEBUG;
				} else if (logLevel.equalsIgnoreCase("info")) {

					s_logLevel = LogLevel.INFO;
				} else if (logLevel.equalsIgnoreCase("warn")) {

					s_logLevel = LogLevel.WARN;
				} else if (logLevel.equalsIgnoreCase("error")) {

					s_logLevel = LogLevel.ERROR;
				} else if (logLevel.equalsIgnoreCase("assert")) {

					s_logLevel = LogLevel.ASSERT;
				}
			}

			// Any other SAEnvironment value keeps the previous setting, which is sandbox with
			// debug logging by default.
			if (environment != null) {

				if (environment.equalsIgnoreCase("production")) {

					isDebug = false;
					s_environment = "production";
				} else if (environment.equalsIgnoreCase("sandbox")) {

					isDebug = true;
					s_environment = "sandbox";
				}
			}

			if (pushId != null) {

				s_pushId = pushId;
			}

			// Set on every call; a missing SAPushEnable turns push off.
			s_pushEnable = pushEnable;
        }

		// Built once per process, so later onAppCreate calls do not reread the postBack entries.
		if (postBackMap == null && bundle != null) {

			int numberCount = bundle.getInt("SAPBCount");
			postBackMap = new HashMap<String, String>();

			// Keys run from postBack1 to postBackN. With SAPBCount 3 the map holds postBack1 to
			// postBack3; a missing count reads as 0 and leaves the map empty.
			for (int index = 1; index < (numberCount + 1); index++) {
				postBackMap.put(Constants.TRACK_KEY_POSTBACK + Integer.toString(index), bundle.getString("SAPBEvent" + Integer.toString(index)));
			}
		}

        if (doesUseAdjust()) {

            AdjustConfig config = new AdjustConfig(s_appContext, s_appToken, s_environment);

			config.setLogLevel(s_logLevel);

			Adjust.onCreate(config);
        }

		if (doesUseLocalytics()) {

			// Only log in debug mode outside of QC
			Localytics.setLoggingEnabled(bLogLocalytics && isDebug && !isQC);

			// Integrate Localytics SDK
			Localytics.integrate(s_appContext);

			// Customize the session timeout interval
			long SESSION_TIMEOUT_INTERVAL = 60 * 15;
			// 60 * 15 = 900 seconds, a 15 minute session timeout.
			Localytics.setSessionTimeoutInterval(SESSION_TIMEOUT_INTERVAL);

			Localytics.setPushDisabled( ! s_pushEnable );
		}
	}

	/**
	 * This method should be called in the onResume() method of any Activity
	 * that you're tracking.
	 *
	 * @param context Any Android context object. It can be the activity.
	 */
	public static void onResume(final Context context) {
		LogD("onResume invoked! " + context);

		if (s_activityContext == null) {

			s_activityContext = context;
		}

		EventFilter filter = (EventFilter)readObjectFromFile(Constants.FILE_EVENTFILTER);
		s_eventFilter.setFilter(filter);

		// Clearing first makes the in-memory identifiers match the last saved file, or be empty
		// when there is none.
		s_identifiers.clear();
		HashMap<String, String> identifiers = (HashMap<String, String>)readObjectFromFile(Constants.FILE_IDENTIFIERS);
		if (identifiers != null) {

			s_identifiers.putAll(identifiers);
		}

		if (doesUseAdjust()) {

			Adjust.onResume();
		}

		if (doesUseLocalytics()) {

			// Open a session
			Localytics.openSession();

			// Upload data to the Localytics dashboard
			Localytics.upload();
		}

		// Without a names file the current in-memory set is kept.
		Set<String> timedEvent = (Set<String>)readObjectFromFile(Constants.FILE_TIMED_EVENT_NAMES);
		if (timedEvent != null) {

			s_timedEvent = timedEvent;
		}

		// A copy, as ReadTimedEvent drops the name of an unreadable event from s_timedEvent.
		for (String eventName : new HashSet<String>(s_timedEvent)) {

			// A timed event is written back only when its onResume returns true.
			TimedEvent ev = Analytics.ReadTimedEvent(eventName);
			if ((ev != null) && ev.onResume()) {

				writeObjectToFile(Analytics.timedEventFileName(ev.getEventName()), ev);
			}
		}
	}

	/**
	 * This method should be called in the onPause() method of any Activity that you're
	 * tracking.
	 *
	 * @param context Any Android context object. It can be the activity.
	 */
	public static void onPause(final Context context) {

		LogD("onPause invoked! " + context);

		for (String eventName : new HashSet<String>(s_timedEvent)) {

			TimedEvent ev = Analytics.ReadTimedEvent(eventName);
			// A timed event is written back only when its onPause returns true.
			if ((ev != null) && ev.onPause()) {

				writeObjectToFile(Analytics.timedEventFileName(ev.getEventName()), ev);
			}
		}

		if (doesUseAdjust()) {

			Adjust.onPause();
		}

		if (doesUseLocalytics()) {

			// In-app message cleanup runs only for FragmentActivity contexts.
			if (context instanceof FragmentActivity) {

				// Clear the Localytics display activity
				Localytics.dismissCurrentInAppMessage();
				Localytics.clearInAppMessageDisplayActivity();
			}

			// Close the current session
			Localytics.closeSession();

			// Upload the rest of the data
			Localytics.upload();
		}
	}

	/**
	 * Registers the push ID with Localytics.
	 *
	 */
	public static void registerPush() {
		LogD("registerPush invoked!");

		if (doesUseLocalytics()) {

			Localytics.registerPush(s_pushId);
		}
	}


	/**
     * Sets the specified event name without a value, in order to track the number of times
     * certain actions are performed, for example, selecting a song to play or beginning a video.
     * Do not use to track personally identifiable information, such as usernames.
     *
	 * @param eventName is a String representing the name of the event.
	 */
    public static void trackEvent(String eventName) {
        trackEvent(eventName, null);
	}

	/**
     * Associates a tag and one or more attributes with a specified event name, in order to
     * track the number of times certain actions are performed, for example, selecting a song
     * to play or beginning a video. Do not use to track personally identifiable information,
     * such as usernames.
     *
     * @param eventName is a String representing the name of the event.
     * @param params A map of String key-value pairs containing information about the event.
	 *
	 */
	public static void trackEvent(final String eventName, final Map<String, String> params) {

		LogD("trackEvent invoked! " + eventName);

		Map<String, String> postParams = params;

		// App start events always carry the SDK version, so create the map if there are no parameters.
		if ((eventName.equalsIgnoreCase(Constants.TRACK_WITH_SDK_VERSION_EVENTNAME2)) || (eventName.equalsIgnoreCase(Constants.TRACK_WITH_SDK_VERSION_EVENTNAME))) {

            if (postParams == null) {

                postParams = new HashMap<String, String>();
            }
			postParams.put(Constants.TRACK_WITH_SDK_VERSION_KEY_SDK, getSDKVersion());
		}

		String inputMessage = eventName;
		if (postParams != null) {

			LogD(" with param " + postParams.toString());

			inputMessage = eventName + postParams.toString();
		}

		// Filtered events reach neither SDK; only the debug log records them.
		if ( ! s_eventFilter.doLetEventSend(eventName) ) {

			LogD("Event '" + eventName + "' couldn't be sent, it's filtered!");

		} else {
			LogQC(inputMessage);

			// local event tracking for Adjust
			if (doesUseAdjust()) {

				// The event name and identifiers are added after encoding, so an identifier or the
				// "event" key overwrites a same-named event parameter.
				Map<String, String> params_adjust = preProcessingWithMap(postParams, Constants.TRACK_KEY_ENCODE_CUSTOMEVENT);
				params_adjust.put(Constants.TRACK_KEY_EVENT, eventName);

				if (!s_identifiers.isEmpty()) {

					params_adjust.putAll(preProcessingWithMap(s_identifiers, Constants.TRACK_KEY_ENCODE_IDENTIFIER));
				}

				// Every Adjust event uses the default tracker token; the event name travels only
				// as the "event" callback parameter.
				AdjustEvent adjustEvent = new AdjustEvent(s_defaultTracker);

				if (params_adjust.containsKey(Constants.TRACK_KEY_REVENUE)) {

					// Revenue leaves the callback parameters and is sent as the event's revenue in
					// USD. A value that is not a number throws NumberFormatException out of
					// trackEvent.
					final double revenue = Double.parseDouble(params_adjust.get(Constants.TRACK_KEY_REVENUE));
					params_adjust.remove(Constants.TRACK_KEY_REVENUE);
					adjustEvent.setRevenue(revenue, "USD");
				}

				Set<Map.Entry<String, String>> entry = params_adjust.entrySet();
				for (Map.Entry<String, String> param : entry) {

					String name = param.getKey();
					String value = param.getValue();
					adjustEvent.addCallbackParameter(name, value);
				}

				Adjust.trackEvent(adjustEvent);

				// "postBack".toLowerCase() is "postback", so either spelling is accepted; when
				// both are present the camel-case one wins.
				if (params_adjust.containsKey(Constants.TRACK_KEY_POSTBACK)
						|| params_adjust.containsKey(Constants.TRACK_KEY_POSTBACK.toLowerCase())) {

					AdjustEvent postBackEvent = null;
					String postBackEventName = null;
					String postBackIndex = "";

					if (params_adjust.containsKey(Constants.TRACK_KEY_POSTBACK)) {

						postBackIndex = params_adjust.get(Constants.TRACK_KEY_POSTBACK);
					} else if (params_adjust.containsKey(Constants.TRACK_KEY_POSTBACK.toLowerCase())) {

						postBackIndex = params_adjust.get(Constants.TRACK_KEY_POSTBACK.toLowerCase());
					}

					// The postBack value picks a configured event: postBack "2" looks up
					// "postBack2", which onAppCreate filled from SAPBEvent2. An index with no
					// entry yields null and no extra event.
					postBackEventName = postBackMap.get(Constants.TRACK_KEY_POSTBACK + postBackIndex);

					if (postBackEventName != null) {

						postBackEvent = new AdjustEvent(postBackEventName);

						// The postBack event carries the same callback parameters as the main
						// event, including "event" and the postBack index, but not revenue, which
						// was removed above.
						Set<Map.Entry<String, String>> postBackEntry = params_adjust.entrySet();
						for (Map.Entry<String, String> param : postBackEntry) {

							String name = param.getKey();
							String value = param.getValue();
							postBackEvent.addCallbackParameter(name, value);
						}

						Adjust.trackEvent(postBackEvent);
					}
				}
			}

			if (doesUseLocalytics()) {

				// local event tracking for Localytics
				Map<String, String> params_localytics = preProcessingWithMap(postParams, Constants.TRACK_KEY_ENCODE_CUSTOMEVENT);

				// Screen events only tag a screen, and only when screenName is set; otherwise
				// nothing is tagged, though the upload still runs.
				if (eventName.equalsIgnoreCase(Constants.TRACK_VALUE_SCREEN)) {

					if (params_localytics.containsKey(Constants.TRACK_KEY_SCREENNAME)) {

						Localytics.tagScreen(params_localytics.get(Constants.TRACK_KEY_SCREENNAME));
					}
				} else {

					// Identifiers are not added here; Localytics receives them through
					// setIdentifier and setCustomerID.
					if (params_localytics.isEmpty()) {
						Localytics.tagEvent(eventName);
					} else {
						if (params_localytics.containsKey(Constants.TRACK_KEY_REVENUE)) {
							try {
								// Localytics takes revenue as a whole number of cents: "1.99"
								// becomes 199.0, is formatted as "199" and parsed to 199. If any
								// step throws, the message is logged and this event is not tagged.
								long revenueLocalytics = Long.parseLong(String.format("%.0f", Double.parseDouble(params_localytics.get(Constants.TRACK_KEY_REVENUE)) * 100f));
								Localytics.tagEvent(eventName, params_localytics, revenueLocalytics);
							} catch (Exception e) {
								LogD(e.getMessage());
							}
						} else {
							Localytics.tagEvent(eventName, params_localytics);
						}
					}
				}

                // Upload data to the Localytics dashboard
                Localytics.upload();
            }
        }
	}

	/**
     * Begin a timed event with a key value, which allows it to be appended later with more
     * keys. This is useful for tracking things like how much time it takes to download a song,
     * or how long it takes to fill a level.
     *
     * @param eventName The name of the timed event to be started.
     */
    public static void trackTimedEventBegin(final String eventName) {
        trackTimedEventBegin(eventName, null, true);
    }

	/**
     * Begin a timed event with a key value, which allows it to be appended later with more
     * keys. This is useful for tracking things like how much time it takes to download a song,
     * or how long it takes to fill a level.
     *
     * @param eventName The name of the timed event to be started.
     * @param bInterval True to start the timer, false otherwise.
     */
    public static void trackTimedEventBegin(final String eventName, final boolean bInterval) {
        trackTimedEventBegin(eventName, null, bInterval);
    }

	/**
     * This function begins a timed event with a key value, and with at least one piece
     * of data.
     *
     * @param eventName The name of the timed event to be started.
     * @param params A map containing one or more parameter names, with their corresponding values.
     * @param bInterval True to start the timer, false otherwise.
     */
    public static void trackTimedEventBegin(final String eventName, final Map<String, String> params, final boolean bInterval) {

		LogD("trackTimedEventBegin invoked!" + eventName);
		if (params != null) {

			LogD(" with param " + params.toString());
		}

		// Beginning a name that already exists replaces its stored event. The names file is
		// written before the event file.
		s_timedEvent.add(eventName);
		TimedEvent timedEvent = new TimedEvent(eventName, params, bInterval);
		writeObjectToFile(Constants.FILE_TIMED_EVENT_NAMES, s_timedEvent);
		writeObjectToFile(timedEventFileName(timedEvent.getEventName()), timedEvent);
	}

	/**
     * Appends key value attributes to a timed event that is in progress.
     * The attributes are sent when the timed event is ended with trackTimedEventEnd().
     *
     * @param eventName The name of the timed event.
     * @param params A map of parameters to be added to the timed event.
     *
     */
    public static void trackTimedEventAppend(final String eventName, final Map<String, String> params) {
        LogD("trackTimedEventAppend invoked!" + eventName);
        if (params != null) {

            LogD(" with param " + params.toString());
        }

        // Only events begun with trackTimedEventBegin and not yet ended can be appended to.
        if ( ! s_timedEvent.contains(eventName) ) {

            LogD("The TimedEvent '" + eventName + "' doesn't exists!");

        } else {

            TimedEvent timedEvent = ReadTimedEvent(eventName);
            if ( timedEvent != null ) {

                timedEvent.appendParameters(params);
                writeObjectToFile(Analytics.timedEventFileName(timedEvent.getEventName()), timedEvent);
            }
        }
    }

    /**
     * This method ends a timed event and tracks it with all of its parameters and
     * the recorded interval.
     *
     * @param eventName The name of the timed event to be ended.
     */
    public static void trackTimedEventEnd(final String eventName) {
        trackTimedEventEnd(eventName, null);
    }

    /**
     * This method ends a timed event and tracks it with all of its parameters and
     * the recorded interval.
     *
     * @param eventName The name of the timed event to be ended.
     * @param params map of parameters to be added to the event
     */
    public static void trackTimedEventEnd(final String eventName, final Map<String, String> params) {
        LogD("trackTimedEventEnd invoked!" + eventName);
        if (params != null) {

            LogD(" with param " + params.toString());
        }

        if ( ! s_timedEvent.contains(eventName) ) {

            LogD("The TimedEvent '" + eventName + "' doesn't exists!");

        } else {

            TimedEvent timedEvent = ReadTimedEvent(eventName);

            if ( timedEvent != null ) {

				// Insert the parameters to TimedEvent because it will updateInterval next
				timedEvent.appendParameters(params);

                timedEvent.updateInterval();

                // Goes through trackEvent, so the filter, revenue and postBack handling all apply
                // to the ended event.
                trackEvent(eventName, timedEvent.getParametersWithInterval());

                // If the file cannot be deleted, the name stays listed.
                if (deleteFile(timedEventFileName(eventName))) {

                    s_timedEvent.remove(eventName);
                    writeObjectToFile(Constants.FILE_TIMED_EVENT_NAMES, s_timedEvent);
                }
            }
        }
	}

    /**
	 * This method should be called when you want to assign an existing customer ID to the user.
	 *
	 * @param customerId is a String representing the existing customer ID.
	 */
	public static void setCustomerID(String customerId) {
		LogD("setCustomerID invoked! customerId:" + customerId);

		if (s_identifiers.containsKey(Constants.RESERVED_KEY_IDENTIFIER)) {

			s_identifiers.remove(Constants.RESERVED_KEY_IDENTIFIER);
		}
		// A null customerId is still stored in the identifiers but is not sent to Localytics.
		s_identifiers.put(Constants.RESERVED_KEY_IDENTIFIER, customerId);

		// Saved so onResume can reload the identifiers.
		writeObjectToFile(Constants.FILE_IDENTIFIERS, s_identifiers);

		if (doesUseLocalytics() && (customerId != null)) {

			Localytics.setCustomerId(customerId);
		}
	}

	/**
	 * This method should be called when you want to identify the user with some predefined key-value pairs.
	 *
	 * @param key a String for the identifier type.
	 * @param value a String for the identifier value.
	 */
	public static void setIdentifier(String key, String value) {
		LogD("setIdentifier invoked! key:" + key + " value:" + value);

		if (s_identifiers.containsKey(key)) {

			s_identifiers.remove(key);
		}
		s_identifiers.put(key, value);

		writeObjectToFile(Constants.FILE_IDENTIFIERS, s_identifiers);

		if (doesUseLocalytics()) {

			Localytics.setIdentifier(key, value);
		}
	}

    /**
	 * Applies a new activation config, stores it and enables or disables the SDKs accordingly.
	 *
	 */
	public static void setConfig(final int iCfg, final Context context) {
		LogD("setConfig invoked! iCfg=" + Integer.toString(iCfg) + " " + context);

		// Nothing happens, not even the preference write, when the config is unchanged.
		if (iCfg != s_iCfg) {

			int iPrevCfg = s_iCfg;

			s_iCfg = iCfg;

			if (s_activityContext == null) {

				s_activityContext = context;
			}

			// Saved under "activate" so onAppCreate restores this config on the next launch;
			// commit writes synchronously.
			SharedPreferences prefs = s_appContext.getSharedPreferences(Constants.CONFIG_FILENAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(Constants.CONFIG_ACTIVATE_KEY, s_iCfg);
			editor.commit();

			// The sdk_disabled events fire only on an on-to-off transition, after s_iCfg has
			// changed; they call the SDKs directly rather than through trackEvent, so the new
			// flags do not block them.
			if (didUseAdjust(iPrevCfg) && ! doesUseAdjust()) {

				AdjustEvent adjustEvent = new AdjustEvent(s_defaultTracker);
				adjustEvent.addCallbackParameter(Constants.TRACK_KEY_EVENT, Constants.TRACK_DISABLE);
				Adjust.trackEvent(adjustEvent);
			}

			if (didUseLocalytics(iPrevCfg) && ! doesUseLocalytics()) {

				Localytics.tagEvent(Constants.TRACK_DISABLE);
				Localytics.setPushDisabled(true);
			}

			// Keeps onResume from running twice when Localytics and Adjust are both enabled by the
			// same change.
			boolean bResumed = false;

			// Enabling Localytics reruns onAppCreate so it integrates with the stored context;
			// that call also creates Adjust if Adjust is now on, so the Adjust branch below skips
			// it. onResume then opens the sessions for the new config.
			if (!didUseLocalytics(iPrevCfg) && doesUseLocalytics()) {

				Analytics.onAppCreate(s_appContext);
				registerPush();

				if (! bResumed) {

					Analytics.onResume(s_activityContext);
					bResumed = true;
				}

				Localytics.tagEvent(Constants.TRACK_ENABLE);
			}

			// Enabling Adjust alone creates it as onAppCreate does, since a process launched with
			// Adjust off has none yet; then onResume opens its session.
			if (! didUseAdjust(iPrevCfg) && doesUseAdjust()) {

				if (! bResumed) {

					AdjustConfig config = new AdjustConfig(s_appContext, s_appToken, s_environment);
					config.setLogLevel(s_logLevel);
					Adjust.onCreate(config);

					Analytics.onResume(s_activityContext);
				}

				AdjustEvent adjustEvent = new AdjustEvent(s_defaultTracker);
				adjustEvent.addCallbackParameter(Constants.TRACK_KEY_EVENT, Constants.TRACK_ENABLE);
				Adjust.trackEvent(adjustEvent);
			}
		}
	}

    /**
	 * This method should be called when the Android id value is needed.
	 *
	 */
	public static void getAndroidId(){
		LogD("getAndroidId invoked!");

		androidId = Reflection.getAndroidId(s_appContext);
	}

	/**
	 * Stores the soft launch creative of the Adjust attribution if it matches the given adgroup.
	 *
	 */
	public static void getAttributionFromSoftLaunch(String adgroup) {
		LogD("getAttributionFromSoftLaunch invoked!");

		if (adgroup != null) {

			AdjustAttribution attr = (AdjustAttribution)com.adjust.sdk.Util.readObject(s_appContext, "AdjustAttribution", "Attribution");
			// The creative is kept only for the "softlaunch" campaign with a matching adgroup,
			// both compared ignoring case; otherwise it is "". A null adgroup leaves the previous
			// value in place.
			attributionFromSoftLaunch = (attr == null || attr.campaign == null || attr.adgroup == null) ?
					"" : ((attr.campaign.equalsIgnoreCase(Constants.TRACK_ATTRIBUTION_SWAY_CAMPAIGN) && attr.adgroup.equalsIgnoreCase(adgroup)) ? attr.creative : "");
		}
	}

	/**
	 * This method should be called when the getPlayAdId value is needed.
	 *
	 */
	public static void getPlayAdId(){
		LogD("getPlayAdId invoked!");

		playAdId = Reflection.getPlayAdId(s_appContext.getApplicationContext());
	}

    /**
	 * This method should be called when the SDK Version value is needed.
	 *
	 */
	public static String getSDKVersion()
	{
		return Constants.SDK_VERSION;
	}

	/**
	 * Returns the application context.
	 *
	 */
    public static Context getAppContext() {

        return s_appContext;
    }

    /**
	 * Returns the Android id.
	 *
	 */
	public static String get_AndroidId() {
		LogD("get_AndroidId invoked!");

		getAndroidId();

		return androidId;
	}

    /**
	 * Returns the soft launch creative for the given adgroup.
	 *
	 */
	public static String get_AttributionFromSoftLaunch(String adgroup) {
		LogD("get_AttributionFromSoftLaunch invoked!");

		getAttributionFromSoftLaunch(adgroup);

		return attributionFromSoftLaunch;
	}

    /**
	 * Returns the Play advertising id.
	 *
	 */
	public static String get_PlayAdId() {
		LogD("get_PlayAdId invoked!");

		getPlayAdId();

		return playAdId;
	}

	/**
	* This method should be called when the app is opened from a URL.
	*
	*/
	public static void appWillOpenUrl(Uri url) {
		LogD("appWillOpenUrl invoked! " + url.toString());
		
		if (doesUseAdjust()){
			Adjust.appWillOpenUrl(url);
		}
	}

	/**
	 * Checks for in-app messages and stores the result in str_formatMSG.
	 *
 	 */
	public static void checkIAM() {

		LogD("check_IAM invoked!");

		if (doesUseIAM()) {

			str_formatMSG = IAMHandler.getInstance().checkIAM();
		}
	}

    /**
	 * Checks for in-app messages and returns the result.
	 *
 	 */
	public static String check_IAM() {
		LogD("check_IAM invoked!");

		// "[]" is returned when IAM is off, whereas checkIAM then leaves str_formatMSG unchanged.
		return doesUseIAM() ? IAMHandler.getInstance().checkIAM() : "[]";
	}

	/**
	 * Requests in-app messages from the server.
	 *
 	 */
	public static void setIAM(String data) {
		LogD("setIAM invoked!");

		if (doesUseIAM() && instance != null && instance.mSDKServer != null) {
			instance.mSDKServer.getIAM(data);
		}
	}

	/**
	 * Enables an in-app message action.
	 *
 	 */
	public static void enableAction(String data) {
		LogD("enableAction invoked!");

		if (doesUseIAM() && instance != null && instance.mSDKServer != null) {
			instance.mSDKServer.enableAction(data);
		}
	}

	/**
	 * Disables an in-app message action.
	 *
 	 */
	public static void disableAction(String data) {
		LogD("disableAction invoked!");

		if (doesUseIAM()) {
			if (instance != null && instance.mSDKServer != null) {
				instance.mSDKServer.disableAction(data);
			}
			// The local handler disables the action even when no server exists.
			IAMHandler.getInstance().disableAction(data);
		}
	}

	/**
	 * This method should be called when user changes server URL.
	 *
 	 */
	public static void setServerURL(String url) {
		LogD("setServerURL");

		// The URL is kept in s_serverURL either way; the server is updated and its config
		// refetched only once it exists.
		s_serverURL = url;
		if (instance != null && instance.mSDKServer != null) {
			instance.mSDKServer.setServerURL(url);
			instance.mSDKServer.getConfig();
		}
	}
}
