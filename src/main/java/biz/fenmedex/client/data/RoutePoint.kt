/*
 * Describes one route stop: its state, display name and two time strings.
 */
package biz.fenmedex.client.data

data class RoutePoint(
    val state: String,
    val name: String,
    val at: String,
    val due: String,
)
