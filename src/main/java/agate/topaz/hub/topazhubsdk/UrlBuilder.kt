/*
 * Builds https URLs for the hub's account discovery and news endpoints. Every method picks a host
 * from the same five environment keys through a when expression, then appends a fixed path and
 * query. The match is exact and case-sensitive, so a key such as "prod" or an empty string falls
 * through to the literal host "authority".
 */
package agate.topaz.hub.topazhubsdk

import android.net.Uri

class UrlBuilder {

    // Discovery Url builder, since when connecting to Hub, we have few discovery endpoint
    // this method will only return one URI base on which URI Base state is used (review, sandbox, prod, etc)
    fun DiscoveryUrl(baseUriState: String): Uri {
        val uriBuilder = Uri.Builder()
            .scheme("https")
            .authority(
                when (baseUriState) {
                    "PROD" -> "accounts.studio.example"
                    "DEV" -> "accounts-dev.studio.example"
                    "STAG" -> "accounts-stag.studio.example"
                    "SANDBOX" -> "accounts-sandbox.studio.example"
                    "REVIEW" -> "accounts-review.studio.example"
                    else -> "authority"
                }
            )
            .appendPath(".well-known")
            .appendPath("openid-configuration")

        return uriBuilder.build()
    }

    /**
     * Uses the same host and path as BaseUrlToGetPopUpMenu, but requests api-version 0.0 and
     * returns a Uri rather than a String.
     */
    fun PopUpCategoryUrl(baseUriState: String): Uri {
        val uriBuilder = Uri.Builder()
            .scheme("https")
            .authority(
                when (baseUriState) {
                    "PROD" -> "gamehub-api.studio.example"
                    "DEV" -> "gamehub-api-dev.studio.example"
                    "STAG" -> "gamehub-api-stag.studio.example"
                    "SANDBOX" -> "gamehub-api-sandbox.studio.example"
                    "REVIEW" -> "gamehub-api-review.studio.example"
                    else -> "authority"
                }
            )
            .appendPath("News")
            .appendPath("GetCategoryByGameId")
            .appendQueryParameter("api-version", "0.0")

        return uriBuilder.build()
    }

    fun BaseUrlForPopUpMenu(baseUriState: String, gameId: String, menuName:String): String {
        val uriBuilder = Uri.Builder()
            .scheme("https")
            .authority(
                when (baseUriState) {
                    "PROD" -> "gamehub.studio.example"
                    "DEV" -> "gamehub-dev.studio.example"
                    "STAG" -> "gamehub-stag.studio.example"
                    "SANDBOX" -> "gamehub-sandbox.studio.example"
                    "REVIEW" -> "gamehub-review.studio.example"
                    else -> "authority"
                }
            )
            .appendPath("en")
            .appendPath("News")
            .appendPath("NewsList")
            .appendQueryParameter("gameId", gameId)
            .appendQueryParameter("category", menuName)

        // toString on the built Uri returns the already encoded form, so callers can load the
        // string as it is.
        return uriBuilder.build().toString()
    }

    /**
     * Differs from PopUpCategoryUrl only in requesting api-version 1.0 and returning the URL as a
     * string.
     */
    fun BaseUrlToGetPopUpMenu(baseUriState: String): String {
        val uriBuilder = Uri.Builder()
            .scheme("https")
            .authority(
                when (baseUriState) {
                    "PROD" -> "gamehub-api.studio.example"
                    "DEV" -> "gamehub-api-dev.studio.example"
                    "STAG" -> "gamehub-api-stag.studio.example"
                    "SANDBOX" -> "gamehub-api-sandbox.studio.example"
                    "REVIEW" -> "gamehub-api-review.studio.example"
                    else -> "authority"
                }
            )
            .appendPath("News")
            .appendPath("GetCategoryByGameId")
            .appendQueryParameter("api-version", "1.0")

        return uriBuilder.build().toString()
    }

}
