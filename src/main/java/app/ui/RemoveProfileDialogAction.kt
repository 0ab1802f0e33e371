package app.ui

import androidx.appcompat.app.y_2
import androidx.core.content.ContextCompat
import ru.cyvezo.transport.activity.ReviewNegativeListener
import ru.cyvezo.transport.R

class RemoveProfileDialogAction(
    private var owner: SettingsFragment
) {
    /**
     * Builds and shows the profile removal confirmation: a cancelable dialog with the negative
     * button first, then the positive one, which uses SettingsDialogListener kind 1 and is tinted
     * with error_color.
     */
    operator fun invoke() {
        var context = this@RemoveProfileDialogAction.owner.requireContext()
        var value = y_2(context, 10)
        value.d(true)
        value.e(this@RemoveProfileDialogAction.owner.getString(R.string.removeProfileDialogMessage))
        value.f(
            this@RemoveProfileDialogAction.owner.getString(R.string.removeProfileDialogNegative),
            ReviewNegativeListener(value, 9),
            null
        )
        value.g(
            this@RemoveProfileDialogAction.owner.getString(R.string.removeProfileDialogPositive),
            SettingsDialogListener(
                this@RemoveProfileDialogAction.owner,
                value,
                1
            ),
            ContextCompat.getColor(
                this@RemoveProfileDialogAction.owner.requireContext(),
                R.color.error_color
            )
        )
        value.i()
    }
}
