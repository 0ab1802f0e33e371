package ru.cyvezo.transport.activity

import androidx.lifecycle.ViewModel

/** The card that the card screens show, shared by them through the activity. */
class SharedCardInfoViewModel : ViewModel() {
    var cardId = ""

    fun getSelectedCardId() = cardId

    fun reset() {
    }
}
