/*
 * Shared test setup: the app's singletons outlive Robolectric's per-test application, so each test
 * starts from a signed-out app, and a MockWebServer stands where Store.server points.
 */
package biz.fenmedex.client

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.test.core.app.ApplicationProvider
import biz.fenmedex.client.data.Store
import biz.fenmedex.client.ui.ShipState
import biz.fenmedex.client.ui.UpdateState
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

fun freshApp(): Context {
    val ctx = ApplicationProvider.getApplicationContext<Context>()
    Store.init(ctx)
    Store.clearSession(); Store.lang = null; Store.lastLogin = ""; Store.notifiedBuild = 0
    AppState.sessionExpired(); AppState.pendingOpen = null; AppState.pendingTracking = null
    AppState.foreground = false; AppState.chatOpen = false
    UpdateState.info = null; UpdateState.promptedBuild = 0
    ShipState.list = null; ShipState.offline = false
    AppState.init(ctx)
    return ctx
}

/** A server answering by path (without the query); unknown paths get 404. Store.server points at it. */
fun mockServer(routes: (RecordedRequest) -> MockResponse?): MockWebServer = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) =
            routes(request) ?: MockResponse().setResponseCode(404).setBody("{\"error\":\"not_found\"}")
    }
    start()
    System.setProperty("fenmedex.server", url("").toString().trimEnd('/'))
}

fun reply(body: Any, code: Int = 200): MockResponse = MockResponse().setResponseCode(code).setBody(body.toString())

fun signIn(lang: String = "tm") =
    AppState.loggedIn("demo", "tok", JSONObject().put("name", "Aman").put("code", "C-1").put("lang", lang))

/**
 * In every test class, before any Compose rule. Compose applies state written outside it through a
 * dispatcher on the main looper, and Robolectric's reset between tests drops what that dispatcher had
 * queued, which leaves it stuck and later Compose tests never idle: so the looper is drained before the
 * reset, and what is still pending is applied before a test starts.
 */
class ComposeIsolation : ExternalResource() {
    override fun before() = Snapshot.sendApplyNotifications()
    override fun after() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}
