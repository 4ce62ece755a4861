/*
 * Builds and drives the form the import fragments share. inflateImportForm creates it, and
 * setImportTexts labels its title, inputs and button from text nodes. The other helpers toggle
 * progress and error, read an input and reach the host listener. inflateImportForm has to run
 * first, since the others look up views it creates.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation.manual

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.util.getIceDescription
import com.tornelia.icedroidplus.core.utility.IceThemeUtils

/**
 * The import screens' shared form: a title, two inputs and a button.
 */
internal fun Fragment.inflateImportForm(inflater: LayoutInflater, container: ViewGroup?): View {
    val view = inflater.inflate(R.layout.fragment_reservation_import, container, false)
    // The ViewStub is replaced by the inputs layout here, so firstInput and secondInput exist only
    // after this call.
    view.findViewById<ViewStub>(R.id.manualImportInputs).apply { layoutResource = R.layout.fragment_reservation_import_inputs }.inflate()
    view.findViewById<View>(R.id.importButton).background = IceThemeUtils(requireContext()).rectRoundCornerActiveColor(requireContext())
    return view
}

internal fun View.setImportTexts(titleNode: String, firstHintNode: String, secondHintNode: String, buttonNode: String) {
    findViewById<TextView>(R.id.manualImportTitle).text = context.getIceDescription(titleNode)
    findViewById<EditText>(R.id.firstInput).hint = context.getIceDescription(firstHintNode)
    findViewById<EditText>(R.id.secondInput).hint = context.getIceDescription(secondHintNode)
    findViewById<TextView>(R.id.importButton).text = context.getIceDescription(buttonNode)
}

internal fun View.showImportProgress(inProgress: Boolean) {
    findViewById<View>(R.id.importProgress).visibility = if (inProgress) View.VISIBLE else View.GONE
    // The button is disabled while a request runs, so a second tap cannot start another one.
    findViewById<View>(R.id.importButton).isEnabled = !inProgress
}

/**
 * A null message hides the error line; any other message shows it.
 */
internal fun View.showImportError(message: String?) {
    findViewById<TextView>(R.id.importError).apply {
        text = message
        visibility = if (message == null) View.GONE else View.VISIBLE
    }
}

/**
 * Returns the trimmed text, so "  Smith " gives "Smith" and an input of only spaces gives an empty
 * string.
 */
internal fun View.input(id: Int): String = findViewById<EditText>(id).text.toString().trim()

internal val Fragment.importListener: ReservationImportControllerFragmentListener
    get() = requireActivity() as ReservationImportControllerFragmentListener
