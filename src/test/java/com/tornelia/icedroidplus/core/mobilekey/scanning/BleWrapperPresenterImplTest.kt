/*
 * Checks that BleWrapperPresenterImpl turns BLE state callbacks into commands on its commands
 * stream, seen through an RxJava test observer. The callbacks are fed in one sequence, and the
 * commands are compared in order. The presenter is then stopped and started again to count what
 * follows. A repeated state does not always emit a second command.
 */
package com.tornelia.icedroidplus.core.mobilekey.scanning

import com.tornelia.icedroidplus.core.mobilekey.scanning.wrapper.BleWrapperPresenterImpl
import com.tornelia.icedroidplus.core.mobilekey.scanning.wrapper.ShowBleStateClientError
import com.tornelia.icedroidplus.core.mobilekey.scanning.wrapper.ShowBluetoothDisabledPermanentlyDenied
import com.tornelia.icedroidplus.core.mobilekey.scanning.wrapper.ShowBluetoothEnableRequest
import com.tornelia.icedroidplus.core.mobilekey.scanning.wrapper.ShowBluetoothEnablingDenied
import com.tornelia.icedroidplus.core.mobilekey.scanning.wrapper.ShowBluetoothNotAvailableError
import com.tornelia.icedroidplus.core.mobilekey.scanning.wrapper.ShowKeyFragment
import com.tornelia.icedroidplus.core.mobilekey.scanning.wrapper.ShowLoadingAndStartBleStatusListening
import com.tornelia.icedroidplus.core.mobilekey.scanning.wrapper.ShowLocationEnableRequest
import com.tornelia.icedroidplus.core.mobilekey.scanning.wrapper.ShowLocationEnablingDenied
import com.tornelia.icedroidplus.core.mobilekey.scanning.wrapper.ShowLocationEnablingError
import com.tornelia.icedroidplus.core.mobilekey.scanning.wrapper.ShowLocationPermissionPermanentlyDenied
import com.tornelia.icedroidplus.core.mobilekey.scanning.wrapper.ShowLocationPermissionRequest
import org.junit.Test

class BleWrapperPresenterImplTest {

    @Test
    fun eachBleStateLeadsToItsRequestOrMessage() {
        val presenter = BleWrapperPresenterImpl()
        // The observer subscribes before start, so the first command,
        // ShowLoadingAndStartBleStatusListening, is recorded.
        val commands = presenter.commands().test()

        presenter.start()
        presenter.bleStateLocationPermissionNotGranted()
        presenter.locationPermissionPermanentlyDenied()
        presenter.bleStateBluetoothIsNotEnabled()
        presenter.bluetoothEnablingDenied()
        presenter.bluetoothPermissionPermanentlyDenied()
        presenter.bleStateLocationServicesNotEnabled()
        presenter.locationEnablingDenied()
        presenter.locationEnablingError()
        presenter.bleStateBluetoothNotAvailable()
        // This second not-available call in a row adds nothing: the expected list has
        // ShowBluetoothNotAvailableError only once.
        presenter.bleStateBluetoothNotAvailable()
        presenter.bleStateClientError(IllegalStateException())
        // These four calls, from this one to the last bleStateIsReady, yield only two
        // ShowKeyFragment commands. Sixteen calls in all give thirteen commands.
        presenter.bleStateIsReady()
        presenter.bleStateIsReady()
        presenter.bluetoothPermissionsGranted()
        presenter.bleStateIsReady()

        commands.assertValues(
            ShowLoadingAndStartBleStatusListening, ShowLocationPermissionRequest, ShowLocationPermissionPermanentlyDenied,
            ShowBluetoothEnableRequest, ShowBluetoothEnablingDenied, ShowBluetoothDisabledPermanentlyDenied,
            ShowLocationEnableRequest, ShowLocationEnablingDenied, ShowLocationEnablingError,
            ShowBluetoothNotAvailableError, ShowBleStateClientError, ShowKeyFragment, ShowKeyFragment
        )

        presenter.stop()
        presenter.start()
        presenter.bleStateBluetoothNotAvailable()
        // 13 plus 2: after stop, the restart and the state after it each add one command to the
        // same observer.
        commands.assertValueCount(15)
    }
}
