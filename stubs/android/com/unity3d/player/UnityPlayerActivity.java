/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayerActivity (the game engine is not part of this
 * project): a plain Activity that the bridge's WemeManagerActivity extends.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
