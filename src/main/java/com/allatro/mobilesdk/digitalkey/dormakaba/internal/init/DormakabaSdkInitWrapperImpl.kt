/*
 * Wraps a LegicMobileSdkManager so that starting it, registering with its backend, setting up BLE
 * and unregistering can be chained as RxJava Completables. Steps that finish through a callback
 * attach a RegistrationListener subclass that overrides only the event it waits for. That listener
 * turns the event's status into completion or a DormakabaSdkError and is detached afterwards.
 * Settings supply the wallet credentials and server URL for start, and the wallet id that prefixes
 * the registration id. Registration has two steps: startRegistration must complete before
 * finishRegistration sends the token.
 */
package com.allatro.mobilesdk.digitalkey.dormakaba.internal.init

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.DormakabaSdkError
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.DormakabaSdkWrapper
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.DormakabaSdkWrapperImpl
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.DormakabaSettings
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.persistence.DormakabaBlacklistKeyManager
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.legic.mobile.sdk.api.LegicMobileSdkManager
import com.legic.mobile.sdk.api.listener.LegicMobileSdkRegistrationEventListener
import com.legic.mobile.sdk.api.types.LcConfirmationMethod
import com.legic.mobile.sdk.api.types.LegicMobileSdkStatus
import com.legic.mobile.sdk.api.types.RfInterface

import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.subjects.CompletableSubject

internal class DormakabaSdkInitWrapperImpl(
    private val dormakabaBlacklistKeyManager: DormakabaBlacklistKeyManager,
    private val sdk: LegicMobileSdkManager,
    private val settings: DormakabaSettings,
    private val logger: Logger
) : DormakabaSdkInitWrapper {
    override fun isSdkStarted(): Boolean {
        return sdk.isStarted
    }

    override fun isRegisteredToBackend(): Boolean {
        return sdk.isRegisteredToBackend
    }

    override fun getSdkWrapper(): DormakabaSdkWrapper {
        return DormakabaSdkWrapperImpl(dormakabaBlacklistKeyManager, sdk, logger)
    }

    override fun startSdk(): Completable {
        // fromCallable runs at subscription time, not when the Completable is built, so the
        // isStarted check reflects the SDK state at that moment and an already started SDK is
        // never started again.
        return Completable.fromCallable {
            if (!sdk.isStarted) {
                logger.info("Dormakaba SDK is not started - starting")
                sdk.start(
                    settings.walletId,
                    settings.walletUserName,
                    settings.walletPassword,
                    settings.serverUrl
                )
            } else {
                logger.info("Dormakaba SDK is already started")
            }
        }
    }

    override fun startRegistration(appInstall: AllatroAppInstall): Completable {
        // defer builds a new subject and listener for each subscription, so every subscriber gets
        // its own result and initiateRegistration only runs once something subscribes.
        return Completable.defer {
            // A CompletableSubject keeps its terminal event, so a result reported before the
            // subscriber attaches to the subject below, even during initiateRegistration itself,
            // is still delivered.
            val subject = CompletableSubject.create()
            val registrationListener: LegicMobileSdkRegistrationEventListener =
                object : RegistrationListener(logger) {
                    override fun backendRegistrationStartDoneEvent(sdkStatus: LegicMobileSdkStatus) {
                        if (sdkStatus.isSuccess) {
                            subject.onComplete()
                        } else {
                            subject.onError(
                                DormakabaSdkError(
                                    "Dormakaba registration start failed",
                                    sdkStatus
                                )
                            )
                        }
                    }
                }
            // The listener is attached before registration is initiated so the done event cannot
            // arrive with nobody listening.
            sdk.registerForRegistrationEvents(registrationListener)
            try {
                // The registration id joins the wallet id and the install id with a dash, e.g.
                // wallet "w1" and install "42" give "w1-42"; only the BLE interface is requested,
                // with no confirmation method.
                sdk.initiateRegistration(
                    settings.walletId + "-" + appInstall.appInstallId,
                    listOf(RfInterface.BLE),
                    LcConfirmationMethod.NONE
                )
            } catch (exception: Exception) {
                // The doFinally below is never reached when initiateRegistration throws, so the
                // listener is removed here; rethrowing lets defer emit the error downstream.
                sdk.unregisterForRegistrationEvents(registrationListener)
                throw exception
            }
            // doFinally detaches the listener on completion, on error and on dispose alike.
            subject
                .doFinally { sdk.unregisterForRegistrationEvents(registrationListener) }
        }
    }

    override fun finishRegistration(token: String): Completable {
        // Same pattern as startRegistration: the listener is attached before register(token) is
        // called and detached once a result arrives, the subscriber disposes or register throws.
        return Completable.defer {
            val subject = CompletableSubject.create()
            val registrationListener: LegicMobileSdkRegistrationEventListener =
                object : RegistrationListener(logger) {
                    override fun backendRegistrationFinishedDoneEvent(sdkStatus: LegicMobileSdkStatus) {
                        if (sdkStatus.isSuccess) {
                            subject.onComplete()
                        } else {
                            subject.onError(
                                DormakabaSdkError(
                                    "Dormakaba registration finish failed",
                                    sdkStatus
                                )
                            )
                        }
                    }
                }
            sdk.registerForRegistrationEvents(registrationListener)
            try {
                sdk.register(token)
            } catch (exception: Exception) {
                sdk.unregisterForRegistrationEvents(registrationListener)
                throw exception
            }
            subject
                .doFinally { sdk.unregisterForRegistrationEvents(registrationListener) }
        }
    }

    override fun activateBleInterface(): Completable {
        return Completable.fromAction {
            // An unsupported or already active BLE interface is left alone and the Completable
            // still completes; unsupported BLE is reported by checkIfBleIsSupported.
            if (sdk.isRfInterfaceSupported(RfInterface.BLE) && !sdk.isRfInterfaceActive(RfInterface.BLE)) {
                sdk.activateRfInterface(RfInterface.BLE)
            }
        }
    }

    override fun checkIfBleIsSupported(): Completable {
        return Completable.fromAction {
            // The addressing mode is set before the support check, so it is applied even when the
            // check then fails; the thrown IllegalStateException becomes onError through
            // fromAction.
            sdk.setLcProjectAddressingMode(true)
            if (!sdk.isRfInterfaceSupported(RfInterface.BLE)) {
                throw IllegalStateException("Dormakaba discovered that BLE is not supported")
            }
        }
    }

    override fun destroy(): Completable {
        // Completable.create hands the emitter straight to the listener, so no subject is needed;
        // unregister runs when subscribed, not when built.
        return Completable.create { emitter: CompletableEmitter ->
            val unregisterListener: LegicMobileSdkRegistrationEventListener =
                object : RegistrationListener(logger) {
                    override fun backendUnregisterDoneEvent(sdkStatus: LegicMobileSdkStatus) {
                        // The listener removes itself before emitting, so it is already detached
                        // when downstream code runs after the result.
                        sdk.unregisterForRegistrationEvents(this)
                        if (sdkStatus.isSuccess) {
                            emitter.onComplete()
                        } else {
                            emitter.onError(
                                DormakabaSdkError(
                                    "Dormakaba unregister failed",
                                    sdkStatus
                                )
                            )
                        }
                    }
                }
            sdk.registerForRegistrationEvents(unregisterListener)
            // Detached too when the subscriber disposes or unregister throws.
            emitter.setCancellable { sdk.unregisterForRegistrationEvents(unregisterListener) }
            sdk.unregister()
        }
    }

    /**
     * Logs and ignores all three registration events; each subclass above overrides just the event
     * it awaits, so other events arriving during that operation are only logged.
     */
    private open class RegistrationListener(
        private val logger: Logger
    ) : LegicMobileSdkRegistrationEventListener {
        override fun backendUnregisterDoneEvent(sdkStatus: LegicMobileSdkStatus) {
            logger.info("[IGNORED] Dormakaba ignored backendUnregisterDoneEvent event")
        }

        override fun backendRegistrationFinishedDoneEvent(sdkStatus: LegicMobileSdkStatus) {
            logger.info("[IGNORED] Dormakaba ignored backendRegistrationFinishedDoneEvent event")
        }

        override fun backendRegistrationStartDoneEvent(sdkStatus: LegicMobileSdkStatus) {
            logger.info("[IGNORED] Dormakaba ignored backendRegistrationStartDoneEvent event")
        }
    }
}
