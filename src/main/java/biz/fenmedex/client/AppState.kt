/*
 * Holds the session and UI state as Compose observables, and uses Store to persist them and Api to
 * reach the server. init must run first: it readies Store, rebuilds the client from saved JSON
 * when a token exists, picks the language, and routes server rejections to sessionExpired.
 * loggedIn, sessionExpired and logout move the session in and out. registerPush sends the push
 * token to the server once for each token value.
 */
package biz.fenmedex.client

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import biz.fenmedex.client.data.Api
import biz.fenmedex.client.data.Client
import biz.fenmedex.client.data.Store
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/** App-wide UI state. UI reads/writes via Compose observables; network + persistence via Store/Api. */
object AppState {
    var client by mutableStateOf<Client?>(null)
        private set
    var lang by mutableStateOf("tm")          // set in init()
        private set
    var unread by mutableIntStateOf(0)        // unread count

    /** Notification deep-link: client page to open, or null. */
    var pendingOpen by mutableStateOf<String?>(null)
    /** Specific tracking to auto-open when the notification carried one. */
    var pendingTracking by mutableStateOf<String?>(null)

    /** True while the client is viewing its support chat. */
    @Volatile var chatOpen: Boolean = false

    /** True while the app is in the foreground. Set by MainActivity. */
    @Volatile var foreground: Boolean = false

    /**
     * Main.immediate applies state writes in place when already on the main thread, and
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Call once from Application.onCreate. */
    fun init(ctx: Context) {
        Store.init(ctx)
        // The saved client is restored only while a token exists, and a parse failure is
        // swallowed, leaving client null.
        Store.clientJson?.let { if (Store.token != null) runCatching { applyClient(Client.parse(JSONObject(it))) } }
        lang = currentLang()
        Api.onUnauthorized = { sessionExpired() }
    }

    /** Stored choice if supported, else the client's language, else "tm". */
    fun currentLang(): String {
        val stored = Store.lang
        if (stored != null && listOf("tm", "ru", "zh").contains(stored)) return stored
        // For example, with no stored choice, a client lang of "ru" gives "ru", while "en" falls
        // back to "tm".
        val fromClient = client?.lang ?: Store.clientJson?.let {
            runCatching { Client.parse(JSONObject(it)).lang }.getOrNull()
        }
        return if (listOf("tm", "ru", "zh").contains(fromClient)) fromClient!! else "tm"
    }

    fun chooseLang(l: String) { Store.lang = l; lang = l }

    /**
     * Recomputes lang because, when no choice is stored, currentLang uses the new client's
     * language.
     */
    private fun applyClient(c: Client) { client = c; lang = currentLang() }

    fun loggedIn(login: String, token: String, clientJson: JSONObject) {
        Store.lastLogin = login
        Store.token = token
        Store.fcmSent = null                 // new session → re-register the push token
        Store.clientJson = clientJson.toString()
        applyClient(Client.parse(clientJson))
    }

    /** Called when the server rejects our session. */
    fun sessionExpired() {
        Store.clearSession()
        client = null
        unread = 0
    }

    /** Explicit logout: tells the server, then wipes local state. */
    fun logout() {
        val t = Store.token
        scope.launch(Dispatchers.IO) { Api.logout(t) }   // don't block UI
        Store.clearSession()
        client = null
        unread = 0
    }

    /** Register this device's FCM token with the server. Skipped when it was already sent
     *  or Firebase isn't configured. */
    fun registerPush(ctx: Context) {
        if (Store.token == null) return
        // Any failure while checking counts as Firebase not being configured, so the method
        // returns quietly.
        val firebaseUp = runCatching { FirebaseApp.getApps(ctx).isNotEmpty() }.getOrDefault(false)
        if (!firebaseUp) return
        FirebaseMessaging.getInstance().token.addOnSuccessListener { tok ->
            if (Store.fcmSent == tok) return@addOnSuccessListener
            scope.launch(Dispatchers.IO) {
                // fcmSent is recorded only after registerPush returns, so a failed send is tried
                // again on a later call.
                runCatching { Api.registerPush(tok); Store.fcmSent = tok }
            }
        }
    }
}
