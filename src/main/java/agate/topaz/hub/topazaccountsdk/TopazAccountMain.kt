package agate.topaz.hub.topazaccountsdk

import android.app.Activity
import android.content.Context

// TEMPORARY SHELL: replaced by the account work.
class TopazAccountMain {
    fun Initialize(activity: Activity, contextActivity: Context, baseUrlState: String, gameId: String, scope: String, redirectUrl: String, gameTitle: String) {}
    fun LoginFromWrapper() {}
    fun SignOut() {}
    fun CheckLoginState(): Boolean = false
    fun GetToken(): String? = null
    fun GetUserIDInfo(): String? = null
    fun GetUserInfoJSON(): String? = null
}
