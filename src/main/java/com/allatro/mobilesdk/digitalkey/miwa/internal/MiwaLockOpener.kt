/*
 * Opens MIWA locks through the vendor SDK as an InfiniteLockOpener: startOpening asks the SDK to
 * start authentication for a key and waits for a notify broadcast, whose auth_result integer
 * becomes the outcome. mapUnlockResultFunc turns that integer into an UnlockResult, retryFunction
 * decides which errors are passed on as retry signals, and logErrorResult writes a readable cause
 * for failure codes. Each subscription to startOpening sends a fresh auth request.
 */
package com.allatro.mobilesdk.digitalkey.miwa.internal

import android.content.Context
import android.content.Intent
import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.UnlockResult
import com.allatro.mobilesdk.digitalkey.internal.RxBroadcastReceiver
import com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet.InfiniteLockOpener
import com.miwa.alv2core.ble.Alv2ServiceStart
import io.reactivex.Flowable
import io.reactivex.ObservableEmitter
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class MiwaLockOpener(
    private val context: Context,
    private val miwaSdk: Alv2ServiceStart,
    ioScheduler: Scheduler = Schedulers.io(),
) : InfiniteLockOpener(0, ioScheduler) {

    companion object {
        /**
         * These three values are passed to startAuth as the timeout and the two RSSI thresholds,
         * in the order used below.
         */
        private const val OPENING_TIMEOUT = 3_000
        private const val RDFL_RSSI = -65
        private const val ALV2_RSSI = -70
    }

    /**
     * Emits a single result and completes, so firstOrError downstream always gets exactly one
     * value; an intent without auth_result yields 255.
     */
    private val handleAuthResult:
            (emitter: ObservableEmitter<Int>, intent: Intent) -> Unit = { emitter, intent ->
        val authResult = intent.getIntExtra("auth_result", 255)
        emitter.onNext(authResult)
        emitter.onComplete()
    }

    /**
     * Only 0 counts as success; for example 255 from a missing extra, or any error code, maps to
     * UNLOCK_FAIL.
     */
    override fun mapUnlockResultFunc(vendorOpeningResult: Int): UnlockResult {
        return when (vendorOpeningResult) {
            0 -> UnlockResult.UNLOCK_SUCCESS
            else -> UnlockResult.UNLOCK_FAIL
        }
    }

    override fun startOpening(vendorKey: Long, logger: Logger): Single<Int> {
        return RxBroadcastReceiver.from(context, "com.miwa.miwasppservice.action_notify", handleAuthResult)
            .doOnSubscribe {
                // Runs on every subscription, so each resubscription issues a new authentication
                // request with the same key and limits.
                miwaSdk.startAuth(
                    vendorKey,
                    ALV2_RSSI,
                    RDFL_RSSI,
                    OPENING_TIMEOUT
                )
            }
            .firstOrError()
            .doOnError {
                // The error is cast to MiwaLockOpenException to read its code for logging.
                logErrorResult((it as MiwaLockOpenException).errorCode, logger)
            }
    }

    /**
     * Each MiwaLockOpenException becomes a plain item on the returned stream, while any other
     * throwable is re-emitted as an error.
     */
    override fun retryFunction(errors: Flowable<Throwable>, logger: Logger): Flowable<Any> {
        return errors
            .flatMap {
                when (it) {
                    is MiwaLockOpenException -> Flowable.just(Any())
                    else -> Flowable.error(it)
                }
            }
    }

    private fun logErrorResult(errorCode: Int, logger: Logger) {
        // Known codes map to fixed text; an unknown code such as 2 is logged as its number.
        logger.error("MIWA lock opening error, cause: " + when (errorCode) {
            1 -> "Card read error"
            3 -> "LRC error"
            4 -> "Timeout"
            5 -> "Mismatch hotel code"
            6 -> "Card type error"
            7 -> "Battery end detected"
            8 -> "Serial No. encoding error"
            9 -> "Log encoding error"
            11 -> "Deadbolt in use"
            12 -> "MLO"
            13 -> "HLO"
            14 -> "Card media error"
            15 -> "Shutout condition"
            16 -> "Mismatch room No."
            17 -> "Mismatch room range"
            18 -> "Mismatch Non Guest door flag"
            19 -> "Out of time range"
            20 -> "Out of day"
            21, 26 -> "Invalid time range"
            22 -> "Inactive card"
            24 -> "Invalid common data usage"
            27 -> "DS card error"
            32 -> "SMS out of date range"
            33 -> "SMS out of time range"
            34 -> "SMS out of day of week"
            35 -> "SMS invalid access right"
            42 -> "Sequence error (MS,SMS,EM,HLO,MLO,CL,DS,DTU)"
            43 -> "Invalid card data (date)"
            45 -> "Invalid card data (Room No.)"
            49 -> "Invalid card data (Free command)"
            51 -> "Sequence error (GU*,MT*,ST*,GM*,OS*,PS)"
            52 -> "Mismatch special door flag"
            53 -> "SMS out of room range"
            54 -> "Inactive card (Other parameter)"
            55 -> "Unexpected wakeup"
            56 -> "RTC error"
            57 -> "System Reset"
            58 -> "RTC FOS flag ON"
            59 -> "Log encoding are overflow"
            60 -> "Room type error"
            65 -> "Override error"
            66 -> "Battery near end"
            67 -> "Door ajar on"
            68 -> "Door ajar off"
            69 -> "Door ajar error"
            70 -> "BLE send error"
            71 -> "BLE receive error"
            72 -> "BLE notify error"
            160 -> "Mismatch verify"
            248 -> "No authorization for BLE / Location"
            249 -> "Time out"
            250 -> "Receive advertise from wrong room"
            251 -> "Inside process error"
            252 -> "Cancel by user"
            254 -> "Other error"
            255 -> "BLE communication error"
            else -> "$errorCode"
        })
    }
}
