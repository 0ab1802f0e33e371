/*
 * Parses server dates with one pattern, reachable under three names, in the device's default time
 * zone.
 */
package card.mifare

import java.text.ParseException
import java.text.SimpleDateFormat

/** Dates as the server writes them. */
object DateUtils {
    fun getDatePattern() = "yyyy-MM-dd HH:mm:ss"

    fun datePattern() = getDatePattern()

    fun getFormat() = getDatePattern()

    /** Milliseconds of a server date, or -1 for text that does not match the pattern. */
    fun toMillis(date: String): Long = try {
        // A new formatter on each call means no SimpleDateFormat is shared between threads.
        SimpleDateFormat(getDatePattern()).parse(date)!!.time
    } catch (_: ParseException) {
        -1L
    }
}
