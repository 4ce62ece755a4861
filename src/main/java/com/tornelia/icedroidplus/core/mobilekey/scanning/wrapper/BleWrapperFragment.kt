/*
 * Runs the Bluetooth key screen: a presenter emits commands that this fragment turns into
 * permission prompts, system enable dialogs and child screens, and every outcome (permission
 * results, activity results, Bluetooth client state) is reported back to that same presenter.
 * Commands are subscribed once in onCreate and handled on the main thread, while presenter.start
 * and presenter.stop follow onStart and onStop. Child screens go into two containers, an inner one
 * for message screens and a fullscreen one for loading, key and client error screens; each show
 * call fills one, blanks the other and swaps their visibility. All subscriptions share one
 * CompositeDisposable that is cleared in onDestroy.
 */
package com.tornelia.icedroidplus.core.mobilekey.scanning.wrapper

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.global.location.IceLocationManager
import com.tornelia.icedroidplus.core.mobilekey.scanning.content.DigitalKeyFragment
import com.tornelia.icedroidplus.core.mobilekey.scanning.wrapper.BleMessageFragment.Companion.Icon.BLUETOOTH
import com.tornelia.icedroidplus.core.mobilekey.scanning.wrapper.BleMessageFragment.Companion.Icon.ERROR
import com.tornelia.icedroidplus.core.mobilekey.scanning.wrapper.BleMessageFragment.Companion.Icon.LOCATION
import com.tornelia.icedroidplus.core.utility.OnBackPressable
import com.polidea.rxandroidble2.RxBleClient

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

import timber.log.Timber

class BleWrapperFragment : Fragment(), OnBackPressable {

    /**
     * Lazy, so requireContext is not called before the fragment is attached; the client is first
     * built by the state listener or by the Bluetooth permission callback.
     */
    private val rxBleClient: RxBleClient by lazy { RxBleClient.create(requireContext()) }

    /**
     * Sole source of commands for processCommand and sole receiver of every user and system
     * outcome reported here.
     */
    private val presenter: KeyFragmentPresenter = BleWrapperPresenterImpl()

    /**
     * Holds the command subscription and every state subscription started by startListenBleState;
     * none of them is removed before onDestroy.
     */
    private val compositeSubscription = CompositeDisposable()

    /**
     * Blocks a second enable dialog while one is open; it is set just before launching and reset
     * when the result for REQUEST_ENABLE_BLUETOOTH_RETURN_CODE arrives.
     */
    private var bluetoothEnableDialogWasShown = false

    /**
     * Registered as a field initializer because launchers must exist before the fragment is
     * started. A refusal is reported as permanently denied, and a grant sends nothing to the
     * presenter.
     */
    private val permissionRequestLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (!isGranted) presenter.locationPermissionPermanentlyDenied()
    }

    /**
     * Any denied entry in the result counts as permanently denied. If everything is granted, the
     * current client state is read again and mapped the same way as in startListenBleState, so the
     * presenter gets a state without waiting for a change. A cancelled request (an empty result)
     * grants nothing and changes nothing.
     */
    private val requestBluetoothPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            val permanentlyDenied = result.filterValues { !it }

            if (permanentlyDenied.isNotEmpty()) {
                presenter.bluetoothPermissionPermanentlyDenied()
            } else if (result.isNotEmpty()) {
                presenter.bluetoothPermissionsGranted()
                // Example: when everything is granted and Bluetooth is off, the state is
                // BLUETOOTH_NOT_ENABLED, so bleStateBluetoothIsNotEnabled is called at once.
                when (rxBleClient.state) {
                    RxBleClient.State.BLUETOOTH_NOT_AVAILABLE -> presenter.bleStateBluetoothNotAvailable()
                    RxBleClient.State.LOCATION_PERMISSION_NOT_GRANTED -> presenter.bleStateLocationPermissionNotGranted()
                    RxBleClient.State.BLUETOOTH_NOT_ENABLED -> presenter.bleStateBluetoothIsNotEnabled()
                    RxBleClient.State.LOCATION_SERVICES_NOT_ENABLED -> presenter.bleStateLocationServicesNotEnabled()
                    else -> presenter.bleStateIsReady()
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Subscribed in onCreate rather than onStart, so commands emitted while the fragment is
        // stopped are still handled. An error is only logged and ends the stream, so no later
        // commands are handled.
        presenter.commands()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { command -> processCommand(command) },
                { throwable -> Timber.e(throwable, "Error during command processing") }
            ).addTo(compositeSubscription)
    }

    /**
     * The layout must provide toolbar, innerFragmentRoot and fullscreenFragmentRoot, which later
     * lookups depend on.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_ble_wrapper, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? AppCompatActivity)?.apply {
            // The toolbar lookup is nullable here, so a layout without it only skips the action
            // bar setup.
            requireView().findViewById<Toolbar?>(R.id.toolbar)?.let { setSupportActionBar(it) }
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowTitleEnabled(false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear disposes the command and state subscriptions, so nothing calls back into the
        // presenter after destruction.
        compositeSubscription.clear()
    }

    override fun onStart() {
        super.onStart()
        // The presenter is started and stopped with the fragment's visible lifetime, while
        // commands keep flowing between these calls.
        presenter.start()
    }

    override fun onStop() {
        super.onStop()
        presenter.stop()
    }

    /**
     * Returns true only when the fullscreen child implements OnBackPressable and consumes the
     * press; inner message screens never get the back press from here, and false leaves it to the
     * caller.
     */
    override fun onBackPressed() =
        (childFragmentManager.findFragmentByTag(FULLSCREEN_FRAGMENT_TAG) as? OnBackPressable)
            ?.onBackPressed() == true

    /**
     * Message commands go to the inner container through showMessage, while loading, key and
     * client error screens go to the fullscreen container.
     */
    private fun processCommand(command: KeyFragmentCommand) {
        when (command) {
            ShowLocationPermissionRequest -> requestFineLocationPermission()
            ShowLocationEnableRequest -> requestEnableLocationService()
            ShowBluetoothEnableRequest -> requestEnableBluetooth()
            ShowLocationPermissionPermanentlyDenied -> showMessage(
                title = getString(R.string.key_location_permission_permanently_denied_title),
                icon = LOCATION,
                message = getString(R.string.key_location_permission_permanently_denied_message),
                buttonTitle = getString(R.string.key_location_permission_permanently_denied_button),
                buttonCallback = { openAppSettings() }
            )
            ShowLocationPermissionDenied -> showMessage(
                title = getString(R.string.key_location_permission_denied_title),
                icon = LOCATION,
                message = getString(R.string.key_location_permission_denied_message),
                buttonTitle = getString(R.string.key_location_permission_denied_button),
                buttonCallback = { requestFineLocationPermission() },
            )
            ShowLocationEnablingDenied -> showMessage(
                title = getString(R.string.key_location_enabling_denied_title),
                icon = LOCATION,
                message = getString(R.string.key_location_enabling_denied_message),
                buttonTitle = getString(R.string.key_location_enabling_denied_button),
                buttonCallback = { requestEnableLocationService() },
            )
            ShowLocationEnablingError -> showMessage(
                title = getString(R.string.key_location_permission_permanently_denied_title),
                icon = LOCATION,
                message = getString(R.string.key_location_permission_permanently_denied_message),
                buttonTitle = getString(R.string.key_location_permission_permanently_denied_button),
                buttonCallback = { openAppSettings() }
            )
            ShowBluetoothEnablingDenied -> showMessage(
                title = getString(R.string.key_bluetooth_enabling_denied_title),
                icon = BLUETOOTH,
                message = getString(R.string.key_bluetooth_enabling_denied_message),
                buttonTitle = getString(R.string.key_bluetooth_enabling_denied_button),
                buttonCallback = { requestEnableBluetooth() },
            )
            ShowBluetoothDisabledPermanentlyDenied -> showMessage(
                title = getString(R.string.key_bluetooth_permission_permanently_denied_title),
                icon = LOCATION,
                message = getString(R.string.key_bluetooth_permission_permanently_denied_message),
                buttonTitle = getString(R.string.key_location_permission_permanently_denied_button),
                buttonCallback = { openAppSettings() }
            )
            // The state listener starts before the loading screen appears; startWith makes the
            // current state reach the presenter right away instead of waiting for a change.
            ShowLoadingAndStartBleStatusListening -> {
                startListenBleState()
                showFullscreenFragment(BleLoadingFragment())
            }
            ShowKeyFragment -> requestForDigitalKey()
            // No button is passed, so the message shows with a null button title and a no-op
            // callback.
            ShowBluetoothNotAvailableError -> showMessage(
                title = getString(R.string.key_bluetooth_not_available_error_title),
                icon = BLUETOOTH,
                message = getString(R.string.key_bluetooth_not_available_error_message),
            )
            // Unlike the other messages, this one uses the fullscreen container, so it also gets
            // back presses through onBackPressed.
            ShowBleStateClientError -> showFullscreenFragment(
                BleMessageFragment.create(
                    title = getString(R.string.key_ble_state_client_error_title),
                    icon = ERROR,
                    message = getString(R.string.key_ble_state_client_error_message),
                )
            )
        }
    }

    /**
     * buttonTitle defaults to null and buttonCallback to a no-op, for messages that offer no
     * action.
     */
    private fun showMessage(
        title: String,
        icon: BleMessageFragment.Companion.Icon,
        message: String,
        buttonTitle: String? = null,
        buttonCallback: () -> Unit = {},
    ) {
        showInnerFragment(
            BleMessageFragment.create(
                title = title,
                icon = icon,
                message = message,
                buttonTitle = buttonTitle,
                buttonCallback = buttonCallback,
            )
        )
    }

    /**
     * Opens this app's details page in system settings, where the user can grant a permission that
     * the system no longer prompts for; FLAG_ACTIVITY_NEW_TASK starts it as a separate task.
     */
    private fun openAppSettings() {
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + requireActivity().packageName)).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }.also { requireActivity().startActivity(it) }
    }

    private fun showFullscreenFragment(fragment: Fragment) {
        setLightStatusBarStyle()
        // Putting an empty Fragment into the other container removes whatever screen it held.
        // commitAllowingStateLoss lets commands that arrive after the state is saved still commit,
        // though such a transaction is not restored later.
        childFragmentManager.beginTransaction()
            .replace(R.id.innerFragmentRoot, Fragment())
            .replace(R.id.fullscreenFragmentRoot, fragment, FULLSCREEN_FRAGMENT_TAG)
            .commitAllowingStateLoss()

        // Visibility changes at once, while the commit itself runs asynchronously.
        requireView().findViewById<FrameLayout>(R.id.innerFragmentRoot).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.fullscreenFragmentRoot).visibility = View.VISIBLE
    }

    private fun showInnerFragment(fragment: Fragment) {
        setLightStatusBarStyle()
        childFragmentManager.beginTransaction()
            .replace(R.id.fullscreenFragmentRoot, Fragment())
            .replace(R.id.innerFragmentRoot, fragment)
            .commitAllowingStateLoss()

        requireView().findViewById<FrameLayout>(R.id.innerFragmentRoot).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(R.id.fullscreenFragmentRoot).visibility = View.GONE
    }

    /**
     * Example: on API 21–22 the status bar gets the lollipop_status_bar_background color, while on
     * API 23+ that color is replaced by transparent and the light status bar flag makes the system
     * icons dark.
     */
    @Suppress("DEPRECATION")
    private fun setLightStatusBarStyle() {
        (activity as? AppCompatActivity)?.apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.statusBarColor = ContextCompat.getColor(this, R.color.lollipop_status_bar_background)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.statusBarColor = Color.TRANSPARENT
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
            supportActionBar?.setDisplayShowTitleEnabled(false)
            // The navigation icon is tinted black and the toolbar made transparent, so both stay
            // readable over the light screens.
            requireView().findViewById<Toolbar>(R.id.toolbar).navigationIcon
                ?.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_ATOP)
            requireView().findViewById<Toolbar>(R.id.toolbar).background = ColorDrawable(Color.TRANSPARENT)
        }
    }

    /**
     * Each state is mapped to one presenter call; for example, BLUETOOTH_NOT_AVAILABLE calls
     * bleStateBluetoothNotAvailable, and any state not listed, such as READY, calls
     * bleStateIsReady.
     */
    private fun startListenBleState() {
        rxBleClient.observeStateChanges()
            .startWith(rxBleClient.state)
            .subscribe(
                {
                    Timber.d("New rxBleClient workStatus: $it")
                    when (it) {
                        RxBleClient.State.BLUETOOTH_NOT_AVAILABLE -> presenter.bleStateBluetoothNotAvailable()
                        RxBleClient.State.LOCATION_PERMISSION_NOT_GRANTED -> presenter.bleStateLocationPermissionNotGranted()
                        RxBleClient.State.BLUETOOTH_NOT_ENABLED -> presenter.bleStateBluetoothIsNotEnabled()
                        RxBleClient.State.LOCATION_SERVICES_NOT_ENABLED -> presenter.bleStateLocationServicesNotEnabled()
                        else -> presenter.bleStateIsReady()
                    }
                },
                {
                    // After an error the Rx stream ends, so no further state changes arrive until
                    // a new ShowLoadingAndStartBleStatusListening command starts another listener.
                    Timber.e(it, "Error during listening for rxBleClient workStatus")
                    presenter.bleStateClientError(it)
                }
            )
            .addTo(compositeSubscription)
    }

    /**
     * Does nothing when the permission is already granted. When the system says a rationale should
     * be shown, the presenter is told it is permanently denied instead of prompting again, and
     * otherwise the system prompt is launched and its answer handled by permissionRequestLauncher.
     */
    private fun requestFineLocationPermission() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                presenter.locationPermissionPermanentlyDenied()
            } else {
                permissionRequestLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }
    }

    /**
     * On API 31+, when BLUETOOTH_CONNECT is granted this goes straight to the enable dialog.
     * Otherwise it either reports a permanent denial or requests SCAN and CONNECT together, and
     * requestBluetoothPermissions handles the answer.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    private fun requestBluetoothConnectPermissionIfNeeded() {
        val hasPermission =
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
        if (!hasPermission) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)) {
                presenter.bluetoothPermissionPermanentlyDenied()
            } else {
                requestBluetoothPermissions.launch(
                    arrayOf(
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                    )
                )
            }
        } else {
            askForBluetoothIntent()
        }
    }

    /**
     * The answer arrives in onActivityResult under REQUEST_ENABLE_BLUETOOTH_RETURN_CODE.
     */
    private fun askForBluetoothIntent() {
        if (!bluetoothEnableDialogWasShown) {
            bluetoothEnableDialogWasShown = true
            startActivityForResult(
                android.content.Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                REQUEST_ENABLE_BLUETOOTH_RETURN_CODE
            )
        }
    }

    /**
     * BLUETOOTH_CONNECT is a runtime permission only from API 31, so older versions show the
     * enable dialog directly.
     */
    private fun requestEnableBluetooth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestBluetoothConnectPermissionIfNeeded()
        } else {
            askForBluetoothIntent()
        }
    }

    private fun requestEnableLocationService() {
        IceLocationManager.getInstance()
        // The request runs against the host activity with REQUEST_CHECK_LOCATION_SETTINGS; only
        // failures reach this callback, and they are reported as locationEnablingError.
        IceLocationManager.requestEnableLocationService(
            requireActivity(), REQUEST_CHECK_LOCATION_SETTINGS,
            object : IceLocationManager.LocationSettingsCallback {
                override fun locationEnablingError(e: Throwable) {
                    presenter.locationEnablingError()
                }
            }
        )
    }

    /**
     * Uses the same permission branches as requestBluetoothConnectPermissionIfNeeded, but a
     * granted permission opens DigitalKeyFragment fullscreen. When the permission is requested
     * instead, the grant callback re-reads the client state rather than opening the key.
     */
    private fun requestForDigitalKey() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val hasBluetoothConnectPermission =
                ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.BLUETOOTH_CONNECT
                ) == PackageManager.PERMISSION_GRANTED
            if (!hasBluetoothConnectPermission) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)) {
                    presenter.bluetoothPermissionPermanentlyDenied()
                } else {
                    requestBluetoothPermissions.launch(
                        arrayOf(
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT
                        ),
                    )
                }
            } else {
                showFullscreenFragment(DigitalKeyFragment())
            }
        } else {
            showFullscreenFragment(DigitalKeyFragment())
        }
    }

    /**
     * Only RESULT_OK counts as success, so cancelling a dialog, or any other result code, is
     * reported to the presenter as a denial.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CHECK_LOCATION_SETTINGS -> {
                if (resultCode == Activity.RESULT_OK) {
                    Timber.d("User enabled location services")
                } else {
                    Timber.e("User denied to enable location services")
                    presenter.locationEnablingDenied()
                }
            }

            REQUEST_ENABLE_BLUETOOTH_RETURN_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    Timber.d("User enabled bluetooth")
                } else {
                    Timber.d("User denied to enable bluetooth. Result: $resultCode")
                    presenter.bluetoothEnablingDenied()
                }
                // Reset for every result, so a later ShowBluetoothEnableRequest can open the
                // dialog again.
                bluetoothEnableDialogWasShown = false // Reset flag after dialog is dismissed
            }
        }
    }

    companion object {
        /**
         * Public tag, usable by the host when it adds or finds this fragment.
         */
        const val TAG = "ble_wrapper_fragment"
        private const val FULLSCREEN_FRAGMENT_TAG = "FULLSCREEN_FRAGMENT_TAG"
        /**
         * Both request codes are matched in onActivityResult, so they must stay distinct.
         */
        private const val REQUEST_ENABLE_BLUETOOTH_RETURN_CODE = 101
        private const val REQUEST_CHECK_LOCATION_SETTINGS = 102
    }
}
