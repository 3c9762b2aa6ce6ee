/*
 * Drives AndroidPush end to end under Robolectric. It covers registration IDs sent to Unity, the
 * Play services check, local pushes scheduled as alarms, and incoming GCM broadcasts turned into
 * notifications. Each test starts the Unity activity afresh, and the helpers install a Play
 * services package, report the game as a running task, or play the device's part after an alarm or
 * broadcast. Messages to Unity are read back through TestDevice, and local-push entries through
 * LocalPushMgr's stored list.
 */
package com.pribero.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.unity3d.player.TestDevice;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidPushTest {
	private UnityPlayerActivity unity;
	private Application app;
	private ShadowAlarmManager alarms;
	private final AndroidPush push = new AndroidPush();

	@Before
	public void setUp() throws Exception {
		unity = TestDevice.startUnity();
		app = unity.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// This flag is static and shared across tests, so it is reset before each one.
		PushUtil.m_bIsPaused = false;
	}

	/**
	 * With a package of this name installed, the availability check passes; without it, Initialize
	 * shows a dialog instead of registering.
	 */
	private void installPlayServices() {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
	}

	/**
	 * Reports one running task whose base activity is the Unity activity, so the push code treats
	 * the game as running.
	 */
	private void setAppRunning() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(app, UnityPlayerActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The device's part of a broadcast: the receiver runs, and so does the service it starts. */
	private void runStartedService() {
		// Idling the main looper delivers pending broadcasts to their receivers. A started service
		// is only recorded, so it is built and its handler run by hand. Nothing runs when no
		// service was started.
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		if (started != null)
			Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
	}

	/**
	 * Fires the earliest scheduled alarm, then runs whatever service its delivery started.
	 */
	private void fireNextAlarm() {
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		runStartedService();
	}

	@Test
	public void initializeRegistersStoresAndReusesTheID() throws Exception {
		installPlayServices();
		push.Initialize("Push", "1234");
		// Registration finishes off the main thread, so this polls, up to 100 rounds of 20 ms with
		// the looper idled, until an ID for sender 1234 is stored.
		TestDevice.await(() -> !PushUtil.GetRegistrationID(app, "1234").isEmpty());
		String id = PushUtil.GetRegistrationID(app, "1234");
		assertTrue(id.startsWith("APA91"));
		// Exactly one message reaches Unity, on the object name given to Initialize; unityMessages
		// also clears the log for the next check.
		assertEquals(Arrays.asList("Push.OnPushRegistrationID: " + id), TestDevice.unityMessages());

		// With an ID already stored, the second Initialize sends that ID straight back and does
		// not register again.
		PushUtil.SetRegistrationID(app, "stored-id");
		push.Initialize("Push", "1234");
		assertEquals(Arrays.asList("Push.OnPushRegistrationID: stored-id"), TestDevice.unityMessages());
	}

	@Test
	public void failedRegistrationSendsNothing() throws Exception {
		installPlayServices();
		// An empty sender ID makes registration fail, and the fixed sleep gives the background
		// attempt time to end before the checks.
		push.Initialize("Push", "");
		Thread.sleep(500);
		assertEquals(Arrays.asList(), TestDevice.unityMessages());
		assertEquals("", PushUtil.GetRegistrationID(app, ""));
	}

	@Test
	public void withoutPlayServicesADialogShowsAndPushStaysInactive() throws Exception {
		push.Initialize("Push", "1234");
		assertNotNull(ShadowDialog.getLatestDialog());
		assertEquals(Arrays.asList(), TestDevice.unityMessages());
		// SetActive(true) does not turn push on while Play services are missing.
		push.SetActive(true);
		assertFalse(PushUtil.IsActivated(app));
	}

	@Test
	public void localPushFiresAsNotificationAndIsRemoved() throws Exception {
		installPlayServices();
		push.Initialize("Push", "1234");
		push.ScheduleLocalPush("Title", "Message", 60, "daily");
		// One local push is one alarm plus one entry in the stored list under its key.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertTrue(LocalPushMgr.GetLocalPushList(app).containsKey("daily"));

		fireNextAlarm();
		assertEquals(1, notifications().size());
		Notification n = notifications().get(0);
		assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Message", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.app_icon, n.icon);
		// Once the notification is shown, the entry is removed from the stored list.
		assertFalse(LocalPushMgr.GetLocalPushList(app).containsKey("daily"));
	}

	@Test
	public void localPushWhileRunningOnlyRemovesTheEntry() throws Exception {
		push.Initialize("Push", "1234");
		setAppRunning();
		push.ScheduleLocalPush("Title", "Message", 60, "daily");
		fireNextAlarm();
		// With the game in the foreground the alarm shows no notification, yet the entry is still
		// removed.
		assertEquals(0, notifications().size());
		assertTrue(LocalPushMgr.GetLocalPushList(app).isEmpty());
	}

	@Test
	public void cancelAllPushCancelsAlarmsAndEntries() throws Exception {
		push.Initialize("Push", "1234");
		push.ScheduleLocalPush("A", "a", 60, "one");
		push.ScheduleLocalPush("B", "b", 120, "two");
		assertEquals(2, alarms.getScheduledAlarms().size());
		// CancelAllPush clears both the alarm manager and the stored list.
		push.CancelAllPush();
		assertEquals(0, alarms.getScheduledAlarms().size());
		assertTrue(LocalPushMgr.GetLocalPushList(app).isEmpty());
	}

	@Test
	public void inactivePushShowsNothingAndPausedAppCountsAsNotRunning() throws Exception {
		installPlayServices();
		push.Initialize("Push", "1234");
		setAppRunning();
		// Pausing makes the running task count as not running, so only the active flag decides
		// below: inactive shows nothing, active shows one.
		push.OnApplicationPause(true);
		push.SetActive(false);
		push.ScheduleLocalPush("Title", "Message", 60, "daily");
		fireNextAlarm();
		assertEquals(0, notifications().size());

		push.SetActive(true);
		push.ScheduleLocalPush("Title", "Message", 60, "daily");
		fireNextAlarm();
		assertEquals(1, notifications().size());
	}

	@Test
	public void gcmMessageBecomesANotification() throws Exception {
		for (String title : new String[] { "News", "Later" }) {
			// The broadcast is addressed to the app's own package as category, from sender 1234,
			// with the title also used as the key.
			app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
					.putExtra("from", "1234").putExtra("title", title).putExtra("alert", "Hello").putExtra("key", title));
			runStartedService();
			Thread.sleep(5);
		}
		// Two different titles give two notifications, not one replaced by the other.
		assertEquals(2, notifications().size());
		// Each notification opens the game with its own push.
		for (Notification n : notifications())
			assertEquals(n.extras.getString(Notification.EXTRA_TITLE), shadowOf(n.contentIntent).getSavedIntent().getStringExtra("Push_Title"));
	}

	@Test
	public void restartAllPushRearmsOnlyFutureEntries() throws Exception {
		// Writes entries directly, with trigger times a minute after and a minute before now, plus
		// one preference value in a form the list cannot parse.
		long now = System.currentTimeMillis();
		LocalPushMgr.AddLocalPush(app, "future", "F", "f", now + 60000, 1);
		LocalPushMgr.AddLocalPush(app, "past", "P", "p", now - 60000, 2);
		app.getSharedPreferences("Pribero_LocalPush", Context.MODE_PRIVATE).edit().putString("broken", "no tabs").commit();
		LocalPushMgr.RestartAllPush(app);
		// Only the future entry is rearmed, at its stored time; the past entry and the malformed
		// one schedule nothing and do not stop the restart.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(now + 60000, alarms.getNextScheduledAlarm().getTriggerAtMs());
	}
}
