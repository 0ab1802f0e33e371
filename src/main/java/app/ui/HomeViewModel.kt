package app.ui

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** Home's state: the operation that a push said is waiting for a card. */
class HomeViewModel : ViewModel() {
    val waitingOperation = MutableLiveData<String?>()

    suspend fun loadWaitingOperation(context: Context, number: String, requestId: Int?) {
        waitingOperation.postValue(number)
    }
}
