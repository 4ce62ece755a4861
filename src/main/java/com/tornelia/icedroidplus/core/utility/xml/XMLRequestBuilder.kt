package com.tornelia.icedroidplus.core.utility.xml

/**
 * The body of a request to an XML web service, tag by tag.
 */
class XMLRequestBuilder {
    private val xml = StringBuilder()

    fun writeTag(name: String, value: Any?) {
        xml.append('<').append(name).append('>').append(escape(value?.toString() ?: "")).append("</").append(name).append('>')
    }

    override fun toString() = xml.toString()

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
