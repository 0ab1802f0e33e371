/*
 * onCardNumberChanged keeps number as digits only and updates the input and length flags.
 * checkNumber rejects lengths that FeatureFlags.cardNumberLengths doesn't allow. Otherwise it
 * fetches the states and options for the number and joins them per key into copyPrepared, with
 * numberCheck raised while the requests run.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ui.CardRepositories
import card.mifare.FeatureFlags
import errors.ErrorResult
import kotlinx.coroutines.launch
import ru.cyvezo.transport.api.models.card.CardCheckResult

/**
 * The card number screen: the typed [number] (digits only), its check against the region's allowed lengths, and the
 * check of the card by its number on the server. [inputState]: digits are typed; [layoutState]: the number has an
 * allowed length; [numberError]: a check was asked for a number of another length; [numberCheck]: the check runs;
 * [copyPrepared]: its results, ready to be copied into the shared card; [copyData]: a number to put into the field.
 */
class CardNumberFragmentViewModel : ViewModel() {
    var number = ""
        private set
    val inputState = MutableLiveData<Boolean>()
    val layoutState = MutableLiveData<Boolean>()
    val numberError = MutableLiveData<Boolean>()
    val numberCheck = MutableLiveData<Boolean>()
    val numberException = MutableLiveData<ErrorResult?>()
    val copyPrepared = MutableLiveData<Map<Int, CardCheckResult>?>()
    val copyData = MutableLiveData<String>()
    private val repositories = CardRepositories()

    fun onCardNumberChanged(text: String) {
        // Example: "1234 5678-90" becomes "1234567890"; spaces, dashes and letters are dropped.
        number = text.filter { it.isDigit() }
        inputState.value = number.isNotEmpty()
        layoutState.value = number.length in FeatureFlags.cardNumberLengths()
    }

    fun checkNumber() {
        // The length is tested again here, so checkNumber never starts a request for a length that
        // isn't allowed, whatever layoutState shows.
        if (number.length !in FeatureFlags.cardNumberLengths()) {
            numberError.value = true
            return
        }
        // The number is captured before the launch, so typing during the request doesn't change
        // which number the results belong to.
        val checked = number
        viewModelScope.launch {
            numberCheck.value = true
            try {
                // States and options are fetched one after the other. A failure in either leaves
                // copyPrepared unchanged.
                val states = repositories.getStates(checked)
                val options = repositories.getOptions(checked)
                // The keys come from states, and a key missing from options gets null. Example:
                // states {1: a, 2: b} with options {1: x} give {1: (a, x), 2: (b, null)}.
                copyPrepared.value = states.mapValues { CardCheckResult(it.value, options[it.key]) }
            } catch (e: Exception) {
                numberException.value = ErrorResult(e)
            }
            // Reached after success and after a caught failure alike, so the check flag always
            // drops.
            numberCheck.value = false
        }
    }
}
