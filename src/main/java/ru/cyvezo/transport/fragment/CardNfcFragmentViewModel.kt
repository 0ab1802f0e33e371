package ru.cyvezo.transport.fragment

import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** The state of the card screen: a tapped card's read and check, and an operation that waits for the next tap. */
class CardNfcFragmentViewModel : ViewModel() {
    var isOperationPending = false
    val operationMessage = MutableLiveData<Any?>()
    val operationFinished = MutableLiveData<Any?>()
    val readCompleted = MutableLiveData<Any?>()
    val operationError = MutableLiveData<Any?>()
    val cardData = MutableLiveData<Any?>()
    val readError = MutableLiveData<Any?>()
    val bankCards = MutableLiveData<Any?>()
    val cardUid = MutableLiveData<Any?>()
    val readFailed = MutableLiveData<Any?>()

    fun readCard(intent: Intent) {
    }

    fun performOperation(intent: Intent) {
    }

    fun openWaitingOperation(requestId: Int?) {
    }

    suspend fun loadWaitingOperation(context: Context, number: String, requestId: Int?) {
    }
}
