/*
 * Drives local notifications through Robolectric's alarm, service and notification shadows:
 * scheduling, firing, the shown notification and its tap, cancelling, the pause-time reminder,
 * clearing on resume, and the service's rescheduling rules. fire() follows Android's path: the
 * alarm's broadcast reaches AlarmReceiver, which starts NotificationService, and the test then
 * builds and runs that service itself. Alarms are told apart by their PendingIntent request code:
 * 1 for the reminder, and ten times the id for a scheduled notification (2 gives 20, 3 gives 30).
 */
package com.draviria.publish.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.draviria.publish.KiwiPreferences;
import com.draviria.publish.SdkTestBase;
import com.draviria.publish.unityplugin.KiwiSdkActivity;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

/** Local notifications run as Android runs them: alarm, AlarmReceiver, NotificationService, tap. */
public class NotificationsTest extends SdkTestBase {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * Gives the first scheduled alarm whose PendingIntent has this request code, or null.
	 */
	private ScheduledAlarm alarm(int requestCode) {
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getRequestCode() == requestCode) return alarm;
		}
		return null;
	}

	/** Fires the alarm, and runs the service that the receiver starts, as Android would. */
	private void fire(ScheduledAlarm alarm) {
		alarms.fireAlarm(alarm);
		// Runs the main looper, so the receiver has started the service before the started intent
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// The started service is not run by itself here, so it is built from that intent and run
		// by hand.
		Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
	}

	/** The app was closed this many seconds ago. */
	private static void closedAgo(long seconds) {
		// Stored as milliseconds since the epoch, in a string.
		KiwiPreferences.setString("app_close_time_tag", "" + (System.currentTimeMillis() - seconds * 1000));
	}

	@Test
	public void aScheduledNotificationIsShownWhileThePauseLastsAndATapLogsClickedWhetherTheGameRunsOrStartsFromIt() throws Exception {
		startServer();
		launch();
		awaitSync();
		KiwiSdkActivity.setNotificationIcon(android.R.drawable.star_on);
		KiwiSdkActivity.scheduleNotification(2, "Energy full", "Play again now.", 600);
		controller.pause();
		// Marks the app as closed two hours ago, so a minimum wait since closing does not hold the
		// notification back.
		closedAgo(7200);
		fire(alarm(20));

		Notification shown = shadowOf(notifications).getNotification(20);
		assertEquals("Energy full", shadowOf(shown).getContentTitle());
		assertEquals("Play again now.", shadowOf(shown).getContentText());
		assertEquals(android.R.drawable.star_on, shown.icon);
		// The notification cancels itself when tapped.
		assertEquals(Notification.FLAG_AUTO_CANCEL, shown.flags & Notification.FLAG_AUTO_CANCEL);
		assertEquals(KiwiSdkActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		await("the displayed event", () -> server.events("notification_fired").size() == 1);
		assertEquals("displayed", server.events("notification_fired").get(0).get("notification_stage"));

		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		// A tap while the game runs: the intent reaches the live activity.
		controller.newIntent(tap);
		controller.stop().destroy();
		ShadowLog.clear();
		// A tap that starts the game: a new activity is built from the same intent. Both paths
		// must log clicked for id 20, so two such events are expected.
		controller = Robolectric.buildActivity(KiwiSdkActivity.class, tap).setup();
		await("the clicks of the running and the started game", () -> server.events("notification_fired").stream().filter(event ->
				"clicked".equals(event.get("notification_stage")) && "20".equals(event.get("notification_id"))).count() == 2);
	}

	@Test
	public void cancelNotificationRemovesItsAlarm() throws Exception {
		startServer();
		launch();
		KiwiSdkActivity.scheduleNotification(3, "Title", "Text", 600);
		// Id 3 maps to request code 30.
		assertTrue(alarm(30) != null);
		KiwiSdkActivity.cancelNotification(3);
		assertNull(alarm(30));
	}

	@Test
	public void eachPauseSetsTheReminderWithTheAppNameForAnEmptyTitleAndTheDefaultIcon() throws Exception {
		startServer();
		launch();
		// The empty title falls back to the app's label, and the reminder is set 900 s ahead.
		KiwiSdkActivity.setRemainderNotificationText("", "Come back!", 900);
		controller.pause();
		ScheduledAlarm reminder = alarm(1);
		// 900 s ahead, allowing 5 s of slack.
		assertEquals(System.currentTimeMillis() + 900000, reminder.triggerAtTime, 5000);
		assertEquals("Example Game", shadowOf(reminder.operation).getSavedIntent().getStringExtra("notificationTitle"));

		// Takes the reminder out of the shadow's list, so alarm(1) below finds only the one the
		// next pause sets.
		alarms.getNextScheduledAlarm(); // taken, so the next pause must set it again
		controller.resume().pause();
		closedAgo(7200);
		fire(alarm(1));
		Notification shown = shadowOf(notifications).getNotification(1);
		assertEquals("Come back!", shadowOf(shown).getContentText());
		assertEquals(NotificationService.BTN_PLUS, shown.icon);
	}

	@Test
	public void resumeClearsPostedNotifications() throws Exception {
		startServer();
		launch();
		controller.pause();
		notifications.notify(20, new Notification());
		controller.resume();
		assertEquals(0, shadowOf(notifications).size());
	}

	/** Runs the service for alarm 20 and gives the alarm it set again, or null. */
	private ScheduledAlarm runService() {
		// Empties the shadow's alarm list, so alarm(20) finds only what this run sets.
		while (alarms.getNextScheduledAlarm() != null) {
		}
		// The action ends in ".game_play", the part the service reads the type from.
		Intent intent = new Intent(app, NotificationService.class).setAction("com.draviria.publish.game_play")
				.putExtra("notificationType", "game_play").putExtra("notificationTitle", "T")
				.putExtra("notificationString", "S").putExtra("notificationID", 20);
		Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
		return alarm(20);
	}

	private static long secondsAhead(ScheduledAlarm alarm) {
		// Rounds to the nearest second.
		return (alarm.triggerAtTime - System.currentTimeMillis() + 500) / 1000;
	}

	@Test
	public void theServiceReschedulesOutsideItsRules() {
		KiwiPreferences.setBoolean("is_app_paused", true);
		KiwiPreferences.setString("notification_min_time", "1800");
		KiwiPreferences.setString("notification_throttle_velocity", "1800");
		KiwiPreferences.setString("notification_volume", "5");
		Calendar now = Calendar.getInstance();
		// The window opens and closes at the same hour, two hours from now, so the service must
		// wait until then.
		int opens = (now.get(Calendar.HOUR_OF_DAY) + 2) % 24;
		KiwiPreferences.setString("notification_window_open_time", "" + opens);
		KiwiPreferences.setString("notification_window_close_time", "" + opens);
		closedAgo(7200);
		// Seconds until that hour, wrapped into one day. Example: at 14:30:00 with opens=16,
		// (2*3600 - 1800 + 86400) % 86400 = 5400.
		long toWindow = ((opens - now.get(Calendar.HOUR_OF_DAY)) * 3600 - now.get(Calendar.MINUTE) * 60
				- now.get(Calendar.SECOND) + 86400) % 86400;
		long delay = secondsAhead(runService());
		// Accepts up to 600 s past the window's start, plus 2 s of slack either side.
		assertTrue(delay + " s to the window", delay >= toWindow - 2 && delay < toWindow + 602);

		KiwiPreferences.setString("notification_window_open_time", "0");
		KiwiPreferences.setString("notification_window_close_time", "23");
		long nowSeconds = System.currentTimeMillis() / 1000;
		// The daily count began an hour ago and has reached 5, the volume set above, so the next
		// try is when that 24-hour day ends: 86400 - 3600 = 82800.
		KiwiPreferences.setLong("globalNostificationStartTime", nowSeconds - 3600);
		KiwiPreferences.setInt("totalNotificationsShownToday", 5);
		assertEquals(82800, secondsAhead(runService()), 2);

		KiwiPreferences.setInt("totalNotificationsShownToday", 0);
		// Closed only 600 s ago against an 1800 s minimum, so the service waits the remaining 1200
		// s.
		closedAgo(600);
		assertEquals(1200, secondsAhead(runService()), 2);

		closedAgo(7200);
		// Last shown 600 s ago against an 1800 s throttle; the expected delay is 1210 s.
		KiwiPreferences.setLong("lastNotificationShownTime", nowSeconds - 600);
		assertEquals(1210, secondsAhead(runService()), 2);

		KiwiPreferences.setLong("lastNotificationShownTime", 0);
		// Once the app is not paused, the service neither shows a notification nor sets its alarm
		// again.
		KiwiPreferences.setBoolean("is_app_paused", false);
		assertNull(runService());
		assertEquals(0, shadowOf(notifications).size());
	}
}
