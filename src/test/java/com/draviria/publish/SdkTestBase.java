package com.draviria.publish;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.draviria.publish.events.KiwiEvent;
import com.draviria.publish.notifications.NotificationService;
import com.draviria.publish.unityplugin.KiwiSdkActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubserver.GameServerStandIn;

/**
 * Shared set-up: resets the SDK's process-wide statics, mounts external storage as on a phone,
 * and starts the activity and the stand-in server on request.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

	protected static final String ASSETS = "background.png,ok_button.png,close_button.png,cross_button.png,"
			+ "issue_button.png,faq_button.png,rewards.png";

	/** An event of the game's own. */
	protected static final KiwiEvent SHOP_OPENED = new KiwiEvent() {
		public String getName() {
			return "shop_opened";
		}
	};

	protected GameServerStandIn server;
	protected ActivityController<? extends KiwiSdkActivity> controller;

	@Before
	public void resetStatics() throws Exception {
		setStatic(KiwiSdk.class, "sdkInstance", null);
		setStatic(KiwiPreferences.class, "myInstance", null);
		setStatic(Aggregator.class, "applicationContext", null);
		setStatic(BackendAsyncUpdate.class, "updateInProgress", false);
		Config.IS_ADLOOPER_READY = true;
		Config.USER_ID = null;
		Config.GAID = null;
		Config.CREATION_TIME = null;
		Config.USER_SHARD = "";
		Config.KIWI_USER_ID = null;
		NotificationService.notificationManager = null;
		// Bound to this test's app at once, so work left over from an earlier test cannot bind it.
		KiwiPreferences.getInstance(RuntimeEnvironment.getApplication());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Lets a started SDK's background sync end, so that it does not run into the next test. */
	@After
	public void finish() throws Exception {
		if (controller != null) await("the sync", () -> logged("Adlooper", "User ID"));
		if (server != null) server.stop();
	}

	protected GameServerStandIn startServer() throws Exception {
		server = new GameServerStandIn().start();
		return server;
	}

	protected KiwiSdkActivity launch() {
		return launch(KiwiSdkActivity.class);
	}

	protected <T extends KiwiSdkActivity> T launch(Class<T> activityClass) {
		ActivityController<T> started = Robolectric.buildActivity(activityClass).setup();
		controller = started;
		return started.get();
	}

	/** Waits for the start's background sync to end, and with a server for the popup's art. */
	protected void awaitSync() throws Exception {
		await("the sync", () -> logged("Adlooper", "User ID"));
		if (server != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			await("the popup's art", SdkTestBase::artCached);
		}
	}

	protected static boolean artCached() {
		for (String asset : ASSETS.split(",")) {
			if (Utility.getBitMapFromFile(AssetsAsyncDownloader.getLocalFileName(asset)) == null) return false;
		}
		return true;
	}

	/** Runs the main looper's posted work until the condition holds, for up to 30 seconds. */
	protected static void await(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	protected static boolean logged(String tag, String start) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.startsWith(start)) return true;
		}
		return false;
	}

	/** What Unity's stand-in was sent: "gameObject,method,message" each. */
	protected static List<String> unityMessages() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
		return messages;
	}

	protected static ArrayList<NameValuePair> coins(String value) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("coins", value));
		return params;
	}

	protected static void setStatic(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
