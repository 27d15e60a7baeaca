/*
 * Queues form-encoded HTTP POST events and sends them, usually on a one-thread pool and, when
 * forced, on the caller's thread. logEvent wraps each request in a RequestSender, appends it to
 * the shared tasks queue and drains the queue at once. Requests that throw are resubmitted to the
 * pool a bounded number of times. When an afterSplash request gives up or gets a status of 400 or
 * more, a text key for it is appended to one stored preference string. A later successful send
 * flagged shouldRemove deletes its key, so both must be built from the same URL and pairs.
 */
package com.draviria.publish.events;

import static com.draviria.publish.Config.DEBUG;

import android.util.Log;

import com.draviria.publish.Config;
import com.draviria.publish.KiwiPreferences;
import com.draviria.publish.external.cedarsoftware.util.io.android.MyDeque;
import com.draviria.publish.external.cedarsoftware.util.io.android.MyLinkedList;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class LogSender {
	private static final String RETRY_URL_PREFERENCES_KEY = "retry_urls_key";
	private static final String TAG = "LogSender";
	/**
	 * Separator between stored pending keys, e.g. adding B to a stored A gives A#!#!#B.
	 */
	private static final String SPLIT_CHAR_SEQUENCE = "#!#!#";

	/**
	 * With one worker thread, requests and retries sent to the pool run one at a time, in the
	 * order they were submitted.
	 */
	private Executor sender = Executors.newFixedThreadPool(1);
	private static int MAX_FAIL_COUNT = 3;
	
	/**
	 * Filled by logEvent and emptied by executeAll, always while holding its monitor.
	 */
	final MyDeque<RequestSender> tasks = new MyLinkedList<RequestSender>();

	public void logEvent(List<NameValuePair> nameValuePairs, String url) {
		logEvent(nameValuePairs, url, false, false);
	}
	public void logEvent(List<NameValuePair> nameValuePairs, String url, boolean afterSplash) {
		logEvent(nameValuePairs, url, false, afterSplash, false);
	}
	
	public void logEvent(List<NameValuePair> nameValuePairs, String url, boolean afterSplash, boolean shouldRemove) {
		logEvent(nameValuePairs, url, false, afterSplash, shouldRemove);
	}
	
	/**
	 * Any exception while building the request, such as an encoding failure, is caught here, so
	 * the event is dropped and only printed when DEBUG is set.
	 */
	public void logEvent(List<NameValuePair> nameValuePairs, String url, boolean forceSync, 
			boolean afterSplash, boolean shouldRemove) {
		try {
			RequestSender task = new RequestSender(url, nameValuePairs, forceSync, afterSplash, shouldRemove);
			synchronized (tasks) {
				tasks.push(task);
			}
			executeAll();
		} catch (Exception e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Stores the event's pending key without sending it. A later logEvent with the same URL and
	 * pairs and shouldRemove set deletes that key once it succeeds.
	 */
	public void logAsPendingEvent(List<NameValuePair> nameValuePairs, String actualUrl){
		HttpPost httppost = new HttpPost(actualUrl);
		String rStringPrefs = getRetryUrlForPreferences(httppost, nameValuePairs);
		updateKiwiPreferencesForRetryUrls(rStringPrefs);
	}
	

	/**
	 * Takes tasks in FIFO order until the queue is empty, which can include tasks pushed by other
	 * threads. A forceSync task runs here while the tasks lock is held, so other logEvent callers
	 * wait for that request to finish before they can queue.
	 */
	private void executeAll() {
		while(true) {
			RequestSender task = null;
			synchronized (tasks) {
				if (!tasks.isEmpty()) {
					task = tasks.removeFirst();
					if(!task.forceSync){
						sender.execute(task);
					} else {
						task.run();
					}
				}
			}
			if(task == null)
				break;
		}
	}
	
	/**
	 * The same instance is resubmitted on each retry, so failCount carries across attempts.
	 */
	private class RequestSender implements Runnable{
		HttpPost httppost;
		List<NameValuePair> nameValuePairs;
		int failCount = 0;
		boolean forceSync = false;
		boolean afterSplash = false;
		boolean shouldRemove = false;
		RequestSender(String url, List<NameValuePair> nameValuePairs,
				boolean forceSync, boolean afterSplash, boolean shouldRemove) throws UnsupportedEncodingException{
			httppost = new HttpPost(url);
			this.nameValuePairs = nameValuePairs;
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			failCount = 0;
			this.forceSync = forceSync;
			this.afterSplash = afterSplash;
			this.shouldRemove = shouldRemove;
		}
		public void run() {
			try{
				HttpClient httpclient = new DefaultHttpClient();
			    HttpResponse response = httpclient.execute(httppost);
			    int responseCode = response.getStatusLine().getStatusCode();
			    httpclient.getConnectionManager().shutdown();
			    Thread.sleep(100);
			    // Statuses of 400 and above count as failures but are never retried; only an
			    // exception leads to a resubmission.
			    if(responseCode >= 400) {
			    	if (DEBUG) {
						System.out.println("EVENT-MANAGER : Client/Server error but no exception for url : " + httppost.getURI().toString() 
								+ "with params " + nameValuePairs.toString() + ", response code:" + responseCode);
					}
			    	//CLIENT_ERROR or SERVER_ERROR, if afterSplash store it in preferences
			    	if(afterSplash) {
			    		String urlRetryString = getRetryUrlForPreferences(httppost, nameValuePairs);
						updateKiwiPreferencesForRetryUrls(urlRetryString);	
			    	}
			    } else {
			    	if (DEBUG) {
						System.out.println("EVENT-MANAGER : Successfully logged for url : " + httppost.getURI().toString() 
								+ "with params " + nameValuePairs.toString());
					}
			    	if(shouldRemove) {
			    		// Takes the same monitor as updateKiwiPreferencesForRetryUrls, so this
			    		// read-modify-write of the stored string cannot interleave with an append.
			    		synchronized (LogSender.this) {
			    			//delete this entry from retry preferences
			    			String existingPendingUrls = KiwiPreferences.getString(RETRY_URL_PREFERENCES_KEY);
			    			String rString = getRetryUrlForPreferences(httppost, nameValuePairs);	
			    			// A missing string means there is nothing to remove; the send itself
			    			// still succeeded.
			    			if(existingPendingUrls == null){
			    				if(Config.DEBUG) {
									Log.e("LogSender", "Preferences should not be null, this urlString " + rString +
											", should not have been retried");
								}	
			    			} else {
			    				removeRetryUrlStringFromPreferences(rString, existingPendingUrls);
			    			}
			    		}
			    	}
			    }
			} catch(Exception e){
				if (DEBUG) {
					e.printStackTrace();
				}
				// failCount starts at 0 and the test is <= 3, so one request gets up to 5 attempts
				// (1 + 4 resubmissions). The count grows before the resubmission, since a forceSync
				// run on the caller's thread hands it to a worker that may start at once.
				if(failCount <= MAX_FAIL_COUNT){
					//Retry
					if (DEBUG) {
						System.out.println("EVENT-MANAGER : Retrying logging for url : " + httppost.getURI().toString() 
								+ "with params " + nameValuePairs.toString());
					}
					failCount++;
					// Goes to the pool even when the first attempt ran synchronously with
					// forceSync.
					sender.execute(this);
				} else {
					// Once attempts run out, only afterSplash requests are kept as pending; others
					// are dropped.
					if(afterSplash) {
						//update Kiwi preferences
						String urlRetryString = getRetryUrlForPreferences(httppost, nameValuePairs);
						if(DEBUG){
							Log.d(TAG, "Adding url Retry String formed to preferences: " + urlRetryString);
						}
						updateKiwiPreferencesForRetryUrls(urlRetryString);						
					}
				}
			}
		}
	} 
	
	/**
	 * The URI text is followed directly by the list's toString, so two requests share a key only
	 * if both parts print identically.
	 */
	private String getRetryUrlForPreferences(HttpPost httppost, List<NameValuePair> vars){
		StringBuilder sbuilder = new StringBuilder();
		sbuilder.append(httppost.getURI().toString());
		sbuilder.append(vars.toString());
		return sbuilder.toString();
	}
	
	/**
	 * Appends the key unless an identical entry is already stored, so repeated failures of one
	 * event are stored once.
	 */
	private synchronized void updateKiwiPreferencesForRetryUrls(String retryUrlString){
		String existingPendingUrls = KiwiPreferences.getString(RETRY_URL_PREFERENCES_KEY);
		if(existingPendingUrls == null){
			//first time update
			if(DEBUG){
				Log.d(TAG, "existing Pending urls is NULL ");
			}
			KiwiPreferences.setString(RETRY_URL_PREFERENCES_KEY, retryUrlString);
		} else{
			//if this new string was not already contained in exisiting Pending Urls, update it
			if(!checkIfRetryUrlExists(retryUrlString, existingPendingUrls)){
				StringBuilder sBuilder = new StringBuilder();
				sBuilder.append(existingPendingUrls);
				sBuilder.append(SPLIT_CHAR_SEQUENCE);
				sBuilder.append(retryUrlString);
				if(DEBUG) {
					Log.d(TAG, "Adding to preferences - retryUrlString: " + retryUrlString);
				}
				KiwiPreferences.setString(RETRY_URL_PREFERENCES_KEY, sBuilder.toString());
			}
			
		}
	}
	
	//check if same entry already exist so that if can't delete at the end, avoid duplicacy
	public boolean checkIfRetryUrlExists(	String retryUrlString, String existingPendingUrlsPreferences){
		if(existingPendingUrlsPreferences == null || retryUrlString == null) {
			return true;
		}
		String[] existingPendingUrls = existingPendingUrlsPreferences.split(SPLIT_CHAR_SEQUENCE);
		for(String u : existingPendingUrls){
			if(u.equals(retryUrlString)){
				if(DEBUG){
					Log.d(TAG, "existing Pending urls is contains retryURLString ");
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Keeps the other entries in their order and drops every one equal to the key; e.g. removing A
	 * from A#!#!#B#!#!#A leaves B. It takes no lock itself; run calls it under the LogSender
	 * monitor.
	 */
	public void removeRetryUrlStringFromPreferences(String retryUrlString, String existingPendingUrlsPreferences ) {
		if(existingPendingUrlsPreferences == null){
			if(DEBUG){
				Log.d(TAG, "nothing to remove from - no existing ursl");
			}
			return;
		}
		if(DEBUG){
			Log.d(TAG, "Before removing: existing Pending urls are: " + existingPendingUrlsPreferences);
		}
		// Stays null if every entry matches; null is then stored, and the next update takes the
		// first-time branch.
		String updatedArray = null;
		String[] existingPendingUrls = existingPendingUrlsPreferences.split(SPLIT_CHAR_SEQUENCE);
		for(String u : existingPendingUrls){
			if(u.equals(retryUrlString)) {
				if(DEBUG){
					Log.d(TAG, "existing Pending url: " + u + ", don't update in new preference key");
				}
			} else{
				if(updatedArray == null) {
					updatedArray = u;
				} else{
					updatedArray = updatedArray + SPLIT_CHAR_SEQUENCE + u;
				}
			}
		}
		if(DEBUG){
			Log.d(TAG, "After removing: existing Pending urls are: " + updatedArray);
		}
		//in case all existing Pending Urls have been removed, so, updatedArray is null
		KiwiPreferences.setString(RETRY_URL_PREFERENCES_KEY, updatedArray);
	}
	
}
