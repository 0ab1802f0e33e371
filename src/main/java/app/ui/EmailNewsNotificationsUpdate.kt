/*
 * Stores the email news notification flag through a repository taken from the view model, ignoring
 * any exception.
 */
package app.ui

import ru.cyvezo.transport.fragment.NotificationsFragmentViewModel

class EmailNewsNotificationsUpdate(
    private val viewModel: NotificationsFragmentViewModel,
    private val enabled: Boolean,
) {

    suspend operator fun invoke() {
        try {
            // The repository is fetched inside the try, so a failure to obtain it is ignored too.
            val repo = viewModel.repositoryProvider.get()
            repo.setEmailNewsNotifications(if (enabled) 1 else 0)
        } catch (e: Exception) {
            // Failures are ignored; the setting is simply not updated.
        }
    }
}
