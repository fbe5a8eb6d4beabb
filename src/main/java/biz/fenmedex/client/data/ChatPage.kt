/*
 * One chat poll reply: the new messages, the id read up to by the manager, and deleted ids.
 */
package biz.fenmedex.client.data

import org.json.JSONObject

data class ChatPage(val messages: List<Msg>, val readUpto: Int, val gone: List<Int>) {
    companion object {
        fun parse(j: JSONObject) = ChatPage(
            j.optJSONArray("messages").mapObjects { Msg.parse(it) },
            j.optInt("read_upto"),
            j.optJSONArray("gone")?.let { a -> List(a.length()) { a.optInt(it) } } ?: emptyList(),
        )
    }
}
