/*
 * Small helpers over org.json used throughout the app: building objects and arrays, reading
 * arrays of objects or strings, deep copies and lenient number parsing.
 */
package studio.beldavan.nutraide

import org.json.JSONArray
import org.json.JSONObject

fun json(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply { pairs.forEach { put(it.first, it.second ?: JSONObject.NULL) } }

/** The array under [key], or an empty one when it is missing. */
fun array(source: JSONObject, key: String): JSONArray = source.optJSONArray(key) ?: JSONArray()

fun array(items: Collection<Any?>): JSONArray = JSONArray().apply { items.forEach { put(it) } }

@JvmName("arrayIn")
fun JSONObject.array(key: String): JSONArray = array(this, key)

@JvmName("arrayOfItems")
fun Collection<Any?>.array(): JSONArray = array(this)

/** The array's objects; entries of any other type are skipped. */
fun objects(source: JSONArray): List<JSONObject> = (0 until source.length()).mapNotNull { source.optJSONObject(it) }

@JvmName("objectsIn")
fun JSONArray.objects(): List<JSONObject> = objects(this)

fun texts(source: JSONArray): List<String> = (0 until source.length()).map { source.optString(it) }

@JvmName("textsIn")
fun JSONArray.texts(): List<String> = texts(this)

fun copy(source: JSONObject): JSONObject = JSONObject(source.toString())

@JvmName("copyOf")
fun JSONObject.copy(): JSONObject = copy(this)

/** Parses a decimal written with a dot or a comma; blank or unreadable text gives null. */
fun number(text: String): Double? = text.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() }

@JvmName("numberIn")
fun String.number(): Double? = number(this)
