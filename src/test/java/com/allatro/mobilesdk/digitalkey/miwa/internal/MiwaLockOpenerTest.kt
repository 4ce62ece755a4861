/*
 * Drives MiwaLockOpener with the Alv2ServiceStart lock class. The lock's result code is set
 * through a static setter and reset to 0 after each test, because static state outlives the test
 * instance. Schedulers.trampoline() runs the opener's work on the calling thread. open() idles the
 * main looper so that callbacks posted there have run before any assertion.
 */
package com.allatro.mobilesdk.digitalkey.miwa.internal

import android.os.Looper
import com.allatro.mobilesdk.digitalkey.TestLogger
import com.allatro.mobilesdk.digitalkey.UnlockResult
import com.miwa.alv2core.ble.Alv2ServiceStart
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MiwaLockOpenerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val lock = Alv2ServiceStart(context)
    private val logger = TestLogger()
    private val opener = MiwaLockOpener(context, lock, Schedulers.trampoline())

    @After
    fun tearDown() = Alv2ServiceStart.setLockResultCode(0)

    private fun open() = opener.openLock(1234L, logger).test().also {
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun codeZeroUnlocksAndAnyOtherCodeFails() {
        open().assertValue(UnlockResult.UNLOCK_SUCCESS)

        // A nonzero code, here 16, maps to UNLOCK_FAIL as a value, not as an error.
        Alv2ServiceStart.setLockResultCode(16)
        open().assertValue(UnlockResult.UNLOCK_FAIL)
    }

    @Test
    fun onlyAMiwaLockOpenExceptionIsRetried() {
        // A MiwaLockOpenException is let through as one emitted item. Any other throwable ends the
        // stream with that same instance as its error.
        opener.retryFunction(Flowable.just(MiwaLockOpenException(70)), logger).test().assertValueCount(1)

        val other = IllegalStateException("BLE off")
        opener.retryFunction(Flowable.just(other), logger).test().assertError(other)
    }
}
