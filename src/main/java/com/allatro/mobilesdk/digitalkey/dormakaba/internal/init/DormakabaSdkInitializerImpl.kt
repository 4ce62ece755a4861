/*
 * Connects DormakabaSdkInitWrapper to BaseVendorSdkInitializer for the DORMAKABA lock type by
 * forwarding start, state queries, BLE activation and destroy to the wrapper. Registration first
 * fetches a token through KeyCreatorApiClient. It then runs the wrapper's start and finish
 * registration steps in order. The schedulers are constructor parameters that default to the
 * Android main thread and the io pool.
 */
package com.allatro.mobilesdk.digitalkey.dormakaba.internal.init

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.KeyCreatorApiClient
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.allatro.mobilesdk.digitalkey.internal.keycreator.BaseVendorSdkInitializer
import com.allatro.mobilesdk.digitalkey.internal.persistence.LockSdkDestroyPersister

import io.reactivex.Completable
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

internal class DormakabaSdkInitializerImpl(
    private val sdkInitWrapper: DormakabaSdkInitWrapper,
    logger: Logger,
    lockSdkDestroyPersister: LockSdkDestroyPersister,
    private val mainThreadScheduler: Scheduler = AndroidSchedulers.mainThread(),
    private val ioScheduler: Scheduler = Schedulers.io()
) : BaseVendorSdkInitializer(logger, lockSdkDestroyPersister) {
    override fun getLockType(): AllatroLockType {
        return AllatroLockType.DORMAKABA
    }

    override fun isSdkStarted(): Boolean {
        return sdkInitWrapper.isSdkStarted()
    }

    /**
     * The start callable runs on mainThreadScheduler, and everything after it, including the BLE
     * support check, continues on ioScheduler; if starting throws, the BLE check is never
     * subscribed.
     */
    override fun startSdk(): Completable {
        return sdkInitWrapper
            .startSdk()
            .subscribeOn(mainThreadScheduler)
            .observeOn(ioScheduler)
            .andThen(sdkInitWrapper.checkIfBleIsSupported())
    }

    override fun isRegisteredToBackend(): Boolean {
        return sdkInitWrapper.isRegisteredToBackend()
    }

    /**
     * The token is fetched once and passed to finishRegistration; andThen subscribes to
     * finishRegistration only after startRegistration completes, and an error at any step skips
     * the remaining steps. Calling finishRegistration(token) while building the chain does nothing
     * yet because its body is deferred.
     */
    override fun performRegistration(apiClient: KeyCreatorApiClient, appInstall: AllatroAppInstall): Completable {
        return apiClient.getDormakabaToken(appInstall)
            .doOnSuccess { token: String -> logger.info("Dormakaba SDK token is fetched from Example Cloud") }
            .flatMapCompletable { token: String ->
                sdkInitWrapper.startRegistration(appInstall)
                    .doOnComplete { logger.info("Dormakaba SDK registration is started") }
                    .andThen(sdkInitWrapper.finishRegistration(token))
                    .doOnComplete { logger.info("Dormakaba SDK is registered") }
            }
    }

    /**
     * After registration, only BLE activation is run; it does nothing when BLE is unsupported or
     * already active.
     */
    override fun postRegistration(): Completable {
        return sdkInitWrapper.activateBleInterface()
    }

    override fun performDestroy(): Completable {
        return sdkInitWrapper.destroy()
    }
}
