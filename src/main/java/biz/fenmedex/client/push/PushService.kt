/*
 * Turns FCM data messages into local notifications through Notifier. It shares the lastEvent and
 * lastChatMsg cursors in Store with PollWorker, so each event or chat message is shown once by
 * whichever path sees it first. A token refresh clears the sent marker and registers again.
 */
package biz.fenmedex.client.push

import biz.fenmedex.client.AppState
import biz.fenmedex.client.data.Store
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * FCM push. The message data has two types: {type:"status", event_id, tracking, title, body}
 * and {type:"chat", msg_id, title, body}; for each we show the local notification ourselves.
 */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Store.init(applicationContext)
        // New (or first) token from FCM — the previous sent-marker is no longer valid
        Store.fcmSent = null
        AppState.registerPush(applicationContext)
    }

    override fun onMessageReceived(m: RemoteMessage) {
        Store.init(applicationContext)
        // Not logged in → don't show a notification
        if (Store.token == null) return
        Notifier.init(applicationContext)
        val data = m.data
        val title = data["title"] ?: ""
        val body = data["body"] ?: ""
        when (data["type"]) {
            "status" -> {
                // A missing or non-numeric event_id becomes 0, which skips the dedupe check and
                // always notifies. For example, with lastEvent 40, event_id 38 is dropped and 41
                // is shown.
                val id = data["event_id"]?.toIntOrNull() ?: 0
                if (id > 0 && id <= Store.lastEvent) return // dedupe — this event's notification was already shown
                Notifier.status(applicationContext, data["tracking"] ?: "", title, body)
                Store.lastEvent = id
            }
            "chat" -> {
                // Don't notify while the chat screen is open in the foreground
                if (AppState.foreground && AppState.chatOpen) return
                // msg_id follows the same rule as event_id, checked against the chat cursor
                // instead.
                val id = data["msg_id"]?.toIntOrNull() ?: 0
                if (id > 0 && id <= Store.lastChatMsg) return
                Notifier.chat(applicationContext, title, body)
                Store.lastChatMsg = id
            }
        }
    }
}
