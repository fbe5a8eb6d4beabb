package biz.fenmedex.client

import biz.fenmedex.client.data.Api
import biz.fenmedex.client.data.ApiException
import biz.fenmedex.client.data.OfflineException
import biz.fenmedex.client.data.Store
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class ApiTest {
    @get:Rule val isolation = ComposeIsolation()
    private fun fail(f: suspend () -> Unit) = runBlocking { runCatching { f() }.exceptionOrNull() }

    @Test fun errorReplies() {
        freshApp()
        mockServer {
            when (it.path) {
                "/api/client/login" -> reply("""{"error":"bad"}""", 401)
                "/api/client/shipments" -> reply("<html>oops</html>", 500)
                else -> reply("""{"error":"token"}""", 401)
            }
        }.use {
            signIn()
            val l = fail { Api.login("a", "b", "d") } as ApiException
            assertEquals(401 to "bad", l.code to l.error)
            assertNotNull(AppState.client); assertEquals("tok", Store.token)
            val h = fail { Api.shipments("tm") } as ApiException
            assertEquals(500 to "", h.code to h.error)
            val e = fail { Api.me() } as ApiException
            assertEquals(401 to "token", e.code to e.error)
            assertNull(AppState.client); assertNull(Store.token)
        }
    }

    @Test fun refusedIsOffline() {
        freshApp()
        mockServer { null }.shutdown()
        assertTrue(fail { Api.me() } is OfflineException)
    }

    @Test fun bearerOnlyToOwnServer() {
        val ctx = freshApp()
        MockWebServer().use { other ->
            other.enqueue(reply("apk"))
            mockServer { reply("{}") }.use { own ->
                signIn()
                runBlocking { Api.me(); Api.download(other.url("/c.apk").toString(), File(ctx.cacheDir, "c")) {} }
                assertEquals("Bearer tok", own.takeRequest().getHeader("Authorization"))
                assertNull(other.takeRequest().getHeader("Authorization"))
            }
        }
    }
}
