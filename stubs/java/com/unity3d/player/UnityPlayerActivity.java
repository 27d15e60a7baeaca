// Stand-in for Unity's player activity, which the game supplies: a plain Activity, nothing more.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
