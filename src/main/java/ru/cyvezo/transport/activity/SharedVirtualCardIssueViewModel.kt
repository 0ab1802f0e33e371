/*
 * Activity-scoped state carried between the virtual-card issue screens.
 */
package ru.cyvezo.transport.activity

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import ru.cyvezo.transport.api.models.card.CardIssueOperation
import ru.cyvezo.transport.virtualcard.CardColor
import ru.cyvezo.transport.virtualcard.CardProfile

/** The card being issued, shared by the issue screens: the chosen profile, colour and PIN, and the paid operation. */
class SharedVirtualCardIssueViewModel : ViewModel() {
    var cardId: String? = null
    var cardPin = 0
    var cardName = ""
    var cardProfile: CardProfile? = null
    var cardColor: CardColor? = null
    var deeplink: String? = null
    var isSbpPay = false
    val operation = MutableLiveData<CardIssueOperation?>()

    /**
     * clear leaves isSbpPay as it was, and setting operation.value needs the main thread.
     */
    fun clear() {
        cardId = null
        cardPin = 0
        cardName = ""
        cardProfile = null
        cardColor = null
        deeplink = null
        operation.value = null
    }
}
