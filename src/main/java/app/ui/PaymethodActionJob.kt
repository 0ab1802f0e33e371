/*
 * Deletes one saved payment method and then reloads the list.
 */
package app.ui

import ru.cyvezo.transport.api.models.paymethod.PaymethodItem
import ru.cyvezo.transport.fragment.PaymethodsViewModel

/** Removes the saved payment method [item] on the server, then reloads the list of [viewModel]. */
suspend fun PaymethodActionJob(viewModel: PaymethodsViewModel, item: PaymethodItem) {
    // A null id throws here, before any call; if runLoading throws, load never runs.
    viewModel.runLoading { viewModel.repository.removePaymethod(item.id!!) }
    viewModel.load()
}
