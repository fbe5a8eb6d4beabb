/*
 * Models one shipment and builds it from a JSON object. Parse reads the nested events and an
 * optional route, picks names in the requested language, and assembles everything into an
 * immutable Shipment. Amounts fall back to zero, and the currency falls back to TMT, when they are
 * absent.
 */
package biz.fenmedex.client.data

import org.json.JSONObject

/** Доменная модель отправки. */
data class Shipment(
    val id: Int,
    val tracking: String,
    val transport: String,
    val status: String,
    val statusName: String,
    val color: String,
    val places: Int,
    val weight: Double,
    val volume: Double,
    val total: Double,
    val paid: Double,
    val currency: String,
    val updatedAt: String,
    val events: List<Event>,
    val route: Route?,
) {
    /**
     * Compares the raw status code rather than the localized statusName, so the result does not
     * depend on the language.
     */
    val delivered get() = status == "delivered"

    companion object {
        /** Разбирает JSON отправки; названия берутся на языке [lang]. */
        fun parse(j: JSONObject, lang: String): Shipment {
            // Each event keeps both its raw status code and its name in lang, and both are read
            // from the same status field.
            val events = j.optJSONArray("events").mapObjects { e ->
                Event(
                    id = e.optInt("id"),
                    code = e.str("status"),
                    statusName = e.named("status", lang),
                    comment = e.str("comment"),
                    createdAt = e.str("created_at"),
                )
            }
            // Route stays null when the key is absent. Point names try lang first, then tm, then
            // ru, so with lang en and only ru filled, the ru name is used.
            val route = j.optJSONObject("route")?.let { r ->
                Route(
                    etaMin = r.str("eta_min"),
                    etaMax = r.str("eta_max"),
                    leftMin = r.optInt("left_min"),
                    leftMax = r.optInt("left_max"),
                    waiting = r.optBoolean("waiting"),
                    points = r.optJSONArray("points").mapObjects { p ->
                        RoutePoint(
                            state = p.str("state"),
                            name = p.str(lang).ifEmpty { p.str("tm") }.ifEmpty { p.str("ru") },
                            at = p.str("at"),
                            due = p.str("due"),
                        )
                    },
                )
            }
            // Numeric fields default to 0 or 0.0 through the opt calls, and an empty currency
            // becomes TMT.
            return Shipment(
                id = j.optInt("id"),
                tracking = j.str("tracking"),
                transport = j.named("transport", lang),
                status = j.str("status"),
                statusName = j.named("status", lang),
                color = j.str("color"),
                places = j.optInt("places"),
                weight = j.optDouble("weight", 0.0),
                volume = j.optDouble("volume", 0.0),
                total = j.optDouble("total", 0.0),
                paid = j.optDouble("paid", 0.0),
                currency = j.str("currency").ifEmpty { "TMT" },
                updatedAt = j.str("updated_at"),
                events = events,
                route = route,
            )
        }
    }
}
