/*
 * One class serves as three listener types. Which method is called decides what happens; kind only
 * appears in the failure log. The activity is looked up from App.currentActivity on every call,
 * and nothing happens when that activity is not a NewMainActivity.
 */
package listeners

import androidx.lifecycle.Observer
import card.mifare.AppLogger
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import errors.ErrorResult
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.adapters.DeeplinkRouter

/**
 * The main activity's listeners that reach it through the app, by [kind]: 14 an error of the region's data, 15 and 17
 * a dynamic link to route, 16 and 18 a dynamic link that failed.
 */
class MainActivityListener(private val kind: Int) : Observer<Any?>, OnSuccessListener<PendingDynamicLinkData?>, OnFailureListener {
    private val activity get() = App.currentActivity as? NewMainActivity

    override fun onChanged(value: Any?) {
        // Accepts either an ErrorResult, whose error is unwrapped, or a bare value. Only
        // exceptions reach handleError; anything else is dropped.
        val error = (value as? ErrorResult)?.error ?: value
        if (error is Exception) activity?.handleError(error)
    }

    override fun onSuccess(data: PendingDynamicLinkData?) {
        // A null pending link or a link without a URI ends the call here.
        val link = data?.link ?: return
        activity?.let { DeeplinkRouter.process(link.toString(), it) }
    }

    override fun onFailure(e: Exception) {
        AppLogger.log("DynamicLinks", "$kind: ${e.message}", false)
    }
}
