/*
 * Holds the reconnect flags and a probe that asks the server for regions in the device's language.
 */
package ru.cyvezo.transport.activity

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.io.IOException
import java.util.Locale
import ru.cyvezo.transport.api.helpers.ApiClient

/** Whether the server answers, for the reconnect loop that polls [ping] while not [paused] and posts [status]. */
class ServerConnectViewModel : ViewModel() {
    var paused = false
    val status = MutableLiveData<Boolean>()

    suspend fun ping() = try {
        ApiClient.apiService().getRegions(Locale.getDefault().language).isSuccessful
    } catch (e: IOException) {
        false
    }
}
