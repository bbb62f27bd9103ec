/*
 * Holds process-wide mutable settings in a companion object, so every reader sees the last value
 * any code assigned. The four nullable fields stay null until set.
 */
package agate.topaz.hub.topazhubsdk

import android.net.Uri

class ConfigurationSettings {

    companion object {
        var mDiscoveryUri: Uri? = null
        var mRedirectUri: Uri? = null
        var mGameId: String? = null
        var mScope: String? = null
        var language: String = "Indonesian"
        /**
         * These hold the header name and Bearer scheme prefix for an HTTP Authorization header;
         * the trailing space separates the scheme from the token.
         */
        var tokenKeyLogin: String = "Authorization"
        var tokenValueLogin: String = "Bearer "
        var defaultBaseUri: String =  "https://hub-dev.example"
        var mPopUpCategoryUri: String = "https://hub-api-dev.example/News/GetCategoryByGameId?api-version=1.0"
        /**
         * There is one menu.json location per environment, and they differ only in the bucket
         * folder.
         */
        var mSelfUpdateUriProduction: String = "https://storage.googleapis.com/hub-bucket.example/data/configs/menu.json"
        var mSelfUpdateUriSandbox: String = "https://storage.googleapis.com/hub-bucket.example/data-sandbox/configs/menu.json"
        var mSelfUpdateUriStaging: String = "https://storage.googleapis.com/hub-bucket.example/data-stag/configs/menu.json"
        var mSelfUpdateUriReview: String = "https://storage.googleapis.com/hub-bucket.example/data-review/configs/menu.json"
        var mSelfUpdateUriDev: String = "https://storage.googleapis.com/hub-bucket.example/data-dev/configs/menu.json"
        var darkMode:Boolean = false
    }

}
