/*
 * Two nullable slots shared across the process. Screens read and write them directly, and nothing
 * here ever clears them.
 */
package helpers

import ru.cyvezo.transport.api.models.operation.OperationItem

/** The card operation under way and its result, while the screens hand it on. */
object OperationStore {
    var operation: OperationItem? = null
    var result: OperationItem? = null
}
