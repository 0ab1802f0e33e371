/*
 * Removes a linked device under the view model's loading state, then reloads the list.
 */
package app.ui

import ru.cyvezo.transport.fragment.DevicesViewModel

/** Removes the linked device [id] on the server, then reloads the list of [viewModel]. */
suspend fun DeviceActionJob(viewModel: DevicesViewModel, id: String) {
    viewModel.runLoading { viewModel.repository.removeDevice(id) }
    viewModel.load()
}
