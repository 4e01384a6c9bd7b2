/*
 * Converts between Date and String using caller-supplied patterns. It also formats BigDecimal
 * amounts in the app's current locale and prefixes money with the configured currency. Each date
 * call builds its own SimpleDateFormat and then replaces its pattern, so no formatter state is
 * shared between calls. WHDateFormatTypes holds patterns for the format arguments, and endOfMonth
 * moves a Date to the last day of its month.
 */
package com.aldatix.shared.utils

import com.aldatix.EdafApplication

import java.math.BigDecimal
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object WHFormatter {
    // HELPER
    private fun dateTimeFormatter(): SimpleDateFormat {
        // Both callers overwrite this base pattern with applyPattern. What stays in effect is the
        // default locale, which decides the month names produced by MMM and MMMM.
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
    }

    @JvmStatic
    fun dateToString(date: Date?, format: String): String {
        if (null != date) {
            val pattern = dateTimeFormatter()
            pattern.applyPattern(format)

            return pattern.format(date)
        }
        // A null date gives an empty string rather than null.
        return ""
    }

    @JvmStatic
    fun stringToDate(string: String?, whDateFormat: String): Date? {
        // Null input and any parse failure both yield null, so callers cannot tell the two apart.
        string?.let {
            val pattern = dateTimeFormatter()
            pattern.applyPattern(whDateFormat)

            try {
                return pattern.parse(string)
            } catch (e: Exception) {
                // unparseable input yields null
            }

            return null
        }
        return null
    }

    @JvmStatic
    fun stringFromNumber(
        bigDecimal: BigDecimal,
        minimumFractionDigits: Int,
        maximumFractionDigits: Int,
    ): String {
        val fmt = NumberFormat.getNumberInstance(EdafApplication.getCurrentLocale())
        // Max is set before min. If min exceeds max, NumberFormat raises max to match, so the
        // minimum wins. With min 0 and max 2 in an English locale, 2.456 formats as 2.46 and 5.0
        // as 5.
        fmt.maximumFractionDigits = maximumFractionDigits
        fmt.minimumFractionDigits = minimumFractionDigits
        return fmt.format(bigDecimal)
    }

    @JvmStatic
    fun moneyFormatDecimal(bigDecimal: BigDecimal): String {
        // Currency and number are joined by one space, and whole amounts show no decimals, so
        // 12.00 prints as the currency followed by 12.
        return Utils.getAppSetting().applicationCurrency + " " + stringFromNumber(bigDecimal, minimumFractionDigits = 0, maximumFractionDigits = 2)
    }

    object WHDateFormatTypes {
        const val DAY_MONTH_YEAR = "dd MM yyyy"
        const val DAY_MONTH = "dd MM"
        const val DAY = "dd"
        const val MONTH_YEAR = "MM yyyy"
        const val MONTH = "MM"
        const val YEAR = "yyyy"
        const val DAY_MONTH_STRING_YEAR = "dd MMMM yyyy"
        const val DAY_MONTH_STRING = "dd MMMM"
        const val MONTH_STRING_YEAR = "MMMM yyyy"
        const val MONTH_STRING = "MMMM"
        const val DAY_MONTH_SHORT_STRING = "dd MMM"
        const val MONTH_SHORT_STRING = "MMM"
        const val MONTH_SHORT_STRING_YEAR = "MMM yyyy"
        const val DAY_MONTH_SHORT_STRING_YEAR = "dd MMM yyyy"
        const val DAY_MONTH_SHORT_STRING_HOUR_MINUTE = "dd MMM HH:mm"
    }
}

fun Date.endOfMonth(): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this
    // Keeps the time of day and uses the default time zone. A date in a 30-day month lands on the
    // 30th, and one in February of a leap year lands on the 29th.
    calendar[Calendar.DAY_OF_MONTH] = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
    return calendar.time
}
