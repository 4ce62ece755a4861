package com.tornelia.icedroidplus.core.mobilekey.scanning.wrapper

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Decides, from what the phone's Bluetooth and location report, what the key screen shows: the
 * key itself once everything is ready, else the request or message for what is missing.
 */
interface KeyFragmentPresenter {
    fun commands(): Observable<KeyFragmentCommand>
    fun start()
    fun stop()
    fun bleStateIsReady()
    fun bleStateBluetoothNotAvailable()
    fun bleStateLocationPermissionNotGranted()
    fun bleStateBluetoothIsNotEnabled()
    fun bleStateLocationServicesNotEnabled()
    fun bleStateClientError(error: Throwable)
    fun locationPermissionPermanentlyDenied()
    fun locationEnablingDenied()
    fun locationEnablingError()
    fun bluetoothEnablingDenied()
    fun bluetoothPermissionPermanentlyDenied()
    fun bluetoothPermissionsGranted()
}

class BleWrapperPresenterImpl : KeyFragmentPresenter {
    private val commands = PublishSubject.create<KeyFragmentCommand>()

    /**
     * The last readiness state reported, so that a repeated report changes nothing; once the
     * Bluetooth permissions are granted, the state read again is acted on whatever it is.
     */
    private var lastState: KeyFragmentCommand? = null

    override fun commands(): Observable<KeyFragmentCommand> = commands.hide()

    override fun start() {
        lastState = null
        commands.onNext(ShowLoadingAndStartBleStatusListening)
    }

    override fun stop() {
        lastState = null
    }

    private fun state(command: KeyFragmentCommand) {
        if (command != lastState) {
            lastState = command
            commands.onNext(command)
        }
    }

    override fun bleStateIsReady() = state(ShowKeyFragment)
    override fun bleStateBluetoothNotAvailable() = state(ShowBluetoothNotAvailableError)
    override fun bleStateLocationPermissionNotGranted() = state(ShowLocationPermissionRequest)
    override fun bleStateBluetoothIsNotEnabled() = state(ShowBluetoothEnableRequest)
    override fun bleStateLocationServicesNotEnabled() = state(ShowLocationEnableRequest)
    override fun bleStateClientError(error: Throwable) = state(ShowBleStateClientError)

    override fun locationPermissionPermanentlyDenied() = commands.onNext(ShowLocationPermissionPermanentlyDenied)
    override fun locationEnablingDenied() = commands.onNext(ShowLocationEnablingDenied)
    override fun locationEnablingError() = commands.onNext(ShowLocationEnablingError)
    override fun bluetoothEnablingDenied() = commands.onNext(ShowBluetoothEnablingDenied)
    override fun bluetoothPermissionPermanentlyDenied() = commands.onNext(ShowBluetoothDisabledPermanentlyDenied)
    override fun bluetoothPermissionsGranted() {
        lastState = null
    }
}
