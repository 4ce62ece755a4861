/*
 * Checks that the SDK built by the app's glue uses the settings the app saved. After the server
 * URL and client id are saved and a second guest signs in, the active reservations come from that
 * server. The server is stopped in finally, so a failing assertion does not leave it running. The
 * test also checks that the glue's logger writes into the Android log that ShadowLog captures.
 */
package com.tornelia.icedroidplus.core.application

import com.allatro.auth.AllatroBaseCredentialsProvider
import com.allatro.mobilesdk.digitalkey.StandInBackend
import com.allatro.mobilesdk.digitalkey.StandInBackend.Companion.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import standin.StandInServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class IceAllatroGlueTest {

    @Test
    fun theSdkFromTheAppsSettingsListsTheGuestsReservations() {
        val server = StandInServer.start(File("stubs/sample-data.json"))
        try {
            val glue = IceApp.get(RuntimeEnvironment.getApplication()).iceAllatroGlue
            glue.allatroSdkParamsPersister.save(AllatroSdkParams(server.url, StandInBackend.CLIENT_ID))
            val credentials = glue.credentialsProvider as AllatroBaseCredentialsProvider
            credentials.performAuth(StandInBackend.authorizationCode(server.url, "bob@hotelapp.example")).await()

            // glue.sdk yields the SDK built from the saved settings, and flatMap then asks it for
            // the active reservations.
            val reservations = glue.sdk.flatMap { it.activeReservationsList }.await()

            // Only r6 and r7 come back for this guest.
            assertEquals(setOf("r6", "r7"), reservations.map { it.id }.toSet())
            glue.logger.error("the app's log", null)
            assertTrue("the SDK's log reaches the system log", ShadowLog.getLogs().any { it.msg == "the app's log" })
        } finally {
            server.stop()
        }
    }
}
