/*
 * A suspend function object that puts the main activity into its loading state. It sets isLoading,
 * makes one of two overlays visible, and disables the toolbar's up arrow.
 */
package screens

import android.view.View
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import ru.cyvezo.transport.activity.NewMainActivity

/** Shows the loading overlay ([blue]: the one over the coloured frame) and hides the toolbar's back arrow. */
class ShowLoading(
    private val activity: NewMainActivity,
    private val blue: Boolean,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<Unit>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The flag is set before the overlay appears, so the activity sees itself as loading from
        // the first step.
        activity.isLoading = true
        (if (blue) activity.loadViewBlue else activity.loadView).visibility = View.VISIBLE
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(false)
    }
}
