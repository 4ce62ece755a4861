/*
 * Runs one side of the document-photo step of ID verification. It checks that camera permission is
 * held, sets up the front or back capture screen, launches the picture activity and passes the
 * returned file path to the fragment-scoped view model for evaluation. The evaluation result comes
 * back through that view model's image LiveData and switches the screen to a preview with retake
 * and continue buttons, or to a failure layout with a retake button. Confirming a front image
 * passes the bitmap to the activity-scoped steps view model. A back-side event creates a new
 * instance of this fragment, preset for the back, inside a child container.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification.fragments

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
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
import com.tornelia.icedroidplus.core.mobilekey.idverification.viewmodel.IdVerificationDocumentPhotoViewModel
import com.tornelia.icedroidplus.core.mobilekey.idverification.viewmodel.IdVerificationStepsViewModel
import kotlinx.coroutines.flow.take

/**
 * The layout is passed to the Fragment constructor, so the base class inflates it and
 * onViewCreated can look up views straight away.
 */
internal class IdVerificationDocumentPhotoFragment : Fragment(R.layout.fragment_id_verification_document_photo) {

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host does not implement IdVerificationFlow. It must run
        // before onViewCreated and onDestroy, which both use the field.
        idVerificationFlow = context as IdVerificationFlow
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initialize and observeEvents run here only when permission is already held. Otherwise
        // the permission launcher runs them once the user grants it.
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            initialize()
            observeEvents()
        } else {
            requestPermissionCallback.launch(Manifest.permission.CAMERA)
        }

        // Registered whether or not permission is held. isFrontImage is derived as !frontCaptured,
        // so the first instance (false) treats each result as a front image and the back-side
        // instance (true) treats each result as a back image.
        viewModelDocumentPhoto.image.observe(viewLifecycleOwner) {
            idVerificationFlow.showProgress(false)
            validateImage(it, !frontCaptured)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Hides any spinner left by a pending capture or classification, so it does not outlive
        // this fragment.
        idVerificationFlow.showProgress(false)
    }

    interface IdVerificationDocumentFragmentListener {
        fun successDocumentPhoto()
        fun failDocumentPhoto()
        fun scanningInProgressDocumentPhoto()
    }

    companion object {
        private const val DOCUMENT_FRAGMENT_TAG = "DOCUMENT_FRAGMENT_TAG"
        private const val ERROR_FRAGMENT_TAG = "ERROR_FRAGMENT_TAG"
        private const val GLARE_THRESHOLD = 50
        private const val SHARPNESS_THRESHOLD = 50
        /**
         * Back stack entry name that showFragment uses when it adds the back-side fragment.
         */
        private const val BACKSTACK_NAME = "DOCUMENT_PHOTO"
    }

    /**
     * Scoped to the activity, so the front and back fragments and the activity share one instance.
     */
    val viewModel: IdVerificationStepsViewModel by lazy {
        ViewModelProvider(requireActivity()).get(IdVerificationStepsViewModel::class.java)
    }

    /**
     * Scoped to this fragment through the factory, so the front and back instances each keep their
     * own image and event LiveData.
     */
    private val viewModelDocumentPhoto: IdVerificationDocumentPhotoViewModel by lazy {
        ViewModelProvider(this, DocumentPhotoViewModelFactory(this)).get(
            IdVerificationDocumentPhotoViewModel::class.java
        )
    }

    // Log Variables
    private val iceAllatroLogger = IceAllatroLogger()

    /**
     * Selects the back screen in initialize. It is set only through apply on a new instance,
     * before that instance is shown.
     */
    private var backSideRequired = false
    private lateinit var idVerificationFlow: IdVerificationFlow
    internal var frontCaptured = false
    private var isBlurry = true
    private var hasGlare = true
    /**
     * Reset to null on every picture result.
     */
    private var capturedBarcodeString: String? = null
    /**
     * Copied into the back-side instance when it is created.
     */
    private var documentInstanceID: String? = null
    private var isRetrying = false

    /**
     * Registered at field initialization because the Activity Result API requires launchers to be
     * registered before the fragment is created. On denial the fragment logs the error and
     * immediately pops the parent back stack.
     */
    private val requestPermissionCallback =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (it) {
                initialize()
                observeEvents()
            } else {
                iceAllatroLogger.error("Camera permission is denied")
                parentFragmentManager.popBackStackImmediate()
            }
        }

    /**
     * On Success, evaluateImage runs on the file path and its result arrives through the image
     * observer in onViewCreated. On Failure, the failure screen is shown with no preview. Any
     * other result only hides the spinner that the shutter click showed.
     */
    private val takePictureLauncher =
        registerForActivityResult(TakeIdPictureActivity.TakePictureContract()) {
            capturedBarcodeString = null
            if (it is TakeIdPictureActivity.TakePictureResult.Success) {
                idVerificationFlow.showProgress(true, getText("sdkCropImageAction"))
                viewModelDocumentPhoto.evaluateImage(it.path)
            } else if (it is TakeIdPictureActivity.TakePictureResult.Failure) {
                idVerificationFlow.showProgress(false)
                failedImage(null)
            } else {
                idVerificationFlow.showProgress(false)
            }
        }

    /**
     * Initialize main components
     */
    private fun initialize() {
        // backSideRequired is false unless set, so a plain instance shows the front screen.
        if (!backSideRequired) {
            setScreenFrontImage()
        } else {
            setScreenBackImage()
        }
    }

    /**
     * Method to observe changes from ViewModel
     */
    private fun observeEvents() {
        // The observer is bound to the fragment lifecycle, not the view lifecycle. Only non-null
        // contentIfNotHandled values are acted on, and only the back-side event has an effect.
        viewModelDocumentPhoto.event.observe(this) { event ->
            event?.contentIfNotHandled?.let {
                when (it) {
                    IdVerificationDocumentPhotoViewModel.IdVerificationActivityEvent.DocumentBackSidePhotoScreen -> {
                        // Fields are set inside apply before the transaction commits, so the new
                        // instance's onViewCreated sees backSideRequired and frontCaptured as
                        // true.
                        IdVerificationDocumentPhotoFragment().apply {
                            backSideRequired = true
                            frontCaptured = true
                            // The qualified this is needed because an unqualified name inside
                            // apply resolves to the new instance.
                            documentInstanceID = this@IdVerificationDocumentPhotoFragment.documentInstanceID
                            this@IdVerificationDocumentPhotoFragment.showFragment(this)
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Method to set document front image
     */
    private fun setScreenFrontImage() {
        requireView().findViewById<TextViewPlus>(R.id.idvTakePhotoTitle).text =
            getText("documentFrontImageTitle")
        requireView().findViewById<TextViewPlus>(R.id.idvTakePhotoDescription).text =
            getText("documentFrontImageDescription")

        val shutterButton = requireView().findViewById<TextViewPlus>(R.id.shutterButton)
        shutterButton.text = getText("documentFrontImageShutterButton")
        // The spinner shown here is hidden by the picture-result callback.
        shutterButton.setOnClickListener {
            idVerificationFlow.showProgress(true, getText("sdkOpenCameraAction"))
            takePhoto()
        }
        requireView().findViewById<ImageView>(R.id.arrowBack).setOnClickListener {
            // On the front screen the back arrow ends the whole activity. The back screen hides
            // the arrow instead.
            requireActivity().finish()
        }
    }

    /**
     * Method to set document back image
     */
    private fun setScreenBackImage() {
        requireView().findViewById<TextViewPlus>(R.id.idvTakePhotoTitle).text =
            getText("documentBackImageTitle")
        requireView().findViewById<TextViewPlus>(R.id.idvTakePhotoDescription).text =
            getText("documentBackImageDescription")

        val shutterButton = requireView().findViewById<TextViewPlus>(R.id.shutterButton)
        shutterButton.text = getText("documentBackImageShutterButton")
        shutterButton.setOnClickListener {
            idVerificationFlow.showProgress(true, getText("sdkOpenCameraAction"))
            takePhoto()
        }
        requireView().findViewById<ImageView>(R.id.arrowBack).visibility = View.GONE
    }

    /**
     * Take a photo of the document
     */
    private fun takePhoto() {
        // Launches the capture activity only when shouldUseAcuant is false.
        if (!idVerificationFlow.shouldUseAcuant) {
            takePictureLauncher.launch(TakeIdPictureActivity.TakePictureMode.DOCUMENT)
        }
    }

    /**
     * Validate the image evaluation result
     */
    private fun validateImage(prepResult: IdVerificationDocumentPhotoViewModel.ImageEvaluationResult, isFrontImage: Boolean) {
        // Only RawImageEvaluationSuccess leads to the preview. An error is logged first, and every
        // other subtype falls through to the failure screen.
        when (prepResult) {
            is IdVerificationDocumentPhotoViewModel.ImageEvaluationResult.ImageEvaluationError -> {
                iceAllatroLogger.error("Image processing failed", prepResult.error)
                failedImage(null)
            }
            is IdVerificationDocumentPhotoViewModel.ImageEvaluationResult.RawImageEvaluationSuccess -> {
                isBlurry = false
                hasGlare = false
                successfulImage(prepResult.data, isFrontImage)
            }
            else -> {
                failedImage(null)
            }
        }
    }

    /**
     * Successful image. Display it
     */
    private fun successfulImage(preview: Bitmap?, isFrontImage: Boolean) {
        // showResult runs first to swap the background and hide the description and back arrow
        // that are common to both outcomes.
        showResult()
        requireView().findViewById<LinearLayout>(R.id.buttons)?.visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.layoutFailedPhoto)?.visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.actionBarCapturedImage)?.visibility = View.VISIBLE

        with(requireView().findViewById<TextViewPlus>(R.id.button)) {
            this?.let {
                this.setText(this@IdVerificationDocumentPhotoFragment.getText("documentRetakeButton"))
                // Retake calls takePhoto directly, so it shows no spinner, unlike the shutter
                // button.
                this.setOnClickListener { takePhoto() }
            }
        }

        with(requireView().findViewById<TextViewPlus>(R.id.confirmButton)) {
            this?.let {
                this.setText(this@IdVerificationDocumentPhotoFragment.getText("documentContinueButton"))
                this.visibility = View.VISIBLE
                it.setOnClickListener {
                    // isFrontImage is captured when the result arrives, so continue always
                    // processes the side this fragment was set up for.
                    confirm(isFrontImage)
                }
            }
        }

        setImagePreview(preview)
    }

    /**
     * Failed image. Ask to retake it
     */
    private fun failedImage(preview: Bitmap?) {
        // Hides the shutter and the captured-image bar and shows the retake layout. Both callers
        // pass null, so the preview is cleared.
        showResult()
        requireView().findViewById<LinearLayout>(R.id.actionBarCapturedImage).visibility = View.GONE
        requireView().findViewById<TextViewPlus>(R.id.shutterButton).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.buttons)?.visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.layoutFailedPhoto).visibility = View.VISIBLE
        requireView().findViewById<TextViewPlus>(R.id.retakePhotoTitle).text =
            getText("documentFailedTitle")
        requireView().findViewById<TextViewPlus>(R.id.retakePhotoDescription).text =
            getText("documentFailedDescription")

        val retakeButton = requireView().findViewById<TextViewPlus>(R.id.retakeButton)
        retakeButton.text = getText("documentFailedRetakeButton")
        retakeButton.visibility = View.VISIBLE
        retakeButton.setOnClickListener {
            // Clears isRetrying before it calls takePhoto again.
            isRetrying = false
            takePhoto()
        }
        setImagePreview(preview)
    }

    /**
     * Show result screen
     */
    private fun showResult() {
        requireView().findViewById<ImageView>(R.id.backgroundImg).setImageResource(R.drawable.id_verification_photo_confirmation_bg)
        requireView().findViewById<LinearLayout>(R.id.layoutDescription).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.arrowBack).visibility = View.GONE
    }

    /**
     * Process the captured image after confirmation
     */
    private fun confirm(isFrontImage: Boolean) {
        // Reads the latest LiveData value instead of receiving a bitmap, so it confirms whatever
        // evaluation result was emitted last. A null value or any non-success value gives null.
        val capturedImage = viewModelDocumentPhoto.image.value.let {
            if (it is IdVerificationDocumentPhotoViewModel.ImageEvaluationResult.RawImageEvaluationSuccess) {
                it.data
            } else {
                null
            }
        }
        // With no usable bitmap, the spinner is hidden and a classification error is shown in the
        // child container.
        if (capturedImage == null) {
            idVerificationFlow.showProgress(false)
            error(getText("documentClassificationError"), getText("documentClassificationErrorDescription"))
            return
        }
        // This method forwards only front images for classification.
        if (isFrontImage) {
            processFrontImage(capturedImage)
        }
    }

    /**
     * Front image classification
     */
    private fun processFrontImage(capturedFrontImage: Bitmap) {
        idVerificationFlow.showProgress(true, getText("sdkClassifyImageAction"))
        // launchWhenCreated ties the coroutine to the fragment lifecycle. take(1) lets the
        // collector receive only the first emission, after which the flow completes.
        lifecycleScope.launchWhenCreated {
            viewModel.storeCapturedDocument(capturedFrontImage).take(1).collect(
                FrontImageCollector(this@IdVerificationDocumentPhotoFragment)
            )
        }
    }

    /**
     * Display image captured
     */
    private fun setImagePreview(bitmap: Bitmap?) {
        // FIT_CENTER keeps the photo's aspect ratio inside the view. A null bitmap clears the
        // image.
        requireView().findViewById<ImageView>(R.id.confirmationImage).scaleType = ImageView.ScaleType.FIT_CENTER
        requireView().findViewById<ImageView>(R.id.confirmationImage).setImageBitmap(bitmap)
        requireView().findViewById<ImageView>(R.id.confirmationImage).visibility = View.VISIBLE
    }

    /**
     * Display error
     */
    private fun error(title: String, message: String, callback: () -> Unit = ErrorDefaultCallback) {
        // The isAdded check is needed because childFragmentManager and requireContext need an
        // attached fragment. The error is shown inside R.id.idVerificationFragment, and the
        // callback is wrapped together with this fragment.
        if (isAdded) {
            showError(
                childFragmentManager,
                R.id.idVerificationFragment,
                ERROR_FRAGMENT_TAG,
                title,
                message,
                ErrorCallbackWrapper(callback, this)
            )
        }
    }

    /**
     * Display next fragment
     */
    internal fun showFragment(fragment: Fragment) {
        if (isAdded) {
            // Replacement happens in the child manager, so the back-stack entry belongs to this
            // fragment. commitAllowingStateLoss commits even after state is saved, but the
            // transaction may then be lost on restore.
            childFragmentManager.beginTransaction()
                .replace(R.id.idVerificationFragment, fragment, DOCUMENT_FRAGMENT_TAG)
                .addToBackStack(BACKSTACK_NAME)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commitAllowingStateLoss()
        }
    }

    /**
     * Get texts
     */
    private fun getText(key: String): String {
        // Returns an empty string when detached, so late callbacks do not throw from
        // requireContext.
        if (isAdded)
            return getIceDescription(requireContext(), key)
        else
            return ""
    }
}
