package com.allatro.mobilesdk.digitalkey

import android.os.Looper
import com.allatro.auth.AllatroBaseCredentialsProvider
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.observers.BaseTestConsumer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import java.io.Closeable
import java.io.File

/**
 * The back-end stand-in seeded with the sample data, a guest signed in to it through its OAuth
 * page, and the SDK built on it as the app builds it.
 */
class StandInBackend(email: String = "ann@hotelapp.example", longTaskMs: Long = 60_000) : Closeable {
    val server: StandInServer = StandInServer.start(File("stubs/sample-data.json"))
    val context = RuntimeEnvironment.getApplication()
    val credentials = AllatroBaseCredentialsProvider(context, server.url, CLIENT_ID)
    val logger = TestLogger()
    val sdk = AllatroMobileSdk.create(context, server.url, credentials, logger, 10, longTaskMs)

    init {
        credentials.performAuth(authorizationCode(server.url, email)).await()
    }

    override fun close() = server.stop()

    companion object {
        const val CLIENT_ID = "icedroid-app"

        /** Signs in on the stand-in's OAuth page and takes the code from its redirect. */
        fun authorizationCode(url: String, email: String): String {
            val client = OkHttpClient.Builder().followRedirects(false).build()
            val request = Request.Builder()
                .url("$url/oauth/authorize?client_id=$CLIENT_ID&redirect_uri=icedroid://auth&login_hint=$email")
                .build()
            return client.newCall(request).execute().use { response ->
                requireNotNull(response.header("Location")).substringAfter("code=")
            }
        }

        /** Waits for the stream while the main looper runs, as the app's main thread would. */
        fun <U : BaseTestConsumer<*, U>> U.awaitTerminal(): U {
            val deadline = System.currentTimeMillis() + 10_000
            while (errorCount() == 0 && completions() == 0L && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            return this
        }

        fun <T> Single<T>.await(): T = test().awaitTerminal().assertNoErrors().values().single()

        fun Completable.await() {
            test().awaitTerminal().assertNoErrors().assertComplete()
        }
    }
}
