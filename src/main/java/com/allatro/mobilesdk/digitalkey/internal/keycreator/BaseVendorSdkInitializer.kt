package com.allatro.mobilesdk.digitalkey.internal.keycreator

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.KeyCreatorApiClient
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.allatro.mobilesdk.digitalkey.internal.persistence.LockSdkDestroyPersister
import io.reactivex.Completable

/**
 * Brings a lock vendor's SDK to the point where it can hold keys: started, registered with the
 * vendor's back end, then whatever the vendor needs after registration. Each step is a hook of
 * the vendor's subclass.
 */
internal abstract class BaseVendorSdkInitializer(
    protected val logger: Logger,
    private val lockSdkDestroyPersister: LockSdkDestroyPersister
) {
    abstract fun getLockType(): AllatroLockType

    abstract fun isSdkStarted(): Boolean

    abstract fun startSdk(): Completable

    abstract fun isRegisteredToBackend(): Boolean

    abstract fun performRegistration(apiClient: KeyCreatorApiClient, appInstall: AllatroAppInstall): Completable

    abstract fun postRegistration(): Completable

    abstract fun performDestroy(): Completable

    /**
     * Starts the SDK unless it runs, registers it unless it is registered (a destroyed SDK always
     * registers again), then runs the post-registration step.
     */
    fun initialize(apiClient: KeyCreatorApiClient, appInstall: AllatroAppInstall): Completable {
        return Completable.defer {
            if (isSdkStarted()) Completable.complete() else startSdk()
        }.andThen(Completable.defer {
            if (isRegisteredToBackend() && !lockSdkDestroyPersister.isDestroyed(getLockType())) {
                logger.info("${getLockType()} SDK is already registered")
                Completable.complete()
            } else {
                performRegistration(apiClient, appInstall)
                    .doOnComplete { lockSdkDestroyPersister.setDestroyed(getLockType(), false) }
            }
        }).andThen(Completable.defer { postRegistration() })
    }

    fun destroy(): Completable {
        return performDestroy()
            .doOnComplete { lockSdkDestroyPersister.setDestroyed(getLockType(), true) }
    }
}
