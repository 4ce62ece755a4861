/*
 * Sends a body by HTTP POST to a service and returns the status and response text as a
 * ServiceResponse: post sends JSON and makeCallXML sends XML. It also tells tablets from other
 * devices and checks for null or empty strings.
 */
package com.tornelia.icedroidplus.core.global.utility

import android.app.Activity
import android.content.res.Configuration
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Calls to the hotel's web services, and small helpers.
 */
object Utility {
    @JvmStatic
    fun post(uri: String, json: String): ServiceResponse = call(uri, json, "application/json")

    @JvmStatic
    fun makeCallXML(uri: String, xml: String): ServiceResponse = call(uri, xml, "text/xml")

    /** A failed connection is an unsuccessful answer (status 0). */
    private fun call(uri: String, body: String, type: String): ServiceResponse = try {
        val connection = URL(uri).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "$type; charset=utf-8")
            connection.outputStream.use { it.write(body.toByteArray()) }
            val status = connection.responseCode
            // Responses with status 400 or above carry their body on the error stream, since
            // inputStream throws for them. A null stream gives an empty body.
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            ServiceResponse(status, stream?.bufferedReader()?.use { it.readText() } ?: "")
        } finally {
            connection.disconnect()
        }
    } catch (e: IOException) {
        // Status 0 makes success() false, and the body holds the exception's text.
        ServiceResponse(0, e.toString())
    }

    /**
     * Large and extra-large screen layouts count as tablets; a null activity never does.
     */
    @JvmStatic
    fun isTabletDevice(activity: Activity?): Boolean =
        activity != null && (activity.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE

    @JvmStatic
    fun isStringNullOrEmpty(value: String?): Boolean = value.isNullOrEmpty()
}
