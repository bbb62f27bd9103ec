/*
 * Stand-in for the game's servers that the hub SDK calls: the storage bucket that serves the
 * self-update menu.json and the tab icons it names, and the game-hub API's news-category endpoint
 * (POST {"gameID": ...} answered with {"newsCategories": [...]}). Plain HTTP on 127.0.0.1, read
 * from data files on each request: <dataDir>/menu.json (each "{base}" in it becomes this server's
 * base URL), <dataDir>/icons/<name>.png, and <dataDir>/news-categories.json (categories of
 * several games, filtered here by gameID).
 */
package agate.topaz.hub.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress

class GameServer(private val dataDir: File) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"
    val menuUrl: String get() = "$baseUrl/configs/menu.json"
    val categoryUrl: String get() = "$baseUrl/News/GetCategoryByGameId?api-version=1.0"

    init {
        server.createContext("/configs/menu.json") { ex ->
            if (ex.requestMethod != "GET") return@createContext send(ex, 405, "text/plain", "GET only".toByteArray())
            val menu = File(dataDir, "menu.json")
            if (!menu.isFile) return@createContext send(ex, 404, "text/plain", "no menu".toByteArray())
            send(ex, 200, "application/json", menu.readText().replace("{base}", baseUrl).toByteArray())
        }
        server.createContext("/icons/") { ex ->
            val dir = File(dataDir, "icons").canonicalFile
            val icon = File(dir, ex.requestURI.path.removePrefix("/icons/")).canonicalFile
            if (ex.requestMethod != "GET" || icon.parentFile != dir || !icon.isFile) {
                send(ex, 404, "text/plain", "no icon".toByteArray())
            } else {
                send(ex, 200, "image/png", icon.readBytes())
            }
        }
        server.createContext("/News/GetCategoryByGameId") { ex ->
            if (ex.requestMethod != "POST") return@createContext send(ex, 405, "text/plain", "POST only".toByteArray())
            val gameId = try {
                JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)).getString("gameID")
            } catch (e: Exception) {
                return@createContext send(ex, 400, "application/json", """{"error":"gameID required"}""".toByteArray())
            }
            val all = JSONObject(File(dataDir, "news-categories.json").readText()).getJSONArray("newsCategories")
            val ofGame = JSONArray()
            for (i in 0 until all.length()) {
                if (all.getJSONObject(i).getString("gameID") == gameId) ofGame.put(all.getJSONObject(i))
            }
            send(ex, 200, "application/json", JSONObject().put("newsCategories", ofGame).toString().toByteArray())
        }
    }

    fun start(): GameServer {
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
