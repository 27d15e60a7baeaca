/*
 * With no server started, checks that a start still stores the app's package, name and version and
 * counts one init, leaves no user id once the sync has given up, and keeps an event it cannot post
 * in the retry store.
 */
package com.draviria.publish;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The start and the event log with no server to reach. */
public class StartTest extends SdkTestBase {

	@Test
	public void startStoresTheAppAndCountsTheInitWithNoServer() throws Exception {
		launch();
		assertEquals("com.draviria.publish", KiwiPreferences.getString("package_name"));
		assertEquals("Example Game", KiwiPreferences.getString("app_name"));
		assertEquals("1.0", KiwiPreferences.getString("app_version"));
		assertEquals(1, KiwiPreferences.getInt("app_init_count_key"));
		awaitSync();
		assertEquals(null, KiwiPreferences.getString("user_id"));
	}

	@Test
	public void anUndeliverableEventIsKeptForRetry() throws Exception {
		launch().logEvent(SHOP_OPENED, coins("7"));
		await("the retry store", () -> {
			String retry = KiwiPreferences.getString("retry_urls_key");
			// The pairs appear as the List's toString writes them: name=value, joined by
			// comma-space.
			return retry != null && retry.contains("event=shop_opened, coins=7");
		});
	}
}
