/*
 * Shows a menu as a bottom sheet. The constructor stores the highlighted item and a city label in
 * the fragment arguments. onCreateView inflates the layout, binds the text, icon and selector view
 * of each row, wires click listeners and highlights the current item through selectItem. It then
 * hides or blocks rows according to FeatureFlags, App.isAuthEnabled and
 * AppConfigStore.isAuthorized(); a later setOnClickListener on a view replaces the earlier one, so
 * the order of these blocks decides which listener a row keeps. openUrl opens a web address in
 * another app, and InfoViewModel is shared with the host activity and observed for as long as the
 * view exists.
 */
package app.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import app.common.BlockedItemClickListener
import card.mifare.AppConfig
import card.mifare.AppLogger
import card.mifare.FeatureFlags
import ru.cyvezo.transport.App
import ru.cyvezo.transport.fragment.InfoViewModel
import ru.cyvezo.transport.R

/**
 * selectedItem should be one of the SELECT_* values below. city may be empty, which leaves the
 * subtitle without text. Both are kept in the arguments, so a sheet the system re-creates (through
 * the no-argument constructor, without the screen height) shows them again.
 */
class DrawerBottomSheetFragment(
    sheetType: Int,
    selectedItem: Int,
    city: String
): BaseBottomSheetFragment(sheetType, 1, 0) {
    /**
     * Gives selectedItem 0, which matches no SELECT_* value, so selectItem would highlight nothing
     * if these arguments stayed in place; it also passes sheetType 0 to the base class.
     */
    constructor() : this(0, 0, "")

    /**
     * Inside this block, selectedItem and city are the constructor parameters, not the getters
     * declared below; the getters read the values back from this bundle.
     */
    init {
        arguments = bundleOf("selectedItem" to selectedItem, "city" to city)
    }

    /**
     * Both getters read the arguments on every access, and requireArguments throws if the
     * arguments are null. A missing "city" key becomes an empty string through orEmpty.
     */
    private val selectedItem get() = requireArguments().getInt("selectedItem")
    private val city get() = requireArguments().getString("city").orEmpty()

    /**
     * selectItem compares against the SELECT_* values 10 to 18; SELECT_CARD highlights the balance
     * row.
     */
    companion object {
        const val TAG = "DrawerBottomSheetDialogFragment"
        const val SELECT_PROFILE = 10
        const val SELECT_CARD = 11
        const val SELECT_HISTORY = 12
        const val SELECT_LOCATION = 13
        const val SELECT_NEWS = 14
        const val SELECT_FAQ = 15
        const val SELECT_ABOUT = 16
        const val SELECT_SUPPORT = 17
        const val SELECT_HOME = 18
    }

    /**
     * activityViewModels returns the instance owned by the host activity, so other fragments of
     * that activity see the same offer and payment data.
     */
    private val infoViewModel: InfoViewModel by activityViewModels()

    /**
     * These lateinit views are assigned only in onCreateView; reading one earlier, for example by
     * calling selectItem before the view exists, throws UninitializedPropertyAccessException.
     */
    lateinit var profile: TextView
    lateinit var profileSelector: FrameLayout
    lateinit var profileIcon: ImageView
    lateinit var home: TextView
    lateinit var homeSelector: FrameLayout
    lateinit var homeIcon: ImageView
    lateinit var balance: TextView
    lateinit var balanceSelector: FrameLayout
    lateinit var balanceIcon: ImageView
    lateinit var history: TextView
    lateinit var historyIcon: ImageView
    lateinit var historySelector: FrameLayout
    lateinit var location: TextView
    lateinit var locationIcon: ImageView
    lateinit var locationSelector: FrameLayout
    lateinit var news: TextView
    lateinit var newsIcon: ImageView
    lateinit var newsSelector: FrameLayout
    lateinit var question: TextView
    lateinit var questionIcon: ImageView
    lateinit var questionSelector: FrameLayout
    lateinit var about: TextView
    lateinit var aboutIcon: ImageView
    lateinit var aboutSelector: FrameLayout
    lateinit var support: TextView
    lateinit var supportIcon: ImageView
    lateinit var supportSelector: FrameLayout
    lateinit var supportBottomDivider: View
    lateinit var cityText: TextView
    lateinit var offer: TextView
    lateinit var offerIcon: ImageView
    lateinit var offerLink: ImageView

    lateinit var documents: TextView
    lateinit var documentsIcon: ImageView
    lateinit var documentsLink: ImageView

    var pendingTitle: String = ""
    var pendingSubtitle: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The base result is discarded; the view returned is the one inflated on the next line.
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val v: View = inflater.inflate(R.layout.drawer_bottom_sheet, container, false)

        root = v.findViewById(R.id.drawerBottomSheetRoot)
        close = v.findViewById(R.id.close)
        cityText = v.findViewById(R.id.logoSubtitle)
        home = v.findViewById(R.id.menuHome)
        homeIcon = v.findViewById(R.id.menuHomeIcon)
        homeSelector = v.findViewById(R.id.menuHomeSelect)
        balance = v.findViewById(R.id.menuBalance)
        balanceIcon = v.findViewById(R.id.menuBalanceIcon)
        balanceSelector = v.findViewById(R.id.menuBalanceSelect)
        profile = v.findViewById(R.id.menuProfile)
        profileIcon = v.findViewById(R.id.menuProfileIcon)
        profileSelector = v.findViewById(R.id.menuProfileSelect)
        history = v.findViewById(R.id.menuHistory)
        historyIcon = v.findViewById(R.id.menuHistoryIcon)
        historySelector = v.findViewById(R.id.menuHistorySelect)
        location = v.findViewById(R.id.menuLocation)
        locationIcon = v.findViewById(R.id.menuLocationIcon)
        locationSelector = v.findViewById(R.id.menuLocationSelect)
        news = v.findViewById(R.id.menuNews)
        newsIcon = v.findViewById(R.id.menuNewsIcon)
        newsSelector = v.findViewById(R.id.menuNewsSelect)
        question = v.findViewById(R.id.menuQuestions)
        questionIcon = v.findViewById(R.id.menuQuestionsIcon)
        questionSelector = v.findViewById(R.id.menuFaqSelect)
        about = v.findViewById(R.id.menuAbout)
        aboutIcon = v.findViewById(R.id.menuAboutIcon)
        aboutSelector = v.findViewById(R.id.menuAboutSelect)
        support = v.findViewById(R.id.menuSupport)
        supportIcon = v.findViewById(R.id.menuSupportIcon)
        supportSelector = v.findViewById(R.id.menuSupportSelect)
        offer = v.findViewById(R.id.menuOffer)
        offerIcon = v.findViewById(R.id.menuOfferIcon)
        offerLink = v.findViewById(R.id.menuOfferIconLink)

        documents = v.findViewById(R.id.menuDocuments)
        documentsIcon = v.findViewById(R.id.menuDocumentsIcon)
        documentsLink = v.findViewById(R.id.menuDocumentsIconLink)

        supportBottomDivider = v.findViewById(R.id.menuSupportBottomDivider)

        // An empty city leaves the subtitle without text and pads it by dpToPx(5) on every side
        // instead.
        if (city.isEmpty()) {
            val cityPadding = helpers.AppHelpers.dpToPx(5)
            cityText.setPadding(cityPadding, cityPadding, cityPadding, cityPadding)
        } else {
            cityText.text = city
        }

        // Обработка нажатий
        close.setOnClickListener(MenuClickListener(this, 0))
        // Each view gets its own code; across close and the menu, offer and document views the
        // codes 0 to 24 each appear exactly once.
        profile.setOnClickListener(MenuClickListener(this, 11))
        profileIcon.setOnClickListener(MenuClickListener(this, 17))
        balance.setOnClickListener(MenuClickListener(this, 18))
        balanceIcon.setOnClickListener(MenuClickListener(this, 19))
        home.setOnClickListener(MenuClickListener(this, 20))
        homeIcon.setOnClickListener(MenuClickListener(this, 21))
        about.setOnClickListener(MenuClickListener(this, 22))
        aboutIcon.setOnClickListener(MenuClickListener(this, 23))
        location.setOnClickListener(MenuClickListener(this, 24))
        locationIcon.setOnClickListener(MenuClickListener(this, 1))
        support.setOnClickListener(MenuClickListener(this, 2))
        supportIcon.setOnClickListener(MenuClickListener(this, 3))
        question.setOnClickListener(MenuClickListener(this, 4))
        questionIcon.setOnClickListener(MenuClickListener(this, 5))
        news.setOnClickListener(MenuClickListener(this, 6))
        newsIcon.setOnClickListener(MenuClickListener(this, 7))
        history.setOnClickListener(MenuClickListener(this, 8))
        historyIcon.setOnClickListener(MenuClickListener(this, 9))

        // Обработчики оферты
        offer.setOnClickListener(MenuClickListener(this, 10))
        offerLink.setOnClickListener(MenuClickListener(this, 12))
        offerIcon.setOnClickListener(MenuClickListener(this, 13))

        // Обработчики документов
        documents.setOnClickListener(MenuClickListener(this, 14))
        documentsLink.setOnClickListener(MenuClickListener(this, 15))
        documentsIcon.setOnClickListener(MenuClickListener(this, 16))

        // Must run after all selector views are bound, since selectItem touches every one of them.
        selectItem(selectedItem)

        // Without auth, rows whose flags are off are hidden here. An exception from any flag check
        // is swallowed, so rows checked after it stay visible until the later blocks below check
        // the same flags again.
        if(!App.isAuthEnabled) {
            try {
                if (!FeatureFlags.isBalanceEnabled()) {
                    balanceIcon.visibility = View.GONE
                    balance.visibility = View.GONE
                }
                if (!FeatureFlags.isFaqEnabled()) {
                    questionIcon.visibility = View.GONE
                    question.visibility = View.GONE
                }
                if (!FeatureFlags.isNewsEnabled()) {
                    newsIcon.visibility = View.GONE
                    news.visibility = View.GONE
                }
                if (!FeatureFlags.isLocationEnabled()) {
                    locationIcon.visibility = View.GONE
                    location.visibility = View.GONE
                }
            } catch (ex: Exception) {}
        }

        // Observing with viewLifecycleOwner removes these observers when the view is destroyed, so
        // a re-created view does not stack observers.
        infoViewModel.offerInfo.observe(viewLifecycleOwner, InfoObserver(this, 0))

        infoViewModel.paymentInfo.observe(viewLifecycleOwner, InfoObserver(this, 1))

        // Блокируем переход на некоторые вкладки интерфейса.
        if(App.isAuthEnabled && AppConfig.AppConfigStore.isAuthorized()) {} else {
            historyIcon.setOnClickListener(BlockedItemClickListener(16))
            history.setOnClickListener(BlockedItemClickListener(17))
            App.setTextColor(R.color.mainMenuBlockedItemColor, history)
            balanceIcon.setOnClickListener(BlockedItemClickListener(18))
            balance.setOnClickListener(BlockedItemClickListener(19))
            App.setTextColor(R.color.mainMenuBlockedItemColor, balance)
        }
        // && binds tighter than ||, so history is hidden when both trip and payment history are
        // off, or when history is disabled. For example, trip history on with history disabled
        // still hides it.
        if(!FeatureFlags.hasTripHistory() && !FeatureFlags.hasPaymentHistory() || !FeatureFlags.isHistoryEnabled()) {
            history.visibility = View.GONE
            historyIcon.visibility = View.GONE
        }
        // The blocked listener and grey text apply in both modes. Hiding happens here only with
        // auth enabled; without auth the earlier block already hid the row.
        if(!FeatureFlags.isLocationEnabled()) {
            locationIcon.setOnClickListener(BlockedItemClickListener(20))
            location.setOnClickListener(BlockedItemClickListener(21))
            App.setTextColor(R.color.mainMenuBlockedItemColor, location)
            if(App.isAuthEnabled) {
                locationIcon.visibility = View.GONE
                location.visibility = View.GONE
            }
        }
        if(!FeatureFlags.isNewsEnabled()) {
            newsIcon.setOnClickListener(BlockedItemClickListener(22))
            news.setOnClickListener(BlockedItemClickListener(23))
            App.setTextColor(R.color.mainMenuBlockedItemColor, news)
            if(App.isAuthEnabled) {
                newsIcon.visibility = View.GONE
                news.visibility = View.GONE
            }
        }
        // Runs after the block above, so on an unauthorized user the balance listeners 18 and 19
        // are replaced again by 24 and 25. The row is hidden only when the balance flag is off,
        // whatever the auth mode.
        if(FeatureFlags.isBalanceAccessible() && AppConfig.AppConfigStore.isAuthorized()) {} else {
            balance.setOnClickListener(BlockedItemClickListener(24))
            balanceIcon.setOnClickListener(BlockedItemClickListener(25))
            balance.setTextColor(ContextCompat.getColor(App.getContext(), R.color.mainMenuBlockedItemColor))
            if(!FeatureFlags.isBalanceEnabled()) {
                balanceIcon.visibility = View.GONE
                balance.visibility = View.GONE
            }
        }
        if(!FeatureFlags.isFaqEnabled()) {
            questionIcon.setOnClickListener(BlockedItemClickListener(26))
            question.setOnClickListener(BlockedItemClickListener(27))
            App.setTextColor(R.color.mainMenuBlockedItemColor, question)
            if(App.isAuthEnabled) {
                questionIcon.visibility = View.GONE
                question.visibility = View.GONE
            }
        }
        // Home is hidden whenever its flag is off; it has no blocked-listener state.
        if(!FeatureFlags.isHomeEnabled()) {
            homeIcon.visibility = View.GONE
            home.visibility = View.GONE
        }

        AppLogger.Logger.log("Drawer", "update end", false)
        return v
    }

    fun openUrl(url: String) {
        try {
            if(url.isNotEmpty()) {
                val add = if (url.startsWith("http://") || url.startsWith("https://")) url else "http://$url"
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.data = Uri.parse(add)
                // requireContext throws when the fragment is detached, and startActivity throws
                // ActivityNotFoundException when no app can view the link; the catch below
                // swallows both, so the tap simply has no effect.
                requireContext().startActivity(intent)
            }
        } catch (ex: Exception) {}
    }

    /**
     * Hides all nine selectors first, so at most one stays visible. A value outside the SELECT_*
     * range, such as the 0 from the no-argument constructor, leaves none shown. The offer and
     * document rows have no selector.
     */
    fun selectItem(item: Int) {
        profileSelector.visibility = View.GONE
        locationSelector.visibility = View.GONE
        historySelector.visibility = View.GONE
        newsSelector.visibility = View.GONE
        questionSelector.visibility = View.GONE
        aboutSelector.visibility = View.GONE
        supportSelector.visibility = View.GONE
        balanceSelector.visibility = View.GONE
        homeSelector.visibility = View.GONE

        when(item) {
            SELECT_PROFILE -> profileSelector.visibility = View.VISIBLE
            SELECT_CARD -> balanceSelector.visibility = View.VISIBLE
            SELECT_HISTORY -> historySelector.visibility = View.VISIBLE
            SELECT_LOCATION -> locationSelector.visibility = View.VISIBLE
            SELECT_NEWS -> newsSelector.visibility = View.VISIBLE
            SELECT_FAQ -> questionSelector.visibility = View.VISIBLE
            SELECT_ABOUT -> aboutSelector.visibility = View.VISIBLE
            SELECT_SUPPORT -> supportSelector.visibility = View.VISIBLE
            SELECT_HOME -> homeSelector.visibility = View.VISIBLE
        }
    }
}
