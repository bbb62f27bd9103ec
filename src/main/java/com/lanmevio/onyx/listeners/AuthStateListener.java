/*
 * Callbacks for an authentication flow: initialization, errors, cancellation, issued tokens with
 * their expiry, user info, numeric state changes, failed authorization and sign-out.
 */
package com.lanmevio.onyx.listeners;

public interface AuthStateListener {

    public void OnInitialized();

    public void OnError(String message);

    public void OnCanceled();

    public void OnAuthorized(String idToken, long expires, String accessToken,
            String refreshToken);

    public void OnUserInfo(String userInfo);

    public void OnStateChanged(int state);

    public void OnAuthFailed(String message);

    public void OnSignOut();
}
