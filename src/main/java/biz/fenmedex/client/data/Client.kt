/*
 * The signed-in client: name, client code and preferred language, as the login reply carries it.
 */
package biz.fenmedex.client.data

import org.json.JSONObject

data class Client(val name: String, val code: String, val lang: String) {
    companion object {
        fun parse(j: JSONObject) = Client(j.str("name"), j.str("code"), j.str("lang"))
    }
}
