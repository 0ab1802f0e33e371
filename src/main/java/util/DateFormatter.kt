/*
 * Builds the server and display date formats and converts a string between them. Each call creates
 * a new SimpleDateFormat, so no caller shares one. The display form is a two-digit day, a
 * two-digit month and a four-digit year, separated by dots.
 */
package util

import card.mifare.DateUtils
import java.text.SimpleDateFormat
import java.util.Locale

/** Dates of the server ([inputFormat]) as the screens show them ([outputFormat]). */
object DateFormatter {
    fun inputFormat() = SimpleDateFormat(DateUtils.datePattern(), Locale.US)

    fun outputFormat() = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())

    /** Throws on a date not in [input]'s form. */
    fun format(date: String, output: SimpleDateFormat, input: SimpleDateFormat): String = output.format(input.parse(date)!!)
}
