/*
 * One event in a shipment's history: raw status code, its name in the UI language, comment, time.
 */
package biz.fenmedex.client.data

data class Event(val id: Int, val code: String, val statusName: String, val comment: String, val createdAt: String)
