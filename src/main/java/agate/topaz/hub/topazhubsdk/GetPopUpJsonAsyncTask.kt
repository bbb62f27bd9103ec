package agate.topaz.hub.topazhubsdk

import android.annotation.SuppressLint
import android.os.AsyncTask

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONObject

/**
 * Off the main thread, posts this gameID to the given URL and returns the body of a successful
 * response. On the main thread the body goes to SetPopUpJson.
 */
class GetPopUpJsonAsyncTask(topaz: TopazHubMainView): AsyncTask<String, Void, String>() {

    @SuppressLint("StaticFieldLeak")
    private var topazFragment:TopazHubMainView? = topaz


    override fun doInBackground(vararg params: String): String? {

        return GetPopUpJson(params[0])
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)

        // Null means the request failed, so the fragment keeps its current popup data.
        if(result != null) {
            topazFragment!!.SetPopUpJson(result)
        }

    }

    fun GetPopUpJson(url: String?) : String? {
        try {

            val requestJson = JSONObject()
            // The request body is a single-field object: {"gameID": <gameId>}.
            requestJson.accumulate("gameID", topazFragment!!.gameId)

            val client = OkHttpClient.Builder().build()
            val mediaType = MediaType.parse("application/json")

            val body = RequestBody.create(mediaType, requestJson.toString())

            val request = Request.Builder().url(url!!).post(body).build()
            try {
                val response = client.newCall(request).execute()
                val jsonData = response.body()!!.string()
                // An error status counts as a failed request.
                return if (response.isSuccessful) jsonData else null
            } catch (e:Exception) {
                e.printStackTrace()
            }

        } finally {

        }

        return null
    }
}
