/*
 * Holds only a loading flag, which starts out false.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class FaqViewModel : ViewModel() {
    val isLoading = MutableLiveData(false)
}
