/*
 * Shows one advertisement, passed in as a parcelable argument: a bold, enlarged title over the
 * subtitle, an optional image on the start or end side, and a call-to-action button. onCreate
 * reads the ad and builds the theme helper. onViewCreated builds the layout and registers for
 * description reloads, and onDestroyView unregisters, so the listener is active only while the
 * view exists. A button click first offers the ad's link to CustomLinkMovementMethod. If that does
 * not handle it, the click leaves the idle screen or reloads the app. In either case the click is
 * then reported on a background thread by posting XML to the advertising service.
 */
package com.tornelia.icedroidplus.core.fragments

import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.tornelia.android.widget.ActiveButtonPlus
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.activities.BaseIceActivity
import com.tornelia.icedroidplus.core.activities.IdleActivity
import com.tornelia.icedroidplus.core.domain.AdvertisingInfo
import com.tornelia.icedroidplus.core.global.utility.IceImageManager
import com.tornelia.icedroidplus.core.global.utility.isBlankOrEqualsNull
import com.tornelia.icedroidplus.core.global.utility.Utility
import com.tornelia.icedroidplus.core.utility.CustomLinkMovementMethod
import com.tornelia.icedroidplus.core.utility.IceDescriptions
import com.tornelia.icedroidplus.core.utility.IceThemeUtils
import com.tornelia.icedroidplus.core.utility.xml.XMLRequestBuilder
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings
import com.tornelia.icedroidplus.core.domain.GuestUserInfo
import kotlin.concurrent.thread

class IdleAdvertismentFragment : Fragment(R.layout.fragment_idle_advertisment) {
    companion object {
        /**
         * Argument keys. ARG_AD_INFO is required, and onCreate throws without it.
         * ARG_IMAGE_GRAVITY is optional and defaults to Gravity.START.
         */
        const val ARG_AD_INFO = "advertisment"
        const val ARG_IMAGE_GRAVITY = "image_gravity"
    }

    private lateinit var advertisingInfo: AdvertisingInfo
    private lateinit var iceThemeUtils: IceThemeUtils

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing ad fails here, before any view is built, so the rest of the fragment can use
        // advertisingInfo without null checks.
        advertisingInfo = requireArguments().getParcelable<AdvertisingInfo>(ARG_AD_INFO)
            ?: throw IllegalArgumentException("Ad is missing")
        iceThemeUtils = IceThemeUtils(requireContext())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ActiveButtonPlus>(R.id.actionButton).setOnClickListener { v: View? ->
            val activity = requireActivity()

            val linkMovementMethod = CustomLinkMovementMethod(activity)
            // handleUrl reports whether it dealt with the link. Only when it did not does the
            // click leave the idle screen (IdleActivity) or reload the app (another
            // BaseIceActivity). Any other activity type gets no navigation, but the click is still
            // posted.
            val handled = linkMovementMethod.handleUrl(advertisingInfo.linkUrl)

            if (!handled) {
                if (activity is IdleActivity) {
                    IdleActivity.exitIdleActivity(activity)
                } else if (activity is BaseIceActivity) {
                    activity.reloadApp()
                }
            }
            postCtaClicked()
        }

        val tvAdvertismentText = requireView().findViewById<TextViewPlus>(R.id.advertismentTextView)
        val text = SpannableStringBuilder(advertisingInfo.title).apply {
            // An empty title adds no span and no newline, so the subtitle alone fills the view.
            if (isNotEmpty()) {
                // RelativeSizeSpan scales by the ratio of text_xxxlarge to text_large. For
                // example, dimensions of 36 and 24 give 1.5, so the title draws at one and a half
                // times the view's text size.
                val ratio = resources.getDimension(R.dimen.text_xxxlarge) / resources.getDimension(R.dimen.text_large)

                // The spans are set before the newline and subtitle are appended.
                // INCLUSIVE_EXCLUSIVE does not stretch over text added at the end, so the subtitle
                // keeps normal size and weight.
                setSpan(RelativeSizeSpan(ratio), 0, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                setSpan(StyleSpan(Typeface.BOLD), 0, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                append('\n')
            }
            append(advertisingInfo.subtitle)
        }
        tvAdvertismentText.text = text

        // LayerDrawable paints its layers in array order, so the separator colour is drawn over
        // the themed gradient.
        requireView().findViewById<FrameLayout>(R.id.advertismentHeaderContainer).background =
            LayerDrawable(
                arrayOf(
                    iceThemeUtils.colorServicesBgGradient(
                        requireContext()
                    ), ColorDrawable(iceThemeUtils.separatorBgColor)
                )
            )
        requireView().findViewById<LinearLayout>(R.id.actionButtonContainer).background =
            iceThemeUtils.colorServicesBgGradient(requireContext())

        // Without an image the text is centered; otherwise the image goes to the side given by ARG_IMAGE_GRAVITY
        if (isBlankOrEqualsNull(advertisingInfo.fullImage)) {
            requireView().findViewById<TextViewPlus>(R.id.advertismentTextView)
                .gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            requireView().findViewById<LinearLayout>(R.id.actionButtonContainer)
                .gravity = Gravity.CENTER
            requireView().findViewById<ImageView>(R.id.adImageStartView).visibility =
                View.GONE
            requireView().findViewById<ImageView>(R.id.adImageEndView).visibility =
                View.GONE
        } else if ((requireArguments().getInt(
                ARG_IMAGE_GRAVITY,
                Gravity.START
            ) and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == Gravity.START
        ) {
            // The gravity argument is masked with RELATIVE_HORIZONTAL_GRAVITY_MASK, so only START
            // (alone or with vertical bits) puts the image on the start side. For example, LEFT,
            // END or CENTER_HORIZONTAL mask to a different value and fall to the end-side branch.
            requireView().findViewById<TextViewPlus>(R.id.advertismentTextView).gravity =
                Gravity.START
            requireView().findViewById<LinearLayout>(R.id.actionButtonContainer).gravity =
                Gravity.END or Gravity.CENTER_VERTICAL
            requireView().findViewById<ImageView>(R.id.adImageStartView).visibility =
                View.VISIBLE
            requireView().findViewById<ImageView>(R.id.adImageEndView).visibility =
                View.GONE
            // The image is loaded only into the view made visible above; the other image view
            // stays gone and empty.
            IceImageManager.getInstance().loadImage(
                requireContext(),
                advertisingInfo.fullImage,
                requireView().findViewById<ImageView>(R.id.adImageStartView)
            )
        } else {
            requireView().findViewById<TextViewPlus>(R.id.advertismentTextView).gravity =
                Gravity.START
            requireView().findViewById<LinearLayout>(R.id.actionButtonContainer).gravity =
                Gravity.END or Gravity.CENTER_VERTICAL
            requireView().findViewById<ImageView>(R.id.adImageStartView).visibility =
                View.GONE
            requireView().findViewById<ImageView>(R.id.adImageEndView).visibility =
                View.VISIBLE

            IceImageManager.getInstance().loadImage(
                requireContext(),
                advertisingInfo.fullImage,
                requireView().findViewById<ImageView>(R.id.adImageEndView)
            )
        }

        // The button text is set now and again on every description reload, through the listener
        // that onDestroyView removes.
        setIceDescriptions()
        IceDescriptions.addOnIceDescriptionLoadedListener(onIceDescriptionsLoadedListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        IceDescriptions.removeOnIceDescriptionLoadedListener(onIceDescriptionsLoadedListener)
    }

    /**
     * The refresh is moved to the UI thread. When no activity is attached, activity is null and
     * the update is dropped.
     */
    private val onIceDescriptionsLoadedListener = IceDescriptions.OnIceDescriptionsLoadedListener {
        activity?.runOnUiThread {
            setIceDescriptions()
        }
    }

    private fun setIceDescriptions() {
        // An update posted just before the view was destroyed finds no view and does nothing.
        if (view == null) return
        val actionButton: ActiveButtonPlus? = requireView().findViewById(R.id.actionButton)
        actionButton?.let {
            // A null or empty ctaText falls back to the localized "moreLabel" text from the
            // "announcements" group.
            it.text = if (Utility.isStringNullOrEmpty(advertisingInfo.ctaText)) {
                IceDescriptions["announcements", "moreLabel"]
            } else {
                advertisingInfo.ctaText
            }
        }
    }

    private fun postCtaClicked() {
        // The report runs on its own thread so the network call does not block the click handler.
        // The result of makeCallXML is not used.
        thread {
            val xml = XMLRequestBuilder()
            xml.writeTag("advertisingId", advertisingInfo.advertisingId)
            xml.writeTag("advertisingName", advertisingInfo.advertisingName)
            xml.writeTag("GuestId", GuestUserInfo.getInstance().guestUserId)
            xml.writeTag(
                "LanguageId",
                PropertyLanguage.getInstance().getLanguageId(context)
            )

            // Posts the XML body to the SaveAdvertisingAccess method, with the URL built by
            // appending the service path to the configured icsUrl.
            Utility.makeCallXML(
                (GlobalSettings.getInstance().icsUrl
                        + "WSAdvertisingService.asmx/SaveAdvertisingAccess"),
                xml.toString()
            )
        }
    }
}
