package app.ui

import androidx.appcompat.app.y_2
import androidx.core.content.ContextCompat
import ru.cyvezo.transport.activity.ReviewNegativeListener
import ru.cyvezo.transport.R

class RemoveProfileDialogAction(
    private val owner: SettingsFragment
) {
    /**
     * Builds and shows the profile removal confirmation: a cancelable dialog with the negative
     * button first, then the positive one, which uses SettingsDialogListener kind 1 and is tinted
     * with error_color.
     */
    operator fun invoke() {
        val dialog = y_2(owner.requireContext(), 10)
        dialog.d(true)
        dialog.e(owner.getString(R.string.removeProfileDialogMessage))
        dialog.f(
            owner.getString(R.string.removeProfileDialogNegative),
            ReviewNegativeListener(dialog, 9),
            null
        )
        dialog.g(
            owner.getString(R.string.removeProfileDialogPositive),
            SettingsDialogListener(
                owner,
                dialog,
                1
            ),
            ContextCompat.getColor(
                owner.requireContext(),
                R.color.error_color
            )
        )
        dialog.i()
    }
}
