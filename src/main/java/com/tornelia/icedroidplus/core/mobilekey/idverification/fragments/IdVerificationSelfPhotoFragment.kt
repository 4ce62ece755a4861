/*
 * Runs the selfie step of ID verification. It asks for camera permission, fills the texts from
 * getIceDescription, and on a shutter tap shows the flow's progress and launches
 * TakeIdPictureActivity in SELFIE mode. The result callback hides the progress. A success hands
 * the path to the shared view model and hides the shutter; any other outcome shows an error screen
 * whose retry calls takePhoto again. The host activity must implement IdVerificationFlow, which is
 * cast in onAttach before any callback can use it.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification.fragments

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.global.utility.IceAllatroLogger
import com.tornelia.icedroidplus.core.mobilekey.idverification.IdVerificationFlow
import com.tornelia.icedroidplus.core.mobilekey.idverification.TakeIdPictureActivity
import com.tornelia.icedroidplus.core.mobilekey.idverification.util.getIceDescription
import com.tornelia.icedroidplus.core.mobilekey.idverification.util.showError
import com.tornelia.icedroidplus.core.mobilekey.idverification.viewmodel.IdVerificationStepsViewModel
import kotlinx.coroutines.flow.take

class IdVerificationSelfPhotoFragment :
    Fragment(R.layout.fragment_id_verification_self_photo) {

    /**
     * Set in onAttach from the host context, so reading it before attach throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var idVerificationFlow: IdVerificationFlow
    private val iceAllatroLogger: IceAllatroLogger = IceAllatroLogger()
    /**
     * Scoped to the activity, so the fragments of the same host share this instance; it is created
     * on first access, which needs the fragment to be attached.
     */
    private val viewModel by lazy {
        ViewModelProvider(requireActivity()).get(IdVerificationStepsViewModel::class.java)
    }

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * fragment is created. A denial leaves this step by popping the back stack at once; a grant
     * needs no action because the view is already set up.
     */
    private val requestPermissionCallback =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (!it) {
                iceAllatroLogger.error("Camera permission is denied")
                parentFragmentManager.popBackStackImmediate()
            }
        }

    private val takePictureLauncher =
        registerForActivityResult(TakeIdPictureActivity.TakePictureContract()) {
            // The progress shown by the shutter click is hidden here whatever the outcome.
            idVerificationFlow.showProgress(false)
            when (it) {
                is TakeIdPictureActivity.TakePictureResult.Success -> {
                    // The block starts once the lifecycle is at least created, and take(1) handles
                    // only the first stored path before collection ends.
                    lifecycleScope.launchWhenCreated {
                        viewModel.storeCapturedSelfie(it.path)
                            .take(1)
                            .collect { path ->
                                viewModel.setFromDocument(false)
                                // Hiding the shutter after a stored selfie stops this button from
                                // starting a second capture.
                                requireView().findViewById<TextViewPlus>(R.id.selfieShutterButton).visibility =
                                    View.GONE
                            }
                    }
                }
                is TakeIdPictureActivity.TakePictureResult.Failure -> {
                    // A failed or cancelled capture shows its error, whose retry takes the photo
                    // again.
                    error(this, getIceDescription(requireContext(), "selfImageError"))
                }
                else -> {
                    // Covers any result that is neither Success nor Failure, using the
                    // cancelled-capture text.
                    error(this, getIceDescription(requireContext(), "selfImageCanceledError"))
                }
            }
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException when the host does not implement IdVerificationFlow.
        idVerificationFlow = context as IdVerificationFlow
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Permission is requested only when not yet granted. initialize runs in both cases, so the
        // shutter is wired while the dialog is shown.
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionCallback.launch(Manifest.permission.CAMERA)
        }
        initialize(this)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Also hides the progress for results that arrive through the older activity-result path.
        idVerificationFlow.showProgress(false)
    }

    /**
     * Every call passes this fragment as fr.
     */
    private fun initialize(fr: IdVerificationSelfPhotoFragment) {
        fr.requireView().findViewById<TextViewPlus>(R.id.idvTakePhotoTitle).text = getIceDescription(fr.requireContext(), "selfImageTitle")
        fr.requireView().findViewById<TextViewPlus>(R.id.idvTakePhotoDescription).text = getIceDescription(fr.requireContext(), "selfImageDescription")
        fr.requireView().findViewById<TextViewPlus>(R.id.selfieShutterButton).run {
            text = getIceDescription(fr.requireContext(), "selfImageShutterButton")
            setOnClickListener {
                fr.idVerificationFlow.showProgress(true, getIceDescription(fr.requireContext(), "sdkOpenCameraAction"))
                takePhoto(fr)
            }
        }
        // The back arrow finishes the whole host activity instead of popping this step.
        fr.requireView().findViewById<ImageView>(R.id.arrowBack).setOnClickListener {
            fr.requireActivity().finish()
        }
    }

    private fun takePhoto(fr: IdVerificationSelfPhotoFragment) {
        // The capture is launched here only when shouldUseAcuant is false; otherwise nothing
        // starts from this method.
        if (fr.idVerificationFlow.shouldUseAcuant.not()) {
            fr.takePictureLauncher.launch(TakeIdPictureActivity.TakePictureMode.SELFIE)
        }
    }

    open class IdVerificationSelfieFragmentListener

    /**
     * Puts the error screen into R.id.idVerificationFragment of the child manager under
     * ERROR_FRAGMENT_TAG, and its retry reruns takePhoto.
     */
    private fun error(fr: IdVerificationSelfPhotoFragment, title: String) =
        showError(
            fr.childFragmentManager,
            R.id.idVerificationFragment,
            ERROR_FRAGMENT_TAG,
            title,
            getIceDescription(fr.requireContext(), "selfImageErrorMessage")
        ) { takePhoto(fr) }

    /**
     * Commits with state loss allowed, so the commit does not throw after the state is saved, but
     * the change can be missing after a restore.
     */
    private fun showFragment(fr: IdVerificationSelfPhotoFragment, selfFragment: Fragment) =
        fr.childFragmentManager
            .beginTransaction()
            .replace(R.id.idVerificationFragment, selfFragment, SELF_FRAGMENT_TAG)
            .addToBackStack(BACKSTACK_NAME)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .commitAllowingStateLoss()

    companion object {
        private const val SELF_FRAGMENT_TAG = "SELF_FRAGMENT_TAG"
        private const val ERROR_FRAGMENT_TAG = "ERROR_FRAGMENT_TAG"
        private const val BACKSTACK_NAME = "SELF_PHOTO"
    }
}
