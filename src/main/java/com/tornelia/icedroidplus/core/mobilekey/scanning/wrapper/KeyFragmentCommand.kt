/*
 * The commands are thirteen stateless singletons of one sealed class. A when over
 * KeyFragmentCommand can therefore list every case. Equality is identity, which the presenter uses
 * to drop a readiness state reported twice in a row.
 */
package com.tornelia.icedroidplus.core.mobilekey.scanning.wrapper

/**
 * What the key screen's wrapper is told to show or ask for next.
 */
sealed class KeyFragmentCommand

/**
 * Sent on each start, before any Bluetooth or location state is known.
 */
object ShowLoadingAndStartBleStatusListening : KeyFragmentCommand()
object ShowKeyFragment : KeyFragmentCommand()
object ShowLocationPermissionRequest : KeyFragmentCommand()
object ShowLocationPermissionDenied : KeyFragmentCommand()
object ShowLocationPermissionPermanentlyDenied : KeyFragmentCommand()
object ShowLocationEnableRequest : KeyFragmentCommand()
object ShowLocationEnablingDenied : KeyFragmentCommand()
object ShowLocationEnablingError : KeyFragmentCommand()
object ShowBluetoothEnableRequest : KeyFragmentCommand()
object ShowBluetoothEnablingDenied : KeyFragmentCommand()
object ShowBluetoothDisabledPermanentlyDenied : KeyFragmentCommand()
object ShowBluetoothNotAvailableError : KeyFragmentCommand()
object ShowBleStateClientError : KeyFragmentCommand()
