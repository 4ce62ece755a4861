/*
 * Shows one of eight fixed informational screens, chosen by a string stored in the fragment
 * arguments. The companion factory methods write that string and a close-button flag into the
 * arguments, and onCreate rejects any instance that lacks the string. onViewCreated turns the
 * string into a MobileKeyInfoScreenType object, wires the three buttons to the listener, and then
 * initScreen fills the title, text, icon, buttons and colours from that object and the theme.
 * Every button tap hands the same screen object back to the listener, so the host can tell which
 * screen raised it.
 */
package com.tornelia.icedroidplus.core.mobilekey

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.core.os.bundleOf
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.Fragment
import com.tornelia.android.widget.ActiveButtonPlus
import com.tornelia.android.widget.ActiveImageButton
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.util.getIceDescription
import com.tornelia.icedroidplus.core.utility.IceThemeUtils

class MobileKeyInfoScreen : Fragment() {

    /**
     * Receives button taps. While it is null, taps do nothing. onAttach replaces it only when the
     * host context implements the interface, so a setListener call made before attachment is
     * overwritten in that case.
     */
    private var listener: MobileKeyInfoScreenListener? = null
    /**
     * Built on first access, which happens in initScreen after the view exists. This means the
     * context it captures is the one the fragment holds at that moment.
     */
    private val theme by lazy {
        IceThemeUtils(context)
    }

    fun setListener(listener: MobileKeyInfoScreenListener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The `!= true` test also catches null arguments. A fragment created with its bare
        // constructor fails here rather than later in onViewCreated. Every factory method in the
        // companion goes through createFragment, which always sets this key.
        if (arguments?.containsKey(EXTRA_SCREEN_TYPE) != true) {
            throw IllegalStateException("This fragment requires SCREEN_TYPE argument. Use createFragment method for a fragment creation")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_info_mobile_key, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A missing key gives null, and null falls into the else branch. Any string that matches
        // none of the constants therefore ends in the IllegalStateException below. Each branch
        // builds a new type object, so its texts are looked up with the current context every time
        // the view is created.
        val screenType = arguments?.getString(EXTRA_SCREEN_TYPE)
        val screen = when(screenType) {
            SCREEN_TYPE_LOCK_SCANNING_TIMEOUT -> MobileKeyInfoScreenType.LockScanningTimeout(
                requireContext()
            )
            SCREEN_TYPE_OUTSIDE_OF_PROPERTY -> MobileKeyInfoScreenType.KeyCreationErrorOutsideOfProperty(
                requireContext()
            )
            SCREEN_TYPE_NO_INTERNET_CONNECTION -> MobileKeyInfoScreenType.NoInternetConnection(
                requireContext()
            )
            SCREEN_TYPE_KEY_ACTIVATION_SUCCESS -> MobileKeyInfoScreenType.KeyActivationSuccess(
                requireContext()
            )
            SCREEN_TYPE_ENABLE_LOCATION_SERVICES -> MobileKeyInfoScreenType.EnableLocationServices(
                requireContext()
            )
            SCREEN_TYPE_RESERVATION_IS_CHECKED_OUT -> MobileKeyInfoScreenType.ReservationIsCheckedOut(
                requireContext()
            )
            SCREEN_TYPE_RESERVATION_IMPORT_ERROR -> MobileKeyInfoScreenType.ReservationImportError(
                requireContext()
            )
            SCREEN_TYPE_KEY_NO_LONGER_AVAILABLE -> MobileKeyInfoScreenType.KeyNoLongerAvailable(
                requireContext()
            )
            else -> null
        } ?: throw IllegalStateException("Invalid screen type $screenType. See MobileKeyInfoScreenType subclasses")

        // The dismiss text button and the close icon report the same event. The action button
        // calls infoScreenOnAction, which falls back to infoScreenOnDismiss unless the listener
        // overrides it.
        view.findViewById<TextViewPlus>(R.id.button_dismiss).setOnClickListener {
            listener?.infoScreenOnDismiss(screen)
        }
        view.findViewById<ActiveImageButton>(R.id.button_close).setOnClickListener {
            listener?.infoScreenOnDismiss(screen)
        }
        view.findViewById<ActiveButtonPlus>(R.id.button_action).setOnClickListener {
            listener?.infoScreenOnAction(screen)
        }

        // Runs inside onViewCreated, where requireView already returns the view passed in, so
        // every findViewById call in initScreen can reach the inflated layout.
        initScreen(screen)
    }

    private fun initScreen(screenType: MobileKeyInfoScreenType) {
        requireView().findViewById<TextViewPlus>(R.id.title)?.text = screenType.getTitle()
        // getDimension returns pixels, and dividing by density turns them back into dp. A plain
        // TextView textSize setter reads that number as sp. For example, a 20dp dimen at density
        // 3.0 gives 60 px, which becomes 20 and is then applied as 20sp, so the user's font scale
        // still affects the title.
        requireView().findViewById<TextViewPlus>(R.id.title)?.textSize =
            resources.getDimension(screenType.getTitleFontSizeRes()) / resources.displayMetrics.density
        requireView().findViewById<TextViewPlus>(R.id.text)?.text = screenType.getText()
        requireView().findViewById<ActiveButtonPlus>(R.id.button_action)?.text =
            screenType.getButtonActionText()
        requireView().findViewById<ActiveButtonPlus>(R.id.button_action)?.background =
            theme.rectRoundCornerActiveColor(context)
        requireView().findViewById<TextViewPlus>(R.id.button_dismiss)?.text =
            screenType.getButtonDismissText()

        // Of the types below, only EnableLocationServices supplies a dismiss text. It is therefore
        // the only screen that can show this button; all others leave it GONE.
        requireView().findViewById<TextViewPlus>(R.id.button_dismiss)?.visibility =
            if (screenType.getButtonDismissText().isNullOrBlank()) View.GONE else View.VISIBLE

        requireView().findViewById<ImageView>(R.id.icon)?.setImageDrawable(
            theme.iconInfoScreen(
                context,
                screenType.getIconRes()
            )
        )

        // The icon is tinted with the theme's content font colour so it contrasts with the
        // background set below. It is visible only when the argument flag is true, and only
        // createEnableLocationServices passes true. A bundle without the flag defaults to hidden.
        requireView().findViewById<ActiveImageButton>(R.id.button_close)?.apply {
            setImageResource(R.drawable.close_light)
            ImageViewCompat.setImageTintList(
                this,
                ColorStateList.valueOf(theme.contentBgFontColor)
            )
            visibility = if (requireArguments().getBoolean(EXTRA_SHOW_CLOSE_BUTTON, false)) {
                View.VISIBLE
            } else View.GONE
        }

        requireView().setBackgroundColor(theme.contentBgColor)
    }

    /**
     * Lets a host Activity receive the callbacks without an explicit setListener call. A host that
     * does not implement the interface leaves any earlier listener in place.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is MobileKeyInfoScreenListener) {
            listener = context
        }
    }

    companion object {

        private const val EXTRA_SCREEN_TYPE = "EXTRA_SCREEN_TYPE"
        private const val EXTRA_SHOW_CLOSE_BUTTON = "EXTRA_SHOW_CLOSE_BUTTON"
        private const val SCREEN_TYPE_NO_INTERNET_CONNECTION = "SCREEN_TYPE_NO_INTERNET_CONNECTION"
        private const val SCREEN_TYPE_OUTSIDE_OF_PROPERTY = "SCREEN_TYPE_OUTSIDE_OF_PROPERTY"
        private const val SCREEN_TYPE_KEY_ACTIVATION_SUCCESS = "SCREEN_TYPE_KEY_ACTIVATION_SUCCESS"
        private const val SCREEN_TYPE_ENABLE_LOCATION_SERVICES = "SCREEN_TYPE_ENABLE_LOCATION_SERVICES"
        private const val SCREEN_TYPE_RESERVATION_IS_CHECKED_OUT = "SCREEN_TYPE_RESERVATION_IS_CHECKED_OUT"
        private const val SCREEN_TYPE_RESERVATION_IMPORT_ERROR = "SCREEN_TYPE_RESERVATION_IMPORT_ERROR"
        private const val SCREEN_TYPE_LOCK_SCANNING_TIMEOUT = "SCREEN_TYPE_LOCK_SCANNING_TIMEOUT"
        private const val SCREEN_TYPE_KEY_NO_LONGER_AVAILABLE = "SCREEN_TYPE_KEY_NO_LONGER_AVAILABLE"
        /**
         * A simple class name, usable as a fragment transaction tag.
         */
        val TAG = MobileKeyInfoScreen::class.java.simpleName

        fun createKeyNoLongerAvailableFragment(): MobileKeyInfoScreen {
            return createFragment(SCREEN_TYPE_KEY_NO_LONGER_AVAILABLE)
        }

        fun createReservationImportErrorFragment(): MobileKeyInfoScreen {
            return createFragment(SCREEN_TYPE_RESERVATION_IMPORT_ERROR)
        }

        fun createReservationIsCheckedOutFragment(): MobileKeyInfoScreen {
            return createFragment(SCREEN_TYPE_RESERVATION_IS_CHECKED_OUT)
        }

        fun createKeyActivationSuccessFragment(): MobileKeyInfoScreen {
            return createFragment(SCREEN_TYPE_KEY_ACTIVATION_SUCCESS)
        }

        fun createNoInternetConnectionFragment(): MobileKeyInfoScreen {
            return createFragment(SCREEN_TYPE_NO_INTERNET_CONNECTION)
        }

        fun createLockScanningTimeoutFragment(): MobileKeyInfoScreen {
            return createFragment(SCREEN_TYPE_LOCK_SCANNING_TIMEOUT)
        }

        /**
         * This builds the same screen that onViewCreated maps from
         * SCREEN_TYPE_OUTSIDE_OF_PROPERTY, even though the method name has no Fragment suffix.
         */
        fun createKeyCreationErrorOutsideOfProperty(): MobileKeyInfoScreen {
            return createFragment(SCREEN_TYPE_OUTSIDE_OF_PROPERTY)
        }

        fun createEnableLocationServices(): MobileKeyInfoScreen {
            return createFragment(SCREEN_TYPE_ENABLE_LOCATION_SERVICES, true)
        }

        /**
         * showCloseButton defaults to false, so every factory except createEnableLocationServices
         * hides the close icon.
         */
        private fun createFragment(screenType: String, showCloseButton: Boolean = false): MobileKeyInfoScreen {
            return MobileKeyInfoScreen().apply {
                arguments = bundleOf(
                    EXTRA_SCREEN_TYPE to screenType,
                    EXTRA_SHOW_CLOSE_BUTTON to showCloseButton
                )
            }
        }

    }

    /**
     * Only infoScreenOnDismiss must be implemented. Because of the default body below, an action
     * tap is treated as a dismiss unless infoScreenOnAction is overridden.
     */
    interface MobileKeyInfoScreenListener {
        fun infoScreenOnDismiss(screenType: MobileKeyInfoScreenType)

        fun infoScreenOnAction(screenType: MobileKeyInfoScreenType) {
            infoScreenOnDismiss(screenType)
        }
    }

    /**
     * Each subclass fixes an icon and a title, and may add body text. Defaults give a text_large
     * title, the platform's "OK" action label and no dismiss text. All strings are resolved in the
     * constructor from the given context, so an instance holds its texts rather than resource
     * keys.
     */
    sealed class MobileKeyInfoScreenType(
        context: Context,
        @DrawableRes private val iconRes: Int,
        private val title: String,
        private val text: String? = null,
        @DimenRes private val titleFontSizeRes: Int = R.dimen.text_large,
        private val buttonActionText: CharSequence = context.getString(android.R.string.ok),
        private val buttonDismissText: CharSequence? = null,
    ) {

        fun getIconRes() = iconRes

        fun getTitle() = title

        fun getText() = text

        fun getTitleFontSizeRes(): Int = titleFontSizeRes

        fun getButtonActionText() = buttonActionText

        fun getButtonDismissText() = buttonDismissText

        /**
         * The only type that shrinks the title, using text_small instead of the default
         * text_large.
         */
        class ReservationImportError(context: Context) : MobileKeyInfoScreenType(
            context,
            R.drawable.ic_reservation_search,
            context.getIceDescription("errorImportReservationTitle"),
            context.getIceDescription("errorImportReservationDescription"),
            titleFontSizeRes = R.dimen.text_small
        )
        class KeyActivationSuccess(context: Context) : MobileKeyInfoScreenType(
            context,
            R.drawable.ic_key_activated,
            context.getIceDescription("successKeyActivationTitle"),
            context.getIceDescription("successKeyActivationDescription"),
        )

        class KeyNoLongerAvailable(context: Context) : MobileKeyInfoScreenType(
            context,
            R.drawable.ic_key_no_longer_available,
            context.getIceDescription("errorKeyNoLongerAvailableTitle"),
            context.getIceDescription("errorKeyNoLongerAvailableDescription")
        )

        /**
         * Uses the same icon as KeyNoLongerAvailable and differs from it only in its texts.
         */
        class ReservationIsCheckedOut(context: Context) : MobileKeyInfoScreenType(
            context,
            R.drawable.ic_key_no_longer_available,
            context.getIceDescription("errorReservationIsCheckedOutTitle"),
            context.getIceDescription("errorReservationIsCheckedOutDescription")
        )

        /**
         * Keeps the default dismiss behaviour but relabels the action button.
         */
        class NoInternetConnection(context: Context) : MobileKeyInfoScreenType(
            context,
            R.drawable.ic_no_internet,
            context.getIceDescription("errorNoInternetConnectionTitle"),
            context.getIceDescription("errorNoInternetConnectionDescription"),
            buttonActionText = context.getIceDescription("tryAgainActionButton")
        )

        /**
         * Passes no body text, so text stays null and initScreen sets the text view to empty.
         */
        class LockScanningTimeout(context: Context) : MobileKeyInfoScreenType(
            context,
            R.drawable.ic_timer_sand,
            context.getIceDescription("lockscanningPausedTitle"),
            buttonActionText = context.getIceDescription("lockscanningPausedButtonTitle")
        )

        class KeyCreationErrorOutsideOfProperty(context: Context) : MobileKeyInfoScreenType(
            context,
            R.drawable.dk_img_location,
            context.getIceDescription("errorOutsideOfPropertyTitle"),
            context.getIceDescription("errorOutsideOfPropertyDescription"),
            buttonActionText = context.getIceDescription("errorOutsideOfPropertyButtonTitle"),
        )

        /**
         * The only type with a dismiss label. Its factory is also the only one that enables the
         * close icon, so this screen offers three ways out: the action button, the dismiss button
         * and the close icon.
         */
        class EnableLocationServices(context: Context) : MobileKeyInfoScreenType(
            context,
            R.drawable.dk_img_location,
            context.getIceDescription("errorEnableLocationTitle"),
            context.getIceDescription("errorEnableLocationDescription"),
            buttonActionText = context.getIceDescription("errorEnableLocationButtonTitle"),
            buttonDismissText = context.getIceDescription("errorEnableLocationDismissTitle")
        )
    }
}
