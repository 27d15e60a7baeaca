package com.draviria.publish.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.draviria.publish.Config;

/**
 * Receives the alarms that GameNotificationManager schedules and starts NotificationService with
 * the alarm's extras, under a partial wake lock that the service releases when it is done.
 */
public class AlarmReceiver extends BroadcastReceiver {

	private static final String TAG = AlarmReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		String notificationType = intent.getStringExtra("notificationType");
		if (Config.DEBUG) Log.d(TAG, "Alarm received for " + notificationType);
		// NotificationService reads the type from the last dot-separated part of the action.
		Intent serviceIntent = new Intent(context, NotificationService.class);
		serviceIntent.setAction(context.getPackageName() + "." + notificationType);
		serviceIntent.putExtras(intent);

		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		NotificationService.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		NotificationService.wakeLock.acquire();
		context.startService(serviceIntent);
	}

	public static class Wakelockmanager {

		/**
		 * Releases the wake lock taken when the alarm was received; does nothing when none is held.
		 */
		public static void completeWakefulIntent(Intent intent) {
			if (NotificationService.wakeLock != null && NotificationService.wakeLock.isHeld()) {
				NotificationService.wakeLock.release();
			}
		}
	}
}
