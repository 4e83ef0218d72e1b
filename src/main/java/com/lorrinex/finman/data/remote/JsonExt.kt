package com.lorrinex.finman.data.remote

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Helpers to read a primitive field of a JsonObject as a typed value. Numbers may arrive
// as JSON strings, so they are parsed from the primitive's content. A missing or
// non-primitive field gives "" or 0.0.
fun JsonObject.string(key: String): String =
    (this[key] as? JsonPrimitive)?.content ?: ""

/**
 * A JSON null or non-numeric text such as "abc" also gives 0.0 rather than failing.
 */
fun JsonObject.double(key: String): Double =
    (this[key] as? JsonPrimitive)?.content?.toDoubleOrNull() ?: 0.0
