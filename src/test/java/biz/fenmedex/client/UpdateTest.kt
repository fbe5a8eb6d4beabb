/*
 * Tests the in-app update flow under Robolectric. Each test goes through app(build), which resets
 * state and serves a latest.json describing a client build, counting every check in checks. That
 * JSON carries a download path, a size and a sha256 that the served "apk" body does not match.
 * app() then signs in and launches MainActivity. Going by the expected texts, build 2 is newer
 * than the installed app and build 1 is not. installNeedsPermission calls Updater.install directly
 * with a file in the cache's apk directory.
 */
package biz.fenmedex.client

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import biz.fenmedex.client.update.Updater
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class UpdateTest {
    @get:Rule(order = 0) val isolation = ComposeIsolation()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    /**
     * Incremented on the server's dispatcher thread and read on the test thread.
     */
    private val checks = AtomicInteger()

    private fun has(t: String) = rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(t: String) = rule.waitUntil(5000) { has(t) }

    /** Signed in against a server publishing [build]; runs [f] in the launched app. */
    private fun app(build: Int, f: (ActivityScenario<MainActivity>) -> Unit) {
        freshApp()
        // The url is a path on the same server, which the "/apps/c.apk" route answers.
        val c = JSONObject().put("version", "1.0.$build").put("build", build).put("url", "/apps/c.apk")
            .put("size", 3).put("sha256", "0".repeat(64)).put("notes", "")
        mockServer {
            // it.path is the whole request target, query string included.
            when (it.path) {
                "/apps/latest.json" -> { checks.incrementAndGet(); reply(JSONObject().put("client", c)) }
                "/apps/c.apk" -> reply("apk")
                else -> null
            }
        }.use { signIn(); ActivityScenario.launch(MainActivity::class.java).use(f) }
    }

    @Test fun newerBuildPromptsOnce() = app(2) { sc ->
        waitFor("Täze wersiýa bar")
        rule.onNodeWithText("Ýap").performClick()
        // Recreating the activity triggers a second check (checks reaches 2 or more), yet the
        // prompt must not come back once it has been dismissed. runCatching turns the expected 5 s
        // timeout into a failure result.
        sc.recreate()
        rule.waitUntil(5000) { checks.get() >= 2 }
        assertFalse(runCatching { waitFor("Täze wersiýa bar") }.isSuccess)
    }

    @Test fun noNewerBuildSaysLatest() = app(1) {
        rule.onNodeWithText("Profil").performClick()
        // performScrollTo brings the button into view before the click.
        rule.onNodeWithText("Täze wersiýany barla").performScrollTo().performClick()
        waitFor("Iň soňky wersiýa guruldy")
    }

    @Test fun sha256MismatchFails() = app(2) {
        waitFor("Täze wersiýa bar")
        rule.onNodeWithText("Ýüklemek we gurnamak").performClick()
        // On a hash mismatch the error text shows and the cache's apk directory is left absent or
        // empty.
        waitFor("Ýüklenmedi (sha256)")
        assertTrue(File(getApplicationContext<Application>().cacheDir, "apk").list().isNullOrEmpty())
    }

    @Test fun installNeedsPermission() {
        val ctx = freshApp() as Application
        val apk = File(ctx.cacheDir, "apk/a.apk").apply { parentFile!!.mkdirs(); writeText("x") }
        val pm = shadowOf(ctx.packageManager)
        pm.setCanRequestPackageInstalls(false)
        // Without permission to request installs, install returns false and opens the
        // unknown-sources settings page for this package.
        assertFalse(Updater.install(ctx, apk))
        val s = shadowOf(ctx).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:${ctx.packageName}", s.action to s.dataString)
        pm.setCanRequestPackageInstalls(true)
        // With permission it returns true and starts a VIEW intent on the file's content URI,
        // under the package's .files authority, with read permission granted.
        assertTrue(Updater.install(ctx, apk))
        val i = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "content://${ctx.packageName}.files/apk/a.apk", i.action to i.dataString)
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
