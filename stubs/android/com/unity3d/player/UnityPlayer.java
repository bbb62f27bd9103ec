/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, which the Unity engine supplies in a game.
 * Only the member this library calls: each message that Unity would receive is written to the
 * Android log under the tag "UnityPlayer", as "gameObject.method(parameter)".
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String method, String parameter) {
        Log.i(TAG, gameObject + "." + method + "(" + parameter + ")");
    }
}
