package com.draviria.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draviria.publish.events.KiwiEvent;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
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
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("coins", "7"));
		launch().logEvent(new KiwiEvent() {
			public String getName() {
				return "shop_opened";
			}
		}, params);
		await("the retry store", () -> {
			String retry = KiwiPreferences.getString("retry_urls_key");
			return retry != null && retry.contains("event=shop_opened, coins=7");
		});
		awaitSync();
	}
}
