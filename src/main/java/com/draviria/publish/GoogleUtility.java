/*
 * Reads the advertising id and the limit-ad-tracking flag from Google Play services and records
 * them in KiwiPreferences and Config. getFreshGAID and getFreshTargeting each query the service
 * separately. Each logs recoverable failures through EventManager and maps them to a fallback
 * result, while IllegalStateException is logged and rethrown. updateGaidAndTargetingPreferences
 * combines the two reads and falls back to KiwiIdentifier.id when no id is available.
 * isGaidChanged compares the stored id with a fresh read.
 */
package com.draviria.publish;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.draviria.publish.events.EventManager;

import java.io.IOException;

public class GoogleUtility {

	public static final String GAID_FILE_NAME = "kiwi_gaid_file";
	public static final String KIWI_GAID_PREFIX = "kiwi-";
	private static String TAG = GoogleUtility.class.getName();
	public static final String GAID_NOT_AVAILABLE = "not_available";
	public static final String GAID_UNKNOWN = "unknown";
	
	public GoogleUtility() {}

	// reads the current advertising id from Google Play services
	public static String getFreshGAID(Context context) throws IllegalStateException {
		String gaid = "";
		if (null == context) {
			return GoogleUtility.GAID_UNKNOWN;
		}
		try {
			AdvertisingIdClient.Info adInfo =  AdvertisingIdClient.getAdvertisingIdInfo(context);
			if (null == adInfo) {
				return GoogleUtility.GAID_UNKNOWN; 
			}
			if (Config.DEBUG) {
				Log.d(TAG, "Google Ad ID obtained from device is: " + adInfo.getId());
			} 
			gaid = adInfo.getId();
		} catch (IOException e) {
			if (Config.DEBUG) e.printStackTrace();
			EventManager.logExceptionEvent(e, false, 0);
			return GoogleUtility.GAID_NOT_AVAILABLE;
		} catch (GooglePlayServicesNotAvailableException e) {
			if (Config.DEBUG) e.printStackTrace();
			EventManager.logExceptionEvent(e, false, 0);
			return GoogleUtility.GAID_NOT_AVAILABLE;
		} catch (IllegalStateException e) {
			if (Config.DEBUG) e.printStackTrace();
			EventManager.logExceptionEvent(e, false, 0);
			throw e;
		} catch (GooglePlayServicesRepairableException e) {
			if (Config.DEBUG) e.printStackTrace();
			EventManager.logExceptionEvent(e, false, 0);
			return GoogleUtility.GAID_NOT_AVAILABLE;
		}
		
		return gaid;
	}
	
	/**
	 * Returns the inverse of isLimitAdTrackingEnabled, so true means targeting is allowed; limited
	 * tracking gives false. A null context, a null info object, or an I/O or Play services failure
	 * all give true, and IllegalStateException is rethrown after logging.
	 */
	public static boolean getFreshTargeting(Context context) throws IllegalStateException {
		boolean limitAdTracking = true;
		if (null != context) {
			try {
				AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
				if (null == adInfo) {
					return limitAdTracking;
				}
				limitAdTracking = adInfo.isLimitAdTrackingEnabled();
				if (Config.DEBUG) {
					Log.d(TAG, "Google isLimitAdTrackingEnabled: " + limitAdTracking);
				}
				if (limitAdTracking) {
					return false;
				} else {
					return true;
				}
			} catch (IOException e) {
				if (Config.DEBUG) e.printStackTrace();
				EventManager.logExceptionEvent(e, true, 0);
				return true;
			} catch (GooglePlayServicesNotAvailableException e) {
				if (Config.DEBUG) e.printStackTrace();
				EventManager.logExceptionEvent(e, true, 0);
				return true;
			} catch (IllegalStateException e) {
				if (Config.DEBUG) e.printStackTrace();
				EventManager.logExceptionEvent(e, true, 0);
				throw e;
			} catch (GooglePlayServicesRepairableException e) {
				if (Config.DEBUG) e.printStackTrace();
				EventManager.logExceptionEvent(e, true, 0);
				return true;
			}
		}

		return true;
	}
	
	/**
	 * Reads the id first and then targeting, each a separate service call. Nothing is written
	 * until both reads return, so an IllegalStateException from either leaves the stored values
	 * untouched. Only GAID_NOT_AVAILABLE triggers the KiwiIdentifier fallback; GAID_UNKNOWN from a
	 * null context is stored as is.
	 */
	public static void updateGaidAndTargetingPreferences(Context context) {
		String gaid = GoogleUtility.getFreshGAID(context);
		if (GAID_NOT_AVAILABLE.equals(gaid)) {
			gaid = KiwiIdentifier.id(context);
		}
		if (Config.DEBUG) Log.d(TAG, "updating obtained gaid: " + gaid + " in preferences");
		boolean targeting = GoogleUtility.getFreshTargeting(context);
		KiwiPreferences.setString(Config.GAID_KEY, gaid);
		Config.setGAID(gaid);
		KiwiPreferences.setBoolean(Config.TARGETING_KEY,targeting);
		Config.setTARGETING(targeting);
	}
	
	/**
	 * Always makes a fresh service read before comparing. A missing or empty stored id counts as
	 * changed. A stored id with KIWI_GAID_PREFIX counts as changed only once a real id is
	 * readable: stored "kiwi-abc" with a fresh "not_available" gives false. For any other stored
	 * id, any difference counts as changed, including a fresh GAID_UNKNOWN.
	 */
	public static boolean isGaidChanged(Context context) {
		String cachedGaid = KiwiPreferences.getString(Config.GAID_KEY);
		String latestGaid = GoogleUtility.getFreshGAID(context);
		if (isNullOrEmpty(cachedGaid)) {
				return true;
		}else if (cachedGaid.startsWith(GoogleUtility.KIWI_GAID_PREFIX)) {
			if (GoogleUtility.GAID_NOT_AVAILABLE.equals(latestGaid) || GoogleUtility.GAID_UNKNOWN.equals(latestGaid)) {
				return false;
			} else {
				return true;
			}
		} else {
			if (!cachedGaid.equals(latestGaid)) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	public static boolean isNullOrEmpty(String value) {
		return (value == null || "".equals(value));
	}
		
}
