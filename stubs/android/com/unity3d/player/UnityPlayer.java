/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer (the game engine is not part of this project).
 * It only keeps the members the bridge calls: UnitySendMessage logs what would go to the engine,
 * so that the host's part and tests can read it from the log.
 */
package com.unity3d.player;

import android.content.ContextWrapper;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static final String TAG = "UnityPlayer";

    public UnityPlayer(ContextWrapper context) {
        super(context);
    }

    /**
     * Sends a message to a method of a GameObject in the engine; here it is logged as
     * "gameObject|method|message".
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "|" + method + "|" + message);
    }
}
