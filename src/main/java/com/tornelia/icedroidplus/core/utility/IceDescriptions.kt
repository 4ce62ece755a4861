package com.tornelia.icedroidplus.core.utility

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's texts, by section and node, from assets/descriptions.json. A missing text is empty.
 * Listeners are told when the texts are (re)loaded.
 */
object IceDescriptions {
    private const val FILE = "descriptions.json"

    fun interface OnIceDescriptionsLoadedListener {
        fun onIceDescriptionsLoaded()
    }

    @Volatile
    private var descriptions: JsonObject? = null
    private val listeners = CopyOnWriteArrayList<OnIceDescriptionsLoadedListener>()

    @JvmStatic
    fun load(context: Context) {
        descriptions = context.assets.open(FILE).reader().use { JsonParser.parseReader(it).asJsonObject }
        listeners.forEach { it.onIceDescriptionsLoaded() }
    }

    /** The text; with a context the texts are loaded first if they are not yet. */
    @JvmStatic
    fun get(context: Context?, section: String, node: String): String {
        if (descriptions == null && context != null) load(context.applicationContext)
        return get(section, node)
    }

    @JvmStatic
    operator fun get(section: String, node: String): String =
        descriptions?.getAsJsonObject(section)?.get(node)?.asString ?: ""

    @JvmStatic
    fun addOnIceDescriptionLoadedListener(listener: OnIceDescriptionsLoadedListener) {
        listeners.add(listener)
    }

    @JvmStatic
    fun removeOnIceDescriptionLoadedListener(listener: OnIceDescriptionsLoadedListener) {
        listeners.remove(listener)
    }
}
