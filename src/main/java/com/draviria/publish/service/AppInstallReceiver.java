/*
 * Forwards package-added and package-removed broadcasts to the Aggregator along with the affected
 * package name. Before dispatching, it initializes KiwiPreferences and points Config's URLs at the
 * hosting app's package, so the Aggregator handlers run with both already set up.
 */
package com.draviria.publish.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.draviria.publish.Aggregator;
import com.draviria.publish.Config;
import com.draviria.publish.KiwiPreferences;
import com.draviria.publish.Utility;

//Receives application install and unistall intents
public class AppInstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Preferences USE : Initialize the keys and preferences data.
		KiwiPreferences.getInstance(context.getApplicationContext());
		// The intent data is a URI of the form package:<name>, and stripping the scheme leaves the
		// bare name, e.g. package:com.example.app becomes com.example.app.
		String packageName = intent.getData().toString()
				.replaceFirst("package:", "");
		Config.updateUrls(Utility.getCurrentPkgName(context));
		if (Config.DEBUG)
			Log.d("AdInstallReciever", " intent received for package: "
					+ packageName + ", and action is: " + intent.getAction());
		// Any other action falls through both branches and is ignored after the setup above.
		if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
			Aggregator.onAppInstallReceiver(context, packageName);
		} else if (intent.getAction().equals(
				"android.intent.action.PACKAGE_REMOVED")) {

			Aggregator.onAppUnInstallReceiver(context, packageName);
		}
	}

}
