package com.tornelia.icedroidplus.core.global.utility

import org.json.JSONObject

/**
 * Builds a JSON object field by field; its text is the JSON.
 */
class JSONBuilder {
    private val json = JSONObject()

    fun addField(name: String, value: Any?): JSONBuilder = apply { json.put(name, value ?: JSONObject.NULL) }

    override fun toString(): String = json.toString()
}
