/*
 * Wraps Unity's player activity so the KiwiSdk static facade sees each lifecycle event, the launch
 * and new intents, back presses and activity results. Each lifecycle override calls the superclass
 * first and then forwards to KiwiSdk, with debug logs only when UnityConfig.DEBUG is set. The
 * public methods let game-side callers log events, open the rating popup with a config that
 * reports back to a named GameObject, manage notifications and report the current level.
 */
package com.draviria.publish.unityplugin;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.draviria.publish.KiwiSdk;
import com.draviria.publish.events.KiwiEvent;
import com.draviria.publish.ratingpopup.RatingPopup;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.NameValuePair;

public class KiwiSdkActivity extends UnityPlayerActivity {

    /**
     * Locale.US keeps the tag fixed at "KIWISDKACTIVITY" on every device, since a Turkish locale
     * would upper-case the lowercase i to a dotted capital.
     */
    private static final String TAG = KiwiSdkActivity.class.getSimpleName()
            .toUpperCase(Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the later logs, this one is not gated, so the debug state is always logged once
        // at creation.
        Log.d(TAG, "Adlooper Debug is " + UnityConfig.DEBUG);
        // Runs before the launch-intent forward and every later KiwiSdk call in this class,
        // passing the activity and the same flag that gates logging here.
        KiwiSdk.init(this, UnityConfig.DEBUG);
        // A tapped notification that starts the game arrives as the launch intent.
        KiwiSdk.onNewIntent(getIntent());
        if (UnityConfig.DEBUG) Log.d(TAG, "Adlooper onCreate");
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (UnityConfig.DEBUG) Log.d(TAG, "Adlooper onStart");
        KiwiSdk.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (UnityConfig.DEBUG) Log.d(TAG, "Adlooper onStop");
        KiwiSdk.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (UnityConfig.DEBUG) Log.d(TAG, "Adlooper onNewIntent");
        KiwiSdk.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (UnityConfig.DEBUG) Log.d(TAG, "Adlooper onPause");
        KiwiSdk.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (UnityConfig.DEBUG) Log.d(TAG, "Adlooper onResume");
        KiwiSdk.onResume();
    }

    @Override
    public void onBackPressed() {
        if (UnityConfig.DEBUG) Log.d(TAG, "Adlooper onBackPressed");
        // A true result means KiwiSdk handled the press, so the superclass's default back handling
        // is skipped; only false falls through to it.
        if (!KiwiSdk.onBackPressed())
            super.onBackPressed();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        if (UnityConfig.DEBUG) Log.d(TAG, "Adlooper onDestroy");
        KiwiSdk.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded whatever its requestCode, so KiwiSdk must pick out its own
        // requests.
        KiwiSdk.onKiwiActivityResult(requestCode, resultCode, data);
    }

    // log event
    public void logEvent(KiwiEvent event, ArrayList<NameValuePair> params)
    {
        KiwiSdk.logEvent(event, params);
    }

    // rating popup
    public void showRating(String gameObject) {
       // A new config is built on each call and set before the popup is shown, so popup callbacks
       // go to the GameObject named in this call.
       KiwiSdk.setRatingConfig(new RatingPopupConfig(gameObject));
       KiwiSdk.showRating(this);
    }

    public void showRating(String triggerLevelName, String gameObject) {
        KiwiSdk.setRatingConfig(new RatingPopupConfig(gameObject));
        // Same as the one-argument form, but also hands KiwiSdk a trigger level name.
        KiwiSdk.showRating(triggerLevelName, this);
    }

    /**
     * A null argument leaves that text as it was, so a caller can change just the title, for
     * example, by passing null for the other two.
     */
    public static void setRatingPopupTexts(String title, String message, String okButtonText) {
        if (title != null) RatingPopup.setTitle(title);
        if (message != null) RatingPopup.setMessage(message);
        if (okButtonText != null) RatingPopup.setOkButtonText(okButtonText);
    }

    public static void scheduleNotification(int id, String notificationTitle, String notificationText,
                                            int time) {
        KiwiSdk.scheduleNotification(id, notificationTitle, notificationText, time);
    }

    public static void setNotificationIcon(int resourceId) {
        KiwiSdk.setNotificationIcon(resourceId);
    }

    public static void cancelNotification(int id) {
        KiwiSdk.cancelNotification(id);
    }

    public static void setRemainderNotificationText(String title, String message, int time) {
        KiwiSdk.setRemainderNotificationText(title, message, time);
    }

    // update level
    public static void updateLevel(int currentLevel)
    {
        KiwiSdk.updateLevel(currentLevel);
    }
}
