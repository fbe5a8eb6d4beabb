/*
 * Builds a shipment list and unread chat count from a JSON object, parsing each shipment with the
 * given language.
 */
package biz.fenmedex.client.data

import org.json.JSONObject

data class ShipmentList(val shipments: List<Shipment>, val chatUnread: Int) {
    companion object {
        fun parse(j: JSONObject, lang: String): ShipmentList = ShipmentList(
            j.optJSONArray("shipments").mapObjects { Shipment.parse(it, lang) },
            j.optInt("chat_unread")
        )
    }
}
