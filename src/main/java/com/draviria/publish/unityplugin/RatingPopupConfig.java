/*
 * Implements the rating popup callback interface by turning each popup event into a
 * UnitySendMessage to the configured GameObject. Every event calls the same receiver method,
 * "onKiwiSdkEvent", with a string naming the event; error events add " : " and the reason, and
 * rewards add the id and quantity. KiwiSdkActivity builds one per showRating call, and debug logs
 * depend on UnityConfig.DEBUG.
 */
package com.draviria.publish.unityplugin;

import android.util.Log;

import com.draviria.publish.ratingpopup.iRatingPopupConfig;
import com.unity3d.player.UnityPlayer;

public class RatingPopupConfig implements iRatingPopupConfig {

    public static String TAG = RatingPopupConfig.class.getSimpleName();
    private String gameObject = "KiwiSDKObject";

    /**
     * The name given here is the target of every message this instance sends.
     */
    public RatingPopupConfig(String gameObject) {
        this.gameObject = gameObject;
    }

    public void rateAppPopupClosed() {
        if (UnityConfig.DEBUG) Log.d(TAG, "rateAppPopupClosed event called");
        UnityPlayer.UnitySendMessage(gameObject, "onKiwiSdkEvent", "rateAppPopupClosed");
    }

    public void rateAppPopupDisplayed() {
        if (UnityConfig.DEBUG) Log.d(TAG, "rateAppPopupDisplayed event called");
        UnityPlayer.UnitySendMessage(gameObject, "onKiwiSdkEvent", "rateAppPopupDisplayed");
    }

    /**
     * For example, reason "timeout" sends "rateAppPopupError : timeout", so the receiver has to
     * split on " : " to get the reason.
     */
    public void rateAppPopupError(String reason) {
        if (UnityConfig.DEBUG) Log.d(TAG, "rateAppPopupError event called");
        UnityPlayer
                .UnitySendMessage(gameObject, "onKiwiSdkEvent", "rateAppPopupError : " + reason);
    }

    public void feedbackPopupClosed() {
        if (UnityConfig.DEBUG) Log.d(TAG, "feedbackPopupClosed event called");
        UnityPlayer.UnitySendMessage(gameObject, "onKiwiSdkEvent", "feedbackPopupClosed");
    }

    public void feedbackPopupDisplayed() {
        if (UnityConfig.DEBUG) Log.d(TAG, "feedbackPopupDisplayed event called");
        UnityPlayer.UnitySendMessage(gameObject, "onKiwiSdkEvent", "feedbackPopupDisplayed");
    }

    public void feedbackPopupError(String reason) {
        if (UnityConfig.DEBUG) Log.d(TAG, "feedbackPopupError event called");
        UnityPlayer.UnitySendMessage(gameObject, "onKiwiSdkEvent", "feedbackPopupError : " + reason);
    }

    public void giveRewards(String reward_id, int quantity) {
        if (UnityConfig.DEBUG) Log.d(TAG, "giveRewards event called");
        // For example, reward_id "coins" and quantity 50 give "giveRewards : coins_50", with the count
        // after the last underscore.
        UnityPlayer.UnitySendMessage(gameObject, "onKiwiSdkEvent", "giveRewards : " + reward_id + "_"
                + quantity);
    }

}
