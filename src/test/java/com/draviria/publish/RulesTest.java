/*
 * Unit checks of the rules the sync and event log rest on: how a market answer's address list,
 * parameters and version are stored, which cached types reach storage at commit, which hosts the
 * URLs point to per package and debug flag, symmetric decryption by game tag, the HTTP post's
 * retries, byte-list parsing across chunks, and the retry store's format and removal.
 */
package com.draviria.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.draviria.publish.events.LogSender;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

import stubserver.GameServerStandIn;

/** The rules under the sync, the stored values, the server addresses and the event retry store. */
public class RulesTest extends SdkTestBase {

	@Test
	public void marketUpdateStoresTheLastAddressOfAListItsParametersAndVersion() {
		MarketWrapper market = new MarketWrapper(null);
		market.ip = "203.0.113.1, 198.51.100.2";
		market.version = 7;
		market.gameParams = new GameParameter[] { new GameParameter("notification_volume", "2") };
		market.update();
		assertEquals("198.51.100.2", KiwiPreferences.getString("client_ip_key"));
		assertEquals("2", KiwiPreferences.getString("notification_volume"));
		assertEquals(7, KiwiPreferences.getInt("market_version"));

		// A trailing comma leaves an empty last part; the address before it is kept.
		market.ip = "203.0.113.9,";
		market.update();
		assertEquals("203.0.113.9", KiwiPreferences.getString("client_ip_key"));
	}

	@Test
	public void cachedValuesReachStorageOnlyAtCommitAndOnlyOfTheKeptTypes() {
		KiwiPreferences prefs = KiwiPreferences.getInstance();
		prefs.cache("s", "text");
		prefs.cache("i", 3);
		prefs.cache("l", 4L);
		prefs.cache("b", true);
		// A float is accepted into the cache but is not one of the types commit writes.
		prefs.cache("f", 1.5f);
		assertFalse(KiwiPreferences.containsKey("s"));
		assertEquals("text", prefs.getStringFromCache("s"));
		// Commit writes the cached values and empties the cache, so the cache reads below return
		// null and 0.
		prefs.commitCache();
		assertEquals("text", KiwiPreferences.getString("s"));
		assertEquals(3, KiwiPreferences.getInt("i"));
		assertEquals(4L, KiwiPreferences.getLong("l"));
		assertTrue(KiwiPreferences.getBoolean("b"));
		assertFalse(KiwiPreferences.containsKey("f"));
		assertNull(prefs.getStringFromCache("s"));
		assertEquals(0L, prefs.getLongFromCache("l"));
	}

	@Test
	public void debugBuildsOfExamplePackagesUseTheQaHostAndAllOthersProd() {
		try {
			// In a debug build, an example package picks the QA hosts.
			Config.updateUrls("com.example.game");
			assertEquals("http://qa.server.example/g55/clientevents?", Config.EVENTS_SERVER_URL);
			assertEquals("http://assets.storage.example/client_assets/publishing/qa/", Config.CDN_ASSETS_URL);
			Config.updateUrls("com.draviria.game");
			assertEquals("http://live.server.example/g55/users/new?", Config.NEW_USER_URL);
			// With DEBUG off, even an example package picks the prod hosts.
			Config.DEBUG = false;
			Config.updateUrls("com.example.game");
			assertEquals("http://live.server.example/g55/customdiff?diff_tag=", Config.DIFF_BASE_URL);
			assertEquals("http://assets.storage.example/client_assets/publishing/prod/", Config.CDN_ASSETS_URL);
		} finally {
			// Restores the debug flag and this app's URLs for later tests, even when an assertion
			// failed.
			Config.DEBUG = true;
			Config.updateUrls("com.draviria.publish");
		}
	}

	@Test
	public void answersDecryptOnlyWithTheirKey() throws Exception {
		// Encrypted with one game tag: only the same tag gives the text back, another tag does
		// not, and an empty answer gives null.
		String answer = new String(GameServerStandIn.encrypt("{\"itemId\":\"1000\"}", "gt1a"));
		assertEquals("{\"itemId\":\"1000\"}", DownloadHelper.decryptSymmetry(answer, "gt1a"));
		assertNotEquals("{\"itemId\":\"1000\"}", DownloadHelper.decryptSymmetry(answer, "gt2b"));
		assertNull(DownloadHelper.decryptSymmetry("", "gt1a"));
	}

	@Test
	public void aPostIsTriedAgainUntilTheServerAnswersAndFailsOnceItsTriesRunOut() throws Exception {
		try {
			// No server is running yet, so every try fails and the post ends in IOException.
			DownloadHelper.postHttpRequest(Config.EVENTS_SERVER_URL, null, "event=a");
			fail("a post that reached no server returned");
		} catch (IOException expected) {
		}
		Thread serverStart = new Thread(() -> {
			try {
				Thread.sleep(1500);
				startServer();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		serverStart.start();
		assertEquals("ok\n", DownloadHelper.postHttpRequest(Config.EVENTS_SERVER_URL, null, "event=b"));
		serverStart.join();
	}

	@Test
	public void byteListsParseAcrossTheirHundredCharacterChunks() throws Exception {
		byte[] expected = new byte[60];
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < expected.length; i++) {
			// i*37-128 wraps through byte into values across the signed range; written with
			// commas, the list exceeds 200 characters, so it spans several 100-character chunks.
			expected[i] = (byte) (i * 37 - 128);
			list.append(expected[i]).append(',');
		}
		assertTrue(list.length() > 200);
		assertEquals(60, Utility.getByteArrLength(list));
		assertTrue(Arrays.equals(expected, Utility.getByteArr(list, 60)));
	}

	@Test
	public void theRetryStoreKeepsNoDuplicatesAndDropsRemovedEntries() {
		LogSender sender = new LogSender();
		List<NameValuePair> first = Arrays.<NameValuePair>asList(new BasicNameValuePair("event", "a"));
		List<NameValuePair> second = Arrays.<NameValuePair>asList(new BasicNameValuePair("event", "b"));
		sender.logAsPendingEvent(first, Config.EVENTS_SERVER_URL);
		// The identical second add is not stored again.
		sender.logAsPendingEvent(first, Config.EVENTS_SERVER_URL);
		sender.logAsPendingEvent(second, Config.EVENTS_SERVER_URL);
		String url = Config.EVENTS_SERVER_URL;
		// Each entry is the URL followed by the list's toString; entries are joined by "#!#!#".
		assertEquals(url + "[event=a]#!#!#" + url + "[event=b]", KiwiPreferences.getString("retry_urls_key"));
		sender.removeRetryUrlStringFromPreferences(url + "[event=a]", KiwiPreferences.getString("retry_urls_key"));
		assertEquals(url + "[event=b]", KiwiPreferences.getString("retry_urls_key"));
		sender.removeRetryUrlStringFromPreferences(url + "[event=b]", KiwiPreferences.getString("retry_urls_key"));
		// Removing the last entry removes the key itself.
		assertNull(KiwiPreferences.getString("retry_urls_key"));
	}
}
