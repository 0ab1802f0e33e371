/*
 * Handles an intent delivered to the running main activity, as a suspend block that runs on a
 * coroutine scope.
 */
package ru.cyvezo.transport.activity

import android.content.Intent
import android.nfc.NfcAdapter
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * An intent that reaches the running main activity: a tapped card goes to the card screen (the one shown, or a new
 * one that reads it); a push, a payment return or a shortcut is handled as at the start.
 */
class NewIntentHandler(
    private val intent: Intent,
    private val activity: NewMainActivity,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<Unit>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Replaced first, so later reads of activity.intent see this intent.
        activity.intent = intent
        if (intent.hasExtra(NfcAdapter.EXTRA_TAG)) {
            val card = activity.transportCardFragment?.takeIf { it.isVisible }
            val nfcFragment = card?.cardNfcFragment
            // Tried in order: the visible NFC screen takes the tag; if it can't, a number screen
            // on top may attach the card; if neither applies, a new card tab opens with the
            // intent.
            if (nfcFragment?.isVisible == true) nfcFragment.handleIntent(intent)
            else if (card?.attachCard(intent) != true) activity.openTransportCard(startIntent = intent)
        } else if (activity.splashFragment?.isVisible != true) {
            activity.goToMain()
        }
    }
}
