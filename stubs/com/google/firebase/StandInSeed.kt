// Stand-in, not the Firebase SDK: reads the seed file that the Firebase Auth and Firestore
// stand-ins start from. The setting -Dflicka.firebase.seed names the file (default stubs/seed.json).
package com.google.firebase

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.File

object StandInSeed {
    val path: String get() = System.getProperty("flicka.firebase.seed", "stubs/seed.json")

    /** The seed as plain values: maps, lists, strings, booleans, Long or Double numbers. */
    @Suppress("UNCHECKED_CAST")
    fun load(): Map<String, Any?> {
        val file = File(path)
        if (!file.exists()) return emptyMap()
        return plain(JsonParser.parseString(file.readText())) as? Map<String, Any?> ?: emptyMap()
    }

    fun plain(e: JsonElement?): Any? = when {
        e == null || e.isJsonNull -> null
        e.isJsonObject -> e.asJsonObject.entrySet().associate { it.key to plain(it.value) }
        e.isJsonArray -> e.asJsonArray.map { plain(it) }
        e.asJsonPrimitive.isBoolean -> e.asBoolean
        e.asJsonPrimitive.isNumber -> e.asBigDecimal.let { if (it.stripTrailingZeros().scale() <= 0) it.toLong() else it.toDouble() }
        else -> e.asString
    }
}
