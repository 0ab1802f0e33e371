/*
 * Shows the FAQ list in a RecyclerView. onViewCreated gives the adapter the services already held
 * by the activity-scoped ServicesViewModel, then starts a coroutine on the view's lifecycle. That
 * coroutine fetches the list through a helper built over one API service instance. A zero status
 * fills the adapter. Any other status goes to the activity's error handler as an ApiException. The
 * activity-scoped FaqViewModel's loading flag is raised before the fetch and lowered after either
 * outcome.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.faq.FaqAdapter
import card.helpers.FaqHelperImpl
import card.helpers.SessionHelper
import errors.ApiException
import kotlinx.coroutines.launch
import requests.FaqListRequest
import requests.FaqRequest
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.helpers.ApiClient
import ru.cyvezo.transport.fragment.FaqViewModel
import ru.cyvezo.transport.fragment.ServicesViewModel

/** The FAQ: the region's questions, each answer opening under its question; service links in answers open services. */
class FaqFragment : HiltFaqFragment() {
    private val faqViewModel by activityViewModels<FaqViewModel>()
    private val servicesViewModel by activityViewModels<ServicesViewModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_faq, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The adapter gets the services as they stand at this moment, or an empty list when none
        // are loaded yet.
        val adapter = FaqAdapter(servicesViewModel.services.value.orEmpty())
        val list = view.findViewById<RecyclerView>(R.id.faqList)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        faqViewModel.isLoading.value = true
        // The coroutine is tied to the view's lifecycle, not the fragment's, so it ends with the
        // view.
        viewLifecycleOwner.lifecycleScope.launch {
            val api = ApiClient.apiService()
            // The session, list and single-item requests all share the same API service instance.
            val result = FaqHelperImpl(SessionHelper(api), FaqListRequest(api), FaqRequest(api)).getFaqList()
            // Status 0 is the only success case here. When data or its faqs are null, the adapter
            // gets an empty list instead.
            if (result.status == 0) {
                adapter.faqs = result.data?.faqs.orEmpty()
                // The whole list is redrawn because the adapter's data was replaced outright.
                adapter.notifyDataSetChanged()
            } else {
                (requireActivity() as NewMainActivity).handleError(ApiException(result.status))
            }
            // This runs after both branches, so the loading flag clears on success and on an error
            // status alike.
            faqViewModel.isLoading.value = false
        }
    }
}
