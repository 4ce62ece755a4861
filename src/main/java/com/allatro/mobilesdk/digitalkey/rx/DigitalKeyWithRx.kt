package com.allatro.mobilesdk.digitalkey.rx

import com.allatro.mobilesdk.digitalkey.UnlockResult
import io.reactivex.Observable

/**
 * The digital key of one reservation, ready to open its lock.
 */
interface DigitalKeyWithRx {
    /**
     * Scans for the lock and emits the result of each opening until disposed.
     */
    fun startScanning(): Observable<UnlockResult>

    fun stopScanning()
}
