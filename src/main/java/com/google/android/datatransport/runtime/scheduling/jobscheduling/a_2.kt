package com.google.android.datatransport.runtime.scheduling.jobscheduling

/** App runnable kept under this name: a step of the card picture as the card comes in, by [kind]. */
class a_2(private val kind: Int) : Runnable {
    override fun run() {
    }
}
