/*
 * JSON helpers shared by the parsers: str reads a text field, named picks a field's name in the
 * UI language, mapObjects maps the objects of an array that may be absent.
 */
package biz.fenmedex.client.data

import org.json.JSONArray
import org.json.JSONObject

/** A missing key or a JSON null reads "". */
fun JSONObject.str(k: String): String = if (isNull(k)) "" else optString(k)

/** k_<lang>, else k_tm, else the raw value of k. */
fun JSONObject.named(k: String, lang: String): String =
    str("${k}_$lang").ifEmpty { str("${k}_tm") }.ifEmpty { str(k) }

/** Each object element of the array; a null array gives an empty list. */
fun <T> JSONArray?.mapObjects(f: (JSONObject) -> T): List<T> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }.map(f)
