/*
 * A fragment that inflates the support layout and sends the feedback button to the main activity.
 * It then loads the region's contacts over the API in the view's lifecycle scope. When the reply
 * comes, the phone and e-mail fields are filled. Any other failure goes to the activity's error
 * handler.
 */
package fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import card.mifare.AppConfig
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.helpers.ApiClient
import ru.cyvezo.transport.fragment.content

/** Support: the region's phone and e-mail, and a way to write to support (the feedback form). */
class SupportFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_support, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.supportFeedback).setOnClickListener {
            (requireActivity() as NewMainActivity).goToFeedbackFragment(true)
        }
        // The request is bound to the view's lifecycle, so it is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // When data or one of its fields is null, setText(null) leaves that field empty.
                val contacts = ApiClient.apiService().getContacts(AppConfig.region).content { it.status }.data
                view.findViewById<TextView>(R.id.supportPhone).text = contacts?.phone
                view.findViewById<TextView>(R.id.supportEmail).text = contacts?.email
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends normally instead of being
                // reported to the user as an error.
                throw e
            } catch (e: Exception) {
                (requireActivity() as NewMainActivity).handleError(e)
            }
        }
    }
}
