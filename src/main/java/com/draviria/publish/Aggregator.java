/*
 * Connects a host game activity to the SDK's preferences, event logging, backend sync,
 * notifications and rating/feedback popups, and the host forwards its lifecycle calls here. The
 * constructor stores the application context in a static field and writes app and user details to
 * preferences. It then probes for a required library, and only if the probe passes does it record
 * orientation, start a backend update and create the notification manager. Each lifecycle method
 * first checks Config.IS_ADLOOPER_READY. onStop schedules a delayed destroy that clears the static
 * context, and onStart cancels it. UI work reaches the main thread through mainHandler, either as
 * a posted Runnable or as a method name given to Utility.safeExecute.
 */
package com.draviria.publish;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.draviria.publish.events.EventManager;
import com.draviria.publish.events.InternalEvent;
import com.draviria.publish.events.KiwiEvent;
import com.draviria.publish.notifications.GameNotificationManager;
import com.draviria.publish.notifications.NotificationType;
import com.draviria.publish.ratingpopup.FeedbackPopup;
import com.draviria.publish.ratingpopup.KiwiRatingConfig;
import com.draviria.publish.ratingpopup.RatingInitializer;
import com.draviria.publish.ratingpopup.RatingPopup;
import com.draviria.publish.ratingpopup.iPopupAction;
import com.draviria.publish.ratingpopup.iRatingPopupConfig;
import com.draviria.publish.service.InstallReferrerReceiver;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements iPopupAction so the popups it creates can call back: shouldShowFeedback opens the
 * feedback popup, and ratingClosed and feedbackClosed drop the held references.
 */
public class Aggregator implements iPopupAction {

	/**
	 * Set by setAppOrientation to "landscape", "portrait" or "undefined"; it is null until the
	 * first call, and getAppOrientation reports that as "undefined".
	 */
	private static String appOrientation;
	/**
	 * Static so receivers and getAppContextStatic can reach it without an instance; destroy sets
	 * it to null, and setAppContextIfNull fills it only while it is null.
	 */
	private static Context applicationContext;
	/**
	 * Cleared by pauseOnMain and set again by resumeOnMain; while it is false, setAppOrientation
	 * keeps the last stored orientation.
	 */
	private static boolean canSetAppOrientation = true;
	private static String TAG = Aggregator.class.getSimpleName();
	/**
	 * Created only at the end of a constructor that completes; it stays null when the library
	 * probe returns early or an exception is caught first.
	 */
	private GameNotificationManager notificationManager;
	/**
	 * Handler bound to the main looper; popup cleanup, posted closes and the delayed destroy all
	 * run through it.
	 */
	private Handler mainHandler;
	/**
	 * Set by requestRating and set back to null by ratingClosed, closeViewIfExists and destroy.
	 */
	private RatingPopup ratingPopup;
	private FeedbackPopup feedbackPopup;
	private iRatingPopupConfig ratingConfig;
	/**
	 * Instance copy of the application context that destroy does not clear, so onStart can put it
	 * back into the static field.
	 */
	private Context appContext;
	/**
	 * Most recent destroy Runnable from onDestroy, kept so onStart can remove it from mainHandler
	 * before it runs.
	 */
	private Runnable destroyTask;

	// Initialize the Aggregator
	// ratingConfig is optional and may be null, in which case the default rating popup settings are used;
	// to change the default rating configuration, pass an object of a class implementing iRatingPopupConfig
	public Aggregator(Activity gameActivity, boolean debug_mode, iRatingPopupConfig ratingConfig) {
		try {
			mainHandler = new Handler(Looper.getMainLooper());
			Config.DEBUG = debug_mode;

			// A null argument falls back to KiwiRatingConfig, so ratingConfig is non-null after
			// construction unless setRatingConfig later passes null.
			if (ratingConfig == null)
				ratingConfig = new KiwiRatingConfig();
			this.ratingConfig = ratingConfig;
			// Unlike setAppContextIfNull, this overwrites any context a receiver stored earlier.
			applicationContext = gameActivity.getApplicationContext();
			appContext = applicationContext;
			// URLs are derived from the package name, so this must come after the context is set.
			Config.updateUrls(applicationContext.getPackageName());
			EventManager.init();
			// Transfers the permissions from the activity context to the application context
			Utility.updatePermissionsObtainedFromActivityContext(applicationContext);
			// Creates the preferences instance from the context before the static KiwiPreferences
			// reads and writes that follow.
			KiwiPreferences.getInstance(applicationContext);

			updateApplicationDetails();
			updateUserData();

			try {
				// Used as a probe: if this call cannot be verified, the resulting VerifyError
				// marks the SDK not ready, and the constructor returns before orientation, backend
				// and notifications are set up.
				GoogleUtility.isNullOrEmpty("");
			} catch (VerifyError vfy) {
				Log.i(TAG, "Publishing SDK not ready!!! Google Play Services Library Misisng, make sure that you link google-play-services-library project in your app");
				if (Config.DEBUG) {
					vfy.printStackTrace();
				}
				Config.IS_ADLOOPER_READY = false;
				return;
			}

			setAppOrientation();
			// Passes noAppInit as false on this first update; onResume passes the same value when
			// it refreshes after a day.
			updateBackend(false);

			notificationManager = new GameNotificationManager(applicationContext);
			initPrefsAndLogAppInit();
		} catch (Exception e) {
			if (Config.DEBUG) {
				Log.d(TAG, "Exception ocurred while initializing Adlooper");
				e.printStackTrace();
			}
			EventManager.logExceptionEvent(e, true, 0);
		} catch (VerifyError ve) {
			Log.i(TAG, "Adlooper not ready, Some required library is missing");
			if (Config.DEBUG) {
				ve.printStackTrace();
			}
			Config.IS_ADLOOPER_READY = false;
		}

	}

	/**
	 * A null result from any lookup leaves the previously stored preference value in place rather
	 * than erasing it.
	 */
	private void updateApplicationDetails() {
		String packageName = Utility.getCurrentPkgName(applicationContext);
		if (packageName != null) {
			KiwiPreferences.setString("package_name", packageName);
		}
		String appName = Utility.getCurrentApplicationName(applicationContext);
		if (appName != null) {
			KiwiPreferences.setString("app_name", appName);
		}
		String appVersion = Utility.getAppVersion(applicationContext);
		if (appVersion != null) {
			KiwiPreferences.setString("app_version", appVersion);
		}
	}

	public void updateUserData() {
		String countryCode = Utility.getCountryCode(applicationContext);
		if (countryCode != null) {
			KiwiPreferences.setString("COUNTRY_CODE", countryCode);
		}
	}

	/**
	 * Only raises the stored level. Example: with 5 stored, level 3 changes nothing and level 6
	 * stores 6 and logs LEVEL_UP. With nothing stored the default is -1, so level 0 already
	 * counts.
	 */
	public void updateCurrentLevel(int level) {
		int currentLevel = KiwiPreferences.getInt("current_level", -1);
		// no need to change level if its lower than what is present in preferences
		if (level > currentLevel) {
			KiwiPreferences.setInt("current_level", level);
			EventManager.logEvent(InternalEvent.LEVEL_UP, null, true, true);
		}
	}

	/**
	 * Runs at the end of the constructor; it marks the app as running, counts the initialization
	 * and may start a background IP lookup.
	 */
	public void initPrefsAndLogAppInit() {
		KiwiPreferences.setBoolean("is_app_stopped", false);

		fetchPublicIpAddress();

		KiwiPreferences.setInt("app_init_count_key", KiwiPreferences.getInt("app_init_count_key") + 1);
		checkForUtmDetailsUpdateAndAppInstall();

		// A stored position of 0 means no matching receiver was found or none was looked for, so
		// the query is repeated. Once a position is found, later initializations skip the query.
		if (KiwiPreferences.getInt("app_install_receiver_position_key", 0) == 0) {
			queryBroadCastReceiverWithIntent(Intent.ACTION_PACKAGE_ADDED);
		}
		if (KiwiPreferences.getInt("install _referrer_receiver_position_key", 0) == 0) {
			queryBroadCastReceiverWithIntent("com.android.vending.INSTALL_REFERRER");
		}
	}

	private final void updateBackend(boolean noAppInit) {
		BackendAsyncUpdate backendUpdateHelper = new BackendAsyncUpdate(applicationContext, this, mainHandler);
		backendUpdateHelper.update(noAppInit);

	}

	/**
	 * Sends UTM details only if they have not yet been reported and a source is stored.
	 * APP_INSTALL is logged only when it is flagged to send, not yet marked sent, and a user id
	 * exists.
	 */
	private void checkForUtmDetailsUpdateAndAppInstall() {

		if (!KiwiPreferences.getUpdateServerWithUtmDetails() && KiwiPreferences.getString("utm_source") != null) {
			if (Config.DEBUG) {
				Log.d(TAG, "Server utm details update was NOT set, contacting server to update utm_details");
			}
			InstallReferrerReceiver.updateServerWithUtmDetails(applicationContext);
		}
		if (KiwiPreferences.getBoolean("to_send_app_install_key", false) && !KiwiPreferences.getBoolean("app_install_sent_key", false) && !EventManager.isNullOrEmpty(KiwiPreferences.getString("user_id"))) {
			EventManager.logEvent(InternalEvent.APP_INSTALL, null, true, true);
		}
	}

	/**
	 * Pending URLs are kept as one string joined by "#!#!#"; for example "a#!#!#b" retries "a" and
	 * then "b". An exception on one piece skips the rest of the loop and is logged.
	 */
	private void retryFailedUrls() {
		try {
			String existingPendingUrls = KiwiPreferences.getString("retry_urls_key");
			if (Config.DEBUG)
				Log.d("LogSender", "existing Pending urls are: " + existingPendingUrls);
			if (existingPendingUrls == null) {
				if (Config.DEBUG)
					Log.d("LogSender", "existing Pending urls is NULL, so not doing anything ");
			} else {
				String[] pendingUrls = existingPendingUrls.split("#!#!#");
				for (String pendingUrl : pendingUrls) {
					if (Config.DEBUG)
						Log.d("LogSender", "existing Pending url is: " + pendingUrl);
					EventManager.retryFailedUrl(pendingUrl);
				}
			}

		} catch (Exception ex) {
			EventManager.logExceptionEvent(ex, true, 0);
			if (Config.DEBUG)
				Log.d(TAG, "error in retrying failed urls - " + ex.getMessage());
		}
	}

	// this method will re-send the URLs which failed earlier
	public void onStart() {
		if (Config.IS_ADLOOPER_READY) {
			// A start within 5 s of a stop cancels its pending destroy; a later one stores the
			// context that destroy cleared.
			mainHandler.removeCallbacks(destroyTask);
			setAppContextIfNull(appContext);
			KiwiPreferences.setBoolean("is_app_stopped", false);
			retryFailedUrls();
		} else {
			Log.i(TAG, "Adlooper not ready, Some required library is missing");
		}
	}

	/**
	 * Marks the app stopped, queues the popup cleanup on the main thread, then schedules the
	 * delayed destroy.
	 */
	public void onStop() {
		if (Config.IS_ADLOOPER_READY) {
			KiwiPreferences.setBoolean("is_app_stopped", true);
			// stopOnMain is named here only as a string, so a rename must change the string too.
			Utility.safeExecute("stopOnMain", this, mainHandler, true);
			onDestroy();
		} else {
			Log.i(TAG, "Adlooper not ready, Some required library is missing");
		}
	}

	private void stopOnMain() {
		closeView(true);
		if (applicationContext != null) {
			if (ratingPopup != null) {
				ratingPopup.removeFromWindowManager();
			}
		}
	}

	/**
	 * Each call builds a new Runnable and stores it in destroyTask, which is the one onStart
	 * removes.
	 */
	private void onDestroy() {
		destroyTask = new Runnable() {
			@Override
			public void run() {
				destroy();
			}
		};

		// destroy runs 5000 ms later on the main thread, unless onStart cancels it first. It clears
		// the static application context until the next onStart stores it again.
		mainHandler.postDelayed(destroyTask, Config.DESTROY_TIMEOUT);
	}

	/**
	 * With force, cleanup and destroy run at once on the calling thread with no delay, and
	 * is_app_stopped is not written; without force it behaves like onStop().
	 */
	public void onStop(boolean force) {
		if (Config.IS_ADLOOPER_READY) {
			if (force) {
				stopOnMain();
				destroy();
			} else {
				onStop();
			}
		} else {
			Log.i(TAG, "Adlooper not ready, Some required library is missing");
		}
	}

	// This will be called from onDestroy of Aggregator
	protected void destroy() {
		Log.i("Aggregator", "destroy method called of Aggregator");
		applicationContext = null;
		if (ratingPopup != null)
			ratingPopup.destroy();
		ratingPopup = null;
	}

	/**
	 * Cancels notifications, refreshes the backend after a long pause, stores the session start
	 * time, then allows orientation updates again.
	 */
	public void onResume() {
		if (Config.IS_ADLOOPER_READY) {
			try {
				long resumeTime = System.currentTimeMillis();
				handleNotificationsAtAppResume();
				boolean isAppPaused = KiwiPreferences.getBoolean("is_app_paused", true);
				KiwiPreferences.setBoolean("is_app_paused", false);

				long lastAppInitTime = KiwiPreferences.getLong("last_app_init_time");

				// update the backend again if the app was paused and more than
				// a day has passed since the last app init
				if (isAppPaused && (resumeTime - lastAppInitTime) / 1000 > 24 * 60 * 60) {
					// method updates backend
					updateBackend(false);
					KiwiPreferences.setLong("last_app_init_time", resumeTime);
				}
				// onPause measures the session length from this value.
				KiwiPreferences.setLong("start_time", resumeTime);
			} catch (Exception ex) {
				EventManager.logExceptionEvent(ex, true, 0);
			}

			Utility.safeExecute("resumeOnMain", this, mainHandler, true);
			// Uses the static context, which is null after a destroy until onStart stores it
			// again.
			RatingPopup.checkAndGiveRewards(applicationContext, ratingConfig);
		} else {
			Log.i(TAG, "Adlooper not ready, Some required library is missing");
		}
	}

	private void resumeOnMain() {
		if (Config.DEBUG)
			Log.d(TAG, "resumeOnMain:: Can set orientation now");
		canSetAppOrientation = true;
	}

	/**
	 * Marks the app paused, schedules the reminder notification, logs the session length and
	 * blocks orientation updates.
	 */
	public void onPause() {
		if (Config.IS_ADLOOPER_READY) {
			try {
				long endTime = System.currentTimeMillis();

				// app has been paused at least once - checked in onResume
				KiwiPreferences.setBoolean("is_app_paused", true);
				handleNotificationsAtAppPause();
				long startTime = KiwiPreferences.getLong("start_time");
				// Example: started at 10:00:00 and paused at 10:30:00 gives 1800 s, which is
				// logged. A gap above 7200 s or below 0 is logged as an exception event instead,
				// after the notifications have already been handled.
				long sessionLength = (endTime - startTime) / 1000;

				if (sessionLength < 0 || sessionLength > 7200)
					throw new Exception("Session Length is invalid (either <0 or >7200) -" + sessionLength);

				EventManager.logSessionLengthPrimitiveEvent(sessionLength);

			} catch (Exception e) {
				EventManager.logExceptionEvent(e, true, 0);
			}
			Utility.safeExecute("pauseOnMain", this, mainHandler, true);

		} else {
			Log.i(TAG, "Adlooper not ready, Some required library is missing");
		}
	}

	private void pauseOnMain() {
		if (Config.DEBUG)
			Log.d(TAG, "pauseOnMain:: Do not set orientation, till resume");
		canSetAppOrientation = false;
	}

	/**
	 * Returns true only when a popup was on screen and got closed, so the host should do its own
	 * back handling when this returns false.
	 */
	public boolean onBackPressed() {
		boolean handled = false;

		if (Config.IS_ADLOOPER_READY) {
			try {
				handled = closeViewIfExists(false, false);
			} catch (Exception e) {
				if (Config.DEBUG)
					e.printStackTrace();
				EventManager.logExceptionEvent(e, true, 0);
			}
		} else {
			Log.i(TAG, "Adlooper not ready, Some required library is missing");
		}

		return handled;
	}

	/**
	 * Off the main thread the close is posted and happens later; on the main thread it happens
	 * before this returns.
	 */
	public void closeView(boolean isAppClosing) {
		if (Config.IS_ADLOOPER_READY) {
			try {
				if (!Utility.isMainThread()) {
					closeViewIfExistsOnMainThread(true, isAppClosing);
				} else {
					closeViewIfExists(true, isAppClosing);
				}
			} catch (Exception e) {
				if (Config.DEBUG) {
					e.printStackTrace();
				}
				EventManager.logExceptionEvent(e, true, 0);
			}
		} else {
			Log.i(TAG, "Adlooper not ready, Some required library is missing");
		}

	}

	/**
	 * Looks up receivers in this app's package that match the action. It counts the entries with
	 * activityInfo in the order returned and stores the 1-based position of the first whose name,
	 * or one of whose metadata values, equals getReceiverClassName(action). If none match it
	 * stores 0. Example: [OtherReceiver, InstallReferrerReceiver] stores 2.
	 */
	public void queryBroadCastReceiverWithIntent(String action) {
		try {
			PackageManager packageManager = applicationContext.getPackageManager();
			ApplicationInfo appInfo = applicationContext.getApplicationInfo();
			String applicationPackageName = appInfo.packageName;
			Intent intent = new Intent(action);
			intent.setComponent(null);
			intent.setPackage(applicationPackageName);
			// Package broadcasts carry a package: data URI, so the intent needs that scheme to
			// match receivers whose filters declare it.
			if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
				Uri.Builder builder = new Uri.Builder();
				builder.scheme("package");
				Uri myUri = builder.build();
				intent.setData(myUri);

			}

			if (Config.DEBUG)
				Log.d("queryBroadCastReceiverWithIntent", "Data for intent " + action + " is : " + intent.getDataString() + " and scheme is : " + intent.getScheme());

			// GET_META_DATA makes activityInfo.metaData available; without it only the class-name
			// check below could match.
			List<ResolveInfo> activities = packageManager.queryBroadcastReceivers(intent, PackageManager.GET_META_DATA);
			int count = 0;
			int forwardedReceiverPosition = 0;
			for (ResolveInfo info : activities) {
				ActivityInfo activityInfo = info.activityInfo;
				if (activityInfo != null) {
					count++;
					try {
						// A receiver that lists the expected class name as a metadata value counts
						// at its own position in the list.
						Bundle metaData = activityInfo.metaData;
						if (metaData != null) {
							Set<String> keys = metaData.keySet();
							Iterator<String> iter = keys.iterator();
							while (iter.hasNext()) {
								String s = iter.next();
								String receiverName = metaData.getString(s);
								Log.d("queryBroadCastReceiverWithIntent", "Forwarded receiver present: " + receiverName);
								if (applicationPackageName.equals(activityInfo.applicationInfo.packageName) && getReceiverClassName(action).equals(receiverName)) {
									forwardedReceiverPosition = count;
									updateReceiverPositionInPreferences(action, forwardedReceiverPosition);
									return;
								}
							}
						}
					} catch (Exception e) {
						if (Config.DEBUG) {
							Log.d("queryBroadCastReceiverWithIntent", "Exception while getting the meta data from ReceiverInfo");
							e.printStackTrace();
						}
					}

					if (Config.DEBUG)
						Log.d("queryBroadCastReceiverWithIntent", "Receiver present - " + activityInfo.name + " and application package name is - " + activityInfo.applicationInfo.packageName + " and count is " + count);

					if (applicationPackageName.equals(activityInfo.applicationInfo.packageName) && getReceiverClassName(action).equals(activityInfo.name)) {
						forwardedReceiverPosition = count;
						updateReceiverPositionInPreferences(action, forwardedReceiverPosition);
						return;

					}
				}
			}
			// updates the preference with default 0 as the receiver order is
			// not set
			updateReceiverPositionInPreferences(action, forwardedReceiverPosition);

		} catch (Exception e) {
			if (Config.DEBUG) {
				Log.d(TAG, "Exception ocurred while querying for BroadcastReceivers: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Any action other than the two handled here writes nothing.
	 */
	public void updateReceiverPositionInPreferences(String action, int pos) {
		if (Config.DEBUG)
			Log.d("queryBroadCastReceiverWithIntent", "Updating Receiver " + getReceiverClassName(action) + " with position as " + pos);
		if (action.equals(Intent.ACTION_PACKAGE_ADDED))
			KiwiPreferences.setInt("app_install_receiver_position_key", pos);
		else if (action.equals("com.android.vending.INSTALL_REFERRER"))
			KiwiPreferences.setInt("install _referrer_receiver_position_key", pos);

	}

	/**
	 * Only INSTALL_REFERRER maps to a class, InstallReferrerReceiver; every other action yields an
	 * empty name.
	 */
	public String getReceiverClassName(String action) {
		String className = "";
		if (action.equals("com.android.vending.INSTALL_REFERRER")) {
			className = InstallReferrerReceiver.class.getName();
		}
		return className;
	}

	private boolean closeViewIfExists(boolean force, boolean isAppClosing) {
		boolean backPressHandled = false;
		// Closes whichever popups are on screen: a popup is attached to the window manager only
		// while shown. ratingClosed and feedbackClosed clear the references, so a second call
		// returns false.
		if (ratingPopup != null && ratingPopup.getParent() != null) {
			ratingPopup.onBackPressed();
			ratingClosed();
			backPressHandled = true;
		}
		if (feedbackPopup != null && feedbackPopup.getParent() != null) {
			feedbackPopup.onBackPressed();
			feedbackClosed();
			backPressHandled = true;
		}

		return backPressHandled;

	}

	/**
	 * Builds a new popup on each call, replacing any held one, and keeps it even when eligibility
	 * fails. Returns true only when displayPopup was called.
	 */
	public boolean requestRating(Integer triggerLevel, String triggerLevelId, Activity activity) {
		ratingPopup = new RatingPopup(activity, ratingConfig);
		ratingPopup.setPopupAction(this);
		ratingPopup.arePopupAssetsReady();
		boolean displayed = false;
		if (RatingPopup.checkEligibility(triggerLevel, triggerLevelId)) {
			ratingPopup.displayPopup();
			displayed = true;
		}

		return displayed;

	}

	/**
	 * Only popups created after this call receive the new config.
	 */
	public void setRatingConfig(iRatingPopupConfig ratingConfig) {
		this.ratingConfig = ratingConfig;
	}

	public void requestFeedback(Context context) {
		feedbackPopup = new FeedbackPopup(context, ratingConfig);
		feedbackPopup.setPopupAction(this);
		feedbackPopup.displayPopup();
	}

	/**
	 * The synchronized lock covers only the post; the close runs later on the main thread and logs
	 * any exception there.
	 */
	public synchronized void closeViewIfExistsOnMainThread(final boolean force, final boolean isAppClosing) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					closeViewIfExists(force, isAppClosing);
				} catch (Exception e) {
					if (Config.DEBUG) {
						e.printStackTrace();
					}
					EventManager.logExceptionEvent(e, true, 0);
				}

			}
		});
	}

	/**
	 * Static so an uninstall receiver can call it without an instance; it sets up the context,
	 * preferences and EventManager itself, then logs the package with its MD5 hash.
	 */
	public static void onAppUnInstallReceiver(Context context, String pkg) {

		setAppContextIfNull(context.getApplicationContext());
		KiwiPreferences.getInstance(context);
		EventManager.init();
		// Whether the app is stopped is passed on as the pending flag, and the exception path uses
		// the same flag.
		boolean setPending = KiwiPreferences.getBoolean("is_app_stopped");
		// send Log
		try {
			EventManager.logAdNetworkAdUnitUninstall(Utility.getMD5(pkg), pkg, setPending);

		} catch (NoSuchAlgorithmException e) {

			if (Config.DEBUG) {
				e.printStackTrace();
			}
			EventManager.logExceptionEvent(e, true, 0, setPending);
		}

	}

	/**
	 * Passes true and false as the last two arguments, while the internal events in this class
	 * pass true for both.
	 */
	public void logEvent(KiwiEvent event, ArrayList<NameValuePair> params) {
		EventManager.logEvent(event, params, true, false);
	}

	public static final Context getAppContextStatic() {
		return applicationContext;
	}

	/**
	 * Never replaces a context that is already set; only destroy makes room for a new one.
	 */
	public static final void setAppContextIfNull(Context context) {
		if (applicationContext == null) {
			applicationContext = context;
		}
	}

	/**
	 * Creates a RatingInitializer with the current static context and the main handler, and does
	 * not keep a reference to it.
	 */
	void onSyncComplete() {
		new RatingInitializer(applicationContext, mainHandler);
	}

	/**
	 * Stores the address only when it is non-null, non-empty and different from the stored one.
	 */
	public static void setPublicIpAddress(String ip) {
		String ipAddress = KiwiPreferences.getString("client_ip_key", "");
		if (ip != null && !ipAddress.equals(ip) && !ip.equals(""))
			KiwiPreferences.setString("client_ip_key", ip);
	}

	/**
	 * Starts the lookup on a new thread only when no address is stored; setIpAddress is named by
	 * string and given a null handler.
	 */
	public static void fetchPublicIpAddress() {
		if (KiwiPreferences.getString("client_ip_key", "") == "") {
			Thread ipThread = new Thread(new Runnable() {
				@Override
				public void run() {
					Utility.safeExecute("setIpAddress", Aggregator.class, null, false);
				}
			});
			ipThread.start();
		}
	}

	private static void setIpAddress() {
		String ipAddr = Utility.getPublicIpAddress();
		setPublicIpAddress(ipAddr);
		if (Config.DEBUG) {
			Log.d(TAG, ".............Setting the Public ClIENT IP address obtained from third party IP Provider : " + ipAddr);
		}
	}

	public static String getAppOrientation() {
		if (Config.DEBUG) {
			Log.d(TAG, "getAppOrientation:: Returning orientation as " + appOrientation);
		}

		// A null or empty orientation is reported as "undefined".
		return (appOrientation != null && appOrientation != "") ? appOrientation : "undefined";
	}

	/**
	 * Refreshes first, but between pause and resume the refresh is skipped and the last value is
	 * returned.
	 */
	public static String getAppOrientationAtRuntime() {
		setAppOrientation();
		return getAppOrientation();
	}

	/**
	 * Reads the static context, so it depends on the constructor or onStart having stored one.
	 */
	public static void setAppOrientation() {
		if (Config.DEBUG)
			Log.d(TAG, "setAppOrientation called");
		if (canSetAppOrientation) {
			int orientation = applicationContext.getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				appOrientation = "landscape";
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				appOrientation = "portrait";
			} else {
				appOrientation = "undefined";
			}
		}
	}

	public void onOrientationChange() {
		setAppOrientation();
	}

	/**
	 * Performs the same popup cleanup as stopOnMain, without marking the app stopped or scheduling
	 * destroy.
	 */
	public void finish() {
		Utility.safeExecute("finishOnMain", this, mainHandler, true);
	}

	private void finishOnMain() {
		closeView(true);
		if (applicationContext != null) {
			if (ratingPopup != null) {
				ratingPopup.removeFromWindowManager();
			}
		}
	}

	public void clearPrefs() {
		KiwiPreferences.clearPrefs();
	}

	public void onKiwiActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public static final void onAppInstallReceiver(Context context, String pkgName) {
		try {
			EventManager.logAdNetworkAdUnitInstall(Utility.getMD5(pkgName), pkgName, true);
		} catch (NoSuchAlgorithmException e) {
			if (Config.DEBUG) {
				e.printStackTrace();
			}
			EventManager.logExceptionEvent(e, true, 0, true);
		}
	}

	/**
	 * The host id is scaled by getKiwiNotificationId; cancelNotification applies the same mapping,
	 * so cancel with the id used here.
	 */
	public void scheduleNotification(int id, String notificationTitle, String notificationText, int time) {
		notificationManager.scheduleEvent(getKiwiNotificationId(id), NotificationType.GAME_PLAY, notificationTitle, notificationText, "", time);
	}

	/**
	 * Example: id 3 becomes 30, so host ids land on multiples of ten.
	 */
	private int getKiwiNotificationId(int id) {
		return id * 10;
	}

	/**
	 * Records the closing time, then schedules the reminder only if reminder text is stored. An
	 * empty title falls back to the stored app name, and the delay comes from
	 * notification_min_time with 1800 as the default.
	 */
	private void handleNotificationsAtAppPause() {

		notificationManager.setGameClosingTime(System.currentTimeMillis());
		if (KiwiPreferences.getString("remainderNotificationText") != null) {
			if (KiwiPreferences.getString("remainderNotificationTitle", "").equalsIgnoreCase("")) {
				KiwiPreferences.setString("remainderNotificationTitle", KiwiPreferences.getString("app_name", ""));
			}
			notificationManager.scheduleEvent(NotificationType.GAME_REMINDER_NOTIFICATION_ID, NotificationType.GAME_REMINDER, KiwiPreferences.getString("remainderNotificationTitle"), KiwiPreferences.getString("remainderNotificationText", ""), KiwiPreferences.getString("remainderNotificationPayLoad", ""), KiwiPreferences.getIntegerGameParam("notification_min_time", 1800));
		}
	}

	/**
	 * Cancels every scheduled notification on resume, including the reminder set at pause.
	 */
	private void handleNotificationsAtAppResume() {
		notificationManager.cancelAllNotifications();
	}

	public void setNotificationIcon(int id) {
		notificationManager.setIcon(id);
	}

	public void cancelNotification(int id) {
		notificationManager.cancelEvent(getKiwiNotificationId(id));
	}

	/**
	 * Saved values are used only at the next onPause, when the reminder is scheduled.
	 */
	public void setRemainderNotificationText(String notificationTitle, String notificationString, int time) {
		KiwiPreferences.setString("remainderNotificationTitle", notificationTitle);
		KiwiPreferences.setString("remainderNotificationText", notificationString);
		KiwiPreferences.setString("notification_min_time", String.valueOf(time));
	}

	/**
	 * Logs a click when the intent is flagged from_notification or carries a notificationType; a
	 * missing notificationID is sent as -1.
	 */
	public void onNewIntent(Intent intent) {
		String notificationType = intent.getStringExtra("notificationType");
		if ((intent != null && intent.getBooleanExtra("from_notification", false)) || notificationType != null) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("notification_id", String.valueOf(intent.getIntExtra("notificationID", -1))));
			params.add(new BasicNameValuePair("notification_type", notificationType));
			params.add(new BasicNameValuePair("notification_stage", "clicked"));
			params.add(new BasicNameValuePair("notification_payload", intent.getStringExtra("notificationTitle")));
			EventManager.logEvent(InternalEvent.NOTIFICATION_FIRED, params, true, true);
		}

	}

	/**
	 * Popup callback: a rating popup can ask for the feedback popup, which then uses the current
	 * ratingConfig.
	 */
	@Override
	public void shouldShowFeedback(Context context) {
		requestFeedback(context);
	}

	@Override
	public void ratingClosed() {
		ratingPopup = null;
	}

	@Override
	public void feedbackClosed() {
		feedbackPopup = null;
	}
}
