/*
 * A non-2xx server reply: the HTTP code and the server's "error" text ("" when none).
 */
package biz.fenmedex.client.data

class ApiException(val code: Int, val error: String) : Exception(error.ifEmpty { "http $code" })
