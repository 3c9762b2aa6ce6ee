/*
 * Runs the plug-ins end to end on one Robolectric device and prints what each step produced. Each
 * section creates its plug-in against the single UnityPlayerActivity from TestDevice.startUnity,
 * calls it the way a game script would, and then acts for the device: it fires alarms, presses
 * editor actions, sends broadcasts, or waits on logs. The sections run in a fixed order and share
 * that activity, its content view and its services. For that reason the push section clears the
 * started service left by billing, and the keyboard and web view sections both find their views as
 * the last child added to the content view.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingStore;
import com.gc.android.market.api.MarketSession;
import com.pribero.billing.InAppPurchase;
import com.pribero.checkversion.AndroidCheckVersion;
import com.pribero.debug.AndroidDebug;
import com.pribero.keyboard.AndroidKeyboard;
import com.pribero.protector.AndroidProtector;
import com.pribero.push.AndroidPush;
import com.pribero.push.GCMIntentService;
import com.pribero.util.AndroidUtil;
import com.pribero.webview.AndroidWebView;
import com.unity3d.player.TestDevice;
import com.unity3d.player.UnityPlayerActivity;
import com.veldavik.sdk.Analytics;
import com.veldavik.server.SDKApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays Unity's and the device's part under Robolectric, calling each plug-in as a Unity script
 * would, and prints what reached Unity and what each call returned.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * Prints one result as "label -> value".
	 */
	private static void show(String what, Object value) {
		System.out.println(what + " -> " + value);
	}

	/**
	 * Newlines inside a message become " | " so each message prints on one line. The tests expect
	 * each call to list only the messages sent since the previous call.
	 */
	private static void showUnity() {
		for (String message : TestDevice.unityMessages())
			System.out.println("  to Unity: " + message.replace("\n", " | "));
	}

	/**
	 * A single test so that every section shares one device and one activity. The sections depend
	 * on the state that earlier ones leave behind.
	 */
	@Test
	@SuppressWarnings("removal")
	public void run() throws Exception {
		UnityPlayerActivity unity = TestDevice.startUnity();

		System.out.println("== Billing");
		InAppBillingStore store = new InAppBillingStore(unity);
		store.addProduct("gem", "$0.99", "Gem", "A shiny gem");
		// The store is installed before Initialize, so the billing service can bind and Initialize
		// can report success.
		TestDevice.installStore(unity, store);
		InAppPurchase billing = new InAppPurchase();
		billing.Initialize("Shop");
		showUnity();
		billing.GetItemInfo("gem");
		showUnity();
		billing.BuyItem("gem", 1001, "log");
		// No purchase was let through, so the buy screen's outcome reaches Unity as a failed buy
		// rather than a purchase.
		TestDevice.runBuyFlow(unity, store);
		showUnity();
		// Text that is not JSON cannot be made into a purchase, so Unity gets a failed consume.
		billing.ConsumeItem("not json", "");
		showUnity();
		billing.Dispose();
		// After Dispose, the billing plug-in is no longer initialized, so this buy is answered
		// without reaching the store.
		billing.BuyItem("gem", 1001, "log");
		showUnity();

		System.out.println("== Push");
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// Registers a package with this name in Robolectric's package manager before push starts.
		shadowOf(unity.getPackageManager()).installPackage(gms);
		AndroidPush push = new AndroidPush();
		push.Initialize("Push", "1234");
		// Push initialization finishes on another thread. The wait holds until something is logged
		// under the Unity tag.
		TestDevice.await(() -> ShadowLog.getLogsForTag("Unity").size() > 0);
		showUnity();
		// Without this, getNextStartedService below would return the billing binding first instead
		// of the service that the alarm starts.
		shadowOf(unity.getApplication()).clearStartedServices(); // the billing service's binding
		push.ScheduleLocalPush("Daily bonus", "Your bonus is waiting", 60, "daily");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) unity.getSystemService(Context.ALARM_SERVICE));
		// Fires the next scheduled alarm now instead of waiting for its time.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// Runs the work the alarm posted to the main looper, so that the push service is started.
		ShadowLooper.idleMainLooper();
		// Robolectric only records started services. This builds the push service from the
		// recorded intent and runs its handler directly, which posts the notification.
		Robolectric.buildIntentService(GCMIntentService.class, shadowOf(unity.getApplication()).getNextStartedService()).create().handleIntent();
		for (Notification n : shadowOf((NotificationManager) unity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			show("notification", n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		push.CancelAllPush();
		// Prints how many alarms are still scheduled after CancelAllPush.
		show("alarms after CancelAllPush", alarms.getScheduledAlarms().size());

		System.out.println("== Keyboard");
		AndroidKeyboard keyboard = new AndroidKeyboard();
		keyboard.Initialize();
		show("Open", keyboard.Open("Hero", 0, false, false, false, false, "Name", false));
		ViewGroup content = unity.findViewById(android.R.id.content);
		// The keyboard's layout is the newest child of the content view, and the edit field is its
		// first child.
		android.widget.EditText field = (android.widget.EditText) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
		field.getText().append("ine");
		// Done ends editing with the typed text kept, so GetText gives "Heroine", IsDone is true
		// and WasCanceled is false.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		show("GetText", keyboard.GetText());
		show("IsDone", keyboard.IsDone());
		show("WasCanceled", keyboard.WasCanceled());

		System.out.println("== Web view");
		AndroidWebView web = new AndroidWebView();
		web.Create();
		web.Browse("https://example.com/");
		web.SetVisible(true);
		// The web view's layout is now the newest child of the content view.
		WebView view = (WebView) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
		show("loaded", shadowOf(view).getLastLoadedUrl());
		web.Destroy();

		System.out.println("== Utilities");
		AndroidUtil util = new AndroidUtil();
		show("GetInternalStoragePath", util.GetInternalStoragePath());
		show("GetVersionCode", util.GetVersionCode());
		show("GetVersionName", util.GetVersionName());
		show("GetExtras", util.GetExtras());
		show("GetNetworkState", util.GetNetworkState());

		System.out.println("== Protector");
		AndroidProtector protector = new AndroidProtector();
		show("Initialize", protector.Initialize());
		show("IsDebuggerPresent", protector.IsDebuggerPresent());

		System.out.println("== Version check");
		// Lists version 1.3.0 for this package, so the check compares it against the installed
		// version.
		MarketSession.publish(unity.getPackageName(), "1.3.0");
		AndroidCheckVersion check = new AndroidCheckVersion();
		check.Initialize();
		show("GetCurrentVersion", check.GetCurrentVersion());
		show("GetNewVersion", check.GetNewVersion());
		show("IsUpdate", check.IsUpdate());

		System.out.println("== Analytics");
		// A local server that holds one in-app message, with serial "m1" and text "Sale". The wait
		// after setIAM ends when check_IAM lists that serial.
		SDKApiServer server = new SDKApiServer(7, new JSONArray().put(new JSONObject().put("msg_serial", "m1").put("text", "Sale")));
		// Application, activity-create and resume calls are made in the order the app would make
		// them.
		Analytics.onAppCreate(unity.getApplication());
		Analytics.onActivityCreate(unity);
		Analytics.onResume(unity);
		Map<String, String> params = new HashMap<String, String>();
		params.put("revenue", "1.99");
		// The event is tracked before any server URL is set.
		Analytics.trackEvent("purchase", params);
		// start returns the server's URL, and the SDK is pointed at it.
		Analytics.setServerURL(server.start());
		// Configuration is fetched in the background. This waits for the log line that starts with
		// "setConfig".
		TestDevice.await(() -> ShadowLog.getLogsForTag(Analytics.TAG).stream().anyMatch(l -> l.msg.startsWith("setConfig")));
		Analytics.setIAM("player7");
		TestDevice.await(() -> Analytics.check_IAM().contains("m1"));
		show("check_IAM", Analytics.check_IAM());
		show("getSDKVersion", Analytics.getSDKVersion());
		// Setting the package sends the referrer broadcast to this app's receivers only. The main
		// looper is then idled so they run.
		unity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(unity.getPackageName()).putExtra("referrer", "utm_source=example"));
		ShadowLooper.idleMainLooper();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Localytics"))
			System.out.println("  to Localytics: " + item.msg);
		// Waits for the log line starting "Added package 2", then prints every "Added package"
		// line under that tag.
		TestDevice.await(() -> ShadowLog.getLogsForTag("Adjust").stream().anyMatch(l -> l.msg.startsWith("Added package 2")));
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Adjust")) {
			if (item.msg.startsWith("Added package"))
				System.out.println("  to Adjust: " + item.msg);
		}
		server.stop();

		System.out.println("== Crash reporter");
		// A fresh folder is the FTP server's root. Reports arrive under report/1.2.0 inside it.
		File ftpHome = Files.createTempDirectory("reports").toFile();
		TestDevice.startFtpServer(ftpHome);
		File log = new File(unity.getFilesDir(), "game.log");
		// The report carries this log text after the crash information.
		Files.write(log.toPath(), "level 3 started".getBytes("UTF-8"));
		AndroidDebug debug = new AndroidDebug();
		debug.Initialize();
		debug.SetLogFilePath(log.getAbsolutePath());
		debug.SetUserID("player7");
		// catchExit makes exiting the process throw SecurityException and records the exit status
		// in the returned counter.
		AtomicInteger exit = TestDevice.catchExit();
		try {
			debug.DebugTest();
		} catch (SecurityException ended) {
			show("DebugTest ended the process with status", exit.get());
		} finally {
			// Removes the security manager that catchExit installed, so later code exits normally.
			System.setSecurityManager(null);
		}
		for (File report : new File(ftpHome, "report/1.2.0").listFiles())
			show("uploaded", "report/1.2.0/" + report.getName());
	}
}
