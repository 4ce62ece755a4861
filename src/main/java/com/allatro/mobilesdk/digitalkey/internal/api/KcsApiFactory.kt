/*
 * Requests go through the given OkHttpClient via an Ok3Client adapter, and all bodies pass one
 * converter that sends File values raw and treats everything else as Gson JSON.
 */
package com.allatro.mobilesdk.digitalkey.internal.api

import com.allatro.api.sdk.client.KcsbaseApi
import com.allatro.mobilesdk.digitalkey.AllatroSdkCredentialsProvider
import com.jakewharton.retrofit.Ok3Client
import okhttp3.OkHttpClient
import retrofit.RestAdapter
import retrofit.converter.Converter
import retrofit.converter.GsonConverter
import retrofit.mime.TypedFile
import retrofit.mime.TypedInput
import retrofit.mime.TypedOutput
import java.io.File
import java.lang.reflect.Type

/**
 * Builds the Retrofit client of the back end: its JSON (KcsGson), the signed-in guest's bearer
 * token on every request, and files sent as they are.
 */
internal object KcsApiFactory {
    /**
     * The interceptor asks credentialsProvider for the token on each request, so a changed token
     * takes effect without rebuilding the client; while it is null no Authorization header is
     * sent.
     */
    fun create(kcsBaseUrl: String, credentialsProvider: AllatroSdkCredentialsProvider, httpClient: OkHttpClient): KcsbaseApi {
        return RestAdapter.Builder()
            .setEndpoint(kcsBaseUrl)
            .setClient(Ok3Client(httpClient))
            .setConverter(FileOrJsonConverter(GsonConverter(KcsGson.gson)))
            .setRequestInterceptor { request ->
                credentialsProvider.getAccessToken()?.let { request.addHeader("Authorization", "Bearer $it") }
            }
            .build()
            .create(KcsbaseApi::class.java)
    }

    private class FileOrJsonConverter(private val json: Converter) : Converter {
        override fun fromBody(body: TypedInput, type: Type): Any? = json.fromBody(body, type)

        /**
         * Only File instances skip JSON; replies are always read as JSON.
         */
        override fun toBody(value: Any): TypedOutput =
            if (value is File) TypedFile("application/octet-stream", value) else json.toBody(value)
    }
}
