/*
 * Drives MainActivity under Robolectric against a MockWebServer and checks both the composed
 * screens and the requests that reached the server. Each test goes through app(), which resets the
 * app's singletons with freshApp(), starts server(), signs in unless told not to, launches the
 * activity and runs the test body. The server writes every request into hits and serves canned
 * shipments and a chat list. Its send and delete routes change that chat list, so later polls see
 * the change, and chat uploads are collected in files.
 */
package biz.fenmedex.client

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.*
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import biz.fenmedex.client.data.Store
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The 1400dp height gives a tall window, in which y() compares the vertical positions of list rows
 * and headers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class, qualifiers = "w400dp-h1400dp")
class ScreensTest {
    /**
     * A lower order makes this the outer rule: its before() runs ahead of the Compose rule's setup
     * and its after() runs once the Compose rule has finished.
     */
    @get:Rule(order = 0) val isolation = ComposeIsolation()
    // Effects resume on the test thread, as on the main thread of a device (the default unconfined
    // dispatcher would resume them on OkHttp's IO thread after Api's withContext).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val rule = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * Fields are split by '|', and the Authorization part reads "null" when the header is absent;
     * tests take the body back with substringAfterLast('|').
     */
    private val hits = CopyOnWriteArrayList<String>()   // "METHOD path|auth|body"
    /**
     * The server's dispatcher thread writes this list while the test thread reads it, hence the
     * copy-on-write list. Message 2 is the client's own and carries del_left.
     */
    private val chat = CopyOnWriteArrayList(listOf(
        JSONObject("""{"id":1,"author":"Meret","text":"Salam, näme kömek?"}"""),
        JSONObject("""{"id":2,"mine":true,"text":"Ýük haçan geler?","del_left":60}"""),
    ))
    /**
     * FX-1 is in transit with a route and one event, FX-2 is delivered and FX-3 is new; the list
     * test expects FX-1 and FX-3 above the "Gowşurylan" header and FX-2 below it.
     */
    private val ships = """{"chat_unread":0,"shipments":[
      {"id":1,"tracking":"FX-1","status":"transit","status_tm":"Ýolda","color":"#ff0000","places":3,"weight":12.5,
       "volume":1,"total":100,"paid":40.5,"currency":"USD","updated_at":"03.01",
       "route":{"left_min":2,"left_max":4,"points":[{"state":"done","tm":"Urumçi","at":"01.01"},{"state":"next","tm":"Aşgabat","due":"10.01"}]},
       "events":[{"id":5,"status":"transit","status_tm":"Ýolda","comment":"Serhetden geçdi","created_at":"02.01"}]},
      {"id":2,"tracking":"FX-2","status":"delivered","status_tm":"Gowşuryldy"},
      {"id":3,"tracking":"FX-3","status":"new","status_tm":"Täze"}]}"""

    /**
     * Each entry holds the upload's full URL, whose query carries name and type, together with the
     * raw request body.
     */
    private val files = CopyOnWriteArrayList<Pair<okhttp3.HttpUrl, ByteArray>>()   // chat uploads: query and bytes

    /**
     * Routes match on the encoded path without the query; a null result becomes mockServer's 404.
     */
    private fun server() = mockServer { r ->
        val p = r.requestUrl!!.encodedPath
        // The body can be read only once, so its bytes are kept for both the hits record and the
        // upload list.
        val bytes = r.body.readByteArray()
        val body = String(bytes)
        hits += "${r.method} $p|${r.getHeader("Authorization")}|$body"
        when {
            // Only the password demo123 succeeds, returning token tok2; any other password gets
            // 401 with bad_credentials.
            p == "/api/client/login" -> if (JSONObject(body).getString("password") == "demo123")
                reply(JSONObject().put("token", "tok2").put("client", JSONObject().put("name", "Aman").put("lang", "tm")))
                else reply("{\"error\":\"bad_credentials\"}", 401)
            p == "/api/client/chat/file" -> { files += r.requestUrl!! to bytes; reply("{}") }
            p == "/api/client/shipments" -> reply(ships)
            p == "/api/client/chat" -> {
                // The after parameter is required. Only messages with a larger id come back, so
                // after=0 returns all of them and after=2 returns only a message sent later.
                // read_upto=2 marks ids up to 2 as read.
                val after = r.requestUrl!!.queryParameter("after")!!.toInt()
                reply(JSONObject().put("read_upto", 2).put("messages", JSONArray(chat.filter { it.getInt("id") > after })))
            }
            // Every sent message gets id 3, so each test sends one text at most.
            p == "/api/client/chat/send" -> { chat += JSONObject(body).put("id", 3).put("mine", true); reply("{}") }
            // Removes the message whose id appears in the path; a /delete path that matches no
            // message still replies {}.
            p.endsWith("/delete") -> { chat.removeIf { p == "/api/client/chat/msg/${it.getInt("id")}/delete" }; reply("{}") }
            p == "/api/client/logout" -> reply("{}")
            else -> null
        }
    }

    /**
     * Exact, case-sensitive match against every node with text.
     */
    private fun shown(t: String) = rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
    /**
     * Throws a timeout failure if the text is not shown within 10 s.
     */
    private fun waitFor(t: String) = rule.waitUntil(10_000) { shown(t) }
    /**
     * Needs exactly one node with that text.
     */
    private fun y(t: String) = rule.onNodeWithText(t).fetchSemanticsNode().positionInRoot.y

    /**
     * The server is started after freshApp() and before sign-in and launch, and closes only after
     * the scenario closes. setClass lets a test pass an Intent carrying only extras.
     */
    private fun app(intent: Intent? = null, signedIn: Boolean = true, body: (ActivityScenario<MainActivity>) -> Unit) {
        val ctx = freshApp()
        server().use {
            if (signedIn) signIn()
            val i = intent ?: Intent(ctx, MainActivity::class.java)
            ActivityScenario.launch<MainActivity>(i.setClass(ctx, MainActivity::class.java)).use(body)
        }
    }

    @Test fun shipmentsListSplitsDeliveredAndOpensDetails() = app { sc ->
        waitFor("FX-1")
        assertTrue(y("FX-1") < y("FX-3") && y("FX-3") < y("Gowşurylan") && y("Gowşurylan") < y("FX-2"))
        rule.onNodeWithText("Ýolda").assertExists()
        // Weight 12.5 is printed with two decimals and volume 1 as a whole number.
        rule.onNodeWithText("3 ýer · 12.50 kg · 1 m³").assertExists()
        rule.onNodeWithText("Jemi: 100 USD · Tölenen: 40.50 USD").assertExists()
        // The event comment belongs to the details screen, not to the list.
        assertTrue(!shown("Serhetden geçdi"))
        rule.onNodeWithText("FX-1").performClick()
        // The done point shows "Geçdi", the next point shows its due date as "Plan: 10.01", and
        // left_min 2 with left_max 4 gives "Galan gün: 2–4".
        for (t in listOf("Urumçi", "Geçdi", "Aşgabat", "Plan: 10.01", "Galan gün: 2–4", "Serhetden geçdi")) waitFor(t)
        sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("FX-2")
        assertTrue(!shown("Serhetden geçdi"))
    }

    /** Taps the attach button and answers its GetContent launcher with [name], written to the shared cache. */
    private fun pick(sc: ActivityScenario<MainActivity>, name: String, data: ByteArray) {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // getUriForFile throws unless the provider's configured paths cover this share directory.
        val f = File(ctx.cacheDir, "share").apply { mkdirs() }.resolve(name).apply { writeBytes(data) }
        val uri = FileProvider.getUriForFile(ctx, "biz.fenmedex.client.files", f)
        // The composer's attach button: the unlabeled icon button beside the text field, enabled again once a send ends.
        val attach = hasClickAction() and isEnabled() and hasAnySibling(hasSetTextAction()) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)
        // The matcher also requires the button to be enabled, so waiting here lets a previous
        // upload finish first.
        rule.waitUntil(10_000) { rule.onAllNodes(attach).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(attach).performClick()
        rule.waitForIdle()
        sc.onActivity {
            // generateSequence pops started requests until the first GET_CONTENT; first() throws
            // if none was started.
            val req = generateSequence { shadowOf(it).nextStartedActivityForResult }.first { r -> r.intent.action == Intent.ACTION_GET_CONTENT }
            shadowOf(it).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    @Test fun chatShowsHistorySendsAndDeletes() = app { sc ->
        rule.onNodeWithText("Çat").performClick()
        waitFor("Salam, näme kömek?")
        rule.onNodeWithText("Meret").assertExists()
        rule.onNodeWithText("Ýük haçan geler?").assertExists()
        // The padding spaces are typed on purpose; the screen and the sent body are both expected
        // to hold the trimmed text.
        rule.onNode(hasSetTextAction()).performTextInput("  Täze habar ")
        // The last clickable sibling of the text field is pressed as the send button.
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasSetTextAction())).onLast().performClick()
        waitFor("Täze habar")
        assertTrue(shown("✓✓") && shown("✓"))   // read mark from read_upto=2: msg 2 read, msg 3 not
        assertTrue(hits.any { it.startsWith("POST /api/client/chat/send|Bearer tok|") && JSONObject(it.substringAfterLast('|')).getString("text") == "Täze habar" })
        // onNodeWithContentDescription fails unless exactly one node matches; the delete request
        // checked below shows it belongs to message 2.
        rule.onNodeWithContentDescription("Öçür").performClick()
        rule.onNodeWithText("OK").performClick()
        rule.waitUntil(10_000) { !shown("Ýük haçan geler?") }
        assertTrue(hits.any { it.startsWith("POST /api/client/chat/msg/2/delete|Bearer tok") })
        rule.onNodeWithText("Salam, näme kömek?").assertExists()

        // The filler counts 0 to 255 over and over, so byte-exact equality below shows the PDF
        // went up unchanged.
        val pdf = "%PDF-1.4 invoice".toByteArray() + ByteArray(3000) { it.toByte() }
        pick(sc, "invoice-0173.pdf", pdf)
        // The second pick waits for this upload to arrive.
        rule.waitUntil(10_000) { files.size == 1 }
        // A 40×30 red PNG.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        pick(sc, "box-photo.png", png)
        rule.waitUntil(10_000) { files.size == 2 }
        val (fileUrl, fileBytes) = files[0]
        assertEquals("invoice-0173.pdf" to "application/pdf", fileUrl.queryParameter("name") to fileUrl.queryParameter("type"))
        assertTrue(pdf.contentEquals(fileBytes))
        val (photoUrl, photoBytes) = files[1]
        // A picked PNG is expected to arrive renamed .jpg, typed image/jpeg and starting with the
        // JPEG marker bytes FF D8.
        assertEquals("box-photo.jpg" to "image/jpeg", photoUrl.queryParameter("name") to photoUrl.queryParameter("type"))
        assertTrue(photoBytes.size > 3 && photoBytes[0] == 0xFF.toByte() && photoBytes[1] == 0xD8.toByte())
    }

    @Test fun signInScreenRejectsWrongPasswordThenOpensTabs() = app(signedIn = false) {
        val fields = rule.onAllNodes(hasSetTextAction())
        // The spaces around the login are expected to be trimmed, as lastLogin "demo" shows below.
        fields[0].performTextReplacement(" demo ")
        fields[1].performTextReplacement("wrong")
        rule.onNodeWithText("Girmek").performClick()
        waitFor("Login ýa-da parol nädogry")
        // A rejected login must leave no client, no stored token and no tabs.
        assertTrue(AppState.client == null && Store.token == null && !shown("Profil"))
        fields[1].performTextReplacement("demo123")
        rule.onNodeWithText("Girmek").performClick()
        waitFor("Profil")
        assertEquals("tok2" to "demo", Store.token to Store.lastLogin)
        // The login request goes out with no Authorization header.
        assertTrue(hits.any { it.startsWith("POST /api/client/login|null|") && JSONObject(it.substringAfterLast('|')).getString("login") == "demo" })
    }

    @Test fun webCabinetLinksOpenBrowserOnServer() = app(signedIn = false) {
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        fun opened(link: String) {
            rule.onNodeWithText(link).performClick()
            // Started activities are popped from the application's shadow until a VIEW intent
            // turns up.
            val i = generateSequence { started.nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
            assertEquals(Store.server + "/kabinet", i.dataString)
        }
        opened("Hasabyňyz ýokmy? Saýtda hasap açyň →")
        // Signing in while the activity runs switches it from the sign-in screen to the tabs.
        signIn()
        rule.onNodeWithText("Profil").performClick()
        opened("Amatly hasap — saýtda")
    }

    @Test fun languageChipSwitchesTextsAndIsKept() = app {
        rule.onNodeWithText("Profil").performClick()
        rule.onNodeWithText("Русский").performClick()
        waitFor("Выйти из аккаунта")
        assertTrue(shown("Профиль") && shown("Грузы") && !shown("Hasapdan çyk"))
        assertEquals("ru", Store.lang)
        // Running init again checks that the chosen language is read back from Store.
        AppState.init(InstrumentationRegistry.getInstrumentation().targetContext)
        assertEquals("ru", AppState.currentLang())
    }

    @Test fun logoutReturnsToSignInAndTellsServer() = app {
        rule.onNodeWithText("Profil").performClick()
        rule.onNodeWithText("Hasapdan çyk").performClick()
        waitFor("Girmek")
        // The logout request may arrive after the sign-in screen is already shown, so the test
        // waits for it before checking that it still carried the old token.
        rule.waitUntil(5_000) { hits.any { it.startsWith("POST /api/client/logout|") } }
        assertTrue(hits.any { it.startsWith("POST /api/client/logout|Bearer tok|") })
    }

    /**
     * The launch intent's open=chat extra selects the chat tab; the later onNewIntent with
     * shipments and a tracking number opens FX-1's details and must then clear pendingTracking.
     */
    @Test fun notificationOpenExtraSwitchesTabOrOpensShipment() = app(Intent().putExtra("open", "chat")) { sc ->
        waitFor("FenmeDex bilen çat")
        val i = Intent().putExtra("open", "shipments").putExtra("tracking", "FX-1")
        sc.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, i) }
        waitFor("Serhetden geçdi")
        assertTrue(!shown("FenmeDex bilen çat"))
        assertNull(AppState.pendingTracking)
    }
}
