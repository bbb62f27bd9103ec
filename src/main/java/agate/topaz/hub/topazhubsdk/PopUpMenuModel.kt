/*
 * Builds one pop-up menu entry from a JSON object; each property starts as a placeholder and is
 * replaced only when all five keys read successfully.
 */
package agate.topaz.hub.topazhubsdk

import org.json.JSONObject

class PopUpMenuModel(json: JSONObject) {

    var name: String? = "name"
    var gameId: String? = "game-id"
    var id: Int? = 0
    var createDate: String? = "create-date"
    var updateDate: String? = "update-date"

    init {
        try {
            val tempName: String = json.getString("name")
            val tempGameId: String = json.getString("gameID")
            val tempId: Int = json.getInt("id")
            val tempCreateDate: String = json.getString("createDate")
            val tempUpdateDate: String = json.getString("updateDate")
            // Assignment waits until every read has passed, so one missing or mistyped key leaves
            // all five placeholders rather than a mix.
            name = tempName
            gameId = tempGameId
            id = tempId
            createDate = tempCreateDate
            updateDate = tempUpdateDate
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
