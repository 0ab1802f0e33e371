/*
 * Builds and shows a cancelable confirmation dialog for removing the profile. The negative button
 * is wired to ReviewNegativeListener with code 9, and the positive button goes to
 * SettingsDialogListener.
 */
package app.ui

import alerts.MessageDialog
import androidx.core.content.ContextCompat
import ru.cyvezo.transport.activity.ReviewNegativeListener
import ru.cyvezo.transport.R

class RemoveProfileDialogAction(
    private val owner: SettingsFragment
) {
    operator fun invoke() {
        val dialog = MessageDialog(owner.requireContext())
        dialog.setCancelable(true)
        dialog.setMessage(owner.getString(R.string.removeProfileDialogMessage))
        dialog.setNegativeButton(
            owner.getString(R.string.removeProfileDialogNegative),
            ReviewNegativeListener(dialog, 9),
            null
        )
        // The positive listener receives the owner fragment, the dialog and selector 1, and the
        // button text is drawn in the app's error color.
        dialog.setPositiveButton(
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
        dialog.show()
    }
}
