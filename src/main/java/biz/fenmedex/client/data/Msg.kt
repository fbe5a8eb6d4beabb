/*
 * Holds one chat message and builds it from a JSON object, with parse mapping keys such as
 * del_left and the nested file and reply objects onto the fields.
 */
package biz.fenmedex.client.data

import org.json.JSONObject

/** Одно сообщение чата. */
data class Msg(
    val id: Int,
    val mine: Boolean,
    val author: String,
    val text: String,
    val at: String,
    val deleted: Boolean,
    val delLeft: Int,
    val file: ChatFile?,
    val replyAuthor: String?,
    val replyText: String?,
) {
    companion object {
        /**
         * Missing numbers and flags become 0 and false, a missing file gives null, and a missing
         * or non-object reply makes both reply fields null.
         */
        fun parse(j: JSONObject) = Msg(
            id = j.optInt("id"),
            mine = j.optBoolean("mine"),
            author = j.str("author"),
            text = j.str("text"),
            at = j.str("at"),
            deleted = j.optBoolean("deleted"),
            delLeft = j.optInt("del_left"),
            file = j.optJSONObject("file")?.let { ChatFile.parse(it) },
            replyAuthor = j.optJSONObject("reply")?.str("author"),
            replyText = j.optJSONObject("reply")?.str("text"),
        )
    }
}
