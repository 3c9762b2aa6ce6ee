package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;

import com.android.vending.billing.InAppBillingStore;
import com.pribero.billing.BillingResultActivity;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The device's and Unity's part for the tests: the game's activity started, messages to Unity read back. */
public final class TestDevice {
	public static UnityPlayerActivity startUnity() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		ShadowLog.clear();
		return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
	}

	/** Installs the stand-in store where IabHelper binds the Play store's billing service. */
	public static void installStore(Activity unity, InAppBillingStore store) {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		shadowOf(unity.getPackageManager()).addServiceIfNotPresent(service);
		shadowOf(unity.getPackageManager()).addIntentFilterForService(service, new IntentFilter(bind.getAction()));
		shadowOf(unity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, service, store);
	}

	/**
	 * The device's part of BuyItem: BillingResultActivity started from its intent, the store's buy
	 * screen started from the activity's, and the screen's result handed back.
	 */
	public static Activity runBuyFlow(Activity unity, InAppBillingStore store) throws Exception {
		Intent started = shadowOf(unity).getNextStartedActivity();
		Activity buying = Robolectric.buildActivity(BillingResultActivity.class, started).create().get();
		ShadowActivity.IntentSenderRequest request = shadowOf(buying).getLastIntentSenderRequest();
		if (request != null) {
			request.send();
			Instrumentation.ActivityResult screen = store.buyScreenResult(shadowOf(unity.getApplication()).getNextStartedActivity());
			shadowOf(buying).callOnActivityResult(request.requestCode, screen.getResultCode(), screen.getResultData());
		}
		return buying;
	}

	/** The app ending itself: the exit status is kept, and the exit throws instead of ending the JVM. */
	@SuppressWarnings("removal")
	public static AtomicInteger catchExit() {
		AtomicInteger status = new AtomicInteger(Integer.MIN_VALUE);
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status.set(code);
				throw new SecurityException("exit " + code);
			}
		});
		return status;
	}

	/**
	 * A real FTP server on a free loopback port, with the user the crash reporter logs in as, and
	 * the crash reporter's setting pointed at it.
	 */
	public static FtpServer startFtpServer(File home) throws Exception {
		// The report server keeps one folder per version under report/
		new File(home, "report").mkdirs();
		BaseUser user = new BaseUser();
		user.setName("FTP_USER");
		user.setPassword("FTP_PASSWORD");
		user.setHomeDirectory(home.getAbsolutePath());
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		FtpServerFactory factory = new FtpServerFactory();
		factory.getUserManager().save(user);
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		FtpServer server = factory.createServer();
		server.start();
		int port = ((DefaultFtpServer) server).getListener("default").getPort();
		System.setProperty("pribero.crashreport.ftp", "127.0.0.1:" + port);
		return server;
	}

	/** Lets the main looper run until done holds, as the device does while background work ends. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); ++i) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
	}

	/** What reached UnitySendMessage since the last call, as "object.method: message". */
	public static List<String> unityMessages() {
		ShadowLooper.idleMainLooper();
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			if (item.type == Log.INFO)
				messages.add(item.msg);
		}
		ShadowLog.clear();
		return messages;
	}
}
