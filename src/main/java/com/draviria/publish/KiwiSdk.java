/*
 * Exposes the SDK as static calls on a singleton that forwards each lifecycle, event, rating and
 * notification call to an Aggregator. Only init() creates the Aggregator. getInstance() alone
 * builds an instance without one, so every forwarding call silently does nothing until init()
 * runs, and again after onDestroy() clears it. init() stops any previous Aggregator with
 * onStop(true) before building a new one.
 */
package com.draviria.publish;

import android.app.Activity;
import android.content.Intent;

import com.draviria.publish.events.KiwiEvent;
import com.draviria.publish.ratingpopup.RatingPopup;
import com.draviria.publish.ratingpopup.iRatingPopupConfig;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class KiwiSdk {
	private static KiwiSdk sdkInstance;
	private Aggregator aggregator;

	private KiwiSdk(Activity activity, boolean debug_mode){
		aggregator = new Aggregator(activity, debug_mode, null);
	}

	private KiwiSdk(){
	}

	/**
	 * Stops the current Aggregator with onStop(true) and drops both it and the singleton, so the
	 * next getInstance() starts empty.
	 */
	public void reset(Activity activity, boolean debug_mode){
		if(aggregator != null){
			aggregator.onStop(true);
		}
		aggregator = null;
		sdkInstance = null;
	}

	public static void clearPrefs() {
		if(KiwiSdk.getInstance().aggregator != null){
			getInstance().aggregator.clearPrefs();
		}
	}


	public static void onStart() {
		if(getInstance().aggregator != null){
			getInstance().aggregator.onStart();
		}
	}
	public static void onResume() {
		if(getInstance().aggregator != null){
			getInstance().aggregator.onResume();
		}
	}
	public static void onStop(){
		if(getInstance().aggregator != null){
			getInstance().aggregator.onStop();
		}
	}
	public static void onPause() {
		if(getInstance().aggregator != null){
			getInstance().aggregator.onPause();
		}
	}
	public static void onNewIntent(Intent intent) {
		if(getInstance().aggregator != null){
			getInstance().aggregator.onNewIntent(intent);
		}
	}

	/**
	 * The getInstance() calls here create an empty instance if none exists, and that instance is
	 * then discarded by nulling sdkInstance. Later calls work on a fresh empty instance until
	 * init() runs.
	 */
	public static void onDestroy() {
		
		if(getInstance().aggregator != null){
			getInstance().aggregator.onStop(true);
		}
		// clear instance if destroying on app life end
		getInstance().aggregator = null;
		sdkInstance = null;

	}
	/**
	 * Returns false when there is no Aggregator, leaving back handling to the caller.
	 */
	public static boolean onBackPressed() {
		if(getInstance().aggregator != null){
			return getInstance().aggregator.onBackPressed();
		}
		return false;
	}
	
	public static void onKiwiActivityResult(int requestCode, int resultCode, Intent intent){
		if(getInstance().aggregator != null){
			getInstance().aggregator.onKiwiActivityResult(requestCode, resultCode, intent);
		}
	}

	public static void onOrientationChange(){
		if(getInstance().aggregator != null){
			getInstance().aggregator.onOrientationChange();
		}
	}

	public static void init(Activity activity){
		init(activity, false);
	}

	public static KiwiSdk getInstance() { 
		if (sdkInstance == null) { 
			sdkInstance = new KiwiSdk();
		}
		return sdkInstance; 
	}

	/**
	 * debug is a Boolean unboxed into the constructor's boolean, so passing null throws
	 * NullPointerException; init(activity) passes false.
	 */
	public static void init(Activity activity, Boolean debug){
		// reset to clean previous data
		if(sdkInstance != null){
			sdkInstance.reset(activity, debug);
			sdkInstance = null;
		}
		// hit in a creator to setup the instance
		sdkInstance = new KiwiSdk(activity, debug);
	}
	
	/**
	 * Events logged before init() or after onDestroy() are dropped, not queued.
	 */
	public static void logEvent(KiwiEvent event, ArrayList<NameValuePair> parameter) {
		if(getInstance().aggregator != null){
			getInstance().aggregator.logEvent(event, parameter);
		}
	}
    
	/**
	 * The rating and feedback popups report to this config from now on, rewards included.
	 */
	public static void setRatingConfig(iRatingPopupConfig ratingConfig) {
		if(getInstance().aggregator != null) {
			getInstance().aggregator.setRatingConfig(ratingConfig);
		}
	}

	public static void showRating(Activity activity) {
        showRating(null, activity);
	}
	
	/**
	 * The level comes from the stored "current_level" preference, 0 if absent; the one-argument
	 * overload passes a null event name.
	 */
	public static void showRating(String eventName, Activity activity) {
        if(getInstance().aggregator != null) {
            int level = KiwiPreferences.getInt("current_level", 0);
            getInstance().aggregator.requestRating(level, eventName, activity);
        }
    }
	
    /**
     * Each null argument keeps the popup's current text. These calls go straight to RatingPopup,
     * so they work even before init().
     */
    public static void setRatingPopupTexts(String title, String message, String okText, String laterText){

        
        if(title != null){
            RatingPopup.setTitle(title);
        }
        
        if(message != null){
            RatingPopup.setMessage(message);
        }
        
        if(okText != null){
            RatingPopup.setOkButtonText(okText);
        }
        
        if(laterText != null){
            RatingPopup.setCloseButtonText(laterText);
        }
        
    }

    public static void scheduleNotification(int id, String notificationTitle, String notificationText, int time) {
        if(getInstance().aggregator != null) {
            getInstance().aggregator.scheduleNotification(id,notificationTitle,notificationText, time);
        }
    }

    public static void setNotificationIcon(int resourceId) {
        if(getInstance().aggregator != null) {
            getInstance().aggregator.setNotificationIcon(resourceId);
        }
    }

    public static void cancelNotification(int id) {
        if(getInstance().aggregator != null) {
            getInstance().aggregator.cancelNotification(id);
        }
    }

    public static void setRemainderNotificationText(String title, String message, int timeInterval) {
        if(getInstance().aggregator != null) {
            getInstance().aggregator.setRemainderNotificationText(title, message, timeInterval);
        }

    }
    
	/**
	 * Only forwards the level; this class does not write "current_level", which showRating()
	 * reads.
	 */
	public static void updateLevel(int level) {
		if(getInstance().aggregator != null) {
			getInstance().aggregator.updateCurrentLevel(level);
		}
	}
}
