/*
 * A Runnable that writes one line under the NFC_PICTURE tag. Any kind other than 5 logs the fast
 * variant.
 */
package helpers

import card.mifare.AppLogger

/** Notes that the card of the picture comes in, plainly (5) or fast (6). */
class CardInLog(private val kind: Int) : Runnable {
    override fun run() {
        AppLogger.log("NFC_PICTURE", if (kind == 5) "card in" else "card in fast")
    }
}
