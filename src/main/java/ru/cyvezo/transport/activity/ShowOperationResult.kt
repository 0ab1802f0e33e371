/*
 * A suspend block, run in a scope the caller gives, that shows an optional message and then the
 * operation's result sheet.
 */
package ru.cyvezo.transport.activity

import app.ui.CompleteOperationBottomSheet
import app.ui.DialogDismissListener
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.api.models.operation.OperationItem

/** Shows how an operation ended in the result sheet of its status; [status], when given, is told too. */
class ShowOperationResult(
    private val activity: NewMainActivity,
    private val operation: OperationItem,
    private val status: String?,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<Unit>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        status?.let { activity.showSnackbar(0, it) }
        // The sheet's dismiss listener does nothing. The sheet is tagged with
        // CompleteOperationBottomSheet.TAG, which is how the card tab's openBalance finds and
        // closes it.
        CompleteOperationBottomSheet(0, operation.id, operation.type, operation.status, DialogDismissListener { })
            .show(activity.supportFragmentManager, CompleteOperationBottomSheet.TAG)
    }
}
