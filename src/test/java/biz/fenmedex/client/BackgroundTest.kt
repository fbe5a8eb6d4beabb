/*
 * The background jobs through their own code: App's periodic "poll" work run by WorkManager's test
 * driver against a mock server, and PushService fed real FCM RemoteMessages.
 */
package biz.fenmedex.client

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import biz.fenmedex.client.data.Store
import biz.fenmedex.client.push.PushService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestApp::class)
class BackgroundTest {
    @get:Rule val isolation = ComposeIsolation()
    private fun nm(ctx: Context) = ctx.getSystemService(NotificationManager::class.java)
    private fun text(ctx: Context, id: Int) = shadowOf(nm(ctx)).getNotification(id)?.extras?.let {
        "${it.getCharSequence(Notification.EXTRA_TITLE)}|${it.getCharSequence(Notification.EXTRA_TEXT)}" }
    private fun status(t: String) = 20000 + (t.hashCode() and 0xFFFF)
    private fun ev(id: Int, t: String, s: String, c: String) =
        JSONObject().put("id", id).put("tracking", t).put("status", "x").put("status_tm", s).put("comment", c)

    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) { assertTrue("timed out", System.currentTimeMillis() < end); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    @Test fun pollWorkerBaselineThenNewEventsAndUpdateOnce() {
        val ctx = freshApp()
        signIn()
        mockServer { r ->
            when (r.path) {
                "/apps/latest.json" -> reply(JSONObject().put("client", JSONObject().put("version", "1.1").put("build", 2).put("url", "/a.apk")))
                "/api/client/summary?since=0" -> reply(JSONObject().put("events", JSONArray(listOf(ev(5, "OLD", "Geldi", "")))).put("max_event_id", 5)
                        .put("chat_unread", 1).put("last_chat", JSONObject().put("id", 3).put("author", "M").put("text", "old")))
                "/api/client/summary?since=5" -> reply(JSONObject().put("events", JSONArray(listOf(ev(6, "FX1", "Ýolda", "Aşgabat"), ev(7, "FX2", "Geldi", ""))))
                    .put("max_event_id", 7).put("chat_unread", 2).put("last_chat", JSONObject().put("id", 4).put("author", "Menejer").put("text", "Salam")))
                else -> null
            }
        }.use {
            // App.onCreate enqueued the unique periodic work; the driver runs it as WorkManager would
            val wm = WorkManager.getInstance(ctx)
            val id = wm.getWorkInfosForUniqueWork("poll").get().single().id
            val driver = WorkManagerTestInitHelper.getTestDriver(ctx)!!
            driver.setAllConstraintsMet(id)
            driver.setPeriodDelayMet(id)
            waitFor { Store.polled }
            // first run: the update notice, and only the baseline of account events
            assertEquals(1, shadowOf(nm(ctx)).allNotifications.size)
            assertTrue(text(ctx, 10002)!!.endsWith("1.1 — Programmany açyp täzeläň"))
            assertEquals(listOf(5, 3, 2), listOf(Store.lastEvent, Store.lastChatMsg, Store.notifiedBuild))
            nm(ctx).cancelAll()

            // the next period, once the first run has been rescheduled
            waitFor { driver.setAllConstraintsMet(id); driver.setPeriodDelayMet(id); Store.lastChatMsg == 4 }
            assertEquals("FX1|Ýolda — Aşgabat", text(ctx, status("FX1")))
            assertEquals("FX2|Geldi", text(ctx, status("FX2")))
            assertEquals("Menejer|Salam", text(ctx, 10001))
            assertEquals(3, shadowOf(nm(ctx)).allNotifications.size)   // the same build is not announced again
            assertEquals(7, Store.lastEvent)
            waitFor { wm.getWorkInfoById(id).get().state == WorkInfo.State.ENQUEUED }   // the run has ended
        }
    }

    @Test fun pushServiceShowsStatusAndChatOnceAndOnlyWhenDue() {
        val ctx = freshApp()
        val svc = Robolectric.buildService(PushService::class.java).create().get()
        fun push(vararg kv: Pair<String, String>) =
            svc.onMessageReceived(RemoteMessage.Builder("x").apply { kv.forEach { addData(it.first, it.second) } }.build())
        val st = arrayOf("type" to "status", "event_id" to "5", "tracking" to "FX1", "title" to "FX1", "body" to "Ýolda")
        val chat = arrayOf("type" to "chat", "msg_id" to "3", "title" to "Menejer", "body" to "Salam")
        push(*st); push(*chat)
        assertEquals(0, shadowOf(nm(ctx)).allNotifications.size)   // logged out
        signIn()
        push(*st); push(*chat)
        assertEquals("FX1|Ýolda", text(ctx, status("FX1")))
        assertEquals("Menejer|Salam", text(ctx, 10001))
        assertEquals(5, Store.lastEvent)
        nm(ctx).cancelAll()
        push(*st)                                   // already shown
        AppState.foreground = true; AppState.chatOpen = true
        push("type" to "chat", "msg_id" to "4", "title" to "Menejer", "body" to "Hey")
        assertEquals(0, shadowOf(nm(ctx)).allNotifications.size)
        AppState.foreground = false
        // Without an id a push is always shown, and the shared cursors stay at 5 and 3
        push("type" to "status", "tracking" to "FX1", "title" to "FX1", "body" to "Geldi")
        push("type" to "chat", "title" to "Menejer", "body" to "Hey")
        assertEquals(listOf<Any?>(5, 3, "FX1|Geldi", "Menejer|Hey"),
            listOf(Store.lastEvent, Store.lastChatMsg, text(ctx, status("FX1")), text(ctx, 10001)))
    }
}
