/*
 * UI tests of the main activity's content screens after the splash. They cover home with its city
 * and its pinned and latest news, the drawer's rows (news, FAQ, offer, history, about, support),
 * in-app links, the city picker, the map tab and a services web page. Each test signs in against
 * its own BackendServer, starts NewMainActivity, loads services and goes to the main screen,
 * waiting for home, the map items and the news. The top-level texts and tap helpers work on any
 * view tree, invisible views included. tap runs the main looper, so the click's effects can be
 * checked at once.
 */
package app.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import alerts.AppSnackbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.ui.faq.FaqAdapter
import card.mifare.AppConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import ru.cyvezo.transport.R
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.adapters.DeeplinkRouter
import ru.cyvezo.transport.fragment.InfoViewModel
import ru.cyvezo.transport.fragment.waitFor
import ru.cyvezo.transport.utils.Settings
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.signIn
import stubs.backend.BackendServer
import stubs.launcher.ShadowPageWebView

/** The texts of [view] and its children, in order. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Taps the view of [root] that shows [text]. */
fun tap(root: View, text: String) {
    // Depth-first search for the first TextView whose whole text equals the given one.
    fun find(view: View): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    // On failure, the message lists every text found under root.
    assertNotNull("no \"$text\" in ${texts(root)}", find(root))
    find(root)!!.performClick()
    // Runs the work the click posted to the main looper before the caller checks the result.
    shadowOf(Looper.getMainLooper()).idle()
}

/** The main activity as the launcher starts it, once the splash has handed on to the main screens. */
@RunWith(RobolectricTestRunner::class)
class ContentScreensTest {
    private val server = BackendServer().start()
    private lateinit var controller: ActivityController<NewMainActivity>
    private val activity get() = controller.get()
    private val content get() = activity.findViewById<View>(R.id.content)

    /**
     * Services are loaded and awaited before goToMain. The wait covers home, the map items and the
     * news, so every test starts with the main screens filled.
     */
    @Before
    fun start() {
        signIn(server)
        controller = Robolectric.buildActivity(NewMainActivity::class.java).setup()
        activity.servicesViewModel.loadServices()
        waitFor { activity.servicesViewModel.services.value != null }
        activity.goToMain()
        waitFor { activity.homeFragment?.isVisible == true && activity.mapItems.isNotEmpty() && activity.newsViewModel.news.value != null }
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        server.close()
        System.clearProperty("transport.api.url")
    }

    /**
     * Selects the menu item of the bottom navigation and runs the looper so the drawer sheet is
     * shown, then taps the row with that text.
     */
    private fun menu(row: String) {
        activity.navigation.selectedItemId = activity.menuMenuId
        shadowOf(Looper.getMainLooper()).idle()
        tap(activity.drawerSheet!!.requireView(), row)
    }

    @Test
    fun homeShowsTheCityItsPinnedAndLatestNewsAndBackThereAsksToPressAgain() {
        waitFor { texts(content).containsAll(listOf("Pinned", "Fares from January", "Latest news", "Route 12 detour")) }
        assertEquals("Калуга", activity.toolbarHomeTitle.text)
        assertEquals(View.VISIBLE, activity.toolbarHomeTitle.visibility)
        assertTrue(activity.isMainScreenShown())
        // A first back on the main screen only sets exitPending: the activity asks for a second
        // press and does not finish.
        activity.onBackPressed()
        assertTrue(activity.exitPending)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aPinnedItemOpensOverHomeIsMarkedReadAndBackClosesIt() {
        waitFor { texts(content).contains("Holiday timetable") }
        tap(content, "Holiday timetable")
        val home = activity.homeFragment!!
        waitFor { home.isDetailShown() && texts(home.newsFragment.requireView()).contains("Holiday timetable") }
        assertEquals("News", activity.toolbarTitle.text)
        // Opening the item marks it read in the news cache.
        waitFor { activity.newsViewModel.newsDao().getNewsReadStatus(3).all { it } }

        activity.onBackPressed()
        waitFor { !home.isDetailShown() && activity.toolbarHomeTitle.visibility == View.VISIBLE }
    }

    @Test
    fun theDrawersNewsOpensACachedItemOfflineMarksItReadAndBackReturnsToTheList() {
        menu("News")
        waitFor { activity.newsListFragment?.isVisible == true && texts(content).contains("Route 12 detour") }
        // The server is closed after the list shows, so the detail can only come from the cached
        // item.
        server.close()
        tap(content, "Route 12 detour")
        waitFor { activity.newsDetailFragment?.isVisible == true && texts(content).contains("Route 12 runs via Lenina Street.") }
        waitFor { activity.newsViewModel.newsDao().getNewsReadStatus(2).all { it } }

        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.newsListFragment!!.isVisible)
        // Back removes the detail fragment, looked up by its tag, rather than only hiding it.
        assertNull(activity.supportFragmentManager.findFragmentByTag("news_detail_fragment"))
    }

    @Test
    fun theDrawerOpensTheFaqWhoseQuestionsOpenTheirAnswers() {
        menu("Questions and answers")
        val list = activity.findViewById<RecyclerView>(R.id.faqList)
        waitFor { texts(list).contains("What is a virtual card?") }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.webFrame).visibility)
        tap(list, "How do I top up a card?")
        // The list is measured and laid out by hand so that its view holders are bound, and it is
        // laid out again after collapsing.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 2000)
        // Read again on each call, since the holder at position 0 may be rebound between layouts.
        val answer = { list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.webFrame).visibility }
        assertEquals(View.VISIBLE, answer())
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.open_flag).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        list.layout(0, 0, 1080, 2000)
        assertEquals(View.GONE, answer())
    }

    @Test
    fun theDrawerShownWhenThePhoneTurnsShowsAgainWithItsCity() {
        activity.navigation.selectedItemId = activity.menuMenuId
        shadowOf(Looper.getMainLooper()).idle()
        // After the activity is recreated, as on a rotation, the drawer sheet must be found again
        // by its tag, with the city still in it.
        controller.recreate()
        waitFor { activity.supportFragmentManager.findFragmentByTag("DrawerBottomSheetDialogFragment")?.view != null }
        assertTrue(texts(activity.supportFragmentManager.findFragmentByTag("DrawerBottomSheetDialogFragment")!!.requireView()).contains("Калуга"))
    }

    @Test
    fun theDrawersOfferRowOpensTheOfferInTheBrowser() {
        // The row is tapped only once InfoViewModel has its info. The browser intent then carries
        // the same offer link that InfoWorkerImplTest expects to be stored.
        waitFor { ViewModelProvider(activity)[InfoViewModel::class.java].info.value != null }
        menu("Public offer")
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://transit.example/offer.pdf", intent.dataString)
    }

    @Test
    fun aGuestsHistoryRowAsksToRegister() {
        // With userId 0, the History row shows the registration snackbar and opens no menu
        // fragment.
        AppConfig.userId = 0
        menu("History")
        assertEquals(activity.getString(R.string.snackbarRegistrationMessage), AppSnackbar.message)
        assertNull(activity.menuFragment)
    }

    @Test
    fun aboutAndSupportShowTheRegionLinksAndContactsAndSupportLeadsToFeedback() {
        menu("About the app")
        waitFor { texts(content).containsAll(listOf("Калужская область", "Public offer", "Documents")) }
        menu("Support")
        waitFor { texts(content).containsAll(listOf("+7 4842 000000", "support@transit.example")) }
        tap(content, "Write to support")
        assertNotNull(activity.feedbackFragment)
    }

    @Test
    fun inAppLinksOpenTheirScreensAndOtherLinksTheBrowser() {
        // A transpay-40 link given to the running activity opens the FAQ screen.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("transpay-40://faq")))
        waitFor { activity.faqFragment?.isVisible == true }

        val page = WebView(activity)
        // The FAQ answers' link client, built on an adapter of the loaded services.
        val links = FaqAdapter.FaqLinkClient(FaqAdapter(activity.servicesViewModel.services.value!!))
        // Known transpay-40 links open their screens, a server URL opens in the services web view,
        // and an unknown transpay-40 link is passed on as an activity start.
        links.shouldOverrideUrlLoading(page, request("transpay-40://news"))
        waitFor { activity.newsListFragment?.isVisible == true }
        links.shouldOverrideUrlLoading(page, request(server.url + "services/taxi"))
        waitFor { activity.servicesFragment?.isWebViewShown() == true }
        assertEquals(server.url + "services/taxi", shadowOf(activity.servicesFragment!!.webController!!.webView).lastLoadedUrl)
        links.shouldOverrideUrlLoading(page, request("transpay-40://nowhere"))
        assertEquals("transpay-40://nowhere", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
    }

    @Test
    fun anInAppLinkTakenWhileHomesPinnedNewsLoadOpensUnderItsOwnTitle() {
        // Stops with Home's refresh holding its pinned titles but not yet showing them, so the
        // link below is handled in between.
        untilHomesRefreshHasItsTitles { activity.homeFragment!!.refresh() }
        // Home's pinned titles are read and wait on the main thread ahead of the screen that the link asks for.
        DeeplinkRouter.process("transpay-40://faq", activity)
        // Runs refresh's continuation and then the FAQ. The FAQ's title must still win, with
        // Home's title hidden.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.faqFragment!!.isVisible)
        assertEquals("Questions and answers", activity.toolbarTitle.text)
        assertEquals(View.VISIBLE, activity.toolbarTitle.visibility)
        assertEquals(View.GONE, activity.toolbarHomeTitle.visibility)
    }

    /**
     * Runs [start], then the main thread's tasks, until the next one is Home's refresh going on with the pinned titles
     * that it has read (past its second suspension, label 2). The news cache is held while the main thread runs, so that
     * no read of it ends before refresh has suspended, and each comes back as a task of its own.
     */
    private fun untilHomesRefreshHasItsTitles(start: () -> Unit) {
        // Home's news cache database. Holding a transaction on it keeps other threads' cache reads
        // waiting until it ends.
        val news = activity.newsViewModel.newsDao().writableDatabase
        val held = { run: () -> Unit -> news.beginTransaction(); try { run() } finally { news.endTransaction() } }
        val queue = Looper.getMainLooper().queue
        // A real-time limit of 10 seconds, since the loop waits on background threads.
        val end = System.currentTimeMillis() + 10_000
        held(start)
        while (true) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // The queue's head is read under the queue's own lock, since background threads post
            // to it meanwhile.
            val next = synchronized(queue) { ReflectionHelpers.getField<Message?>(queue, "mMessages") }
            // Coroutine resumptions on the main dispatcher are queued as DispatchedContinuation
            // tasks. The continuation inside is named after the suspended function, and its label
            // field holds the state it will resume in.
            val step = next?.callback?.takeIf { it.javaClass.simpleName == "DispatchedContinuation" }
                ?.let { ReflectionHelpers.getField<Any>(it, "continuation") }
            if (step != null && step.javaClass.name.startsWith(HomeFragment::class.java.name + "\$refresh") &&
                ReflectionHelpers.getField<Int>(step, "label") == 2
            ) return
            // When nothing is due yet by the looper's clock, wait 10 ms of real time for
            // background work to post. Otherwise run just one task, again with the cache held.
            if (next == null || next.`when` > SystemClock.uptimeMillis()) Thread.sleep(10)
            else held { shadowOf(Looper.getMainLooper()).runOneTask() }
        }
    }

    /**
     * A main-frame GET with a user gesture, as a tapped link would produce.
     */
    private fun request(url: String) = object : android.webkit.WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun choosingACitySavesItAndHomeShowsItWithItsBanners() {
        activity.toolbarHomeTitle.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Picking Обнинск saves city 2 in the region's settings group, and Home then shows that
        // city and its banners.
        tap(activity.cityPickerSheet!!.requireView(), "Обнинск")
        waitFor { activity.homeFragment?.isVisible == true && activity.toolbarHomeTitle.text == "Обнинск" }
        assertEquals(2, Settings.getInt(SettingsKeys.getRegionalSettingsGroupName(AppConfig.region), "city"))
        val banners = activity.findViewById<View>(R.id.bannerPager)
        waitFor { banners.visibility == View.VISIBLE }
    }

    @Test
    @Config(shadows = [ShadowPageWebView::class])
    fun theMapTabOpensOnItsPinsWithLocationRefusedATouchOnAPinCentresItsPointAndBackClosesTheList() {
        // the start's location request is answered first, else the system refuses the map's at once, without asking
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        activity.navigation.selectedItemId = activity.mapMenuId
        // Result -1 is PERMISSION_DENIED, so the map is opened with location refused.
        activity.onRequestPermissionsResult(0, arrayOf("android.permission.ACCESS_FINE_LOCATION"), intArrayOf(-1))
        waitFor { activity.mapFragment?.isVisible == true }
        val map = activity.mapFragment!!
        waitFor { texts(map.listView).contains("Service point at the station") }
        // A tag that is not a point leaves the camera unmoved.
        MapTagFinder(map.viewModel)("not a point", ru.rustore.geo.data.MapLocation(0.0, 0.0))
        assertNull(map.viewModel.camera.value)
        val page = Shadow.extract<ShadowPageWebView>(map.requireView().findViewById<ViewGroup>(R.id.mapView).getChildAt(0))
        // Pulls each pin's on-screen coordinates out of the text that ShadowPageWebView renders
        // for the page.
        val pins = { Regex("pin at (\\d+), (\\d+)").findAll(page.text().orEmpty()).map { it.groupValues.drop(1).map(String::toInt) }.toList() }
        // the first points shown move the camera to them
        waitFor { pins().size == 2 }
        val (x, y) = pins()[1]
        // Touching the second pin centres the camera on its point at zoom 17, both on the page and
        // in the view model.
        page.touch(x, y)
        waitFor { page.text().orEmpty().startsWith("centre 54.5293, 36.2755, zoom 17") }
        assertEquals(ru.rustore.geo.data.MapLocation(54.5293, 36.2755) to 17f, map.viewModel.camera.value)

        // The toolbar's list icon shows the list; back then hides it and stays on the map.
        activity.onMenuItemSelected(0, activity.toolbar.menu.findItem(R.id.listIconMenu))
        assertEquals(View.VISIBLE, map.listView.visibility)
        activity.onBackPressed()
        assertEquals(View.GONE, map.listView.visibility)
        assertTrue(map.isVisible)
    }

    @Test
    fun aServicesPageOpensAsksForThePositionAndAFileAndBackReturnsToTheList() {
        activity.navigation.selectedItemId = activity.servicesMenuId
        waitFor { activity.servicesFragment?.isVisible == true && texts(content).contains("Parking") }
        tap(content, "Parking")
        val services = activity.servicesFragment!!
        val web = services.webController!!.webView
        assertTrue(services.isWebViewShown())
        assertEquals(server.url + "services/parking", shadowOf(web).lastLoadedUrl)

        var allowed: Boolean? = null
        // The page's geolocation prompt makes the activity ask for location, and the answer for
        // that request code is passed back to the page's callback.
        shadowOf(web).webChromeClient!!.onGeolocationPermissionsShowPrompt(server.url, GeolocationPermissions.Callback { _, allow, _ -> allowed = allow })
        assertEquals(206789, shadowOf(activity).lastRequestedPermission.requestCode)
        // The first result, 0, is PERMISSION_GRANTED, so the callback is told to allow.
        activity.onRequestPermissionsResult(206789, arrayOf("android.permission.ACCESS_FINE_LOCATION"), intArrayOf(0, -1))
        assertEquals(true, allowed)

        var files: Array<Uri>? = null
        shadowOf(web).webChromeClient!!.onShowFileChooser(web, { files = it }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        })
        val chooser = shadowOf(activity).nextStartedActivityForResult
        // A cancelled chooser still answers the page, with an empty array rather than none.
        shadowOf(activity).receiveResult(chooser.intent, android.app.Activity.RESULT_CANCELED, null)
        assertEquals(0, files!!.size)

        shadowOf(web).pushEntryToHistory(server.url + "services/parking")
        shadowOf(web).pushEntryToHistory(server.url + "services/parking/rules")
        // Back first steps back in the web view's history. Once the page is at its first entry,
        // back closes it and returns to the services list.
        activity.onBackPressed()
        assertTrue(services.isWebViewShown())
        assertEquals(server.url + "services/parking", web.url)
        activity.onBackPressed()
        assertFalse(services.isWebViewShown())
        assertEquals("Services", activity.toolbarTitle.text)
    }
}
