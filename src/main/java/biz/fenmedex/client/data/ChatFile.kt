/*
 * A file attached to a chat message: its URL, name, whether it is an image and whether archived.
 */
package biz.fenmedex.client.data

import org.json.JSONObject

data class ChatFile(val url: String, val name: String, val image: Boolean, val archived: Boolean) {
    companion object {
        fun parse(j: JSONObject) =
            ChatFile(j.str("url"), j.str("name"), j.optBoolean("image"), j.optBoolean("archived"))
    }
}
