/*
 * Shows the landing screen for manually importing a reservation, where the user picks import by
 * code or by phone. onCreateView inflates the screen layout and fills its ViewStub with the
 * method-selection layout. onViewCreated then wires the two option cards to swap in the matching
 * next fragment, tints the icons from the lazily built theme, hides the action area and sets the
 * texts. onResume reports each showing of this screen to the mobile key event handler.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation.manual

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.card.MaterialCardView
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.util.MobileKeyEventHandler
import com.tornelia.icedroidplus.core.mobilekey.util.getIceDescription
import com.tornelia.icedroidplus.core.utility.IceThemeUtils

class ReservationImportLandingFragment : Fragment() {
    /**
     * Built on first access, which first happens in onViewCreated, when the fragment is attached
     * and context is available.
     */
    private val theme: IceThemeUtils by lazy {
        IceThemeUtils(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_reservation_import, container, false)
        val viewStub : ViewStub  = view.findViewById(R.id.manualImportInputs)
        // layoutResource must be set before inflate(), which replaces the stub with the method
        // layout; a stub can be inflated only once, and each onCreateView works on a freshly
        // inflated view.
        viewStub.layoutResource = R.layout.fragment_reservation_import_method
        viewStub.inflate()
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both cards replace whatever fragment sits in fragmentContainer and add the transaction
        // to the back stack, so Back returns to this screen.
        requireView().findViewById<MaterialCardView>(R.id.importByCodeContainer).setOnClickListener { _ ->
            parentFragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, ReservationImportByCodeFragment())
                    .addToBackStack("ReservationImportByCodeFragment")
                    .commit()
        }

        requireView().findViewById<MaterialCardView>(R.id.importByPhoneContainer).setOnClickListener {
            parentFragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, ReservationImportValidatePhoneFragment())
                    .addToBackStack("ReservationImportValidatePhoneFragment")
                    .commit()
        }

        requireView().findViewById<ImageView>(R.id.importIcon).setImageDrawable(theme.iconInfoScreen(context, R.drawable.ic_calendar_import))

        // The cast throws if round_bg is not a GradientDrawable; the same drawable object becomes
        // the background of both icon views below.
        val background = (ContextCompat.getDrawable(requireContext(), R.drawable.round_bg) as GradientDrawable).apply {
            setColor(theme.veryLightActiveBgColor)
        }

        requireView().findViewById<ImageView>(R.id.importByCodeIconView).background = background
        requireView().findViewById<ImageView>(R.id.importByCodeIconView).imageTintList = ColorStateList.valueOf(theme.activeTextColor)

        requireView().findViewById<ImageView>(R.id.importByPhoneIconView).background = background
        requireView().findViewById<ImageView>(R.id.importByPhoneIconView).imageTintList = ColorStateList.valueOf(theme.activeTextColor)

        // The action area from the shared layout is hidden on this screen.
        requireView().findViewById<FrameLayout>(R.id.importReservationActions).visibility = View.GONE
        setIceDescriptions()
    }

    override fun onResume() {
        super.onResume()
        // Reports only while attached to an activity; when detached the event is skipped.
        activity?.let {
            MobileKeyEventHandler.getInstance().onReservationManualImportLandingScreen(it)
        }
    }

    /**
     * Each label's text is looked up by its key through getIceDescription.
     */
    private fun setIceDescriptions() {
        requireView().findViewById<TextViewPlus>(R.id.manualImportTitle).text = context.getIceDescription("reservationManualImportLandingHeaderTitle")
        requireView().findViewById<TextViewPlus>(R.id.manualImportSubtitle).text = context.getIceDescription("reservationManualImportLandingHelp")
        requireView().findViewById<TextViewPlus>(R.id.importByCodeLabel).text = context.getIceDescription("reservationManualImportLandingByCode")
        requireView().findViewById<TextViewPlus>(R.id.importByPhoneLabel).text = context.getIceDescription("reservationManualImportLandingByPhone")
    }
}
