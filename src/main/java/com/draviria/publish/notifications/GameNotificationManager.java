/*
 * Schedules and cancels notification alarms. scheduleEvent packs the title, text, payload, icon
 * and any extra strings into an intent aimed at AlarmReceiver. It wraps that intent in a broadcast
 * PendingIntent keyed by the alarm index and sets a wakeup alarm a given number of seconds ahead.
 * NotificationService calls the reschedule overloads to push a deferred notification forward, and
 * cancelEvent rebuilds the same intent shape to remove an alarm. The game's closing time is kept
 * in preferences, where the service's timing checks read it.
 */
package com.draviria.publish.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.draviria.publish.KiwiPreferences;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class GameNotificationManager {

	private static final String	TAG	  = GameNotificationManager.class.getSimpleName();
	private Context				ctx;
	/**
	 * Shared by every scheduleEvent call, which resets it to the current time before adding the
	 * delay, so no earlier value carries over.
	 */
	private Calendar			calendar	= null;
	/**
	 * Icon for the overloads that take no icon argument; it stays 0 unless given, and
	 * NotificationService replaces a 0 icon with its own fallback.
	 */
	private int					notificationIcon;

	public GameNotificationManager(Context context) {
		this.ctx = context;
		calendar = Calendar.getInstance();
		notificationIcon = 0;
	}

	public GameNotificationManager(Context context, int notificationIcon) {
		this.ctx = context;
		calendar = Calendar.getInstance();
		this.notificationIcon = notificationIcon;
	}

	public Context getContext() {
		return ctx;
	}

	/**
	 * Same as the full overload, with no extra strings.
	 */
	public void scheduleEvent(int alarmIndex, NotificationType notificationType, String notificationTitle, String notificationString, String payLoad, int time, int icon) {
		scheduleEvent(alarmIndex, notificationType, notificationTitle, notificationString, payLoad, time, icon, null);

	}

	public void scheduleEvent(int alarmIndex, NotificationType notificationType, String notificationTitle, String notificationString, String payLoad, int time) {
		scheduleEvent(alarmIndex, notificationType, notificationTitle, notificationString, payLoad, time, this.notificationIcon, null);
	}

	/**
	 * time is a delay in seconds from now. The extra keys written here match the ones
	 * NotificationService reads back from its intent.
	 */
	public void scheduleEvent(int alarmIndex, NotificationType notificationType, String notificationTitle,
			String notificationString, String payLoad, int time, int icon, Map<String, String> extras) {

		String logString = notificationString + "," + notificationType.toString() + "," + time + ",id=" + alarmIndex;

		Log.d(TAG, logString);
		Intent intent = new Intent(ctx, getAlarmReceiverClass());
		intent.putExtra("notificationType", notificationType.getName());
		intent.putExtra("notificationTitle", notificationTitle);
		intent.putExtra("notificationString", notificationString);
		intent.putExtra("notificationPayload", payLoad);
		intent.putExtra("notificationIcon", icon);
		
		// Extras are added after the fixed keys, so an extra with the same key as a fixed one
		// overwrites it.
		if(extras != null){
			for(Map.Entry<String,String> entry: extras.entrySet()){
				intent.putExtra(entry.getKey(), entry.getValue());
			}
		}

		// GAME_REMINDER always maps to id 1, so all reminders share one alarm slot; other types
		// keep the caller's index. The mapped id is used both as the request code and as the
		// notificationID extra.
		alarmIndex = NotificationType.getAlarmIndex(notificationType, alarmIndex);

		Log.d(TAG, notificationString + "," + notificationType.toString() + "," + time + ",id=" + alarmIndex);

		intent.putExtra("notificationID", alarmIndex);
		// PendingIntent matching ignores extras, so the same receiver class and request code
		// return the same PendingIntent. UPDATE_CURRENT swaps in these extras, and set() then
		// replaces any earlier alarm held by that PendingIntent.
		PendingIntent alarmIntent = PendingIntent
				.getBroadcast(ctx, alarmIndex, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		// For example, time 1800 sets the alarm 30 minutes from now. RTC_WAKEUP fires at that
		// wall-clock time even while the device sleeps.
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, time);
		AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
		Log.d(TAG,
				"notification alarm scheduled with id : " + alarmIndex + ", scheduled time:"
						+ calendar.getTimeInMillis() / 1000 + ", time gap in secs: " + time);

	}

	public void reschedule(int notificationID, NotificationType notificationType, String title, String message,
			String payload, int time, int icon) {
		scheduleEvent(notificationID, notificationType, title, message, payload, time, icon);
	}
	
	
	/**
	 * The landing page travels as an extra so the service can copy it into the launch intent when
	 * it posts.
	 */
	public void reschedule(int notificationID, NotificationType notificationType, String title, String message,
			String payload, int time, int icon,String notificationLandingPage) {
		Map<String, String> extras = new HashMap<String,String>();
		extras.put("notificationLandingPage", notificationLandingPage);
		scheduleEvent(notificationID, notificationType, title, message, payload, time, icon, extras);
	}

	public void reschedule(int notificationID, NotificationType notificationType, String title, String message,
			String payload, int time) {
		scheduleEvent(notificationID, notificationType, title, message, payload, time, this.notificationIcon);
	}

	/**
	 * Rebuilds the same receiver intent so the PendingIntent matches the one scheduled with this
	 * id. Callers must pass the mapped id, which is 1 for any GAME_REMINDER.
	 */
	public void cancelEvent(int id) {
		Log.d(TAG, "cancelling Notification with id : " + id);
		Intent intent = new Intent(ctx, getAlarmReceiverClass());
		PendingIntent alarmIntent = PendingIntent.getBroadcast(ctx, id, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(alarmIntent);
	}

	public Class getAlarmReceiverClass(){
		return AlarmReceiver.class;
	}

	/**
	 * Writes "0" to the notificationsShownToday key, then removes every notification this app has
	 * posted.
	 */
	public void cancelAllNotifications() {
		KiwiPreferences.setString("notificationsShownToday", "0");
		NotificationManager mNotificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
	}

	/**
	 * The service reads app_close_time_tag and divides it by 1000, so closingTime is expected in
	 * milliseconds.
	 */
	public void setGameClosingTime(long closingTime) {
		KiwiPreferences.setString("notificationStartTime", "" + closingTime);
		KiwiPreferences.setString("app_close_time_tag", "" + closingTime);
	}

	/**
	 * Returns 0 when nothing is stored, and throws NumberFormatException if the stored text is not
	 * numeric.
	 */
	public long getGameClosingTime() {
		return Long.parseLong(KiwiPreferences.getString("app_close_time_tag", "0"));
	}
	
	public void setIcon(int id){
		this.notificationIcon = id;
	}
}
