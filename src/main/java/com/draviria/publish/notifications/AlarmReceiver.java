package com.draviria.publish.notifications;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.draviria.publish.Config;

/**
 * Receives the alarms that GameNotificationManager schedules and starts NotificationService with
 * the alarm's extras, under a partial wake lock that the service releases when it is done.
 */
public class AlarmReceiver extends WakefulBroadcastReceiver {

	private static final String TAG = AlarmReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		String notificationType = intent.getStringExtra("notificationType");
		if (Config.DEBUG) Log.d(TAG, "Alarm received for " + notificationType);
		// NotificationService reads the type from the last dot-separated part of the action.
		Intent serviceIntent = new Intent(context, NotificationService.class);
		serviceIntent.setAction(context.getPackageName() + "." + notificationType);
		serviceIntent.putExtras(intent);
		startWakefulService(context, serviceIntent);
	}
}
