/*
 * Stand-in for the Unity engine's UnityPlayerActivity (the engine is not part of this project): the
 * player's activity, here a plain Activity with no player view.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
