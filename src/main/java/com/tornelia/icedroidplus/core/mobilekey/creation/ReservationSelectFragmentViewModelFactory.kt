/*
 * Builds a ReservationSelectViewModel with the application's state persister and logger. These are
 * reached through the fragment's activity when create runs, so the fragment must be attached by
 * then.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tornelia.icedroidplus.core.application.IceApp

class ReservationSelectFragmentViewModelFactory(private val fragment: Fragment) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val application = fragment.requireActivity().application
        val glue = IceApp.get(application).iceAllatroGlue
        return ReservationSelectViewModel(application, glue.mobileKeyStatePersister, glue.logger) as T
    }
}
