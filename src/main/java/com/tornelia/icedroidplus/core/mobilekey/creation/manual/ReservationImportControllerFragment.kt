/*
 * Hosts a child container created in code, puts the landing fragment into it on first start, and
 * routes back presses to the child back stack. The hosting context must implement the listener
 * interface, or attaching fails.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation.manual

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.commit
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.utility.OnBackPressable

class ReservationImportControllerFragment : Fragment(), OnBackPressable {

    private var listener: ReservationImportControllerFragmentListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A context that is not a listener makes the safe cast yield null, and the elvis operator
        // then throws, so a wrong host fails at attach time.
        listener =
            context as? ReservationImportControllerFragmentListener ?: throw RuntimeException(
                "$context must implement ReservationImportControllerFragmentListener"
            )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The container is built in code, and the fixed id lets the child fragment manager find
        // and restore fragments placed in it.
        return FragmentContainerView(requireContext())
            .apply {
                id = R.id.fragmentContainer
                layoutParams = ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
    }

    override fun onStart() {
        super.onStart()
        // Adds the landing fragment only when the container is empty, so a child restored after
        // recreation, or one shown on a later onStart, is not replaced.
        if (childFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            childFragmentManager.commit {
                replace(R.id.fragmentContainer, ReservationImportLandingFragment())
            }
        }
    }

    override fun onBackPressed(): Boolean {
        // Returns true after popping a child entry; false leaves the back press to the caller. The
        // landing fragment is not added to the back stack, so the count starts at zero.
        return if (childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack()
            true
        } else false
    }
}
