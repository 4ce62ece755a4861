/*
 * Helpers for the document photo fragment: a factory that builds its view model from the
 * fragment's application, and a collector that moves the flow on to the selfie once the stored
 * front image's path is emitted.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification.fragments

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tornelia.icedroidplus.core.mobilekey.idverification.viewmodel.IdVerificationDocumentPhotoViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class DocumentPhotoViewModelFactory(private val fragment: IdVerificationDocumentPhotoFragment) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        IdVerificationDocumentPhotoViewModel(fragment.requireActivity().application) as T
}

/**
 * Once the document's front is stored, the flow goes on to the selfie.
 */
internal class FrontImageCollector(private val fragment: IdVerificationDocumentPhotoFragment) : FlowCollector<String> {
    /**
     * The emitted path itself is ignored; any emission counts.
     */
    override suspend fun emit(value: String) {
        fragment.viewModel.setFromDocument(true)
    }
}
