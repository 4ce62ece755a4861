package com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.UnlockResult
import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.Single
import java.util.concurrent.TimeUnit

/**
 * Opens a lock whose vendor SDK keeps no key wallet: each opening is one vendor call that answers
 * with a code. A failed attempt is tried again for as long as the vendor's retryFunction says so,
 * after retryDelayMs.
 */
abstract class InfiniteLockOpener(
    private val retryDelayMs: Long,
    private val scheduler: Scheduler
) {
    abstract fun startOpening(vendorKey: Long, logger: Logger): Single<Int>

    abstract fun mapUnlockResultFunc(vendorOpeningResult: Int): UnlockResult

    /**
     * Each value it emits starts the opening again; an error or completion ends the retries.
     */
    abstract fun retryFunction(errors: Flowable<Throwable>, logger: Logger): Flowable<Any>

    fun openLock(vendorKey: Long, logger: Logger): Single<UnlockResult> {
        return Single.defer { startOpening(vendorKey, logger) }
            .subscribeOn(scheduler)
            .retryWhen { errors ->
                retryFunction(errors, logger).delay(retryDelayMs, TimeUnit.MILLISECONDS, scheduler)
            }
            .map { mapUnlockResultFunc(it) }
    }
}
