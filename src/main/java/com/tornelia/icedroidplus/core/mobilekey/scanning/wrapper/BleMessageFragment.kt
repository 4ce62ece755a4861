/*
 * A message screen for the key flow. create stores the title, the icon's enum name, the message
 * and the optional button title as arguments, and onViewCreated reads them back into the views.
 * The button callback lives only in an instance field, not in the arguments, so a fragment that
 * the system re-creates from its arguments gets the empty default.
 */
package com.tornelia.icedroidplus.core.mobilekey.scanning.wrapper

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.tornelia.icedroidplus.core.R

/**
 * A message of the key screen: what is missing for the lock to be opened, with an icon, and a
 * button for what the guest can do about it.
 */
class BleMessageFragment : Fragment(R.layout.fragment_ble_message) {
    /**
     * The empty default makes the button do nothing.
     */
    private var buttonCallback: () -> Unit = {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        view.findViewById<TextView>(R.id.title).text = args.getString(ARG_TITLE)
        view.findViewById<TextView>(R.id.text).text = args.getString(ARG_MESSAGE)
        // The icon travels as its enum name. A missing argument fails the !!, and an unknown name
        // makes valueOf throw IllegalArgumentException.
        view.findViewById<ImageView>(R.id.icon).setImageResource(Icon.valueOf(args.getString(ARG_ICON)!!).drawable)
        view.findViewById<Button>(R.id.button_action).apply {
            text = args.getString(ARG_BUTTON_TITLE)
            // A null or empty button title hides the button, so create without buttonTitle shows
            // no button.
            visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
            setOnClickListener { buttonCallback() }
        }
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_ICON = "icon"
        private const val ARG_MESSAGE = "message"
        private const val ARG_BUTTON_TITLE = "button_title"

        enum class Icon(val drawable: Int) {
            BLUETOOTH(R.drawable.ic_bluetooth),
            LOCATION(R.drawable.dk_img_location),
            ERROR(R.drawable.ic_key_no_longer_available)
        }

        fun create(
            title: String,
            icon: Icon,
            message: String,
            buttonTitle: String? = null,
            buttonCallback: () -> Unit = {}
        ) = BleMessageFragment().apply {
            // A null buttonTitle is stored as null and read back as null.
            arguments = bundleOf(ARG_TITLE to title, ARG_ICON to icon.name, ARG_MESSAGE to message, ARG_BUTTON_TITLE to buttonTitle)
            this.buttonCallback = buttonCallback
        }
    }
}

/**
 * Shown while the phone's Bluetooth and location state is read.
 */
class BleLoadingFragment : Fragment(R.layout.fragment_ble_loading)
