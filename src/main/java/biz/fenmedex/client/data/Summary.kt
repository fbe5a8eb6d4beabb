/*
 * Parses a summary of unread chat, the latest chat message and recent events from JSON. Missing
 * fields fall back to 0 or empty strings.
 */
package biz.fenmedex.client.data

import org.json.JSONObject

data class Summary(
    val chatUnread: Int,
    val lastChatId: Int,
    val lastChatAuthor: String,
    val lastChatText: String,
    val events: List<SummaryEvent>,
    val maxEventId: Int,
) {
    companion object {
        fun parse(j: JSONObject, lang: String): Summary {
            val chat = j.optJSONObject("last_chat")
            val events = j.optJSONArray("events").mapObjects { e ->
                SummaryEvent(e.optInt("id"), e.str("tracking"), e.str("status"),
                    e.named("status", lang), e.str("comment"))
            }
            // maxEventId takes the larger of max_event_id and the highest event id: 40 with events
            // 38 and 45 gives 45.
            return Summary(
                j.optInt("chat_unread"),
                chat?.optInt("id") ?: 0,
                chat?.str("author") ?: "",
                chat?.str("text") ?: "",
                events,
                maxOf(j.optInt("max_event_id"), events.maxOfOrNull { it.id } ?: 0)
            )
        }
    }
}
