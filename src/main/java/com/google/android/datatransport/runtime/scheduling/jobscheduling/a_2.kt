package com.google.android.datatransport.runtime.scheduling.jobscheduling

import card.mifare.AppLogger

/** App runnable kept under this name: notes that the card of the picture comes in, plainly (5) or fast (6). */
class a_2(private val kind: Int) : Runnable {
    override fun run() {
        AppLogger.log("NFC_PICTURE", if (kind == 5) "card in" else "card in fast")
    }
}
