/*
 * Shows a list of FAQ entries: each row has an HTML-rendered question and an answer loaded into a
 * WebView. expandedFaqs records which entries are open. Each bind reads that list to show or hide
 * the answer frame, and passes the holder, the adapter, the entry and its position to
 * FaqClickListener. FaqLinkClient intercepts link clicks inside answers. An inner deeplink goes to
 * DeeplinkRouter on the current activity, a service deeplink is matched against serviceItems by
 * exact URL to open that service, and anything else, including an unresolved deeplink, is handed
 * to an external ACTION_VIEW intent.
 */
package app.ui.faq

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.core.content.ContextCompat
import card.mifare.AppLogger
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.adapters.DeeplinkRouter
import ru.cyvezo.transport.api.models.faq.Faq
import ru.cyvezo.transport.api.models.service.ServiceItem
import ru.cyvezo.transport.utils.WebViewHelper
import ru.cyvezo.transport.R
import androidx.core.text.HtmlCompat

 class FaqAdapter(
    val serviceItems: List<ServiceItem>
 ) : RecyclerView.Adapter<FaqAdapter.FaqViewHolder>() {

    /**
     * The list is replaced by assigning a new one. getItemCount reads its size live, so rows
     * change on screen only after the adapter is notified.
     */
    var faqs: List<Faq> = ArrayList()
    /**
     * Membership is tested with equals, so two Faq values that compare equal share one open or
     * closed state.
     */
    val expandedFaqs = ArrayList<Faq>()
    var recyclerView:  RecyclerView? = null

    /**
     * Every answer WebView gets one of these, holding the adapter so links can be looked up in
     * serviceItems.
     */
    class FaqLinkClient(private val adapter: FaqAdapter) : WebViewClient() {
        /**
         * This is the pre-API-24 path. On API 24+ the body is skipped and it still returns true,
         * leaving the work to the request overload.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            super.shouldOverrideUrlLoading(view, url)
            try {
                // API 24+ is handled by the WebResourceRequest overload
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    if (DeeplinkRouter.isInnerDeeplink(url)) {
                        // If App.currentActivity is not a NewMainActivity, the cast throws. The
                        // outer catch then drops the click silently.
                        val isResolved = DeeplinkRouter.process(url, App.currentActivity as NewMainActivity)
                        if (!isResolved) {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            view.context?.startActivity(intent)
                        }
                    } else if (DeeplinkRouter.isServiceDeeplink(url)) {
                        // An exact string match on the URL is required, and the first matching
                        // service wins.
                        val target = adapter.serviceItems.firstOrNull { url == it.url }
                        if (target == null) {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            view.context?.startActivity(intent)
                        } else {
                            (App.currentActivity as NewMainActivity).openService(target)
                        }
                    } else {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        view.context?.startActivity(intent)
                    }
                }
            }catch (_: Exception) { }
            // Returning true for every URL, even after an exception, means the WebView never
            // navigates away from the answer itself.
            return true
        }
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            super.shouldOverrideUrlLoading(view, request)
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // A request with no URL is consumed without doing anything.
                    val url = request.url?.toString() ?: return true
                    AppLogger.log("FAQ_URL", url, false)
                    if (DeeplinkRouter.isInnerDeeplink(url)) {
                        AppLogger.log("FAQ_URL", "INNER DEEPLINK", false)

                        val isResolved = DeeplinkRouter.process(url, App.currentActivity as NewMainActivity)
                        if (!isResolved) {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            view.context?.startActivity(intent)
                        }
                    } else if (DeeplinkRouter.isServiceDeeplink(url)) {
                        AppLogger.log("FAQ_URL", "SERVICE DEEPLINK", false)

                        val target = adapter.serviceItems.firstOrNull { url == it.url }
                        if (target == null) {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            view.context?.startActivity(intent)
                        } else {
                            AppLogger.log("FAQ_URL", "OPEN SERVICE", false)
                            // If opening the matched service fails, the link falls back to the
                            // external viewer, not to the outer catch.
                            try {
                                (App.currentActivity as NewMainActivity).openService(target)
                            } catch (ex: Exception) {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                view.context?.startActivity(intent)
                            }
                        }
                    } else {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        view.context?.startActivity(intent)
                    }
                }
            }catch (_: Exception) { }
            return true
        }
    }
     override fun getItemCount(): Int = faqs.size

     override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
         super.onAttachedToRecyclerView(recyclerView)
         this.recyclerView = recyclerView
     }

     override fun onBindViewHolder(holder: FaqViewHolder, position: Int) {
         val faq = faqs[position]
         holder.questionView.text = HtmlCompat.fromHtml(faq.title, 0)


         // This is set on every bind, since a recycled holder may come from any earlier row.
         holder.webView.settings.defaultFontSize = 14
         val text = WebViewHelper.formatHtmlData(faq.answer)

         val openDrawable = ContextCompat.getDrawable( App.getContext(), R.drawable.ic_expand_more)
         val openFlag = holder.openFlag
         openFlag.setImageDrawable(openDrawable)

         // With the asset base URL, relative paths in the formatted answer resolve against the
         // app's bundled assets.
         holder.webView.loadDataWithBaseURL("file:///android_asset/", text, "text/html", "charset=utf-8", "UTF-8")


         // Expansion is recomputed from expandedFaqs on each bind, so a recycled row never keeps
         // another entry's open state.
         val isExpanded = faq in expandedFaqs
         if (isExpanded) {
             openFlag.setImageDrawable(ContextCompat.getDrawable( App.getContext(), R.drawable.ic_expand_less))
             holder.webView.visibility = View.VISIBLE
             holder.webFrame.visibility = View.VISIBLE
         } else {
             openFlag.setImageDrawable(ContextCompat.getDrawable( App.getContext(), R.drawable.ic_expand_more))
             holder.webView.visibility = View.GONE
             holder.webFrame.visibility = View.GONE
         }
         // The plain-text answer view always stays hidden, and the answer appears only through the
         // WebView frame.
         holder.answerView.visibility = View.GONE

         // The question text gets code 0 and the arrow code 1. Both capture position at bind time,
         // and this listener is rebuilt whenever the row is rebound.
         holder.questionView.setOnClickListener(FaqClickListener(holder, this, faq, position, 0))
         openFlag.setOnClickListener(FaqClickListener(holder, this, faq, position, 1))
     }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FaqViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.faq_item, parent, false)
        return FaqViewHolder(v)
    }


    inner class FaqViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val questionView: TextView = itemView.findViewById(R.id.faqQuestion)
        val answerView: TextView = itemView.findViewById(R.id.faqAnswer)
        val openFlag: ImageView = itemView.findViewById(R.id.open_flag)
        val webView: WebView = itemView.findViewById(R.id.webView)
        val webFrame: FrameLayout = itemView.findViewById(R.id.webFrame)

        init {
            // The client is set once per holder and then reused across every row that holder later
            // shows.
            webView.webViewClient = FaqLinkClient(this@FaqAdapter)
        }
    }
}
