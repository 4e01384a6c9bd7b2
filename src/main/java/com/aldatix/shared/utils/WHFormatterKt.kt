@file:JvmName("WHFormatterKt")

package com.aldatix.shared.utils

import java.util.Calendar
import java.util.Date

fun Date.endOfMonth(): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this
    calendar[Calendar.DAY_OF_MONTH] = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
    return calendar.time
}
