package ru.cyvezo.transport.activity

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.api.models.operation.OperationItem

/** Shows how an operation ended ([status] is the text of its result). */
class `NewMainActivity$e`(
    private val activity: NewMainActivity,
    private val operation: OperationItem,
    private val status: String?,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<Unit>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.showSnackbar(0, status ?: "")
    }
}
