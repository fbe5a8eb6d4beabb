/*
 * The start, not a test (surefire runs it only when named): opens the app under Robolectric as Android
 * starts it (App through TestApp, then MainActivity) against the server that -Dfenmedex.server names,
 * and prints what the first screen shows. With -Dlogin and -Dpassword it then signs in and prints the
 * next screen. Command: see README.
 */
package biz.fenmedex.client

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty() +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).filter { it.isNotBlank() } +
            n.children.flatMap { texts(it) }

    private fun show(title: String) {
        rule.mainClock.advanceTimeBy(2_000)
        rule.waitForIdle()
        println("== $title (server ${biz.fenmedex.client.data.Store.server})")
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { r -> texts(r).forEach { println("  $it") } }
    }

    @Test fun start() {
        ActivityScenario.launch(MainActivity::class.java).use {
            show("first screen")
            val login = System.getProperty("login") ?: return
            val fields = rule.onAllNodes(hasSetTextAction())
            fields[0].performTextReplacement(login)
            fields[1].performTextReplacement(System.getProperty("password").orEmpty())
            rule.onNodeWithText("Girmek").performClick()
            rule.waitUntil(10_000) { AppState.client != null }
            show("after sign-in")
        }
    }
}
