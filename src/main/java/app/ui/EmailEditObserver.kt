/*
 * Routes values observed for an email-editing fragment to UI actions, with the constructor's kind
 * choosing how each value is read. The value can refill the email field, toggle the parent's
 * loading state, save the email, update state or show the next button. A result value reports
 * success or an error to the parent ProfileFragment. Each branch casts the value, so a kind paired
 * with the wrong value type throws ClassCastException.
 */
package app.ui

import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import card.mifare.AppConfig
import errors.ApiException
import errors.ErrorResult
import kotlinx.coroutines.launch
import ru.cyvezo.transport.activity.ProfileFragment
import ru.cyvezo.transport.R

class EmailEditObserver(
    private val owner: EmailEditFragment,
    private val kind: Int
) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        // Kinds 0, 1, 3 and 4 and the else branch expect a Boolean, while kind 2 expects a
        // non-null ErrorResult.
        when (kind) {
            0 -> {
                val it = value as Boolean
                if (it) {
                    owner.editEmail.setText(AppConfig.AppConfigStore.getEmail())
                }
            }
            1 -> {
                val it = value as Boolean
                val frag = owner.requireParentFragment() as ProfileFragment
                if (it) frag.showLoading() else frag.hideLoading()
            }
            2 -> {
                val result = value!! as ErrorResult
                val it = result.error
                if (result.success) run {
                    val frag = owner.requireParentFragment() as ProfileFragment
                    frag.onEditSuccess()
                }
                else if (it is ApiException && it.code == 1) {
                    val frag = owner.requireParentFragment() as ProfileFragment
                    frag.showSnackbar(owner.getString(R.string.snackbarErrorEmailBusy))
                } else {
                    val frag = owner.requireParentFragment() as ProfileFragment
                    frag.showError(it)
                }
            }
            3 -> {
                val it = value as Boolean
                if (it) {
                    val vm = owner.viewModel
                    vm.saveEmail(owner.editEmail.text.toString())
                    val frag = owner.requireParentFragment() as ProfileFragment
                    // afterEmailSaved runs in the parent's lifecycle scope, so it is cancelled if
                    // the parent is destroyed first.
                    frag.lifecycleScope.launch { frag.afterEmailSaved() }
                }
            }
            4 -> {
                var it = value
                val isChecked = it as Boolean
                // The suspend call runs in this fragment's own lifecycle scope, not the parent's.
                owner.lifecycleScope.launch {
                    owner.updateState(isChecked)
                }
            }

            else -> {
                val it = value as Boolean
                owner.buttonNext.visibility = if (it) View.VISIBLE else View.GONE
            }
        }
    }
}
