/*
 * Runs the SDK end to end against the local server that StandInBackend starts for each test and
 * tearDown stops. Each test drives a public SDK call through await or awaitTerminal, both of which
 * keep running the main looper while they wait, and then checks the emitted task states, the
 * reservation's state or what the server recorded. The tests cover check-in and check-out, card
 * requirements, key creation and unlocking, disposal during a request, phone verification with
 * import, ID matching and expedited check-in.
 */
package com.allatro.mobilesdk.digitalkey

import android.net.Uri
import android.os.Looper
import com.allatro.mobilesdk.digitalkey.StandInBackend.Companion.await
import com.allatro.mobilesdk.digitalkey.StandInBackend.Companion.awaitTerminal
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState
import com.allatro.mobilesdk.digitalkey.api.TaskState
import com.allatro.mobilesdk.digitalkey.internal.persistence.MatchType
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.CheckInRequestAttachment
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.CheckInRequestAttachmentsMap
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.PaymentTypeInformation
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.PhoneReservationImportResult
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.PhoneValidationChannel
import io.reactivex.Observable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class AllatroMobileSdkTest {
    /**
     * A long-task threshold of 0 lets IN_PROGRESS_FOR_LONG_TIME appear within the test's wait, as
     * the first test expects.
     */
    private val backend = StandInBackend(longTaskMs = 0)
    private val sdk = backend.sdk

    @After
    fun tearDown() = backend.close()

    /** The states up to the task's end. */
    private fun Observable<TaskState>.untilDone(): List<TaskState> {
        // takeUntil ends the stream after emitting the first SUCCESS or ERROR, so the observer
        // completes. distinct then drops every repeat, so IN_PROGRESS, IN_PROGRESS, SUCCESS yields
        // IN_PROGRESS, SUCCESS.
        val observer = takeUntil { it == TaskState.SUCCESS || it == TaskState.ERROR }.test()
        return observer.awaitTerminal().values().distinct()
    }

    /**
     * Writes the bytes to a file of that name in the app's cache directory, replacing any earlier
     * file, and returns it.
     */
    private fun file(name: String, bytes: ByteArray) = File(backend.context.cacheDir, name).apply { writeBytes(bytes) }

    @Test
    fun checkInAndCheckOutReachSuccessAndChangeTheReservation() {
        // Only an ID image is attached to r3, and a three-byte file is enough for the check-in to
        // go through.
        val id = CheckInRequestAttachment("id.jpg", Uri.fromFile(file("id.jpg", byteArrayOf(1, 2, 3))), "image/jpeg")
        sdk.startMobileCheckIn("r3", CheckInRequestAttachmentsMap(id, null)).await()
        assertEquals(
            listOf(TaskState.IN_PROGRESS, TaskState.IN_PROGRESS_FOR_LONG_TIME, TaskState.SUCCESS),
            sdk.observeMobileCheckInState("r3").untilDone()
        )
        assertEquals(AllatroReservationState.CHECKED_IN, sdk.getReservationById("r3").await().state)
        assertEquals("a later subscriber sees the state", TaskState.SUCCESS, sdk.observeMobileCheckInState("r3").blockingFirst())

        sdk.startMobileCheckOut("r1").await()
        assertEquals(TaskState.SUCCESS, sdk.observeMobileCheckOutState("r1").untilDone().last())
        assertEquals(AllatroReservationState.CHECKED_OUT, sdk.getReservationById("r1").await().state)
    }

    @Test
    fun aCheckInThatNeedsACardFailsWithoutOneAndSucceedsWithIt() {
        // r2 needs a card, so without payment information the check-in ends in ERROR; the same
        // call with a CreditCard then reaches SUCCESS, so a failed attempt does not block a retry.
        sdk.startMobileCheckIn("r2", CheckInRequestAttachmentsMap.EMPTY).await()
        assertEquals(TaskState.ERROR, sdk.observeMobileCheckInState("r2").untilDone().last())

        val card = PaymentTypeInformation.CreditCard("tok-1", "visa", "411111", "1111", 12, 2030)
        sdk.startMobileCheckIn("r2", CheckInRequestAttachmentsMap.EMPTY, card).await()
        assertEquals(TaskState.SUCCESS, sdk.observeMobileCheckInState("r2").untilDone().last())
    }

    @Test
    fun aDormakabaKeyIsCreatedRegisteredAndOpensTheLock() {
        // No key exists for r1 before the first sync.
        assertEquals(false, sdk.hasDigitalKey("r1").blockingFirst())
        // Two synchronizeKeyStatus calls run in parallel on io threads so that they race for the
        // app-install registration; both must still complete.
        val syncs = List(2) { sdk.synchronizeKeyStatus("r1").subscribeOn(Schedulers.io()).test() }
        syncs.forEach { it.awaitTerminal().assertComplete() }
        assertEquals("one app install for concurrent callers", 1, backend.server.appInstallIds().size)

        val key = sdk.getDigitalKey("r1").await()

        assertEquals(true, sdk.hasDigitalKey("r1").blockingFirst())
        // A fresh instance shares only the context's storage with the first one, so true here
        // means the key was written to storage.
        val restarted = AllatroMobileSdk.create(backend.context, backend.server.url, backend.credentials, backend.logger)
        assertEquals("kept across a restart", true, restarted.hasDigitalKey("r1").blockingFirst())
        // Syncing again must not drop a key that already exists.
        sdk.synchronizeKeyStatus("r1").await()
        assertEquals(true, sdk.hasDigitalKey("r1").blockingFirst())
        // Unlock results are delivered on the main looper, so it is idled before the single
        // UNLOCK_SUCCESS is asserted.
        val openings = key.startScanning().test()
        shadowOf(Looper.getMainLooper()).idle()
        openings.assertValues(UnlockResult.UNLOCK_SUCCESS)
        key.stopScanning()

        // For r5, getDigitalKey must fail with UnsupportedOperationException instead of giving a
        // key.
        sdk.getDigitalKey("r5").test().awaitTerminal().assertError(UnsupportedOperationException::class.java)
    }

    @Test
    fun aRequestWhoseSubscriberHasGoneEndsWithoutAnUncaughtError() {
        val uncaught = CopyOnWriteArrayList<Throwable>()
        // RxJava sends errors it cannot deliver to this handler instead of throwing them, so an
        // error arriving after disposal is caught here; reset in finally restores the default
        // handler.
        RxJavaPlugins.setErrorHandler { uncaught += it }
        try {
            // A loopback socket with a backlog of 1 that accepts the connection but sends nothing
            // on its own, so the request stays open until the test answers.
            ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
                val sdk = AllatroMobileSdk.create(backend.context, "http://127.0.0.1:${silent.localPort}", backend.credentials, backend.logger)
                val request = sdk.getReservationById("r1").subscribeOn(Schedulers.io()).subscribe({}, {})
                silent.accept().use { connection ->
                    val received = connection.getInputStream().bufferedReader()
                    // Reads the request headers up to the blank line that ends them, so the
                    // request has fully arrived before it is disposed.
                    while (received.readLine().isNotEmpty()) Unit
                    // Disposing first and only then answering 500 makes the failure arrive after
                    // the subscriber has gone.
                    request.dispose()
                    connection.getOutputStream().write("HTTP/1.1 500 Server Error\r\nContent-Length: 0\r\n\r\n".toByteArray())
                }
                // Polls every 10 ms for up to 10 seconds until either an uncaught error is
                // captured or the SDK logs the failed back-end request, checking a copy of the
                // logged lines each time.
                val deadline = System.currentTimeMillis() + 10_000
                while (uncaught.isEmpty() && "Back-end request failed" !in backend.logger.lines.toList()) {
                    check(System.currentTimeMillis() < deadline) { "the request did not end" }
                    Thread.sleep(10)
                }
            }
            // The test passes only if the late 500 was handled and logged instead of being sent to
            // the plugin error handler.
            assertEquals(emptyList<Throwable>(), uncaught)
        } finally {
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun phoneVerificationThenImport() {
        val phone = "+15550102"
        // After a verification, the fixed code 000000 must give IllegalArguments instead of an
        // error.
        sdk.verifyPhoneNumber(phone, PhoneValidationChannel.SMS, Locale.ENGLISH).await()
        assertEquals(
            PhoneReservationImportResult.IllegalArguments,
            sdk.tryToImportReservationByPhoneNumber(phone, "000000", "Stone").await()
        )

        // The code the server recorded for the number after this verification imports exactly
        // reservation r6.
        sdk.verifyPhoneNumber(phone, PhoneValidationChannel.SMS, Locale.ENGLISH).await()
        val code = backend.server.verificationCodeFor(phone)!!
        val imported = sdk.tryToImportReservationByPhoneNumber(phone, code, "Stone").await()
        assertEquals(setOf("r6"), (imported as PhoneReservationImportResult.Success).reservationsWithDetails.map { it.id }.toSet())

        // By call and in German, a valid code with a last name that matches nothing gives Success
        // with an empty list, not an error.
        sdk.verifyPhoneNumber(phone, PhoneValidationChannel.CALL, Locale.GERMAN).await()
        assertEquals(
            PhoneReservationImportResult.Success(emptyList()),
            sdk.tryToImportReservationByPhoneNumber(phone, backend.server.verificationCodeFor(phone)!!, "Nobody").await()
        )
    }

    @Test
    fun idMatchesGiveSuccessOrError() {
        // blockingFirst reads the match status as it stands once the call has completed: r1's
        // document matches and r2's does not.
        sdk.matchIdLastName("r1", "doc-1").await()
        assertEquals(TaskState.SUCCESS, sdk.observeMatchIdStatus("r1", MatchType.LAST_NAME).blockingFirst())
        sdk.matchIdLastName("r2", "doc-2").await()
        assertEquals(TaskState.ERROR, sdk.observeMatchIdStatus("r2", MatchType.LAST_NAME).blockingFirst())

        // A real 4x4 RGB PNG written with ImageIO passes the selfie match, while the three-byte
        // file named as a JPEG gives ERROR.
        val picture = File(backend.context.cacheDir, "selfie.png").also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }
        sdk.matchIdSelfie("r1", picture).await()
        assertEquals(TaskState.SUCCESS, sdk.observeMatchIdStatus("r1", MatchType.SELFIE).blockingFirst())
        sdk.matchIdSelfie("r1", file("noise.jpg", byteArrayOf(9, 9, 9))).await()
        assertEquals(TaskState.ERROR, sdk.observeMatchIdStatus("r1", MatchType.SELFIE).blockingFirst())
    }

    @Test
    fun expeditedCheckInOnlyWhereTheHotelOffersIt() {
        // r2's hotel takes the request and the server stores its notes; the timestamp argument is
        // the same in both calls.
        sdk.requestExpeditedCheckIn("r2", "late arrival", 1_800_000_000_000).await()
        assertEquals("late arrival", backend.server.expeditedCheckInRequests().single().get("notes").asString)

        // For r3 the call must fail, and the server's list must stay at the single earlier entry.
        sdk.requestExpeditedCheckIn("r3", "", 1_800_000_000_000).test().awaitTerminal().assertError(Exception::class.java)
        assertTrue(backend.server.expeditedCheckInRequests().size == 1)
    }
}
