/*
 * Handles observed values for a device list screen. The constructor's kind decides what each value
 * means. Kind 0 puts a list into the adapter, kind 1 reports an ErrorResult through the parent
 * ProfileFragment, and any other kind toggles that parent's loading indicator.
 */
package app.ui

import androidx.lifecycle.Observer
import card.mifare.AppConfig
import errors.ErrorResult

import ru.cyvezo.transport.activity.ProfileFragment

/**
 * Each instance serves one stream, and its kind fixes how newValue is cast, so a value of the
 * wrong type for that kind fails with ClassCastException.
 */
class ObserverHandler(private val owner: DeviceListFragment, private val kind: Int) : Observer<Any> {
    override fun onChanged(newValue: Any) {
        when (kind) {
            0 -> { // список в адаптер
                @Suppress("UNCHECKED_CAST")
                val it = newValue as List<Nothing>
                owner.adapter.items = it
                owner.adapter.currentDeviceId = AppConfig.currentDeviceId
                owner.adapter.notifyDataSetChanged()
            }
            1 -> { // ошибка
                val e = newValue as ErrorResult
                // A fatal error shows the error screen and then also shows the message.
                if (e.isFatal)
                    (owner.requireParentFragment() as ProfileFragment).showErrorScreen()
                (owner.requireParentFragment() as ProfileFragment).showError(e.message)
            }
            else -> { // загрузка
                val loading = newValue as Boolean
                if (loading)
                    (owner.requireParentFragment() as ProfileFragment).showLoading()
                else
                    (owner.requireParentFragment() as ProfileFragment).hideLoading()
            }
        }
    }
}
