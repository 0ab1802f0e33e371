/*
 * The Home tab. onCreateView looks up the views and builds a WebController over the home web view.
 * onViewCreated observes the activity-scoped news and banner models, then calls refresh. refresh
 * updates the pinned news, fills their rows, flushes pending fragment transactions and calls
 * showHomeToolbar. showHomeToolbar sets the city title, then checks for unread news in a separate
 * coroutine, but only while Home's own page is uncovered. Banners fill a looping pager of web
 * views whose links go through the deeplink router or open in the home web view. A news item shown
 * over Home lives in newsFragment until closeDetail removes it and refreshes.
 */
package app.ui

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import card.mifare.AppConfig
import helpers.Prefs
import helpers.Session
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.adapters.DeeplinkRouter
import ru.cyvezo.transport.api.models.banner.Banner
import ru.cyvezo.transport.api.models.news.NewsInfo
import ru.cyvezo.transport.fragment.BannersViewModel
import ru.cyvezo.transport.fragment.NewsViewModel
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.utils.WebViewHelper
import ru.cyvezo.transport.utils.infiniteViewPager.InfiniteViewPager2

/**
 * The Home tab of [cityName]: the city's banners, the pinned and the latest news (a title opens the item over Home),
 * a page that a banner links to, and the bar of a waiting operation.
 */
class HomeFragment(private val cityName: String = "", private val createOperation: Boolean = false) : Fragment() {
    /**
     * Scoped to this fragment, unlike the news and banner models that are shared through the
     * activity.
     */
    val viewModel by viewModels<HomeViewModel>()
    val newsViewModel by activityViewModels<NewsViewModel>()
    private val bannersViewModel by activityViewModels<BannersViewModel>()
    /**
     * Replaced on each onCreateView. Every use below goes through a null-safe call.
     */
    var webController: WebController? = null
    lateinit var waitingOperationNotificationContainer: View
    /**
     * Starts as a placeholder that was never added, so isDetailShown stays false until a shown
     * fragment is assigned here.
     */
    var newsFragment: Fragment = Fragment()
    private val bannerFragment = Fragment()
    private lateinit var pinnedList: LinearLayout
    private lateinit var newsList: LinearLayout
    private lateinit var banners: InfiniteViewPager2
    /**
     * Cast on every access, so it throws when Home is detached or hosted by another activity type.
     */
    private val main get() = requireActivity() as NewMainActivity

    /**
     * Exposes the menu-visibility flag as one property, which showHomeToolbar reads and
     * closeDetail sets.
     */
    var menuVisible: Boolean
        get() = isMenuVisible
        set(value) = setMenuVisibility(value)

    fun getBannerFragment(): Fragment = bannerFragment

    /**
     * Looks up the menu on each call. A missing item makes the non-null return throw
     * NullPointerException.
     */
    fun searchMenuItem(): MenuItem = main.toolbar.menu.findItem(R.id.searchIconMenu)

    fun filterMenuItem(): MenuItem = main.toolbar.menu.findItem(R.id.filterIconMenu)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        waitingOperationNotificationContainer = view.findViewById(R.id.waitingOperationNotification)
        // showHomeToolbar is handed to the controller as its callback.
        webController = WebController(main, view.findViewById<WebView>(R.id.homeWebView)) { showHomeToolbar() }
        pinnedList = view.findViewById(R.id.pinnedNewsList)
        newsList = view.findViewById(R.id.homeNewsList)
        banners = view.findViewById(R.id.bannerPager)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Every emission is copied into NewsInfo and redraws the whole latest-news list.
        newsViewModel.news.observe(viewLifecycleOwner) { news ->
            showTitles(newsList, news.map { NewsInfo(it.id, it.title, it.created, it.pinned, it.read, it.category) })
        }
        bannersViewModel.banners.observe(viewLifecycleOwner) { showBanners(it) }
        // The listener sits on the activity's toolbar rather than in Home's view, and it is set
        // again on each view creation.
        main.toolbarHomeNewsIconHolder.setOnClickListener { main.openDrawerItem(DrawerBottomSheetFragment.SELECT_NEWS) }
        refresh()
    }

    override fun onResume() {
        super.onResume()
        // Every resume tries to redraw the toolbar, subject to the checks in showHomeToolbar.
        showHomeToolbar()
    }

    /** The saved city of the region's cities (the first when none is saved), or the one Home opened with. */
    private fun city(): String {
        val cities = main.mapItems
        // The preference group is chosen by the current region. The last argument is the first
        // city's id, or 0 when there are no cities.
        val saved = Prefs.getInt(SettingsKeys.getRegionalSettingsGroupName(Session.region), 0, "city", cities.firstOrNull()?.id ?: 0)
        // A saved id that matches no city falls back to the first city. With no cities at all, the
        // cityName given to the constructor is used.
        return (cities.firstOrNull { it.id == saved } ?: cities.firstOrNull())?.name ?: cityName
    }

    /** The city's name and the home icons in the toolbar, while Home shows its own page. */
    fun showHomeToolbar() {
        // Returns early while Home is hidden, while its menu is off, or while a news item or web
        // page covers it, so the covering screen's toolbar is left untouched.
        if (!isVisible || !menuVisible || isDetailShown() || isWebViewShown()) return
        main.setToolbarType(main.toolbarWhiteType, null)
        main.setToolbarTitle(city(), null, true, true)
        // The title is set at once, and the unread check finishes later in its own coroutine.
        viewLifecycleOwner.lifecycleScope.launch {
            val unread = try {
                newsViewModel.newsRepository.unreadNewsAvailable(PAGE, AppConfig.regionId, Locale.getDefault().language)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any failure counts as no unread news.
                false
            }
            // The argument is inverted: it is true when no unread news is available.
            main.updateHomeToolbar(!unread)
        }
    }

    /** The pinned news, refreshed from the server (the cached ones when that fails). */
    fun refresh() {
        viewLifecycleOwner.lifecycleScope.launch {
            val repository = newsViewModel.newsRepository
            val scope = Locale.getDefault().language
            try {
                // A failed update falls through to the titles the repository already holds.
                repository.updatePinnedNews(PAGE, AppConfig.regionId, scope)
            } catch (e: Exception) {
            }
            showTitles(pinnedList, repository.getPinnedNewsTitles(PAGE, AppConfig.regionId, scope))
            // A screen asked for while the news loaded replaces Home first, so its title stays.
            main.supportFragmentManager.executePendingTransactions()
            showHomeToolbar()
        }
    }

    private fun showTitles(list: LinearLayout, news: List<NewsInfo>) {
        // The rows are rebuilt from scratch, so a shorter list leaves no stale rows behind.
        list.removeAllViews()
        for (item in news) {
            val row = layoutInflater.inflate(R.layout.news_item, list, false) as TextView
            row.text = item.title
            row.setTypeface(null, if (item.read) android.graphics.Typeface.NORMAL else android.graphics.Typeface.BOLD)
            // Uses the fragment's scope, not the view's, so an open that has started is not
            // cancelled with the view.
            row.setOnClickListener { lifecycleScope.launch { OpenPinnedNewsAction(this@HomeFragment, item).run() } }
            list.addView(row)
        }
    }

    private fun showBanners(items: List<Banner>) {
        banners.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        // Wraps the list so it can loop. For banners A, B, C the adapter gets C, A, B, C, A, which
        // is five pages. A single banner A gives A, A, A.
        if (items.isNotEmpty()) banners.setAdapter(BannerAdapter(listOf(items.last()) + items + items.first()))
    }

    /** The banner pages, a copy of the last one first and of the first one last; their links open in Home's web view. */
    private inner class BannerAdapter(val pages: List<Banner>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Counts the two copies, so the total is the banner count plus 2.
         */
        override fun getItemCount() = pages.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Pages are built in code without a layout. The holder's view is the WebView itself,
            // which onBindViewHolder casts back.
            val page = WebView(parent.context)
            page.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            page.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    // A URL opens in Home's web view, with the city retitled, only when it is not
                    // an inner deeplink or the router does not handle it.
                    if (!DeeplinkRouter.isInnerDeeplink(url) || !DeeplinkRouter.process(url, main)) {
                        webController?.open(url)
                        main.setToolbarTitle(city(), null, true, true)
                    }
                    // Returning true in every case keeps the banner page itself from navigating.
                    return true
                }
            }
            return object : RecyclerView.ViewHolder(page) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Uses the asset folder as the base URL, so relative references in the banner HTML
            // resolve against the app's assets.
            val html = WebViewHelper.formatHtmlDataBanner(pages[position].html)
            (holder.itemView as WebView).loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null)
        }
    }

    /**
     * False when no controller exists, since null never equals VISIBLE.
     */
    fun isWebViewShown() = webController?.webView?.visibility == View.VISIBLE

    /**
     * A placeholder that was never added reports false.
     */
    fun isDetailShown() = newsFragment.isVisible

    /** Closes the news item shown over Home. */
    fun closeDetail() {
        // commitNow removes the fragment synchronously, so refresh below already sees Home without
        // the detail.
        childFragmentManager.beginTransaction().remove(newsFragment).commitNow()
        main.setBackButtonVisible(false)
        // The menu is turned back on before refresh, because showHomeToolbar returns early while
        // the menu is hidden.
        menuVisible = true
        refresh()
    }

    fun onFilesChosen(files: Array<out Uri?>) {
        webController?.onFilesChosen(files)
    }

    /** The waiting operation's bar was tapped: the pending operations open. */
    @Suppress("UNUSED_PARAMETER")
    fun openWaitingOperation(requestId: Int?) {
        (requireActivity() as NewMainActivity).goToOperationsFragment()
    }

    private companion object {
        /**
         * The same value is passed as the first argument of every news call in this class.
         */
        const val PAGE = 20
    }
}
