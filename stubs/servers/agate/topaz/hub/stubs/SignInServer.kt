/*
 * Stand-in for the Agate account service (an OpenID Connect provider) that TopazAccountMain signs
 * the player in with. One account, read from dataDir/account.json, signs in without a password:
 * the authorization endpoint redirects at once with a fresh code. Codes are traded once for random
 * tokens; the userinfo endpoint answers the account's JSON for an access token it issued.
 */
package agate.topaz.hub.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class SignInServer(dataDir: File) {
    private val account = File(dataDir, "account.json").readText().trim()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** code -> "client_id redirect_uri" it was issued for */
    private val codes = ConcurrentHashMap<String, String>()
    private val accessTokens = ConcurrentHashMap.newKeySet<String>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"
    val discoveryUrl: String get() = "$baseUrl/.well-known/openid-configuration"

    fun start(): SignInServer {
        // This discovery document has no jwks_uri, which OpenID Connect discovery requires, so a
        // client that fetches signing keys finds none here.
        server.createContext("/.well-known/openid-configuration") { answer(it, 200, JSONObject()
            .put("issuer", baseUrl)
            .put("authorization_endpoint", "$baseUrl/authorize")
            .put("token_endpoint", "$baseUrl/token")
            .put("userinfo_endpoint", "$baseUrl/userinfo")
            .put("response_types_supported", JSONArray(listOf("code")))
            .put("grant_types_supported", JSONArray(listOf("authorization_code"))).toString()) }
        server.createContext("/authorize", ::authorize)
        server.createContext("/token", ::token)
        server.createContext("/userinfo", ::userInfo)
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun authorize(ex: HttpExchange) {
        val q = form(ex.requestURI.rawQuery)
        val redirect = q["redirect_uri"]
        val clientId = q["client_id"]
        if (q["response_type"] != "code" || redirect == null || clientId == null)
            return answer(ex, 400, error("invalid_request"))
        val code = UUID.randomUUID().toString()
        codes[code] = "$clientId $redirect"
        val location = redirect + (if ('?' in redirect) "&" else "?") + "code=" + enc(code) +
            (q["state"]?.let { "&state=" + enc(it) } ?: "")
        ex.responseHeaders.add("Location", location)
        answer(ex, 302, "")
    }

    private fun token(ex: HttpExchange) {
        if (ex.requestMethod != "POST") return answer(ex, 405, error("invalid_request"))
        val f = form(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        if (f["grant_type"] != "authorization_code") return answer(ex, 400, error("unsupported_grant_type"))
        val issuedFor = f["code"]?.let { codes.remove(it) }
        if (issuedFor == null || issuedFor != "${f["client_id"]} ${f["redirect_uri"]}")
            return answer(ex, 400, error("invalid_grant"))
        val access = UUID.randomUUID().toString()
        accessTokens.add(access)
        answer(ex, 200, JSONObject()
            .put("access_token", access)
            .put("id_token", UUID.randomUUID().toString())
            .put("refresh_token", UUID.randomUUID().toString())
            .put("token_type", "Bearer")
            .put("expires_in", 3600).toString())
    }

    private fun userInfo(ex: HttpExchange) {
        val token = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)
        if (token == null || token !in accessTokens) return answer(ex, 401, error("invalid_token"))
        answer(ex, 200, account)
    }

    private fun error(code: String) = JSONObject().put("error", code).toString()

    private fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8")

    private fun form(s: String?): Map<String, String> = (s ?: "").split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun answer(ex: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        if (bytes.isNotEmpty()) ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
