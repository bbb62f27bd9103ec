/*
 * Forwards each authentication callback to Unity through Agate.SendUnityMessage. The Unity-side
 * method name is the callback's name with an "Internal" prefix, and all arguments are flattened
 * into one string. Callbacks that carry no data send an empty string.
 */
package com.lanmevio.onyx.listeners;

import com.lanmevio.onyx.Agate;

public class UnitySendMessageListener implements AuthStateListener {

    @Override
    public void OnInitialized() {
        Agate.SendUnityMessage("InternalOnInitialized", "");

    }

    @Override
    public void OnError(String message) {
        Agate.SendUnityMessage("InternalOnError", message);

    }

    @Override
    public void OnCanceled() {
        Agate.SendUnityMessage("InternalOnCanceled", "");

    }

    @Override
    public void OnAuthorized(String idToken, long expires, String accessToken,
                             String refreshToken) {
        // The four values are joined with "|" in a fixed order, for example "id|3600|acc|ref". The
        // receiver must split on "|" in that same order, and a null token is sent as the text
        // "null".
        Agate.SendUnityMessage("InternalOnAuthorized",
                idToken + "|" + expires + "|" + accessToken + "|" + refreshToken);
    }

    @Override
    public void OnUserInfo(String userInfo) {
        Agate.SendUnityMessage("InternalOnUserInfo", userInfo);
    }

    @Override
    public void OnStateChanged(int state) {
        // The int state is sent as decimal text, for example 2 becomes "2".
        Agate.SendUnityMessage("InternalOnStateChanged", Integer.toString(state));
    }

    @Override
    public void OnAuthFailed(String message) {
        Agate.SendUnityMessage("InternalOnAuthFailed", message);
    }

    @Override
    public void OnSignOut() {
        Agate.SendUnityMessage("InternalOnSignOut", "");
    }
}
