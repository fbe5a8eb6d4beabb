/*
 * Wraps the app's HTTP server API on one shared OkHttp client. Most calls build a request, move to
 * the IO dispatcher and pass through exec, which turns network failures into OfflineException,
 * non-2xx replies into ApiException and bodies into a JSONObject; some results are then handed to
 * ShipmentList, Summary or ChatPage for parsing. The server base and bearer token are read from
 * Store at call time, so changes to them apply to the next request. Downloads skip exec and stream
 * bytes straight to a file.
 */
package biz.fenmedex.client.data

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Thin client for the server API used by the client app. */
object Api {
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val req = chain.request()
            // Store.token is read for each request, so the client never needs rebuilding after
            // login or logout.
            val token = Store.token
            // Only attach the bearer to our own server, never to third-party content URLs.
            if (token != null && req.url.toString().startsWith(Store.server)) {
                chain.proceed(req.newBuilder().header("Authorization", "Bearer $token").build())
            } else chain.proceed(req)
        }
        .build()

    /** Fired on a 401 to an authenticated request while a token is held. */
    @Volatile var onUnauthorized: (() -> Unit)? = null

    /**
     * Absolute URLs pass through unchanged; otherwise a trailing slash on the server is dropped so
     * a path beginning with "/" joins with exactly one slash.
     */
    fun url(path: String): String =
        if (path.startsWith("http")) path else Store.server.trimEnd('/') + path

    /**
     * URLEncoder uses form encoding, so a space becomes "+".
     */
    internal fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * Call this off the main thread, because execute blocks. Pass authed = false to keep a 401
     * from firing onUnauthorized, as login does.
     */
    internal fun exec(req: Request, authed: Boolean = true): JSONObject {
        val resp = try {
            client.newCall(req).execute()
        } catch (e: IOException) {
            throw OfflineException(e)
        }
        resp.use {
            // A missing body is treated as empty text.
            val body = it.body?.string() ?: ""
            val json = try {
                // A body that is not a JSON object, such as an HTML error page or an empty reply,
                // becomes an empty object, so the error text below falls back to "".
                if (body.trimStart().startsWith("{")) JSONObject(body) else JSONObject()
            } catch (e: Exception) {
                JSONObject()
            }
            // This runs before the success check, so the callback fires and the ApiException is
            // still thrown.
            if (it.code == 401 && authed && Store.token != null) onUnauthorized?.invoke()
            if (!it.isSuccessful) throw ApiException(it.code, json.optString("error", ""))
            return json
        }
    }

    private suspend fun json(method: String, path: String, body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            // OkHttp rejects a body on GET and requires one on POST, so every non-GET request
            // sends at least "{}".
            val rb = if (method == "GET") null
                else (body ?: JSONObject()).toString().toRequestBody("application/json".toMediaType())
            exec(Request.Builder().url(url(path)).method(method, rb).build())
        }

    /** Logs in without the bearer token and returns the server's JSON reply. */
    suspend fun login(login: String, password: String, device: String): JSONObject =
        withContext(Dispatchers.IO) {
            val obj = JSONObject().put("login", login).put("password", password).put("device", device)
            exec(
                Request.Builder().url(url("/api/client/login"))
                    .post(obj.toString().toRequestBody("application/json".toMediaType())).build(),
                authed = false
            )
        }

    suspend fun me(): JSONObject = json("GET", "/api/client/me")
    /** Best-effort; failures are ignored. [token] is read before the session is cleared. */
    suspend fun logout(token: String?) {
        try {
            withContext(Dispatchers.IO) {
                exec(Request.Builder().url(url("/api/client/logout")).header("Authorization", "Bearer $token")
                    .post("{}".toRequestBody("application/json".toMediaType())).build(), authed = false)
            }
        } catch (_: Exception) { }
    }
    /** Register this device's FCM token for push. */
    suspend fun registerPush(fcm: String) {
        json("POST", "/api/client/push", JSONObject().put("fcm", fcm))
    }

    suspend fun shipments(lang: String): ShipmentList =
        ShipmentList.parse(json("GET", "/api/client/shipments"), lang)

    suspend fun summary(since: Int, lang: String): Summary =
        Summary.parse(json("GET", "/api/client/summary?since=$since"), lang)

    suspend fun chat(after: Int): ChatPage =
        ChatPage.parse(json("GET", "/api/client/chat?after=$after"))

    suspend fun chatSend(text: String, replyTo: Int = 0) {
        val obj = JSONObject().put("text", text)
        // The default of 0, or any negative value, leaves reply_to out, which sends a plain
        // message.
        if (replyTo > 0) obj.put("reply_to", replyTo)
        json("POST", "/api/client/chat/send", obj)
    }

    suspend fun chatFile(bytes: ByteArray, name: String, mime: String, text: String): JSONObject =
        withContext(Dispatchers.IO) {
            // Name, type and caption go in the query string, and the raw file bytes form the PUT
            // body.
            val url = url("/api/client/chat/file?name=${enc(name)}&type=${enc(mime)}&text=${enc(text)}")
            exec(Request.Builder().url(url).put(bytes.toRequestBody(mime.toMediaType())).build())
        }

    suspend fun chatDelete(id: Int) { json("POST", "/api/client/chat/msg/$id/delete") }

    /** The published client release, or null if none. */
    suspend fun latest(): UpdateInfo? {
        // A reply with no "client" object means nothing is published.
        val client = json("GET", "/apps/latest.json").optJSONObject("client") ?: return null
        // optString returns "" for a missing key, and that empty value is stored as null.
        val raw = client.optString("sha256")
        return UpdateInfo(
            version = client.optString("version"),
            build = client.optInt("build"),
            url = client.optString("url"),
            size = client.optLong("size"),
            sha256 = if (raw.isEmpty()) null else raw,
            notes = client.optString("notes"),
        )
    }

    /** Stream a release APK to [dest], reporting 0..1 progress. [url] may be relative. */
    suspend fun download(url: String, dest: File, progress: (Float) -> Unit) =
        withContext(Dispatchers.IO) {
            // A relative URL still gets the bearer header through the interceptor, but a 401 here
            // never fires onUnauthorized.
            val resp = try {
                client.newCall(Request.Builder().url(url(url)).build()).execute()
            } catch (e: IOException) {
                throw OfflineException(e)
            }
            resp.use {
                if (!it.isSuccessful) throw ApiException(it.code, "download")
                val body = it.body ?: throw ApiException(500, "empty")
                // When the length is unknown, contentLength is -1 and total becomes 1, so progress
                // reports 1 after the first chunk.
                val total = body.contentLength().coerceAtLeast(1)
                // An existing file at dest is overwritten.
                dest.parentFile?.mkdirs()
                dest.outputStream().use { out ->
                    body.byteStream().use { input ->
                        val buf = ByteArray(64 * 1024)
                        var done = 0L
                        while (true) {
                            val n = input.read(buf); if (n < 0) break
                            out.write(buf, 0, n); done += n
                            // For example, 65536 bytes of a 262144-byte file reports 0.25.
                            progress((done.toFloat() / total).coerceAtMost(1f))
                        }
                    }
                }
            }
        }
}
