/*
 * Serves as one observer class for three streams of a payment-method list fragment, with the
 * constructor's kind choosing how each value is cast and handled. Kind 0 takes the list of
 * methods, restores the saved selection from regional shared preferences and falls back to the
 * first item. Kind 1 takes an ErrorResult, and any other kind takes a loading flag. Kinds 1 and
 * above forward the value to the parent ProfileFragment.
 */
package app.ui

import android.content.Context
import android.view.View
import androidx.lifecycle.Observer
import card.mifare.AppConfig
import card.mifare.AppLogger
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.ProfileFragment
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem
import errors.ErrorResult
import ru.cyvezo.transport.utils.SettingsKeys

class PaymentMethodsObserver(
    private val fragment: PaymethodListFragment,
    private val kind: Int
) : Observer<Any?> {
    override fun onChanged(t: Any?) {
        // Each instance must observe a stream whose values match its kind, or the cast below
        // throws.
        when (kind) {
            0 -> {
                val list = t as List<PaymethodItem>
                val adapter = fragment.adapter
                // The default is "", which means no method was saved, so the !! never fails on the
                // default.
                val savedPaymethod = App.getContext()
                    .getSharedPreferences(
                        SettingsKeys.getRegionalSettingsGroupName(
                            AppConfig.regionalSettingsKey
                        ), Context.MODE_PRIVATE
                    )
                    .getString("paymethod", "")!!

                adapter.selectedId = savedPaymethod
                adapter.items = list

                var containsSelected = false
                // An empty saved id skips the scan and is treated the same as one that is absent
                // from the list.
                if (savedPaymethod.isNotEmpty()) {
                    for (item in adapter.items) {
                        if (item.id == adapter.selectedId) {
                            containsSelected = true
                        }
                    }
                }
                // If the saved id is missing, the first item is selected and written back
                // synchronously with commit. For example, with saved "b" and ids [a, c], "a" is
                // stored. An empty list leaves the saved value untouched.
                if (!containsSelected && adapter.items.size > 0) {
                    adapter.selectedId = adapter.items[0].id!!
                    App.getContext()
                        .getSharedPreferences(
                            SettingsKeys.getRegionalSettingsGroupName(
                                AppConfig.regionalSettingsKey
                            ), Context.MODE_PRIVATE
                        )
                        .edit()
                        .putString("paymethod", adapter.selectedId)
                        .commit()
                }
                adapter.notifyDataSetChanged()

                if (list.isEmpty()) {
                    fragment.emptyListText.setVisibility(View.VISIBLE)
                } else {
                    fragment.emptyListText.setVisibility(View.GONE)
                }
                AppLogger.Logger.log("PAY", "CHANGE ${list.size}", false)
            }
            1 -> {
                val result = t as ErrorResult
                // When a reload is needed, the error state is cleared on the parent before the
                // message is shown.
                if (result.needsReload) {
                    (fragment.requireParentFragment() as ProfileFragment).onErrorCleared()
                }
                (fragment.requireParentFragment() as ProfileFragment).showError(result.message)
            }
            else -> {
                // true shows the parent's loading state and false hides it.
                val loading = t as Boolean
                AppLogger.Logger.log("PAY", "LOADING $loading", false)
                if (loading) {
                    (fragment.requireParentFragment() as ProfileFragment).showLoading()
                } else {
                    (fragment.requireParentFragment() as ProfileFragment).hideLoading()
                }
            }
        }
    }
}
