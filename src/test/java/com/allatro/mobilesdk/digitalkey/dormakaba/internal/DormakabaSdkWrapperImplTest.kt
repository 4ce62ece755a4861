/*
 * Tests the wrapper's key lookup, blacklist filtering, creation dates and BLE scanning against a
 * LegicMobileSdkManager that setUp starts but never registers with a backend. Keys are deployed as
 * files carrying a ReservationNumber and a TimeStampUTC, and files lacking either field stay out
 * of the results. Scan results are read from a test observer after the main looper has been idled,
 * since they are delivered there.
 */
package com.allatro.mobilesdk.digitalkey.dormakaba.internal

import android.os.Looper
import com.allatro.mobilesdk.digitalkey.TestLogger
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.persistence.DormakabaBlacklistKeyManager
import com.legic.mobile.sdk.api.LegicMobileSdkManager
import com.legic.mobile.sdk.api.exception.LegicMobileSdkException
import com.legic.mobile.sdk.api.types.LcMessageMode
import com.legic.mobile.sdk.api.types.RfInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class DormakabaSdkWrapperImplTest {
    private val legic = LegicMobileSdkManager()
    private lateinit var blacklist: DormakabaBlacklistKeyManager
    private lateinit var wrapper: DormakabaSdkWrapperImpl

    @Before
    fun setUp() {
        // The manager is started but never registered, which is what makes the server-fetch test
        // fail.
        legic.start("42", "wallet-user", "wallet-password", "legic-server")
        blacklist = DormakabaBlacklistKeyManager(RuntimeEnvironment.getApplication())
        wrapper = DormakabaSdkWrapperImpl(blacklist, legic, TestLogger())
    }

    /**
     * Deploys a key file for the reservation with its creation time written in the text form the
     * wrapper parses, and returns the file so a test can deactivate it later.
     */
    private fun deployKey(reservationId: String, created: String) =
        legic.deployFile(mapOf("ReservationNumber" to reservationId, "TimeStampUTC" to created))

    @Test
    fun aKeyCountsOnlyWhenCreatedAfterTheBlacklistDate() {
        // Two incomplete files, one without a reservation and one without a timestamp, sit beside
        // the real key and must not change any result.
        legic.deployFile(mapOf("TimeStampUTC" to "2026-01-10 10:00:00"))
        deployKey("R1", "2026-01-10 10:00:00")
        legic.deployFile(mapOf("ReservationNumber" to "R1"))

        assertEquals(true, wrapper.isThereKeyForReservation("R1", false).blockingGet())
        assertEquals(false, wrapper.isThereKeyForReservation("R2", false).blockingGet())

        // A blacklist time later than the only complete key hides that key.
        blacklist.setBlacklistKeyDate("R1", LocalDateTime.of(2026, 1, 11, 0, 0))
        assertEquals(false, wrapper.isThereKeyForReservation("R1", false).blockingGet())

        // A key created after the blacklist time counts again, and getKeyCreationDates lists the
        // times of both complete keys, the blacklisted one included.
        deployKey("R1", "2026-01-12 08:30:00")
        assertEquals(true, wrapper.isThereKeyForReservation("R1", false).blockingGet())
        assertEquals(
            listOf(LocalDateTime.of(2026, 1, 10, 10, 0), LocalDateTime.of(2026, 1, 12, 8, 30)),
            wrapper.getKeyCreationDates("R1").blockingGet()
        )
    }

    @Test
    fun fetchingFromTheServerNeedsARegisteredWallet() {
        deployKey("R1", "2026-01-10 10:00:00")

        // Asking with the server flag set needs a registered wallet; this manager was only
        // started, so the call errors with IllegalStateException.
        wrapper.isThereKeyForReservation("R1", true).test().assertError(IllegalStateException::class.java)
    }

    /**
     * Subscribes first, then runs prepare, then idles the main looper, so results posted there
     * reach the test observer before the caller asserts.
     */
    private fun scan(prepare: () -> Unit = {}) = wrapper.startScanning("R1").test().also {
        prepare()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theLockGrantingAccessGivesSuccess() {
        deployKey("R1", "2026-01-10 10:00:00")
        // BLE is turned on before every scan in these tests.
        legic.activateRfInterface(RfInterface.BLE)

        scan().assertValues(OpeningResult.SUCCESS)
    }

    @Test
    fun theLockRefusingOrTheMessageFailingGivesFailure() {
        val file = deployKey("R1", "2026-01-10 10:00:00")
        legic.activateRfInterface(RfInterface.BLE)
        // setLockAnswer is set on the class, not on this instance; with the single byte 7 as the
        // answer the scan gives FAILURE.
        LegicMobileSdkManager.setLockAnswer(byteArrayOf(7))
        scan().assertValues(OpeningResult.FAILURE)

        // The first scan is stopped before the second one starts; with the answer set to 0 the
        // scan still fails, because the key file is deactivated after subscribing and the message
        // to the lock fails.
        wrapper.stopScanning("R1")
        LegicMobileSdkManager.setLockAnswer(byteArrayOf(0))
        scan { legic.deactivateFile(file) }.assertValues(OpeningResult.FAILURE)
    }

    @Test
    fun stopScanningDeactivatesTheReservationsFiles() {
        deployKey("R1", "2026-01-10 10:00:00")
        legic.activateRfInterface(RfInterface.BLE)
        scan()

        // After stopScanning the reservation's file is inactive, so sending an encrypted message
        // over BLE throws LegicMobileSdkException.
        wrapper.stopScanning("R1")

        assertThrows(LegicMobileSdkException::class.java) {
            legic.sendLcMessage(byteArrayOf(0, 1, 1), LcMessageMode.ENCRYPTED_MACED_FILE_KEYS, RfInterface.BLE)
        }
    }
}
