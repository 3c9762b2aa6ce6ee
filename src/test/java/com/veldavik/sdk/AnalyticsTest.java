/*
 * Exercises the Analytics wrapper under Robolectric, with Adjust and Localytics observed through
 * the lines they log. Before each test a new process is mimicked: Analytics's and Adjust's static
 * fields are reset through reflection. Then the Unity activity starts and onAppCreate,
 * onActivityCreate and onResume run in that order. Adjust's queued requests are picked from its
 * log by their /event path. A local SDKApiServer supplies a config number and two in-app messages
 * and is stopped after the test. Filters, identifiers, config and timed events live in preferences
 * or files, so several tests restart the process to show they are reloaded.
 */
package com.veldavik.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.unity3d.player.TestDevice;
import com.unity3d.player.UnityPlayerActivity;
import com.veldavik.server.SDKApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	private UnityPlayerActivity unity;
	private Application app;
	private SDKApiServer server;

	/**
	 * Sets a static field by name whatever its access; a missing field throws, failing the setup.
	 */
	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** A new game process: the SDK's and Adjust's static state starts empty. */
	private static void newProcess() throws Exception {
		// Reference fields go back to null and the collections to new empty ones. s_iCfg returns
		// to 3, the same value setConfig(3) uses to switch the SDKs back on.
		for (String name : new String[] { "instance", "s_appContext", "s_activityContext", "postBackMap" })
			setStatic(Analytics.class, name, null);
		setStatic(Analytics.class, "s_iCfg", 3);
		setStatic(Analytics.class, "s_eventFilter", new EventFilter());
		setStatic(Analytics.class, "s_identifiers", new HashMap<String, String>());
		setStatic(Analytics.class, "s_timedEvent", new HashSet<String>());
		// Clearing Adjust's default instance makes the next onAppCreate set Adjust up again.
		setStatic(Adjust.class, "defaultInstance", null);
	}

	@Before
	public void setUp() throws Exception {
		newProcess();
		unity = TestDevice.startUnity();
		app = unity.getApplication();
		// Called in the order the platform uses, so each test starts with the SDKs integrated and
		// a session open.
		Analytics.onAppCreate(app);
		Analytics.onActivityCreate(unity);
		Analytics.onResume(unity);
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	/**
	 * Returns every message logged under the tag, in order, including earlier steps of the same
	 * test unless ShadowLog was cleared.
	 */
	private static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}

	/** The events Adjust has queued, once there are at least count of them. */
	private static List<String> adjustEvents(int count) throws InterruptedException {
		// Adjust sends from its own thread, so this waits up to about two seconds for count
		// events, then reads the log once more.
		TestDevice.await(() -> adjustEventsNow().size() >= count);
		return adjustEventsNow();
	}

	private static List<String> adjustEventsNow() {
		List<String> events = new ArrayList<String>();
		for (String message : logs("Adjust")) {
			if (message.startsWith("Path:      /event"))
				events.add(message);
		}
		return events;
	}

	/**
	 * Pairs up alternating keys and values: ("a", "1", "b", "2") gives {a=1, b=2}.
	 */
	private static Map<String, String> params(String... keysAndValues) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	/**
	 * Serves the given config number with messages m1 and m2 and returns the address passed to
	 * setServerURL.
	 */
	private String startServer(int config) throws Exception {
		JSONArray msgs = new JSONArray().put(new JSONObject().put("msg_serial", "m1").put("text", "Sale"))
				.put(new JSONObject().put("msg_serial", "m2").put("text", "News"));
		server = new SDKApiServer(config, msgs);
		return server.start();
	}

	/**
	 * The config the SDK saved, or -1 when none has been saved.
	 */
	private int savedConfig() {
		return app.getSharedPreferences("saanalytics_1.91", Context.MODE_PRIVATE).getInt("activate", -1);
	}

	@Test
	public void appAndActivityLifecycleFromTheManifest() throws Exception {
		assertTrue(logs("Localytics").containsAll(Arrays.asList("integrate(com.pribero.mainactivity)", "setPushDisabled(false)",
				"registerPush(push-sender)", "openSession()")));
		// Adjust's first log line shows it started in sandbox mode.
		assertTrue(logs("Adjust").get(0).startsWith("SANDBOX"));
		assertTrue(Analytics.validate_setting(true));
		assertFalse(Analytics.validate_setting(false));
		Analytics.onPause(unity);
		assertTrue(logs("Localytics").contains("closeSession()"));
	}

	@Test
	public void trackEventReachesAdjustAndLocalytics() throws Exception {
		// _encode lists the parameters to URL-encode, so title "a b" is sent as "a+b". Revenue
		// 1.99 also reaches Localytics as 199, the value times 100.
		Analytics.trackEvent("purchase", params("revenue", "1.99", "postBack", "1", "title", "a b", "_encode", "title"));
		Analytics.trackEvent("Screen", params("screenName", "Shop"));
		Analytics.trackEvent("level", params("postBack", "9"));

		assertTrue(logs("Localytics").contains("tagEvent(purchase, " + params("revenue", "1.99", "postBack", "1", "title", "a+b", "_encode", "title") + ", 199)"));
		assertTrue(logs("Localytics").contains("tagScreen(Shop)"));
		// Three calls give four Adjust events. The purchase with postBack 1 adds a second event
		// with its own token and no revenue, while postBack 9 adds none.
		List<String> events = adjustEvents(4);
		assertEquals(4, events.size());
		assertTrue(events.get(0).contains("event_token      abc123"));
		assertTrue(events.get(0).contains("revenue          1.99000"));
		assertTrue(events.get(0).contains("\"title\":\"a+b\""));
		assertTrue(events.get(0).contains("\"event\":\"purchase\""));
		// Revenue goes into Adjust's revenue field, not into the callback parameters.
		assertFalse(events.get(0).contains("\"revenue\""));
		assertTrue(events.get(1).contains("event_token      pb1abc"));
		assertFalse(events.get(1).contains("revenue "));
		assertTrue(events.get(2).contains("\"event\":\"Screen\""));
		assertTrue(events.get(3).contains("\"event\":\"level\""));
	}

	@Test
	public void filterWhiteAndBlackListsSurviveARestart() throws Exception {
		// A true flag makes the set a whitelist, so other is dropped and allowed passes. False
		// turns the same set into a blacklist, so after the restart allowed is dropped and only
		// second gets through.
		Analytics.setFilter(new HashSet<String>(Arrays.asList("allowed")), true);
		Analytics.trackEvent("other");
		Analytics.trackEvent("allowed");
		Analytics.setFilter(new HashSet<String>(Arrays.asList("allowed")), false);
		// The static filter is reset here, so the blacklist must come back from storage.
		newProcess();
		Analytics.onAppCreate(app);
		Analytics.onResume(unity);
		Analytics.trackEvent("allowed");
		Analytics.trackEvent("second");

		List<String> tags = new ArrayList<String>();
		for (String call : logs("Localytics")) {
			if (call.startsWith("tagEvent("))
				tags.add(call);
		}
		assertEquals(Arrays.asList("tagEvent(allowed)", "tagEvent(second)"), tags);
		List<String> events = adjustEvents(2);
		assertEquals(2, events.size());
		assertTrue(events.get(0).contains("\"event\":\"allowed\""));
	}

	@Test
	public void timedEventLeavesPausedTimeOut() throws Exception {
		Analytics.trackTimedEventBegin("level", params("stage", "1"), true);
		Analytics.trackTimedEventAppend("level", params("stage", "2"));
		// Appending replaces stage 1 with 2, and the open event is kept in a file named after it.
		assertTrue(new File(app.getFilesDir(), ".timedEvent_level").exists());
		// About 1.1 s running, then 1.1 s paused, gives intervalSec 1: the paused time is left out
		// and the interval is in whole seconds.
		Thread.sleep(1100);
		Analytics.onPause(unity);
		Thread.sleep(1100);
		Analytics.onResume(unity);
		Analytics.trackTimedEventEnd("level", params("result", "won"));

		assertTrue(logs("Localytics").contains("tagEvent(level, " + params("stage", "2", "result", "won", "intervalSec", "1") + ")"));
		assertFalse(new File(app.getFilesDir(), ".timedEvent_level").exists());
		// A second end for the same event finds nothing and sends no further Adjust event.
		Analytics.trackTimedEventEnd("level");
		assertTrue(adjustEvents(1).get(0).contains("\"intervalSec\":\"1\""));
		assertEquals(1, adjustEventsNow().size());
	}

	@Test
	public void unreadableTimedEventsAreDroppedByPauseAndResume() throws Exception {
		for (int round = 0; round < 2; ++round) {
			for (String name : new String[] { "a", "b" }) {
				Analytics.trackTimedEventBegin(name);
				// Overwriting the file with a plain string leaves it unreadable as a timed event.
				try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput(".timedEvent_" + name, Context.MODE_PRIVATE))) {
					out.writeObject("not a timed event");
				}
			}
			if (round == 0)
				Analytics.onPause(unity);
			else
				Analytics.onResume(unity);
			// Round 0 shows onPause removes both unreadable files, and round 1 shows onResume
			// does.
			assertFalse(new File(app.getFilesDir(), ".timedEvent_a").exists());
			assertFalse(new File(app.getFilesDir(), ".timedEvent_b").exists());
		}
	}

	@Test
	public void identifiersAreKeptReloadedAndSent() throws Exception {
		Analytics.setCustomerID("c42");
		Analytics.setIdentifier("email", "a b@c");
		// _encode_ids lists the identifiers to URL-encode, so "a b@c" reaches Adjust as "a+b%40c"
		// while Localytics gets it unchanged.
		Analytics.setIdentifier("_encode_ids", "email");
		assertTrue(logs("Localytics").containsAll(Arrays.asList("setCustomerId(c42)", "setIdentifier(email, a b@c)")));
		// After the restart, the customer ID and identifiers are reloaded from storage and
		// attached to the next event.
		newProcess();
		Analytics.onAppCreate(app);
		Analytics.onResume(unity);
		Analytics.trackEvent("login");
		String event = adjustEvents(1).get(0);
		assertTrue(event.contains("\"customer_id\":\"c42\""));
		assertTrue(event.contains("\"email\":\"a+b%40c\""));
	}

	@Test
	public void serverConfigSwitchesTheSDKsOffAndOn() throws Exception {
		// Config 4 from the server is saved and announced as sdk_disabled. It also turns push off
		// and keeps later events from reaching Localytics.
		Analytics.setServerURL(startServer(4));
		TestDevice.await(() -> savedConfig() == 4);
		assertEquals(4, savedConfig());
		assertTrue(logs("Localytics").containsAll(Arrays.asList("tagEvent(sdk_disabled)", "setPushDisabled(true)")));
		assertTrue(adjustEvents(1).get(0).contains("\"event\":\"sdk_disabled\""));
		Analytics.trackEvent("hidden");
		assertFalse(logs("Localytics").contains("tagEvent(hidden)"));

		ShadowLog.clear();
		// setConfig(3) saves at once, integrates Localytics again, opens a session and sends
		// sdk_enabled.
		Analytics.setConfig(3, unity);
		assertEquals(3, savedConfig());
		assertTrue(logs("Localytics").containsAll(Arrays.asList("integrate(com.pribero.mainactivity)", "openSession()", "tagEvent(sdk_enabled)")));
		assertTrue(adjustEvents(1).get(0).contains("\"event\":\"sdk_enabled\""));
	}

	@Test
	public void adjustSwitchedOnInAProcessLaunchedWithoutIt() throws Exception {
		// The process starts with config 2 saved and switches to 3 mid-run. Adjust must then take
		// both events without logging that it is not initialized.
		app.getSharedPreferences("saanalytics_1.91", Context.MODE_PRIVATE).edit().putInt("activate", 2).commit();
		newProcess();
		ShadowLog.clear();
		Analytics.onAppCreate(app);
		Analytics.onActivityCreate(unity);
		Analytics.onResume(unity);
		Analytics.setConfig(3, unity);
		Analytics.trackEvent("after");

		List<String> events = adjustEvents(2);
		assertTrue(events.get(0).contains("\"event\":\"sdk_enabled\""));
		assertTrue(events.get(1).contains("\"event\":\"after\""));
		assertFalse(logs("Adjust").stream().anyMatch(m -> m.contains("not initialized")));
	}

	@Test
	public void serverConfigReachedByAnAppWithoutAVersionName() throws Exception {
		// A null version name must not stop the config request from being made and saved.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = null;
		Analytics.setServerURL(startServer(4));
		TestDevice.await(() -> savedConfig() == 4);
		assertEquals(4, savedConfig());
	}

	@Test
	public void serverErrorLeavesTheConfig() throws Exception {
		// An unknown path answers 404. The failure callback is logged with that error, and no
		// config is saved.
		Analytics.setServerURL(startServer(4) + "/nowhere");
		TestDevice.await(() -> logs(Analytics.TAG).contains("callback onSDKServerFailed invoked!"));
		assertTrue(ShadowLog.getLogsForTag(Analytics.TAG).stream().anyMatch(item -> item.throwable != null
				&& item.throwable.getMessage().startsWith("Server error code [404]")));
		assertEquals(-1, savedConfig());
	}

	@Test
	public void inAppMessagesFromTheServer() throws Exception {
		// Before any server is set there are no messages, so the result is an empty JSON array.
		assertEquals("[]", Analytics.check_IAM());
		Analytics.setServerURL(startServer(7));
		TestDevice.await(() -> savedConfig() == 7);
		Analytics.setIAM("user 1");
		TestDevice.await(() -> Analytics.check_IAM().contains("m2"));
		assertEquals(2, new JSONArray(Analytics.check_IAM()).length());

		// Disabling m1 hides it at once and from the next fetch. After the second SETIAM has been
		// handled on the IAM handler's looper, checkIAM leaves one message in str_formatMSG.
		Analytics.disableAction("m1");
		assertFalse(Analytics.check_IAM().contains("m1"));
		Analytics.setIAM("user 1");
		TestDevice.await(() -> logs(IAMHandler.TAG).stream().filter(m -> m.startsWith("handleMessage SETIAM")).count() >= 2);
		shadowOf(IAMHandler.getInstance().getLooper()).idle();
		Analytics.checkIAM();
		assertEquals(1, new JSONArray(Analytics.str_formatMSG).length());

		// Enabling m1 again brings it back on the following fetch.
		Analytics.enableAction("m1");
		Analytics.setIAM("user 1");
		TestDevice.await(() -> Analytics.check_IAM().contains("m1"));
		assertEquals(2, new JSONArray(Analytics.check_IAM()).length());
	}

	@Test
	public void iamHandlerAskedForBeforeItsContextWorksOnceItIsSet() throws Exception {
		// Asking for the handler before any context is set must not spoil it once setContext
		// supplies one.
		IAMHandler.setContext(null);
		IAMHandler.getInstance();
		IAMHandler.setContext(app);
		IAMHandler.getInstance().setIAM(new JSONObject().put("msgs", new JSONArray().put(new JSONObject().put("msg_serial", "m1"))));
		TestDevice.await(() -> IAMHandler.getInstance().checkIAM().contains("m1"));
		assertTrue(IAMHandler.getInstance().checkIAM().contains("m1"));
	}

	@Test
	public void identifiersAttributionVersionUrlAndPush() throws Exception {
		// The Android ID getter matches the public field, and no advertising ID is available, so
		// that getter returns null.
		assertEquals(Analytics.get_AndroidId(), Analytics.androidId);
		assertNull(Analytics.get_PlayAdId());
		assertEquals("1.91", Analytics.getSDKVersion());

		AdjustAttribution attribution = new AdjustAttribution();
		attribution.campaign = "SoftLaunch";
		attribution.adgroup = "groupA";
		attribution.creative = "banner";
		// Attribution is written where Adjust stores it. The adgroup is compared ignoring case,
		// and the creative is returned on a match or an empty string otherwise.
		com.adjust.sdk.Util.writeObject(attribution, app, "AdjustAttribution", "Attribution");
		assertEquals("banner", Analytics.get_AttributionFromSoftLaunch("GROUPA"));
		assertEquals("", Analytics.get_AttributionFromSoftLaunch("groupB"));

		// A deep link carrying adjust_campaign makes Adjust send an sdk_click that includes the
		// campaign.
		Analytics.appWillOpenUrl(Uri.parse("game://open?adjust_campaign=spring"));
		TestDevice.await(() -> logs("Adjust").stream().anyMatch(m -> m.startsWith("Path:      /sdk_click") && m.contains("spring")));
		assertTrue(logs("Adjust").stream().anyMatch(m -> m.startsWith("Path:      /sdk_click") && m.contains("spring")));
		Analytics.registerPush();
		// registerPush registers again, adding a second call to the one made at startup.
		assertEquals(2, logs("Localytics").stream().filter(m -> m.equals("registerPush(push-sender)")).count());
	}

	@Test
	public void installReferrerReachesBothReceivers() throws Exception {
		// One install-referrer broadcast reaches both receivers. Localytics' receiver runs when
		// the main looper idles, and Adjust sends an sdk_click carrying the reftag.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source=shop&adjust_reftag=abc"));
		ShadowLooper.idleMainLooper();
		assertTrue(logs("Localytics").contains("ReferralReceiver.onReceive(utm_source=shop&adjust_reftag=abc)"));
		TestDevice.await(() -> logs("Adjust").stream().anyMatch(m -> m.startsWith("Path:      /sdk_click") && m.contains("abc")));
		assertTrue(logs("Adjust").stream().anyMatch(m -> m.startsWith("Path:      /sdk_click") && m.contains("abc")));
	}
}
