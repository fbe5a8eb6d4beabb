package biz.fenmedex.client

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import biz.fenmedex.client.data.Store
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class AppStartTest {
    @get:Rule(order = 0) val isolation = ComposeIsolation()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    @Test fun noSessionShowsSignIn() {
        freshApp()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Girmek").assertExists()
            rule.onNodeWithText("Profil").assertDoesNotExist()
        }
    }

    @Test fun storedSessionShowsTabBar() {
        val ctx = freshApp()
        mockServer { null }.use {
            Store.token = "t1"
            Store.clientJson = JSONObject().put("name", "Aman").put("code", "C-1").put("lang", "ru").toString()
            AppState.init(ctx)   // as App.onCreate restores a stored session
            ActivityScenario.launch(MainActivity::class.java).use {
                rule.onNodeWithText("Чат").assertExists()
                rule.onNodeWithText("Профиль").assertExists()
                rule.onNodeWithText("Войти").assertDoesNotExist()
            }
        }
    }
}
