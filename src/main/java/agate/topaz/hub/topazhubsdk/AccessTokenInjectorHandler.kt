/*
 * Saves a login token and a user id into two private SharedPreferences files, each under a key
 * equal to its file's name, and can wipe both files again. Each call opens the files afresh from
 * the given Context, so nothing has to be set up first. A stored value replaces whatever the file
 * held before.
 */
package agate.topaz.hub.topazhubsdk

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log

import androidx.annotation.RequiresApi

class AccessTokenInjectorHandler {

    val TOKEN_PREF_NAME: String = "token-agateid"
    private val USER_ID_PREF_NAME: String = "user_info"
    /**
     * Set on every call before use, which is why the non-null assertions below cannot fail.
     */
    private var tokenSharedPref: SharedPreferences? = null
    private var userIdSharedPref: SharedPreferences? = null
    private val TAG_OVERLAY = "TOPAZ-OVERLAY"

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    public fun InjectAgateAccessToken(agateToken: String?,userId:String?,contextActivity:Context) {

        tokenSharedPref=contextActivity.getSharedPreferences(TOKEN_PREF_NAME,Context.MODE_PRIVATE)
        userIdSharedPref=contextActivity.getSharedPreferences(USER_ID_PREF_NAME,Context.MODE_PRIVATE)
        tokenSharedPref!!
            .edit().also {
                // The clear is applied before the put, so the file ends up holding only this key.
                // A null argument is stored as the text No Data rather than left absent.
                it.clear().apply()
                if (agateToken != null) {
                    it.putString(TOKEN_PREF_NAME, agateToken).apply()
                } else {
                    it.putString(TOKEN_PREF_NAME, "No Data").apply()
                }
            }
        userIdSharedPref!!
            .edit().also {
                it.clear().apply()
                if (userId != null) {
                    it.putString(USER_ID_PREF_NAME, userId).apply()
                } else {
                    it.putString(USER_ID_PREF_NAME, "No Data").apply()
                }
            }
        Log.d(TAG_OVERLAY, "Agate access token is injected. ${userId} ${contextActivity}")
    }
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    public fun RemoveAgateAccessToken(contextActivity: Context) {
        // Opens both files as InjectAgateAccessToken does, so a token from an earlier run is removed too.
        tokenSharedPref = contextActivity.getSharedPreferences(TOKEN_PREF_NAME, Context.MODE_PRIVATE)
        userIdSharedPref = contextActivity.getSharedPreferences(USER_ID_PREF_NAME, Context.MODE_PRIVATE)
        tokenSharedPref!!
            .edit()
            .clear()
            .apply()
        userIdSharedPref!!
            .edit()
            .clear()
            .apply()
        Log.d(TAG_OVERLAY, "Agate access token is removed")
    }

}
