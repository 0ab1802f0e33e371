/*
 * Builds the about screen from two activity-scoped view models: the region name fills a text view,
 * and each information entry becomes a row that opens its link.
 */
package app.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import ru.cyvezo.transport.R
import ru.cyvezo.transport.fragment.InfoViewModel
import ru.cyvezo.transport.fragment.RegionMapViewModel

/** About the app: its name and region, and the region's public offer and documents, each opening in the browser. */
class AboutFragment : Fragment() {
    /**
     * Activity scope shares these models with the other screens of the same activity.
     */
    private val infoViewModel by activityViewModels<InfoViewModel>()
    private val regionViewModel by activityViewModels<RegionMapViewModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_about, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        regionViewModel.regionName.observe(viewLifecycleOwner) { view.findViewById<TextView>(R.id.aboutRegion).text = it }
        val links = view.findViewById<LinearLayout>(R.id.aboutLinks)
        // Each new value replaces every row, so repeated updates don't pile up.
        infoViewModel.info.observe(viewLifecycleOwner) { info ->
            links.removeAllViews()
            for ((key, url) in info) {
                // Inflated against the container for its layout parameters but added below; the
                // layout's root must be a TextView.
                val row = layoutInflater.inflate(R.layout.news_item, links, false) as TextView
                // The key "offer" gets the offer title; every other key gets the documents title.
                row.setText(if (key == "offer") R.string.menuOffer else R.string.menuDocuments)
                row.setOnClickListener {
                    try {
                        // If no app can open the link, the exception is caught and the tap does
                        // nothing.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: Exception) {
                    }
                }
                links.addView(row)
            }
        }
    }
}
