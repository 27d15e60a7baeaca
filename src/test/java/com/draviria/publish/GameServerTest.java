package com.draviria.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.draviria.publish.unityplugin.KiwiSdkActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Start and sync, game events, level and lifecycle against the stand-in server. */
public class GameServerTest extends SdkTestBase {

	@Test
	public void startSyncsWithTheServerAndASecondStartRegistersNoSecondUser() throws Exception {
		startServer();
		launch();
		awaitSync();
		// Each key must be set by the sync; the assertion message names any missing one.
		for (String key : new String[] { "game_tag", "dev_id_key", "user_id", "creation_time_key", "user_shard",
				"kiwi_user_id", "gaid" }) {
			assertNotNull(key, KiwiPreferences.getString(key));
		}
		Map<String, String> user = server.users.get(KiwiPreferences.getString("user_id"));
		assertEquals(user.get("kiwi_user_id"), KiwiPreferences.getString("kiwi_user_id"));
		assertEquals(3, KiwiPreferences.getInt("market_version"));
		assertEquals("4", KiwiPreferences.getString("rate_app_popup_threshold"));
		assertEquals("10,20", KiwiPreferences.getString("rate_app_popup_force_levels"));
		// The server sees the test client at the loopback address.
		assertEquals("127.0.0.1", KiwiPreferences.getString("client_ip_key"));

		controller.pause().stop().destroy();
		// Cleared, so that awaitSync waits for the second start's "User ID" line and not the first
		// one's.
		ShadowLog.clear();
		launch();
		awaitSync();
		// Still one user: the second start reuses the stored id, while the init count rises to 2.
		assertEquals(1, server.users.size());
		assertEquals(2, KiwiPreferences.getInt("app_init_count_key"));
		assertEquals(0, server.events("exception").size());
	}

	@Test
	public void eventsReachTheServerAndOneKeptWhileItWasDownIsSentAtTheNextStart() throws Exception {
		startServer();
		KiwiSdkActivity activity = launch();
		awaitSync();
		activity.logEvent(SHOP_OPENED, coins("7"));
		await("the event", () -> server.events("shop_opened").size() == 1);
		Map<String, String> event = server.events("shop_opened").get(0);
		assertEquals("7", event.get("coins"));
		assertEquals(KiwiPreferences.getString("user_id"), event.get("user_id"));
		assertEquals(KiwiPreferences.getString("game_tag"), event.get("game_tag"));

		server.stop();
		// The server is stopped, so this post fails; its coins=8 pair identifies it in the retry
		// store.
		activity.logEvent(SHOP_OPENED, coins("8"));
		await("the retry store", () -> String.valueOf(KiwiPreferences.getString("retry_urls_key")).contains("coins=8"));
		server.start();
		// Stop and start replay the activity's start, which sends the stored retries.
		controller.pause().stop().start();
		await("the resent event", () -> server.events("shop_opened").size() == 2);
		assertEquals("8", server.events("shop_opened").get(1).get("coins"));
		// Once delivered, the entry leaves the retry store.
		await("the store's clean-up", () -> !String.valueOf(KiwiPreferences.getString("retry_urls_key")).contains("coins=8"));
	}

	@Test
	public void levelKeepsTheHighestAndLogsOneLevelUp() throws Exception {
		startServer();
		KiwiSdkActivity activity = launch();
		awaitSync();
		// 5 then 3: only the rise counts, so one level_up is expected and 5 stays stored. The shop
		// event is awaited before counting.
		activity.updateLevel(5);
		activity.updateLevel(3);
		activity.logEvent(SHOP_OPENED, coins("1"));
		await("the events", () -> server.events("shop_opened").size() == 1);
		assertEquals(1, server.events("level_up").size());
		assertEquals(5, KiwiPreferences.getInt("current_level"));
	}

	@Test
	public void aPauseLogsTheSessionAndBackWithNoPopupFinishes() throws Exception {
		startServer();
		KiwiSdkActivity activity = launch();
		awaitSync();
		controller.pause();
		await("the session length", () -> server.events("session_length").size() == 1);
		assertTrue(Long.parseLong(server.events("session_length").get(0).get("session_length")) >= 0);
		controller.resume();
		assertFalse(activity.isFinishing());
		// With no popup to show, back finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
