/*
 * Each type adapter writes a value as its ISO text with toString and reads it back with the given
 * parse function, such as LocalTime.parse turning "14:30" into a LocalTime.
 */
package com.allatro.mobilesdk.digitalkey.internal.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import org.threeten.bp.Instant
import org.threeten.bp.LocalTime

/**
 * The back end's JSON: ISO-8601 instants (check-in and check-out) and local times (hotel times).
 */
internal object KcsGson {
    /**
     * Fields of other types keep Gson's default handling.
     */
    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(Instant::class.java, isoAdapter(Instant::parse).nullSafe())
        .registerTypeAdapter(LocalTime::class.java, isoAdapter(LocalTime::parse).nullSafe())
        .create()

    private fun <T> isoAdapter(parse: (String) -> T): TypeAdapter<T> = object : TypeAdapter<T>() {
        override fun write(out: JsonWriter, value: T) {
            out.value(value.toString())
        }

        // nullSafe already answers JSON null, so this check only matters if the adapter is used
        // unwrapped; malformed text makes parse throw.
        override fun read(reader: JsonReader): T? {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                return null
            }
            return parse(reader.nextString())
        }
    }
}
