package com.callavia.android.utilities.network

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

// Lookups for JsonParsers that never throw. A missing key, a JSON null or a value of the wrong
// kind gives the empty value ("", 0, false, an empty object, array or list). A primitive converts
// as Gson's as* accessors convert it, and one they reject ("abc" as an int) gives the empty value.

private inline fun <T> primitive(json: JsonObject, key: String, empty: T, convert: (JsonPrimitive) -> T): T {
    val value = json.get(key) as? JsonPrimitive ?: return empty
    return try {
        convert(value)
    } catch (e: Exception) {
        empty
    }
}

fun getString(json: JsonObject, key: String): String = primitive(json, key, "") { it.asString }

fun getInt(json: JsonObject, key: String): Int = primitive(json, key, 0) { it.asInt }

fun getBoolean(json: JsonObject, key: String): Boolean = primitive(json, key, false) { it.asBoolean }

fun getDouble(json: JsonObject, key: String): Double = primitive(json, key, 0.0) { it.asDouble }

fun getLong(json: JsonObject, key: String): Long = primitive(json, key, 0L) { it.asLong }

fun getJsonObject(json: JsonObject, key: String): JsonObject = json.get(key) as? JsonObject ?: JsonObject()

fun getJsonArray(json: JsonObject, key: String): JsonArray = json.get(key) as? JsonArray ?: JsonArray()

/**
 * The array's primitive elements as strings, in order; other elements are skipped.
 */
fun getStringArray(json: JsonObject, key: String): List<String> =
    getJsonArray(json, key).filterIsInstance<JsonPrimitive>().map { it.asString }
