package com.aldatix.shared.utils

import com.aldatix.managers.AppLocalizations

// Page titles, translated on each read
object Pages {
    val CATEGORIES: String
        get() = AppLocalizations.get("Categories")
}
