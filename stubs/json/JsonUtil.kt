// Stand-in for the landscape engine: helpers for the landscape's custom JSON.
package json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads booleans from JSON objects; writes longs into mutable copies.
 */
object JsonUtil {
    fun getBoolean(json: JsonObject?, key: String, def: Boolean): Boolean =
        json?.get(key)?.jsonPrimitive?.booleanOrNull ?: def

    fun toMutableMap(json: JsonObject): MutableMap<String, JsonElement> = json.toMutableMap()

    fun setLong(map: MutableMap<String, JsonElement>, key: String, value: Long) {
        map[key] = JsonPrimitive(value)
    }
}
