package com.lanmevio.onyx;

import android.app.Fragment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Headless fragment added under the tag "Agate": it receives the results of OpenIdDialogFragment,
 * and every message of the account SDK goes to Unity through it.
 */
public class Agate extends Fragment implements OpenIdDialogFragment.Listener {
    private static final String TAG = "Agate";
    // The same Unity object as the rest of the SDK.
    private static final String UNITY_OBJECT = "TopazObject";

    public static void SendUnityMessage(String methodName, String parameter) {
        Log.i(TAG, "SendUnityMessage(`" + methodName + "`, `" + parameter + "`)");
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, methodName, parameter);
    }

    @Override
    public void dialogDidFinishWithResult(OpenIdDialogFragment dialogFragment, String result) {
        // "Internal" plus the callback's name, as the listeners name their messages.
        SendUnityMessage("InternalDialogDidFinishWithResult", result);
    }
}
