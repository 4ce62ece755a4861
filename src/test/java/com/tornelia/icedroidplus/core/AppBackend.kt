package com.tornelia.icedroidplus.core

import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.allatro.auth.AllatroBaseCredentialsProvider
import com.allatro.mobilesdk.digitalkey.StandInBackend
import com.allatro.mobilesdk.digitalkey.StandInBackend.Companion.await
import com.tornelia.icedroidplus.core.application.AllatroSdkParams
import com.tornelia.icedroidplus.core.application.IceApp
import org.joda.time.DateTimeUtils
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.Instant
import standin.StandInServer
import java.io.Closeable
import java.io.File

/**
 * The app against the back-end stand-in: its settings point at the server, a guest is signed in
 * (unless email is null), and the app's clock reads `now`.
 */
class AppBackend(email: String? = "ann@hotelapp.example", now: String = "2026-12-17T12:00:00Z") : Closeable {
    val server: StandInServer = StandInServer.start(File("stubs/sample-data.json"))
    val app = RuntimeEnvironment.getApplication() as IceApp
    val glue = app.iceAllatroGlue

    init {
        DateTimeUtils.setCurrentMillisFixed(Instant.parse(now).toEpochMilli())
        glue.allatroSdkParamsPersister.save(AllatroSdkParams(server.url, StandInBackend.CLIENT_ID))
        if (email != null) {
            (glue.credentialsProvider as AllatroBaseCredentialsProvider)
                .performAuth(StandInBackend.authorizationCode(server.url, email)).await()
        }
    }

    override fun close() {
        DateTimeUtils.setCurrentMillisSystem()
        server.stop()
    }
}

/** Runs the main looper until the condition holds, as the app would while the guest waits. */
fun waitUntil(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The screen the activity shows in its fragment container. */
val FragmentActivity.screen: Fragment?
    get() = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
