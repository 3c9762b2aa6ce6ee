/*
 * Runs SDK server requests on its own background looper thread and hands results to a
 * caller-supplied Handler. Public methods post message codes to the worker handler, and
 * handleRequest sends each code to a method that builds a URL and calls JSONParser. That URL is
 * made from s_serverURL, an endpoint path, an optional URL-encoded user id and the default query
 * string. The reply's response code is then checked. Caught failures, and the results of getConfig
 * and getIAM, are posted to mResponseHandler, so Callback methods run on that handler's thread.
 * getIAM stores the user id that the enable and disable requests reuse, and the thread must be
 * started and prepareHandler called before any request.
 */
package com.veldavik.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKServer extends HandlerThread {
	protected static final String TAG = "SDKServer";
	protected static boolean isDebug = true;
	
	// Logs only when isDebug is set
	protected static void LogD(String message) {
		if (!isDebug) return;

		Log.d(TAG, message);
	}

	/**
	 * Errors are logged whatever isDebug is, with the exception's stack trace.
	 */
	protected static void LogE(String message, Exception e) {
		Log.e(TAG, message, e);
	}
	
	/**
	 * Message codes for the worker looper are consecutive offsets from this base, and
	 * handleRequest switches on them.
	 */
	private static final int BASE_ADDRESS = 96970;
	private static final int INIT = BASE_ADDRESS + 1;
	private static final int GETCONFIG = BASE_ADDRESS + 2;
	private static final int GETIAM = BASE_ADDRESS + 3;
	private static final int DISABLEACTION = BASE_ADDRESS + 4;
	private static final int ENABLEACTION = BASE_ADDRESS + 5;
	
	/**
	 * User id set by getIAM on the caller's thread and read on the worker thread, so the
	 * AtomicReference makes the new value visible there; it stays null until getIAM runs, and
	 * until then enableAction and disableAction do nothing.
	 */
	private AtomicReference<String> user_identifier;

	/**
	 * Static, so every instance shares one base URL, and setServerURL replaces it for all of them.
	 */
	public static String s_serverURL = "http://sdk-api.example:8200/api/v1/sdk/";
	public void setServerURL(String url) {
		// Constants.SDK_SERVER_API is appended here, so each request appends only its own endpoint
		// path after it.
		s_serverURL =   url + Constants.SDK_SERVER_API;
	}

	
	/**
	 * mResponseHandler receives the posted callback runnables; mWorkerHandler, bound to this
	 * thread's looper, receives requests.
	 */
	private Handler mResponseHandler;
	private Handler mWorkerHandler;
	private Callback mCallback;

	
	public interface Callback {
		void onSDKServerGetConfigResponsed(int config);
		void onSDKServerGetIAMResponsed(JSONObject actions);
		void onSDKServerFailed(final Exception e);
	}
	
	/**
	 * Only stores collaborators; the worker handler does not exist until prepareHandler runs.
	 */
	public SDKServer(Handler responseHandler, Callback callback) {
		super(TAG);
		user_identifier = new AtomicReference<>();
		mResponseHandler = responseHandler;
		mCallback = callback;
	}
	
	/**
	 * Must be called after start(): getLooper() waits until the looper is ready but returns null
	 * if the thread has not started, and every public request method posts through mWorkerHandler.
	 */
	protected void prepareHandler() {
		mWorkerHandler = new Handler(getLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				LogD("handleMessage on the WorkerThread.");
				
				// Returning true marks the message as consumed, so the Handler's own handleMessage
				// is not called.
				handleRequest(message.what, message.obj);
				return true;
			}
		});
	}
	
	/**
	 * Returns null when the package manager cannot find this app's own package, so callers must
	 * handle a null version.
	 */
	private String getAppVersion(Context context) { 
	    try {
	         return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	         return null;
	    }
	}

	/**
	 * Sends a disable request for the action id in obj, using the user id stored by getIAM; a null
	 * obj is dropped silently. A zero response code produces no callback, while any other code, a
	 * connection failure or unparseable JSON goes to onSDKServerFailed.
	 */
	private void handleDisableAction(Object obj) {
		if (obj == null)
			return;

		String actionID = (String) obj;
		String user_id;
		try {
			// Encoding lets the id sit as one path segment; for example "a b/c" becomes "a+b%2Fc".
			user_id = URLEncoder.encode(user_identifier.get(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogD(e.getMessage());
			final UnsupportedEncodingException ex = e;
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(ex);
				}
			});
			return;		
		}
		// Path shape: base URL, endpoint, encoded user id, '/', the action id as given, then '?'
		// and the default query string.
		String request = s_serverURL + Constants.SDK_API_DISABLEACTION + user_id + "/" + actionID + "?" + mkDefaultQueryString();
		
		JSONParser jParser = new JSONParser();
		try {
			// The second argument is passed as null; all parameters travel in the URL.
			JSONObject json = jParser.getJSONFromUrlPOST(request, null);
			final int result = json.getInt(Constants.SDK_RESPONSE_KEY_RESCODE);
			// A missing response-code or message key throws JSONException, which is handled below
			// like invalid JSON.
			if (result != 0) {
				final String errMsg = "Server error code [" + result + "] returned.\n"
						+ " msg:" + json.getString(Constants.SDK_RESPONSE_KEY_MESSAGE);
				LogD(errMsg);
				mResponseHandler.post(new Runnable() {
					@Override
					public void run() {
						// The server message is wrapped in a JSONException so one failure callback
						// covers both server errors and parse errors.
						mCallback.onSDKServerFailed(new JSONException(errMsg));
					}
				});
			}
		} catch (IOException e) {
			LogE("Fail to connect SDK Server", e);
			final IOException ex = e;
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(ex);
				}
			});
		} catch (JSONException e) {
			// the server's response is not valid JSON; report it to the callback
			LogE("Invalid JSON responses.", e);
			final JSONException ex = e;
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(ex);
				}
			});
		}
	}
	
	/**
	 * Same flow as handleDisableAction; only the endpoint constant differs.
	 */
	private void handleEnableAction(Object obj) {
		if (obj == null)
			return;

		String actionID = (String) obj;
		String user_id;
		try {
			user_id = URLEncoder.encode(user_identifier.get(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogD(e.getMessage());
			final UnsupportedEncodingException ex = e;
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(ex);
				}
			});
			return;		
		}
		String request = s_serverURL + Constants.SDK_API_ENABLEACTION + user_id + "/" + actionID + "?" + mkDefaultQueryString();
		
		JSONParser jParser = new JSONParser();
		try {
			JSONObject json = jParser.getJSONFromUrlPOST(request, null);
			final int result = json.getInt(Constants.SDK_RESPONSE_KEY_RESCODE);
			if (result != 0) {
				final String errMsg = "Server error code [" + result + "] returned.\n"
						+ " msg:" + json.getString(Constants.SDK_RESPONSE_KEY_MESSAGE);
				LogD(errMsg);
				mResponseHandler.post(new Runnable() {
					@Override
					public void run() {
						mCallback.onSDKServerFailed(new JSONException(errMsg));
					}
				});
			}
		} catch (IOException e) {
			LogE("Fail to connect SDK Server", e);
			final IOException ex = e;
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(ex);
				}
			});
		} catch (JSONException e) {
			// the server's response is not valid JSON; report it to the callback
			LogE("Invalid JSON responses.", e);
			final JSONException ex = e;
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(ex);
				}
			});
		}
	}

	/**
	 * obj is unused, and the request carries only the default query string; on code 0 the integer
	 * under the result key goes to onSDKServerGetConfigResponsed.
	 */
	private void handleGetConfig(Object obj) {
		String request = s_serverURL + Constants.SDK_API_GETCONFIG + "?" + mkDefaultQueryString();
		
		JSONParser jParser = new JSONParser();
		try {
			JSONObject json = jParser.getJSONFromUrlGET(request);

			// a non-zero response code means the server reported an error
			final int result = json.getInt(Constants.SDK_RESPONSE_KEY_RESCODE);
			if (result != 0) {
				final String errMsg = "Server error code [" + result + "] returned.\n"
						+ " msg:" + json.getString(Constants.SDK_RESPONSE_KEY_MESSAGE);
				LogD(errMsg);
				mResponseHandler.post(new Runnable() {
					@Override
					public void run() {
						mCallback.onSDKServerFailed(new JSONException(errMsg));
					}
				});
				// Returning here keeps an error response from also reaching the success callback.
				return;
			}
			// everything is fine, return the config value to callback
			final int config = json.getInt(Constants.SDK_RESPONSE_KEY_RESULT);
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerGetConfigResponsed(config);
				}
			});
		} catch (IOException e) {
			LogE("Fail to connect SDK Server", e);
			final IOException ex = e;
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(ex);
				}
			});
		} catch (JSONException e) {
			// the server's response is not valid JSON; report it to the callback
			LogE("Invalid JSON responses.", e);
			final JSONException ex = e;
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(ex);
				}
			});
		}
	}
	
	/**
	 * Fetches data for the user stored by getIAM and ignores obj; on success the result object is
	 * handed to onSDKServerGetIAMResponsed on the response handler's thread.
	 */
	private void handleGetIAM(Object obj) {
		String user_id;
		try {
			// The id is read when the message runs, so if getIAM is called again before then, the
			// newer id is used for both queued requests.
			user_id = URLEncoder.encode(user_identifier.get(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogD(e.getMessage());
			final UnsupportedEncodingException ex = e;
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(ex);
				}
			});
			return;		
		}
		String request = s_serverURL + Constants.SDK_API_GETIAM + user_id + "?" + mkDefaultQueryString();
		
		JSONParser jParser = new JSONParser();
		try {
			JSONObject json = jParser.getJSONFromUrlGET(request);

			// a non-zero response code means the server reported an error
			final int result = json.getInt(Constants.SDK_RESPONSE_KEY_RESCODE);
			if (result != 0) {
				final String errMsg = "Server error code [" + result + "] returned.\n"
						+ " msg:" + json.getString(Constants.SDK_RESPONSE_KEY_MESSAGE);
				LogD(errMsg);
				mResponseHandler.post(new Runnable() {
					@Override
					public void run() {
						mCallback.onSDKServerFailed(new JSONException(errMsg));
					}
				});
				return;
			}
			// everything is fine, return json obj to callback
			final JSONObject iams = json.getJSONObject(Constants.SDK_RESPONSE_KEY_RESULT);
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerGetIAMResponsed(iams);
				}
			});
		} catch (IOException e) {
			LogE("Fail to connect SDK Server", e);
			final IOException ex = e;
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(ex);
				}
			});
		} catch (JSONException e) {
			// the server's response is not valid JSON; report it to the callback
			LogE("Invalid JSON responses.", e);
			final JSONException ex = e;
			mResponseHandler.post(new Runnable() {
				@Override
				public void run() {
					mCallback.onSDKServerFailed(ex);
				}
			});
		}
	}
	
	/**
	 * Runs on the worker thread; unknown codes are ignored and INIT only logs.
	 */
	private void handleRequest(int type, Object obj) {
		switch (type) {
		case INIT:
			LogD("handleMessage INIT on the SDKServer.");
			break;
		case GETCONFIG:
			LogD("handleMessage GETCONFIG on the SDKServer.");
			handleGetConfig(obj);
			break;
		case GETIAM:
			LogD("handleMessage GETIAM on the SDKServer.");
			handleGetIAM(obj);
			break;
		case DISABLEACTION:
			LogD("handleMessage DISABLEACTION on the SDKServer.");
			handleDisableAction(obj);
			break;
		case ENABLEACTION:
			LogD("handleMessage ENABLEACTION on the SDKServer.");
			handleEnableAction(obj);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds the query string sent with every request from the app context: package name,
	 * versionName, locale language and country, and the default time zone's short name, each
	 * URL-encoded, plus the SDK version constant. With no context, every field except sdk_v is
	 * empty, giving "pkg=&app_v=&lang=&country=&tz=&sdk_v=" followed by the version.
	 */
	private String mkDefaultQueryString() {
		Context context = Analytics.getAppContext(); 

		String pkg = "";
		String app_version = "";
		String language = "";
		String country = "";
		String tz = "";
		if (context != null) {
			try {
				Locale local = context.getResources().getConfiguration().locale;
				TimeZone timezone = TimeZone.getDefault();

				pkg =  URLEncoder.encode(context.getPackageName(), "UTF-8");
				String version = getAppVersion(context);
				// An app without a versionName sends an empty app_v.
				app_version = version == null ? "" : URLEncoder.encode(version, "UTF-8");
				language = URLEncoder.encode(local.getLanguage(), "UTF-8");
				country = URLEncoder.encode(local.getCountry(), "UTF-8");
				// Passing false picks the standard-time short name even during daylight time; a
				// name such as GMT+09:00 encodes to GMT%2B09%3A00.
				tz = URLEncoder.encode(timezone.getDisplayName(false, TimeZone.SHORT), "UTF-8");
			} 
			catch (UnsupportedEncodingException e) {}
		}

		return "pkg=" + pkg + "&app_v=" + app_version + "&lang=" + language 
				+ "&country=" + country + "&tz=" + tz + "&sdk_v=" + Constants.SDK_VERSION;
	
	}
	
    /**
     * Queued only after getIAM has stored a user id; before that the call does nothing and no
     * callback fires.
     */
    public void disableAction(String actionID) {
        if(user_identifier.get() != null) {
        	LogD("getIAM should be called first.");
        	mWorkerHandler.obtainMessage(DISABLEACTION, actionID).sendToTarget();
        }
	}
	
	public void enableAction(String actionID) {
        if(user_identifier.get() != null) {
        	LogD("getIAM should be called first.");
        	mWorkerHandler.obtainMessage(ENABLEACTION, actionID).sendToTarget();
        }
	}
	
	/**
	 * Can be called from any thread; the request runs on the worker looper in queue order.
	 */
	public void getConfig() {
		mWorkerHandler.obtainMessage(GETCONFIG, null).sendToTarget();
	}
	
	/**
	 * The id is stored before the message is queued, so the worker thread sees it, and later
	 * enable and disable calls reuse it.
	 */
	public void getIAM(String user_identifier) {
		this.user_identifier.set(user_identifier);
		mWorkerHandler.obtainMessage(GETIAM, null).sendToTarget();
	}

}
