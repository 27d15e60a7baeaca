/*
 * Sends install-referrer and package added or removed broadcasts to the SDK's receivers under
 * Robolectric. The tests then check what reaches preferences, the game's own receiver and the
 * server. sendReferrer first gives the SDK's referrer receiver meta-data naming
 * GameReferrerReceiver, while sendPackage addresses AppInstallReceiver directly. restart destroys
 * and relaunches the activity so a test can count what a fresh start sends. Counts of utm updates
 * and app_install that stay at 1 across restarts show that each is sent once.
 */
package com.draviria.publish.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.draviria.publish.KiwiPreferences;
import com.draviria.publish.SdkTestBase;
import com.draviria.publish.Utility;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Install attribution and packages added or removed, as broadcasts to the manifest's receivers. */
public class ReceiversTest extends SdkTestBase {

	private final Application app = RuntimeEnvironment.getApplication();

	/** A game's own referrer receiver, which the SDK's receiver forwards to. */
	public static class GameReferrerReceiver extends BroadcastReceiver {
		/**
		 * Static because Android creates the receiver instance itself, so the test reads the last
		 * intent here. Tests reset it to null before sending.
		 */
		static Intent received;

		@Override
		public void onReceive(Context context, Intent intent) {
			received = intent;
		}
	}

	private void sendReferrer() throws Exception {
		ComponentName sdkReceiver = new ComponentName(app, InstallReferrerReceiver.class);
		// Fetches the SDK receiver's manifest entry with its meta-data and registers it again,
		// with forward_referrer naming the game's receiver class.
		ActivityInfo info = app.getPackageManager().getReceiverInfo(sdkReceiver, PackageManager.GET_META_DATA);
		info.metaData = new Bundle();
		info.metaData.putString("forward_referrer", GameReferrerReceiver.class.getName());
		shadowOf(app.getPackageManager()).addOrUpdateReceiver(info);
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source=ads&utm_medium=cpc&utm_campaign=spring"));
		// Runs the main looper so every onReceive has finished before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Counts every request whose path contains the update endpoint; the query is part of each
	 * string, so any query matches.
	 */
	private int utmUpdates() {
		int count = 0;
		for (String request : server.requests) {
			if (request.contains("/users/update_utm_details")) count++;
		}
		return count;
	}

	/** Starts the game again; what it sends at its start reaches the server before a later event. */
	private void restart() throws Exception {
		controller.pause().stop().destroy();
		ShadowLog.clear();
		// The count is taken before the launch, so the await waits for exactly one new event from
		// this start.
		int later = server.events("shop_opened").size();
		launch().logEvent(SHOP_OPENED, coins("1"));
		await("a later event", () -> server.events("shop_opened").size() == later + 1);
		awaitSync();
	}

	@Test
	public void aReferrerWithAUserIsStoredForwardedAndSentOnce() throws Exception {
		startServer();
		launch();
		awaitSync();
		GameReferrerReceiver.received = null;
		sendReferrer();
		// Splitting "utm_source=ads&utm_medium=cpc&utm_campaign=spring" on "=" gives four parts,
		// the last being "spring". That shows the game's receiver got the whole referrer string.
		assertEquals("spring", GameReferrerReceiver.received.getStringExtra("referrer").split("=")[3]);
		assertEquals("ads", KiwiPreferences.getString("utm_source"));
		assertEquals("cpc", KiwiPreferences.getString("utm_medium"));
		// utm_content is absent from the referrer, yet "organic" is expected to be stored for it.
		assertEquals("organic", KiwiPreferences.getString("utm_content"));
		await("the utm update and the install event",
				() -> KiwiPreferences.getUpdateServerWithUtmDetails() && server.events("app_install").size() == 1);
		assertEquals(1, utmUpdates());
		assertEquals("spring", server.users.get(KiwiPreferences.getString("user_id")).get("utm_campaign"));

		// After a new start, neither the utm update nor app_install is sent again.
		restart();
		assertEquals(1, utmUpdates());
		assertEquals(1, server.events("app_install").size());
	}

	@Test
	public void aReferrerBeforeAnyUserIsSentAtTheNextStart() throws Exception {
		startServer();
		sendReferrer();
		// With no user yet, the referrer only sets a flag for a later start.
		assertTrue(KiwiPreferences.getBoolean("to_send_app_install_key"));
		launch();
		awaitSync();
		assertEquals("ads", server.users.get(KiwiPreferences.getString("user_id")).get("utm_source"));
		// The first start carries the utm source with the new user but no app_install; it arrives
		// at the second start and not again at the third.
		assertEquals(0, server.events("app_install").size());
		restart();
		assertEquals(1, server.events("app_install").size());
		restart();
		assertEquals(1, server.events("app_install").size());
	}

	@Test
	public void anotherActionIsLoggedAsAnException() throws Exception {
		startServer();
		launch();
		awaitSync();
		// Calling onReceive directly with another action should produce an exception event whose
		// comments join a fixed prefix and the action.
		new InstallReferrerReceiver().onReceive(app, new Intent("com.example.NOT_A_REFERRER"));
		await("the exception event", () -> server.events("exception_with_comments").size() == 1);
		assertEquals("install_referrer_action_incorrect:com.example.NOT_A_REFERRER",
				server.events("exception_with_comments").get(0).get("comments"));
	}

	/**
	 * Robolectric registers the manifest's filter without its data scheme, so the broadcast names
	 * the receiver, which Android picks by that filter.
	 */
	private void sendPackage(String action, String packageName) {
		app.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)).setClass(app, AppInstallReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aRemovedPackageIsLoggedAtOnceWhileRunningAndAtTheNextStartWhileStoppedAndAnAddedOneAtTheNextStart() throws Exception {
		startServer();
		launch();
		awaitSync();
		sendPackage(Intent.ACTION_PACKAGE_REMOVED, "com.other.game");
		await("the ad-unit event", () -> server.events("ad_unit_uninstall").size() == 1);
		Map<String, String> event = server.events("ad_unit_uninstall").get(0);
		// The event carries the removed package's MD5, not its name.
		assertEquals(Utility.getMD5("com.other.game"), event.get("md5"));

		controller.pause().stop();
		sendPackage(Intent.ACTION_PACKAGE_REMOVED, "com.third.game");
		sendPackage(Intent.ACTION_PACKAGE_ADDED, "com.fourth.game");
		// While stopped, the removal and the addition are expected to be queued under
		// retry_urls_key rather than sent, so the server count stays at 1.
		String pending = KiwiPreferences.getString("retry_urls_key");
		assertTrue(pending, pending.contains("com.third.game") && pending.contains("com.fourth.game"));
		assertEquals(1, server.events("ad_unit_uninstall").size());
		// Starting again is expected to send both queued events.
		controller.start();
		await("the pending events", () -> server.events("ad_unit_uninstall").size() == 2 && server.events("ad_unit_install").size() == 1);
		assertEquals("com.fourth.game", server.events("ad_unit_install").get(0).get("ad_unit_package"));
	}
}
