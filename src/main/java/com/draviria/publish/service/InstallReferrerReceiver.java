/*
 * Handles the install-referrer broadcast by first passing the same intent to each receiver class
 * named in this receiver's manifest meta-data, then, for the referrer action only, parsing the
 * referrer query string into utm_* preferences. Missing utm keys are stored as "organic". If a
 * user id is known and the utm details have not yet been sent, it issues an asynchronous request
 * carrying the stored ids, utm values and versions, and the request's success or failure sets the
 * sent flag. It then logs the app-install event once, or, when no user id exists yet, sets a flag
 * instead.
 */
package com.draviria.publish.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.draviria.publish.AsyncDownload;
import com.draviria.publish.Config;
import com.draviria.publish.DownloadHelper;
import com.draviria.publish.KiwiPreferences;
import com.draviria.publish.Utility;
import com.draviria.publish.events.EventManager;
import com.draviria.publish.events.InternalEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class InstallReferrerReceiver extends BroadcastReceiver {
	final String TAG = InstallReferrerReceiver.class.getName();
	static final String INSTALL_REFERRER_ACTION = "com.android.vending.INSTALL_REFERRER";
	
	public String utmSource = "";
	public String utmCampaign = "";
	public String utmMedium = "";
	public String utmContent = "";
	
	/**
	 * Used to look up this receiver's own manifest entry, so it must match the class's fully
	 * qualified name, or getReceiverInfo throws NameNotFoundException and forwarding is skipped.
	 */
	static final String CLASS_PATH = "com.draviria.publish.service.InstallReferrerReceiver";

	boolean googleAppStore = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("InstallReferrerReceiver", "Received Intent: " + intent.getAction());
		
		try {
			PackageManager pm = context.getPackageManager();
			ActivityInfo ai = pm.getReceiverInfo(new ComponentName(context,
					CLASS_PATH), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;


			// With no meta-data entries the bundle is null and the resulting exception is caught
			// below, so forwarding is skipped and processing continues.
			Set<String> keys = bundle.keySet();
			for (String metaDataName : keys) {
				String fullClassPath = bundle.getString(metaDataName);
				// each meta-data value is the full class name of another
				// referrer receiver; forward the intent to it
				BroadcastReceiver forwardedReceiver = (BroadcastReceiver) Class
						.forName(fullClassPath).newInstance();
				forwardedReceiver.onReceive(context, intent);

				Log.i("PASS REFERRER TO...", fullClassPath);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.i(getClass().getSimpleName(),
					"Exception while getting the meta data from ReceiverInfo");
			e.printStackTrace();
		} catch(Exception e) {
			if(Config.DEBUG)
				e.printStackTrace();
		}

		
		// URLs, preferences and EventManager are set up before any preference read or event call
		// below depends on them.
		Config.updateUrls(Utility.getCurrentPkgName(context));
		// Preferences USE : Initialize the keys and preferences data.
		KiwiPreferences.getInstance(context.getApplicationContext());
		EventManager.init();
		String action = intent.getAction();
		// A wrong action is reported as an event and the receiver stops without touching the
		// stored utm values.
		if(!(INSTALL_REFERRER_ACTION.equals(action))){
			EventManager.logExceptionWithComments("install_referrer_action_incorrect:" + action, 0);
			return;
		}

		String referrerString = intent.getStringExtra("referrer");
		
		try{
			if(referrerString != null){
				if(Config.DEBUG)
					Log.d(TAG, "Setting update server with utm details flag to FALSE for reinstall case");
				// Clearing the sent flag before parsing means a new referrer, as on a reinstall,
				// is sent to the server again once parseReferrer finds a user id.
				KiwiPreferences.setUpdateServerWithUtmDetails(false);
					
				parseReferrer(context, intent, referrerString);
			}else{
				if(Config.DEBUG)
					Log.d(TAG, "referrer string from google intent is NULL");
			}
		}
		catch(Exception e)
		{
			EventManager.logExceptionEvent(e, false, 0);
		}
	}

	/**
	 * An absent key yields "organic", e.g. referrer "utm_source=ads" stores utm_medium as
	 * "organic".
	 */
	public String getSourceDetailsValue(Map<String, String> sourceDetails, String key){
		return (sourceDetails.get(key) == null) ? "organic" : sourceDetails.get(key);
	}

	/**
	 * Null ids become "", a null user_id becomes "-1", and the utm values and gaid are inserted as
	 * stored; the result is appended directly to UPDATE_UTM_DETAILS_URL by both
	 * updateServerWithUtmDetails overloads.
	 */
	public static String getParametersForUpdateUtmDetails(Context context){
		String gaid = Config.getGAID();
		String devId = (KiwiPreferences.getString("dev_id_key") == null) ? "" : KiwiPreferences.getString("dev_id_key");
		String kiwiUserId = (KiwiPreferences.getString("kiwi_user_id") == null) ? "" : KiwiPreferences.getString("kiwi_user_id");
		String appId = (KiwiPreferences.getString("game_tag") == null) ? "" : KiwiPreferences.getString("game_tag");
		String userIdValue = (KiwiPreferences.getString("user_id") == null) ? "-1" : KiwiPreferences.getString("user_id");
		
		String utmSource = KiwiPreferences.getString("utm_source");
		String utmMedium = KiwiPreferences.getString("utm_medium");
		String utmCampaign = KiwiPreferences.getString("utm_campaign");
		String utmContent = KiwiPreferences.getString("utm_content");
		String utmOther = KiwiPreferences.getString("utm_other");
		
		String app_version = Utility.getAppVersion(context);
		String sdk_version = Config.SDK_VERSION;

		return "user_id=" + userIdValue + "&gaid=" + gaid + "&app_id=" + appId + "&dev_id=" + devId + "&kiwi_user_id=" + kiwiUserId + "&package_name=" + Utility.getCurrentPkgName(context) + "&utm_source=" + utmSource + "&utm_campaign=" + utmCampaign + "&utm_medium=" + utmMedium + "&utm_content=" + utmContent + "&utm_other=" + utmOther + "&app_version=" + app_version + "&sdk_version=" + sdk_version;
	}
	
	/**
	 * Splits on "&" and then "=", keeping the first two parts of each pair, so "utm_source=ads&x"
	 * gives utm_source=ads and records "x:" as unknown, while "a=b=c" keeps only "b". A repeated
	 * key keeps its last value.
	 */
	public void parseReferrer(Context context, Intent intent, String referrerString){
		Map<String, String> sourceDetails = new HashMap<String, String>();
		boolean unknownParameters = false;
		String unknownParms = "";
		try{
			String[] parameters = referrerString.split("&");

			for(String par : parameters)
			{
				String[] keyValuePair = par.split("=");
				if(keyValuePair != null && keyValuePair.length > 1){
					sourceDetails.put(keyValuePair[0], keyValuePair[1]);
					if(Config.DEBUG)
						Log.d("InstallReferrer", "key:" + keyValuePair[0] + ", value:" + keyValuePair[1]);
				}else{
					unknownParameters = true;
					unknownParms += keyValuePair[0] + ":";
				}
			}
		} catch(Exception e){
			if(Config.DEBUG)
				Log.d("InstallReferrer", "Error in parsing referral string");
			EventManager.logExceptionEvent(e, false, 0);
		}
		
		// All five keys are always written, so a value stored earlier is replaced with "organic"
		// whenever the new referrer lacks that key.
		try{
			KiwiPreferences.setString("utm_source", getSourceDetailsValue(sourceDetails, "utm_source"));
			KiwiPreferences.setString("utm_medium", getSourceDetailsValue(sourceDetails, "utm_medium"));
			KiwiPreferences.setString("utm_campaign", getSourceDetailsValue(sourceDetails, "utm_campaign"));
			KiwiPreferences.setString("utm_content", getSourceDetailsValue(sourceDetails, "utm_content"));
			KiwiPreferences.setString("utm_other", getSourceDetailsValue(sourceDetails, "utm_other"));
		} catch(Exception e){
			if(Config.DEBUG)
				Log.d("InstallReferrer", "Error in getting source and user details");
			EventManager.logExceptionEvent(e, false, 0);
		}
		
		try{
			String userIdValue = (KiwiPreferences.getString("user_id") == null) ? "-1" : KiwiPreferences.getString("user_id");
			//update on server only if user id is available and update_utm_details api is not yet called
			if(!(userIdValue.equals("-1")) && !KiwiPreferences.getUpdateServerWithUtmDetails()){
				updateServerWithUtmDetails(context);
			}else{
				if(Config.DEBUG)
					Log.d(TAG, "Don't update utm details if user_id is unknown or already updated");
			}
			
			if(Config.DEBUG){
				Log.d("InstallReferrer", "Completed: utm_source: " + utmSource + ", utmSource from preferences:" + KiwiPreferences.getString("utm_source"));
				if(unknownParameters)
					Log.d(TAG, "unknown parameters found in install referrer - " + unknownParms);
			}
		} catch(Exception e){
			if(Config.DEBUG)
				Log.d("InstallReferrer", "Exception raised while contacting server to updater user details");
			EventManager.logExceptionEvent(e, false, 0);
		}
		
		// If the install event has not been sent yet, it is logged when user_id is non-empty;
		// otherwise to_send_app_install_key is set instead.
		if(!KiwiPreferences.getBoolean("app_install_sent_key", false)){
			if(!(KiwiPreferences.getString("user_id") == null || KiwiPreferences.getString("user_id").equals(""))){
				EventManager.logEvent(InternalEvent.APP_INSTALL, null, true, true);
			}else{
				KiwiPreferences.setBoolean("to_send_app_install_key", true);
			}
		}			
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so this overload needs a thread with
	 * one, such as the main thread that runs onReceive.
	 */
	public static void updateServerWithUtmDetails(final Context context){
	String params = getParametersForUpdateUtmDetails(context);
		if(Config.DEBUG)
			Log.d("IRR", "Parameters for update_utm_details url: " + params);
		
		AsyncDownload asyncDownloadTask = new AsyncDownload() {
			
			@Override
			public void request() throws Exception {
				String url = Config.UPDATE_UTM_DETAILS_URL;

				// params was computed when the task was created, so the request sends the
				// preference values as they were at that moment.
				url += params;

				String responseString = DownloadHelper.readFromUrl(url,
					KiwiPreferences.getString("game_tag"));
				if (Config.DEBUG)
					Log.d("InstallReferrerReceiver", "response from updateUserDetails - " + responseString);
			}
			
			@Override
			public void onFailure() {
				if(Config.DEBUG)
					Log.d("InstallReferrerReceiver", "Error while contacting server for utm_details update");
				// Leaving the flag false lets a later parseReferrer or caller retry the update.
				KiwiPreferences.setUpdateServerWithUtmDetails(false);
			}
			
			@Override
			public void onSuccess() {
				if(Config.DEBUG)
					Log.d("InstallReferrerReceiver", "utm details updated successfully on Kiwi Server");
				// Setting the flag true stops parseReferrer from sending the same details again.
				KiwiPreferences.setUpdateServerWithUtmDetails(true);
			}
		};
		
		DownloadHelper downloadHelper = new DownloadHelper(new Handler());
		downloadHelper.asyncDownload(asyncDownloadTask);
	}
	
	/**
	 * Same as the overload above, except that the caller supplies the DownloadHelper that runs the
	 * task and delivers its callbacks.
	 */
	public static void updateServerWithUtmDetails(final Context context, final DownloadHelper downloadHelper){
	String params = getParametersForUpdateUtmDetails(context);
		if(Config.DEBUG)
			Log.d("IRR", "Parameters for update_utm_details url: " + params);
		
		AsyncDownload asyncDownloadTask = new AsyncDownload() {
			
			@Override
			public void request() throws Exception {
				String url = Config.UPDATE_UTM_DETAILS_URL;

				url += params;

				String responseString = DownloadHelper.readFromUrl(url,
					KiwiPreferences.getString("game_tag"));
				if (Config.DEBUG)
					Log.d("IRR", "response from updateUserDetails - " + responseString);
			}
			
			@Override
			public void onFailure() {
				if(Config.DEBUG)
					Log.d("InstallReferrerReceiver", "Error while contacting server for utm_details update");
				KiwiPreferences.setUpdateServerWithUtmDetails(false);
			}
			
			@Override
			public void onSuccess() {
				if(Config.DEBUG)
					Log.d("InstallReferrerReceiver", "utm details updated successfully on Kiwi Server");
				KiwiPreferences.setUpdateServerWithUtmDetails(true);
			}
		};
		
		downloadHelper.asyncDownload(asyncDownloadTask);
	}
}
