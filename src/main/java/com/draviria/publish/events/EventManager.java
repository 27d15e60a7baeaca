/*
 * Static entry points for the SDK's event log. Each public log method builds its own name-value
 * list and hands it to send, which puts the event name first, appends the sender fields and the
 * time, then passes the list to the one shared LogSender, either to post now or to keep as
 * pending. init() is also called inside send and retryFailedUrl, so the sender exists on first use
 * without an explicit start. retryFailedUrl rebuilds a parameter list from a stored retry string
 * and posts it to the URL stored with it.
 */
package com.draviria.publish.events;

import android.util.Log;

import com.draviria.publish.Config;
import com.draviria.publish.KiwiPreferences;
import com.draviria.publish.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The SDK's event log. Every event is one form POST to Config.EVENTS_SERVER_URL through a single
 * LogSender, with the event's name, its own values, and the sender's user id, game tag, package
 * name and time. A log call never throws into its caller, and works before init().
 */
public class EventManager {

	private static final String TAG = EventManager.class.getSimpleName();
	/**
	 * Null until init() first runs; after that every send and retry uses this one instance.
	 */
	private static LogSender logSender;

	/**
	 * Makes the one LogSender; later calls keep it.
	 */
	public static synchronized void init() {
		// Checked under the class lock, so two threads calling init at once still build a single
		// sender.
		if (logSender == null) {
			logSender = new LogSender();
		}
	}

	/**
	 * Gives the same result as Config.isNullOrEmpty for the same input.
	 */
	public static boolean isNullOrEmpty(String value) {
		return Config.isNullOrEmpty(value);
	}

	/**
	 * Logging APP_INSTALL also marks it as sent, so it goes out once.
	 */
	public static void logEvent(KiwiEvent event, List<NameValuePair> params, boolean afterSplash, boolean shouldRemove) {
		try {
			// event.getName() is the name the server receives; a null event throws here and ends
			// in the catch below.
			send(event.getName(), params, afterSplash, shouldRemove, false);
			// send catches its own exceptions, so this flag is set even when send failed inside.
			if (event == InternalEvent.APP_INSTALL) {
				KiwiPreferences.setBoolean("app_install_sent_key", true);
			}
		} catch (Exception e) {
			if (Config.DEBUG) Log.d(TAG, "Could not log event: " + e);
		}
	}

	public static void logSimpleEvent(String eventName, List<NameValuePair> params) {
		// Always posted now, as after-splash and without removal; unlike logEvent, there is no
		// APP_INSTALL bookkeeping.
		send(eventName, params, true, false, false);
	}

	public static void logGenericPopupEvent(String eventName, String source, String option, HashMap<String, String> extras) {
		// Parameter order is source, then option if given, then the extras in the HashMap's
		// iteration order, which is unspecified.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("source", source));
		// A null option is left out instead of being sent with a null value.
		if (option != null) {
			params.add(new BasicNameValuePair("option", option));
		}
		if (extras != null) {
			for (Map.Entry<String, String> extra : extras.entrySet()) {
				params.add(new BasicNameValuePair(extra.getKey(), extra.getValue()));
			}
		}
		send(eventName, params, true, false, false);
	}

	public static void logFiveStarAccepted(int level, String levelId, String rating) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("level", String.valueOf(level)));
		params.add(new BasicNameValuePair("level_id", levelId));
		params.add(new BasicNameValuePair("rating", rating));
		send("five_star_accepted", params, true, false, false);
	}

	public static void logFiveStarFailed(int level, String reason) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("level", String.valueOf(level)));
		params.add(new BasicNameValuePair("reason", reason));
		send("five_star_failed", params, true, false, false);
	}

	public static void logSessionLengthPrimitiveEvent(long sessionLength) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("session_length", String.valueOf(sessionLength)));
		send("session_length", params, true, false, false);
	}

	public static void logAdNetworkAdUnitUninstall(String md5, String packageName, boolean setPending) {
		// With setPending true, the event is kept for the next start and not posted now; see send.
		send("ad_unit_uninstall", adUnitParams(md5, packageName), true, false, setPending);
	}

	public static void logAdNetworkAdUnitInstall(String md5, String packageName, boolean setPending) {
		send("ad_unit_install", adUnitParams(md5, packageName), true, false, setPending);
	}

	/**
	 * Shared by the install and uninstall events, so both carry the same two fields.
	 */
	private static List<NameValuePair> adUnitParams(String md5, String packageName) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("md5", md5));
		params.add(new BasicNameValuePair("ad_unit_package", packageName));
		return params;
	}

	public static void logExceptionEvent(Throwable e, boolean afterSplash, int errorCode) {
		// Defaults setPending to false, so the exception is posted at once.
		logExceptionEvent(e, afterSplash, errorCode, false);
	}

	public static void logExceptionEvent(Throwable e, boolean afterSplash, int errorCode, boolean setPending) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// A null throwable still sends the key, with a null value; otherwise the value is the full
		// stack trace text.
		params.add(new BasicNameValuePair("exception", e == null ? null : Utility.stackToString(e)));
		params.add(new BasicNameValuePair("error_code", String.valueOf(errorCode)));
		send("exception", params, afterSplash, false, setPending);
	}

	public static void logExceptionWithComments(String comments, int errorCode) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("comments", comments));
		params.add(new BasicNameValuePair("error_code", String.valueOf(errorCode)));
		send("exception_with_comments", params, true, false, false);
	}

	/**
	 * Sends one entry of "retry_urls_key" again: the URL followed by its parameter list's
	 * toString(). Once delivered, the entry leaves the store.
	 */
	public static void retryFailedUrl(String retryEntry) {
		try {
			int listStart = retryEntry.indexOf('[');
			String url = retryEntry.substring(0, listStart);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Drops the two brackets, taking the last character as the closing ']'.
			String list = retryEntry.substring(listStart + 1, retryEntry.length() - 1);
			if (list.length() > 0) {
				// ", " is the separator a List's toString puts between elements, so a value that
				// itself contains ", " comes back as two pairs.
				for (String pair : list.split(", ")) {
					int eq = pair.indexOf('=');
					// Splits at the first '=', so a value may contain '='. Example: "coins=7"
					// becomes (coins, 7); a part with no '=' becomes a name with a null value.
					params.add(eq < 0 ? new BasicNameValuePair(pair, null)
							: new BasicNameValuePair(pair.substring(0, eq), pair.substring(eq + 1)));
				}
			}
			// A retry can come before any event has been sent, so the sender is made here too.
			init();
			// Posts to the stored URL, not the current events URL, with afterSplash and
			// shouldRemove both true.
			logSender.logEvent(params, url, true, true);
		} catch (Exception e) {
			if (Config.DEBUG) Log.d(TAG, "Could not retry " + retryEntry + ": " + e);
		}
	}

	/**
	 * Adds who sends the event, then posts it, or with setPending only keeps it for the next start.
	 */
	private static void send(String eventName, List<NameValuePair> eventParams, boolean afterSplash,
			boolean shouldRemove, boolean setPending) {
		try {
			// Order on the wire: event first, then the caller's pairs, then user_id, game_tag,
			// package_name and time.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("event", eventName));
			if (eventParams != null) {
				params.addAll(eventParams);
			}
			// Read on every send, so each event carries the values current at this moment.
			params.add(new BasicNameValuePair("user_id", Config.getUserId()));
			params.add(new BasicNameValuePair("game_tag", KiwiPreferences.getGametag()));
			params.add(new BasicNameValuePair("package_name", KiwiPreferences.getPackageName()));
			// Milliseconds since the epoch at build time. A retried event keeps this pair in its
			// stored list, so it is resent with its first time.
			params.add(new BasicNameValuePair("time", String.valueOf(System.currentTimeMillis())));
			init();
			// A pending event goes to the retry store against the events URL instead of being
			// posted.
			if (setPending) {
				logSender.logAsPendingEvent(params, Config.EVENTS_SERVER_URL);
			} else {
				logSender.logEvent(params, Config.EVENTS_SERVER_URL, afterSplash, shouldRemove);
			}
		} catch (Exception e) {
			// Logged only when Config.DEBUG is set; otherwise a failure passes silently.
			if (Config.DEBUG) Log.d(TAG, "Could not log " + eventName + ": " + e);
		}
	}
}
