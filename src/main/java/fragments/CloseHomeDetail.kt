/*
 * Implements a suspend function over a CoroutineScope that ignores both the scope and the
 * continuation and calls HomeFragment.closeDetail.
 */
package fragments

import app.ui.HomeFragment
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** Back on Home while a news item or banner is open over it: the item closes. */
class CloseHomeDetail(private val home: HomeFragment, @Suppress("UNUSED_PARAMETER") continuation: Continuation<Unit>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = home.closeDetail()
}
