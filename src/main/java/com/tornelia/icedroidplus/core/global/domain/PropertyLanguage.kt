package com.tornelia.icedroidplus.core.global.domain

import android.content.Context
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings

/**
 * The language the hotel's services answer in.
 */
class PropertyLanguage private constructor() {
    /** The language's code, from the app's locale. */
    fun getLanguageId(context: Context?): String = GlobalSettings.getInstance().locale.language

    companion object {
        private val INSTANCE = PropertyLanguage()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
