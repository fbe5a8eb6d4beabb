/*
 * Holds a shipment's estimated arrival window, remaining range and ordered route points.
 */
package biz.fenmedex.client.data

data class Route(
    val etaMin: String,
    val etaMax: String,
    val leftMin: Int,
    val leftMax: Int,
    val waiting: Boolean,
    val points: List<RoutePoint>,
)
