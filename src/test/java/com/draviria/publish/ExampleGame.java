/*
 * Drives one scripted session through the Unity-facing activity: start and sync, a level, a game
 * event, the rating popup, a reminder text and a scheduled notification, then a pause and stop. It
 * then prints the SDK's stored preferences, the events the server got and the Unity messages as
 * one report. Apart from its waits it asserts nothing, so it fails only on a timeout or an
 * exception.
 */
package com.draviria.publish;

import com.draviria.publish.unityplugin.KiwiSdkActivity;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * The start: plays the Unity game's part against the stand-in server, then prints what came back.
 * Run with: mvn -B test -Dtest=ExampleGame -Dtest.output.redirect=false
 */
public class ExampleGame extends SdkTestBase {

	@Test
	public void play() throws Exception {
		startServer();
		KiwiSdkActivity game = launch();
		awaitSync();

		KiwiSdkActivity.updateLevel(3);
		game.logEvent(SHOP_OPENED, coins("120"));
		KiwiSdkActivity.setRatingPopupTexts("Enjoying the game?", "Show us your support.", "Rate");
		game.showRating("KiwiSDKObject");
		// The popup's shown event reaches the server asynchronously, so the test waits on the
		// server's record.
		await("the rating popup", () -> server.events("generic_popup_shown").size() == 1);
		KiwiSdkActivity.setRemainderNotificationText("We miss you", "Your coins are waiting.", 3600);
		KiwiSdkActivity.scheduleNotification(2, "Energy full", "Your energy is full again.", 600);
		controller.pause().stop();
		// The report is built only after both the session length and the popup close event have
		// arrived.
		await("the events", () -> server.events("session_length").size() == 1 && server.events("generic_popup_close").size() == 1);

		StringBuilder report = new StringBuilder("\n===== ExampleGame =====\n");
		report.append("user id: ").append(KiwiPreferences.getString("user_id")).append('\n');
		report.append("game tag: ").append(KiwiPreferences.getString("game_tag")).append('\n');
		report.append("stored by the SDK:\n");
		// Copied into a TreeMap, so keys print sorted and the report reads the same between runs.
		for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(KiwiPreferences.getPrefs().getAll()).entrySet()) {
			report.append("  ").append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
		}
		report.append("events the server received:\n");
		// Holds the event list's monitor while iterating, so nothing that appends under the same
		// lock can interleave.
		synchronized (server.events) {
			for (Map<String, String> event : server.events) report.append("  ").append(event).append('\n');
		}
		report.append("Unity messages:\n");
		for (String message : unityMessages()) report.append("  ").append(message).append('\n');
		System.out.println(report);
	}
}
