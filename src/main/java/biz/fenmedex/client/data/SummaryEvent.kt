/*
 * One summary event with its id, tracking, status, status name and comment.
 */
package biz.fenmedex.client.data

data class SummaryEvent(val id: Int, val tracking: String, val status: String, val statusName: String, val comment: String)
