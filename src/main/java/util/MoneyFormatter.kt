/*
 * Divides kopecks by 100.0, so 12345 becomes 123.45, and formats the result with the moneyFormat
 * string.
 */
package util

import android.content.Context
import ru.cyvezo.transport.R

/** A sum in kopecks as the screens show it, in roubles. */
object MoneyFormatter {
    fun format(context: Context, kopecks: Int): String = context.getString(R.string.moneyFormat, kopecks / 100.0)
}
