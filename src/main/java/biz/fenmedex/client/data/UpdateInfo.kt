/*
 * Holds update details: version, build number, url, size, optional sha256 and notes.
 */
package biz.fenmedex.client.data

data class UpdateInfo(
    val version: String, val build: Int, val url: String,
    val size: Long, val sha256: String?, val notes: String
)
