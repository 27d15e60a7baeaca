/*
 * Runs when a notification alarm fires and decides whether to post the notification now or push it
 * later. onStartCommand binds preferences to a context, hands the intent to handleCommandNew, then
 * passes it back to AlarmReceiver. The handler reads the type from the intent action and the
 * limits from preferences. It then checks the daily hour window, a cap per counting window, a
 * minimum delay since the app closed and a minimum gap since the last notification; when a check
 * fails, it reschedules the same alarm through the shared static GameNotificationManager. Posting
 * goes through showNotification, which raises the shown-today counter and logs a
 * NOTIFICATION_FIRED event.
 */
package com.draviria.publish.notifications;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.draviria.publish.KiwiPreferences;
import com.draviria.publish.PubConfig;
import com.draviria.publish.Utility;
import com.draviria.publish.events.EventManager;
import com.draviria.publish.events.InternalEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NotificationService extends Service {

	private static final String		TAG					= NotificationService.class.getSimpleName();

	/**
	 * Fallback small icon for an intent that carries no icon or an icon of 0.
	 */
	public static final int			BTN_PLUS			= android.R.drawable.btn_plus;
	/**
	 * Created lazily in handleCommandNew and kept across service starts; used only to reschedule
	 * alarms that can't be shown yet.
	 */
	public static GameNotificationManager	notificationManager;
	public static PowerManager.WakeLock		wakeLock;


	public NotificationService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service only handles start commands.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Preferences must be bound to a context before handleCommandNew reads any of them.
		KiwiPreferences.getInstance(this.getApplicationContext());
		handleCommandNew(intent, startId);
		// Runs after handling returns, including its early returns, so the intent is handed back
		// on every normal path.
		AlarmReceiver.completeWakefulIntent(intent);
		// If the process is killed, the system does not restart the service unless a new intent
		// arrives.
		return START_NOT_STICKY;
	}
	
	public void scheduleNextGameReminderAlarm(int defaultNotificationID, int notificationIcon) {
	}


	@SuppressLint("SimpleDateFormat")
	private String getReadableTimeStamp(long timeInMillis) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		Date resultdate = new Date(timeInMillis);

		return sdf.format(resultdate);
	}

	private NotificationCompat.Style getNotificationStyle(NotificationStyle style, String notificationContentText) {

		int index = 0; 
		switch (style) {
		case BIG_TEXT:
			index = 1;
			break;
		case BIG_PICTURE:
			index = 2;
			break;
		case INBOX:
			index = 3;
			break;
		case CUSTOM1:
			index = 4;
			break;
		}

		return null;

	}

	private void handleCommandNew(Intent intent, int startId) {
		Log.d(TAG, "handleCommandNew():: In handle command at " + getReadableTimeStamp(System.currentTimeMillis()));
		// Null when the intent has no action, in which case nothing is shown or rescheduled.
		NotificationType action = getActionFromIntent(intent);
		
		if(action != null){

			// Notifications are only considered while the app is paused; otherwise the alarm is
			// dropped without being rescheduled.
			if (!KiwiPreferences.getBoolean("is_app_paused")) {
				Log.d(TAG, "handleCommandNew():: In handle command at IS_APP_PAUSED FALSE");
				return;
			}
		
			// With the defaults the window runs from 10:00 through 23:59, because the end hour is
			// inclusive.
			int notificationWindowStart = KiwiPreferences.getIntegerGameParam("notification_window_open_time", 10);
			int notificationWindowEnd = KiwiPreferences.getIntegerGameParam("notification_window_close_time", 23);
	
			// The counter start and last shown time are stored in seconds; the app close time
			// below is read in milliseconds.
			long counterStartTime = KiwiPreferences.getLong("globalNostificationStartTime", 0);
			long lastNotificationShownTime = KiwiPreferences.getLong("lastNotificationShownTime", 0);
			int notificationsShownToday = KiwiPreferences.getInt("totalNotificationsShownToday", 0);
	
			Log.d(TAG, "Notification Type: " + action.getName());
			Log.d(TAG, action.getName()+" Counter Start Time: " + getReadableTimeStamp(counterStartTime));
			Log.d(TAG, action.getName()+" Last Notification Shown Time: " + getReadableTimeStamp(lastNotificationShownTime * 1000));
			Log.d(TAG, action.getName()+" Notifications Shown Today: " + notificationsShownToday);
			Log.d(TAG, action.getName()+" Current Time " + System.currentTimeMillis());
	
			long appCloseTime = Long.parseLong(KiwiPreferences.getString("app_close_time_tag", "0"));
	
			Log.d(TAG, "App close Time: " + getReadableTimeStamp(appCloseTime));
	
			// The minimum gap after the app closes and the minimum gap between notifications are
			// both in seconds, 30 minutes by default. Volume caps how many notifications appear in
			// one counting window.
			int notificationMinTime = KiwiPreferences.getIntegerGameParam("notification_min_time", 60 * 30);// 30
																								// mins
	
			int notificationThrottleTime = KiwiPreferences.getIntegerGameParam("notification_throttle_velocity", 60 * 30);
	
			int notificationVolume = KiwiPreferences.getIntegerGameParam("notification_volume", 5);
	
			Log.d(TAG, action.getName()+" Notification min time: " + notificationMinTime / 60 + "min, throttle time: "
					+ notificationThrottleTime / 60 + "min , Notification Delay: " + 24 + "hours, volume: " + notificationVolume);
	
			long currentSystemTime = System.currentTimeMillis() / 1000;
	
			long timeSinceAppClose;
	
			// No recorded close time counts as exactly the minimum, so that check passes.
			if (appCloseTime == 0) {
				timeSinceAppClose = notificationMinTime;
			}
			else {
				timeSinceAppClose = currentSystemTime - (appCloseTime / 1000);
			}
			/*
			 * timeDiff : time since last notification
			 */
			long timeDiff;
	
			// Likewise, with no notification shown yet, the throttle check passes.
			if (lastNotificationShownTime == 0) {
				timeDiff = notificationThrottleTime;
			}
			else {
				timeDiff = currentSystemTime - lastNotificationShownTime;
			}
	
			int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			int minOfHour = Calendar.getInstance().get(Calendar.MINUTE);
			int secOfMin = Calendar.getInstance().get(Calendar.SECOND);
	
			Log.d(TAG, "Time since app close: " + timeSinceAppClose + " sec");
			Log.d(TAG,
					"Time since last " + action.getName() + " notification was shown: " + timeDiff + " sec");
			Log.d(TAG, "hourOfDay=" + hourOfDay);
	
			// Opens a new counting window once NOTIFICATION_REFRESH_WINDOW seconds have passed
			// since the stored start; a stored start of 0 makes the elapsed time the full current
			// epoch seconds. The local copies are reset too, so the volume check below sees zero.
			if ((currentSystemTime - counterStartTime) >= PubConfig.NOTIFICATION_REFRESH_WINDOW) {
				KiwiPreferences.setLong("globalNostificationStartTime", currentSystemTime);
				KiwiPreferences.setInt(
						"totalNotificationsShownToday", 0);
					counterStartTime = currentSystemTime;
				notificationsShownToday = 0;
				Log.d(TAG, "globalCounterStartTime completed, resetting it to current time and notifications shown today to zero for "
							+ action.getName());
				
			}
	
			boolean showNotificationNow = false;
	
			String notificationString = intent.getStringExtra("notificationString");
			String notificationTitle = intent.getStringExtra("notificationTitle");
			String notificationType = intent.getStringExtra("notificationType");
			String notificationPayLoad = intent.getStringExtra("notificationPayload");
			String notificationTickerText = intent.getStringExtra("notificationTickerText");
			int notificationLargeIcon = intent.getIntExtra("notificationLargeIcon", 0);
			String notificationStyleString = intent.getStringExtra("notificationStyle");
			String notificationLandingPage = intent.getStringExtra("notificationLandingPage");
			int id = intent.getIntExtra("notificationID", 0);

	
			Log.d(TAG, "In handleNew command");
			Log.d(TAG, "Alarm id=" + id);
			Log.d(TAG, "notificationType=" + action.getName());
			Log.d(TAG, "notificationMinTime=" + notificationMinTime);
			Log.d(TAG, "notificationsShownToday=" + notificationsShownToday);
			Log.d(TAG, "notificationVolume=" + notificationVolume);
			Log.d(TAG, "notificationThrottleTime=" + notificationThrottleTime);
			Log.d(TAG, "timeSinceAppClose=" + timeSinceAppClose);
			Log.d(TAG, "timeDiff=" + timeDiff);
			Log.d(TAG, "hourOfDay=" + hourOfDay);
			Log.d(TAG, "minOfHour=" + minOfHour);
			Log.d(TAG, "secOfMin=" + secOfMin);
	
			NotificationCompat.Style notificationStyle = null;
			try {
				// A missing or blank style falls back to INBOX. An unknown name makes valueOf
				// throw, and the catch also maps that to INBOX.
				if (notificationStyleString == null || notificationStyleString.trim().equals("")) {
					notificationStyleString = NotificationStyle.INBOX.name();
				}
				NotificationStyle style = NotificationStyle.valueOf(notificationStyleString);
				String notificationContentText = intent.getStringExtra("notificationContent");
				notificationStyle = getNotificationStyle(style, notificationContentText);
			}
			catch (Exception e) {
				String notificationContentText = intent.getStringExtra("notificationContent");
				notificationStyle = getNotificationStyle(NotificationStyle.INBOX, notificationContentText);
			}
	
			// Resource id 0 cannot serve as a small icon, so it is also replaced by BTN_PLUS.
			int notificationIcon = intent.getIntExtra("notificationIcon", BTN_PLUS);
			if (notificationIcon == 0) {
				notificationIcon = BTN_PLUS;
			}
	
			// Created once per process and kept in the static field for all later rescheduling.
			if (notificationManager == null) {
				notificationManager = new GameNotificationManager(getApplicationContext());
			}
	
			Log.d(TAG,"NotificationType is : "+action.getName());
	
			// Both bounds are inclusive hours of the day.
			if((hourOfDay >= notificationWindowStart) && (hourOfDay <= notificationWindowEnd)){
				showNotificationNow = true;	
			}
			else{
				Log.d(TAG, "HourOfDay not in window of "+notificationWindowStart+" to "+notificationWindowEnd+" hours");
				// Seconds until the window next opens, wrapped to one day. At 02:30:00 with start
				// 10: (36000 - 9000 + 86400) % 86400 = 27000 s, so the alarm lands at 10:00.
				int rescheduleTimeGapInSecs = (notificationWindowStart*60*60 - (hourOfDay*60*60 + minOfHour*60 + secOfMin) + 24*60*60)%(24*60*60);
				// Adds 0 to 599 seconds so alarms deferred together do not all fire at the opening
				// minute.
				rescheduleTimeGapInSecs = rescheduleTimeGapInSecs + getRandomOffsetSecs();
				Log.d(TAG, "Rescheduling it for " + rescheduleTimeGapInSecs / 60 + " min later");
				if (notificationManager != null) {
					// Reusing the id replaces any pending alarm with that id rather than adding a
					// second one.
					notificationManager.reschedule(id, action, notificationTitle,
						notificationString, notificationPayLoad, rescheduleTimeGapInSecs, notificationIcon,notificationLandingPage);
				}
			}
	
			
			
			if(showNotificationNow){
				// Compares against the count for the current window, already reset above if the
				// window rolled over.
				if (notificationsShownToday < notificationVolume) {
					// Posting needs both gaps satisfied; each else branch below defers by
					// whichever gap is still short.
					if ((timeSinceAppClose >= notificationMinTime) && (timeDiff >= notificationThrottleTime)) {
						// show the notification
						showNotification(notificationTitle, notificationString, notificationType, notificationPayLoad, id,
								notificationIcon, counterStartTime, notificationsShownToday, notificationStyle,
								notificationTickerText, notificationLargeIcon,notificationLandingPage);
						// Stored in seconds to match the timeDiff arithmetic on the next alarm.
						long lastNotificationTime = System.currentTimeMillis() / 1000;
						// put it shared prefs
						KiwiPreferences.setLong("lastNotificationShownTime", lastNotificationTime);
						Log.d(TAG, "last_notification_shown_time saved as " + getReadableTimeStamp(System.currentTimeMillis() / 1000)
								+ ", no of notifications shown today new total is " + (notificationsShownToday));
					}
					else {
						// The throttle gap has passed but the app closed too recently, so the
						// alarm waits out the rest of the minimum; for example, 1800 - 600 = 1200
						// s.
						if ((timeDiff >= notificationThrottleTime) && (timeSinceAppClose < notificationMinTime)) {
							Log.d(TAG, "timeDiff >=notificationThrottleTime && timeSinceAppClose < notificationMinTime");
							if (notificationManager != null) {
								notificationManager.reschedule(id, action, notificationTitle,
										notificationString, notificationPayLoad, (int) (notificationMinTime - timeSinceAppClose),
										notificationIcon,notificationLandingPage);
								Log.d(TAG, "Rescheduling it for " + ((int) (notificationMinTime - timeSinceAppClose)) / 60
										+ " min later");
							}
						}
						else
							if ((timeDiff < notificationThrottleTime) && (timeSinceAppClose >= notificationMinTime)) {
								Log.d(TAG,"timeDiff < notificationThrottleTime && timeSinceAppClose >= notificationMinTime");
								if (notificationManager != null) {
									// Only the throttle gap is short. With throttle 1800 and
									// timeDiff 600 the delay is 1800 - 600 + 10 = 1210 s, a 10 s
									// margin past the boundary.
									notificationManager.reschedule(id, action, notificationTitle,notificationString, 
											notificationPayLoad, (int) ((notificationThrottleTime - timeDiff) + 10),
											notificationIcon,notificationLandingPage);
									Log.d(TAG, "Rescheduling it for " + ((int) (notificationThrottleTime - timeDiff) + 10) / 60
											+ " min later");
								}
							}
							else {
								Log.d(TAG, "timeDiff < notificationThrottleTime && timeSinceAppClose < notificationMinTime");
								if (notificationManager != null) {
									// Both gaps are short, so the alarm waits for the longer one
									// plus 10 s; for example, max(1200, 300) + 10 = 1210 s.
									int delaySecs = (int) (Math.max((notificationThrottleTime - timeDiff),
											(notificationMinTime - timeSinceAppClose)) + 10);
									notificationManager.reschedule(id, action, notificationTitle,
											notificationString, notificationPayLoad, delaySecs, notificationIcon,notificationLandingPage);
									Log.d(TAG, "Rescheduling it for " + delaySecs + " min later");
								}
							}
					}
				}
				else {
					Log.d(TAG, "Notification volume hit");
					if (notificationManager != null) {
						// Waits until the current counting window ends and the counter resets. For
						// example, start 1000 and now 1500 give NOTIFICATION_REFRESH_WINDOW - 500
						// seconds.
						int delaySecs = (int) ((counterStartTime + PubConfig.NOTIFICATION_REFRESH_WINDOW) - currentSystemTime);
						notificationManager.reschedule(id, action, notificationTitle, notificationString,
								notificationPayLoad, delaySecs, notificationIcon,notificationLandingPage);
						Log.d(TAG, "Rescheduling it for " + (delaySecs) / 60 + " min later");
					}
				}
			}
		}
	}
	
	/**
	 * Creates a new Random on each call and returns a value from 0 to 599.
	 */
	public int getRandomOffsetSecs(){
		return new Random().nextInt(600);
	}

	/**
	 * Uses the last dot-separated segment of the action, so "a.b.game_play" gives "game_play" and
	 * then GAME_PLAY. An unrecognised segment makes valueOf throw IllegalArgumentException, which
	 * is not caught here.
	 */
	private NotificationType getActionFromIntent(Intent intent) {
		String fullString = intent.getAction();
		if (fullString != null) {
			String tokens[] = fullString.split("\\.");
			if (tokens.length > 0) {
				String type = tokens[tokens.length - 1];
				return NotificationType.getValue(type);
			}
		}
		return null;
	}


	private void scheduleIntentForNotification(Intent intent, long timeInSecs) {
		 int notificationID = intent.getIntExtra("notificationID",0);
		 PendingIntent alarmIntent = PendingIntent.getBroadcast
				 (this, notificationID, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		 Calendar calendar = Calendar.getInstance();
		 calendar.setTimeInMillis(System.currentTimeMillis()); calendar.add(Calendar.SECOND, (int)timeInSecs);
		 AlarmManager alarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
		 alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),alarmIntent);
	}

	// std. notification display call
	private void showNotification(String notificationTitle, String notificationString, String notificationType,
			String notificationPayLoad, int notificationID, int notificationIcon, long notificationCycleStartTime,
			int notificationCount, NotificationCompat.Style notificationStyle, String notificationTickerText, int notificationLargeIcon,
			String notificationLandingPage) {

		// A null text makes the whole call a no-op, so nothing is posted or counted.
		if (notificationString != null) {
			
			
			Intent notificationIntent = null;
			try {
				// Reopens the host app. Any exception while building or filling the launch intent
				// ends the call without posting.
				notificationIntent = Utility.getLaunchIntentForPackage(this, KiwiPreferences.getPackageName());
				notificationIntent.putExtra("from_notification", true);
				notificationIntent.putExtra("notificationType", notificationType);
				notificationIntent.putExtra("notificationTitle", notificationTitle);
				notificationIntent.putExtra("notificationString", notificationString);
				notificationIntent.putExtra("notificationID", notificationID);
				notificationIntent.putExtra("notificationLandingPage", notificationLandingPage);
			}
			catch (Exception e) {
				e.printStackTrace();
				return;
			}
			
			// FLAG_NO_CREATE only looks up an existing activity PendingIntent with this request
			// code and an equal intent, ignoring extras. If one exists, the notification is
			// treated as already posted and skipped.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationID, notificationIntent, PendingIntent.FLAG_NO_CREATE);
			if(pendingIntent == null){
				Log.d(TAG,"Notification does not exist. creating notification");
			}
			else
			{
				Log.d(TAG,"Notification already exists, doing nothing");
				return;
			}
	
			// ONE_SHOT lets the tap intent fire once, and UPDATE_CURRENT refreshes its extras with
			// this notification's values.
			PendingIntent contentIntent = PendingIntent.getActivity(this, notificationID, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
			
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(notificationIcon)
					.setContentTitle(notificationTitle)
					.setContentText(notificationString)
					.setContentIntent(contentIntent);
	
			if (notificationLargeIcon != 0) {
				Bitmap bm = BitmapFactory.decodeResource(getResources(), notificationLargeIcon);
				mBuilder.setLargeIcon(bm);
			}
	
			if (notificationStyle != null) {
				mBuilder.setStyle(notificationStyle);
			}
	
			if (notificationTickerText != null && notificationTickerText.length() != 0) {
				mBuilder.setTicker(notificationTickerText);
			}
	
			Notification notification = mBuilder.build();
			// Sound and vibration defaults are added after building, and AUTO_CANCEL removes the
			// notification when it is tapped.
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
			

			displayNotification(notificationID, notification);
	
			// The counter rises only after posting and feeds the volume check on later alarms.
			int totalNotificationShownToday = KiwiPreferences.getInt("totalNotificationsShownToday");
				totalNotificationShownToday += 1;
				KiwiPreferences.setInt("totalNotificationsShownToday", totalNotificationShownToday);
	
			List<NameValuePair> eventParams = new ArrayList<NameValuePair>();
			eventParams.add(new BasicNameValuePair("notification_id", "" + notificationID));
			eventParams.add(new BasicNameValuePair("notification_type", notificationType));
			eventParams.add(new BasicNameValuePair("notification_stage", "displayed"));
			eventParams.add(new BasicNameValuePair("notification_payload", notificationPayLoad));

			EventManager.logEvent(InternalEvent.NOTIFICATION_FIRED, eventParams, true, true);
		}
	}

	private void displayNotification(int notificationID, Notification notification) {
		NotificationManager mNotificationManager =
				(NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		// Cancelling first removes any earlier notification with this id before the new one is
		// posted under it.
		mNotificationManager.cancel(notificationID);
		mNotificationManager.notify(notificationID, notification);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
}
