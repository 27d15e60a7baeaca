// Stand-in for Unity's player: UnitySendMessage only logs what it is sent, under the tag "Unity".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "," + method + "," + message);
	}
}
