/*
 * Shows one transport card's balance screen: a ViewPager2 with one page per sector that has a
 * check result, the card face (number, title, colour, favourite star) and a history/trips options
 * menu. The data comes from activity-scoped view models filled elsewhere. onCreateView collects
 * the results, builds the pager adapter and, when there is more than one page, adds a row of
 * sector icons and a sliding indicator that follows paging. Opening a page, or the first eligible
 * sector at start, sends at most one balanceViewModel.makeRequest per sector, tracked in
 * loadedSectors. Navigation goes to FastPayActivity when App.fastPay is set, otherwise to the
 * parent TransportCardFragment.
 */
package app.ui

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.BaseActivity
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.cyvezo.transport.activity.TransportCardFragment
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.fragment.CardBalanceFragmentViewModel
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.virtualcard.VirtualCardExpDateStatus
import ru.cyvezo.transport.R
import card.mifare.AppLogger
import androidx.core.content.ContextCompat
import app.ui.faq.BalanceCardAdapter
import app.ui.faq.SectorIconClickListener
import card.mifare.FeatureFlags
import helpers.AppHelpers
import java.util.regex.Pattern

/**
 * initialSector is a sector number, not a page index; onCreateView looks up the page whose result
 * carries that sector and scrolls to it, skipping the automatic first-sector load.
 */
class CardBalanceFragment(val initialSector: Int? = null) : BaseFragment(), DialogDismissListener {
    /**
     * balanceViewModel is scoped to this fragment, while the three view models below are shared
     * with the host activity, so selections written to sharedViewModel stay visible after
     * navigation.
     */
    val balanceViewModel: CardBalanceFragmentViewModel by viewModels()
    val sharedViewModel: SharedCardInfoViewModel by activityViewModels()
    val favoriteViewModel: FavoriteCardsViewModel by activityViewModels()
    val virtualCardViewModel: VirtualCardViewModel by activityViewModels()
    /**
     * Set to childFragmentManager in onCreateView; showCompleteOperationSheet depends on it being
     * set first.
     */
    lateinit var mFragmentManager: FragmentManager
    lateinit var balancePager: ViewPager2
    /**
     * Assigned in onCreateView; the pager itself gets the BalanceCardAdapter built there.
     */
    lateinit var pagerAdapter: FavoriteCardsSheetPresenter
    var tripsMenuItem: MenuItem? = null
    var historyMenuItem: MenuItem? = null
    lateinit var cardNumber: TextView
    lateinit var cardName: TextView
    lateinit var bottomGround: View
    lateinit var cardBody: CardView
    lateinit var favoriteFlag: ImageView
    /**
     * Index into cardResults, updated in onPageSelected; it is not a sector number.
     */
    var currentPage: Int = DEFAULT_INDEX
    lateinit var sectorIconsStack: LinearLayout
    lateinit var sectorScroller: FrameLayout
    lateinit var sectorScrollerBackground: FrameLayout
    /**
     * Holds the last shown completion sheet so a visible one can be dismissed before another is
     * created.
     */
    var balanceSheet: CompleteOperationBottomSheet? = null
    /**
     * Sectors for which makeRequest was already sent by this fragment instance; checked before
     * every request so each sector is requested at most once.
     */
    val loadedSectors = ArrayList<Int>()

    companion object {
        const val DEFAULT_INDEX = 0
    }

    /**
     * Reacts to a completion sheet closing for a sector; sectorUpdates holds false once a sector
     * has been handled, so only the first dismissal per sector can schedule checks.
     */
    override fun onDialogDismiss(sector: Int) {
        AppLogger.log("OP_DIALOG", "DISMISS", false)
        // A missing key reads as null, which is also != false, so a sector not yet in the map
        // passes.
        if (sectorUpdates[sector] != false) {
            sectorUpdates[sector] = false
            // Scheduling needs operationStatus 1, options.sync 1, a non-null activeOperation, and
            // either no operationId recorded or an activeOperation id that differs from it; e.g.
            // recorded id 12 with active id 15 schedules, recorded 15 with active 15 does not.
            val isLoaded = sharedViewModel.sectorInfos[sector]?.operationStatus == 1
            if (isLoaded && (sharedViewModel.sectorResults[sector] as CardCheckResult).options?.sync == 1 && ((sharedViewModel.sectorResults[sector] as CardCheckResult).options?.activeOperation != null) && (sharedViewModel.sectorInfos[sector]?.operationId == null || (sharedViewModel.sectorResults[sector] as CardCheckResult).options?.activeOperation!!.id != sharedViewModel.sectorInfos[sector]?.operationId)) {
                // Two checks are posted on the main looper, one after 200 ms (with the extra 0
                // argument) and one after 15 s; both hold this fragment as a reference.
                Handler(Looper.getMainLooper()).postDelayed(DelayedOperationCheck(sector, 0, this), 200L)
                Handler(Looper.getMainLooper()).postDelayed(DelayedOperationCheck(sector, this), 15000L)
            }
        }
    }

    // сектора, для которых закрытие диалога операции уже обработано
    val sectorUpdates = HashMap<Int, Boolean>()

    /**
     * A non-null sectorId opens that sector's operation, while null opens the card-wide operations
     * list; the host is chosen by App.fastPay.
     */
    fun openOperation(sectorId: Int?) {
        if (App.fastPay) {
            val parentActivity = (activity as FastPayActivity)
            if (sectorId != null) {
                parentActivity.openSectorOperation(sectorId, null)
            } else {
                parentActivity.openCardOperations(false)
            }
        } else {
            if (sectorId != null) {
                // In the non-fast-pay branch the sector call runs in a coroutine on the parent
                // fragment's lifecycleScope, so it is cancelled when that fragment's lifecycle is
                // destroyed.
                val parentFragment = requireParentFragment() as TransportCardFragment
                parentFragment.lifecycleScope.launch {
                    parentFragment.openSectorOperation(sectorId, null)
                }
            } else {
                (requireParentFragment() as TransportCardFragment).openCardOperations(false)
            }
        }
    }

    /**
     * Reads fastPayMode from the same host that openOperation uses.
     */
    fun isFastPayMode(): Boolean {
        val isFP = if (App.fastPay) {
            (activity as FastPayActivity).fastPayMode
        } else {
            (requireParentFragment() as TransportCardFragment).fastPayMode
        }
        return isFP
    }

    /**
     * Also called at the end of every updateCardAppearance, so refreshing the card face stops the
     * host's current operation.
     */
    fun stopOperation() {
        if (App.fastPay) {
            (activity as FastPayActivity).stopOperation()
        } else {
            (requireParentFragment() as TransportCardFragment).stopOperation()
        }
    }

    /**
     * Filled once in onCreateView in FeatureFlags.getSectors() order; pager pages and sector icon
     * children share these indices.
     */
    val cardResults = ArrayList<CardCheckResult>()

    /**
     * Parameters are passed under different names: operationStatus becomes dialogCode,
     * transferAmount becomes operationNumber, operationId becomes subCode and sectorId becomes
     * operationType.
     */
    fun showCompleteOperationSheet(
        operationStatus: Int,
        sectorId: Int,
        transferAmount: Int?,
        operationId: Int?
    ) {
        AppLogger.log("BALANCE_DIALOG" , "SHOW", false)
        // Dismissing a visible sheet first keeps only one completion sheet on screen.
        if (balanceSheet?.isVisible == true) balanceSheet?.dismiss()
        try {
            val mainCard = sharedViewModel.isMainCard
            // This fragment is registered as the dismiss listener, which is where onDialogDismiss
            // comes from.
            balanceSheet = CompleteOperationBottomSheet(
                    dialogCode = operationStatus,
                    operationNumber = transferAmount,
                    subCode = operationId,
                    operationType = sectorId,
                    dismissListener = this
                )
                // Any exception from building or showing the sheet, including an unset
                // mFragmentManager, is swallowed, and then no sheet appears.
                balanceSheet?.show(mFragmentManager, "CompleteOperationBottomSheetDialogFragment")
        } catch (e: Exception) {
        }
    }

    /**
     * Recolours and retitles the card face from sharedViewModel; it needs cardBody, cardName and
     * favoriteFlag bound, so onCreateView calls it only after findViewById.
     */
    fun updateCardAppearance() {

        if(sharedViewModel.isVirtual){
            val backgroundColor = try {
                // Resolves card id to cached profile, to available profile, to colour id, to
                // colour entry, to its default value; any missing link, or any exception, yields
                // null and falls back to the resource palette.
                virtualCardViewModel.activateAvailableCardColors.value?.get(virtualCardViewModel.activateAvailableCardProfiles.value?.get(virtualCardViewModel.updateCardProfileCache.value?.get(sharedViewModel.cardId)?.profile)?.color?.id)?.default
            }catch (e: Exception) {
                null
            }
            if(backgroundColor == null){
                val cardColorIndex = sharedViewModel.cardColorIndex
                val customColors = App.getContext().resources.getIntArray(R.array.virtual_card_colors)
                // Index 0, null, negative or past the end all pick the first palette colour; e.g.
                // with five colours, index 3 gives customColors[3] and index 7 gives
                // customColors[0].
                cardBody.setCardBackgroundColor(if(cardColorIndex != null && cardColorIndex > 0 && cardColorIndex < customColors.size) {
                    customColors[cardColorIndex]
                } else {
                    customColors[0]
                })
            }else{
                // The stored default is prefixed with '#', so it must be hex digits without its
                // own '#'.
                cardBody.setCardBackgroundColor(Color.parseColor("#${backgroundColor}"))
            }
            cardName.text = sharedViewModel.cardTitle
            // An empty title hides the name view entirely (GONE), so it takes no layout space.
            if(cardName.text.isNullOrEmpty())cardName.visibility = View.GONE else cardName.visibility = View.VISIBLE
        }else{
            // The star's click action depends on the current favourite state: code 2 when the card
            // is not a favourite, code 3 when it is.
            if (!sharedViewModel.isFavoriteCard) {
                favoriteFlag.setOnClickListener(ActionClickListener(2, this))
            } else {
                favoriteFlag.setOnClickListener(ActionClickListener(3, this))
            }

            // Same index rule as the virtual branch, but against the favorite_colors palette.
            val cardColorIndex = sharedViewModel.cardColorIndex
            val customColors = App.getContext().resources.getIntArray(R.array.favorite_colors)
            cardBody.setCardBackgroundColor(if(cardColorIndex != null && cardColorIndex > 0 && cardColorIndex < customColors.size) {
                customColors[cardColorIndex]
            } else {
                customColors[0]
            })
            cardName.text = sharedViewModel.cardTitle
            favoriteFlag.setImageDrawable(
                ContextCompat.getDrawable(
                    requireActivity(),
                    if (sharedViewModel.isFavoriteCard) R.drawable.ic_star else R.drawable.ic_star_inactive
                )
            )

            if(cardName.text.isNullOrEmpty())cardName.visibility = View.GONE else cardName.visibility = View.VISIBLE

            try {
                // The star is hidden (INVISIBLE, keeping its space) when favourites are disabled,
                // or when canAddFavorite rejects the current list and this card is not already a
                // favourite, so an existing favourite can still be toggled.
                if (!FeatureFlags.isFavoritesEnabled() || (!FeatureFlags.canAddFavorite(favoriteViewModel.favorites.value ?: emptyList()) && !sharedViewModel.isFavoriteCard)) {
                    favoriteFlag.visibility = View.INVISIBLE
                } else favoriteFlag.visibility = View.VISIBLE
            } catch (e: Exception) {
            }
        }
        stopOperation()
    }

    /**
     * History and trips items use custom action views, so clicks are wired on actionView with
     * codes 0 and 1 rather than going through onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        try {
            inflater.inflate(R.menu.history_menu, menu)
            historyMenuItem = menu.findItem(R.id.historyIconMenu)
            historyMenuItem?.actionView?.setOnClickListener(
                ActionClickListener(0, this)
            )
            tripsMenuItem = menu.findItem(R.id.tripsIconMenu)
            tripsMenuItem?.actionView?.setOnClickListener(
                ActionClickListener(1, this)
            )
            // History shows only when historyAvailable is exactly true, and trips only when the
            // favourites list is non-empty; a null value hides either item.
            historyMenuItem?.isVisible = sharedViewModel.historyAvailable.value == true
            tripsMenuItem?.isVisible = !sharedViewModel.favorites.value.isNullOrEmpty()
        } catch (e: Exception) {
        }
    }

    /**
     * Order matters here: view models are loaded and observed, results are collected, the adapter
     * and icons are built, card views are bound and styled, the start page is chosen, and the
     * shared selection is then cleared.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val rootView: View = inflater.inflate(R.layout.fragment_card_balance, container, false)
        // Sheets shown through mFragmentManager are children of this fragment.
        mFragmentManager = childFragmentManager
        pagerAdapter = FavoriteCardsSheetPresenter(childFragmentManager, (activity as BaseActivity).getThemeId(), favoriteViewModel, requireContext())
        // Loading is started before the observers below are registered.
        sharedViewModel.loadCards()
        sharedViewModel.loadProfiles()
        sharedViewModel.favorites.observe(viewLifecycleOwner, ObserverCallback(0, this))
        sharedViewModel.historyAvailable.observe(viewLifecycleOwner, ObserverCallback(1, this))

        balancePager = rootView.findViewById(R.id.balancePager)

        sectorScroller = rootView.findViewById(R.id.scrollerLine)
        sectorScrollerBackground = rootView.findViewById(R.id.scroller)
        sectorIconsStack = rootView.findViewById(R.id.iconsStack)
        bottomGround = rootView.findViewById(R.id.bottomGround)

            // Results are collected in the order of FeatureFlags.getSectors(), and sectors with no result
            // are skipped. Because of this, a page index is not a sector number.
            FeatureFlags.getSectors().forEach { s ->
                if (sharedViewModel.sectorResults[s.sector] != null) cardResults.add(
                    sharedViewModel.sectorResults[s.sector]!!
                )
            }
        // Observer code 2 follows request completion states from makeRequest.
        balanceViewModel.taskCompletionLiveStates.observe(viewLifecycleOwner, ObserverCallback(2, this))
        // A virtual card needs a non-null cardId for its expiry status and date, with an empty
        // string when no date is found; other cards get NO_LIMIT and an empty date.
        val cardsAdapter = if(sharedViewModel.isVirtual) BalanceCardAdapter(requireContext(),
            cardResults, sharedViewModel.sectorInfos, sharedViewModel.isMainCard,  sharedViewModel.isLocked, sharedViewModel.sectorFlags, true, virtualCardViewModel.getCardExpDateStatus(sharedViewModel.cardId!!), virtualCardViewModel.findCardExpdate(sharedViewModel.cardId!!) ?: "")
          else BalanceCardAdapter(requireContext(),
            cardResults, sharedViewModel.sectorInfos, sharedViewModel.isMainCard,  sharedViewModel.isLocked, sharedViewModel.sectorFlags, false, VirtualCardExpDateStatus.NO_LIMIT, "")

        // Choosing a sector clears sectorInfos, stores the sector and takes the first available
        // operation with type 0; options, availableOperations and a type-0 entry must exist, or
        // the !! and first calls throw.
        cardsAdapter.onSectorSelected = { s ->
            sharedViewModel.sectorInfos = HashMap()
            sharedViewModel.selectedSector = s
            sharedViewModel.selectedOperation = sharedViewModel.sectorResults[s]!!.options!!.availableOperations!!.first { it.type == 0 }
            if(sharedViewModel.selectedOperation!!.min == sharedViewModel.selectedOperation!!.max) {
                // Equal min and max mean a fixed amount, so it is stored and payment opens
                // directly; e.g. 500 and 500 go to payment, while 100 and 3000 go to amount input.
                sharedViewModel.operationAmount = sharedViewModel.selectedOperation!!.min
                if(App.fastPay) {
                    (activity as FastPayActivity).openPayment(false)
                } else {
                    (requireParentFragment() as TransportCardFragment).openPayment(false)
                }
            }
            else {
                // A range of amounts leaves operationAmount unset for the amount input screen to
                // fill.
                if(App.fastPay) {
                    (activity as FastPayActivity).openAmountInput(false)
                } else {
                    (requireParentFragment() as TransportCardFragment).openAmountInput(false)
                }
            }
        }
        // Tapping a sector also clears sectorInfos and stores the sector, but only opens its
        // details.
        cardsAdapter.onSectorClicked = { s ->
            sharedViewModel.sectorInfos = HashMap()
            sharedViewModel.selectedSector = s
            if(App.fastPay) {
                val parentActivity = (activity as FastPayActivity)
                parentActivity.openSectorDetails(false)
            } else {
                (requireParentFragment() as TransportCardFragment).openSectorDetails(false)
            }
        }
        balancePager.adapter = cardsAdapter
        // With one result or none, no icons, scroller or page callback are created.
        if(cardResults.size > 1 ) {
            sectorIconsStack.visibility = View.VISIBLE
            sectorScroller.visibility = View.VISIBLE
            sectorScrollerBackground.visibility = View.VISIBLE
            var currentPos = 0

            // Each icon is added at the same index as its page, which is how onPageSelected dims
            // icons by index.
            cardResults.forEach { card ->
                val icon = ImageView(requireContext())
                try {
                    val drawableId = resources.getIdentifier(
                        "ic_sector_${card.state.sector}",
                        "drawable",
                        requireContext().packageName
                    )

                    if (drawableId != 0) {
                        icon.setImageResource(drawableId)
                    } else {
                        throw Exception()
                    }
                } catch (e: Exception) {
                    icon.setImageResource(R.drawable.ic_sector_def)
                }
                // maxHeight only takes effect when adjustViewBounds is true.
                icon.adjustViewBounds = true
                sectorIconsStack.addView(icon, currentPos)
                (icon.layoutParams as LinearLayout.LayoutParams).run {
                    // Weight 1 on every icon splits the row width equally among all sectors.
                    weight = 1f
                    icon.maxHeight = 40.dp
                    icon.layoutParams = this
                }
                // The listener gets the page index, not the sector number, along with code 4.
                icon.setOnClickListener(SectorIconClickListener(currentPos, 4, this))
                currentPos++
            }
            try {
                // Posting delays both runnables until after the views have been laid out and
                // measured.
                sectorScroller.post(ScrollLayoutRunnable(0, this))
            } catch (e: Exception) {
            }
            balancePager.post(ScrollLayoutRunnable(1, this))
            balancePager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                    run {
                        sectorScroller.run {
                            (layoutParams as ConstraintLayout.LayoutParams).run {
                                // The indicator moves by its own measured width per page; e.g.
                                // width 120 px, position 1 and offset 0.5 give a left margin of
                                // 180 px.
                                leftMargin =
                                    (position * measuredWidth + positionOffset * measuredWidth).toInt()
                            }
                            requestLayout()
                        }
                    }
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                }

                // Selecting a page highlights its icon and, at most once per sector, requests data
                // for sectors that have an entry in sectorInfos.
                override fun onPageSelected(position: Int) {
                    run sectorChange@ {
                        try {
                            currentPage = position
                            // The selected icon gets alpha 1 and all others 0.5.
                            cardResults.forEachIndexed { index, _ ->
                                sectorIconsStack.getChildAt(index).alpha =
                                    if (index == position) 1f else 0.5f
                            }
                            // Sectors without operation info are skipped, and they are not added
                            // to loadedSectors, so a later visit can still trigger a request.
                            if (sharedViewModel.sectorInfos[cardResults[position].state.sector] == null) {
                                return@sectorChange
                            }
                            if (loadedSectors.contains(cardResults[position].state.sector)) return@sectorChange
                            loadedSectors.add(cardResults[position].state.sector)
                            AppLogger.log("BALANCE_DIALOG", "UPDATE_FROM_PAGE_CHANGE", false)
                            // Any exception here, including a null sectorInfos entry, is swallowed
                            // and the page change goes on.
                            balanceViewModel.makeRequest(sharedViewModel.cardNumber, cardResults[position].state.sector, sharedViewModel.sectorInfos[cardResults[position].state.sector]!!)
                        } catch (e: Exception) {
                        }
                    }
                    super.onPageSelected(position)
                }
            })
        }else{
            sectorIconsStack.visibility = View.GONE
            sectorScroller.visibility = View.GONE
            sectorScrollerBackground.visibility = View.GONE
        }
        // Card views are bound after the pager setup but before updateCardAppearance, which needs
        // them.
        cardBody = rootView.findViewById(R.id.cardBody)
        cardName = rootView.findViewById(R.id.cardName)
        cardNumber = rootView.findViewById(R.id.cardNumber)
        favoriteFlag = rootView.findViewById(R.id.favoriteFlag)
        val rootViewLayout = rootView.findViewById<ViewGroup>(R.id.fragmentRoot)
        try {
            // Virtual cards never show the star; for other cards the same favourites rule as in
            // updateCardAppearance applies.
            if (sharedViewModel.isVirtual || !FeatureFlags.isFavoritesEnabled() || (!FeatureFlags.canAddFavorite(
                    favoriteViewModel.favorites.value ?: emptyList()
                ) && !sharedViewModel.isFavoriteCard)
            ) {
                favoriteFlag.visibility = View.INVISIBLE
            } else favoriteFlag.visibility = View.VISIBLE
        } catch (e: Exception) {
        }
        // The pattern matches any three characters and appends a space to each match; e.g.
        // "1234567" becomes "123 456 7".
        cardNumber.text = sharedViewModel.cardNumber.replace(Pattern.compile("...").toRegex(), "$0 ")
        // An empty title leaves the view's existing text; updateCardAppearance sets the title
        // again right after.
        if(sharedViewModel.cardTitle.isNotEmpty()) cardName.text = sharedViewModel.cardTitle

        // Calling this also calls stopOperation on the host during view creation.
        updateCardAppearance()
        setHasOptionsMenu(true)

        // With initialSector, loading for that page comes only from the page-change callback,
        // which exists only when there is more than one result.
        if (initialSector != null) {
            // indexOfFirst gives -1 when no result carries that sector.
            balancePager.setCurrentItem(cardResults.indexOfFirst {
                it.state.sector == initialSector
            }, true)
        } else {
            // переходим к первому сектору с данными об операции, который ещё не загружался
            for ((index, result) in cardResults.withIndex()) {
                // For example, with results for sectors 2, 5 and 7 where only 5 has info, page 1
                // is selected.
                if (sharedViewModel.sectorInfos[result.state.sector] == null) {
                    continue
                }
                if (loadedSectors.contains(result.state.sector)) continue
                AppLogger.log("BALANCE_DIALOG","PAGER_CHANGE_SECTOR", false)
                // With several pages, the scroll triggers onPageSelected, which sends the request
                // and records the sector; with a single page there is no callback, so the request
                // is sent here.
                if (cardResults.size > 1) {
                    balancePager.setCurrentItem(index, true)
                } else {
                    loadedSectors.add(result.state.sector)
                    AppLogger.log("BALANCE_DIALOG","UPDATE_FROM_CREATE", false)
                    balanceViewModel.makeRequest(sharedViewModel.cardNumber, result.state.sector, sharedViewModel.sectorInfos[result.state.sector]!!)
                }
                break
            }
        }
        // Observer codes 3, 4 and 5 follow favourites data and are registered only for non-virtual
        // cards.
        if(!sharedViewModel.isVirtual) {
            favoriteViewModel.cardsLiveData.observe(viewLifecycleOwner, ObserverCallback(3, this))
            favoriteViewModel.historyLiveData.observe(viewLifecycleOwner, ObserverCallback(4, this))
            favoriteViewModel.favorites.observe(viewLifecycleOwner, ObserverCallback(5, this))
        }
        // Clears the sector, operation and amount on every view creation; onSectorSelected and
        // onSectorClicked set them again.
        try{
            sharedViewModel.selectedSector = null
            sharedViewModel.selectedOperation = null
            sharedViewModel.operationAmount = null
        }catch (e: Exception){}
        return rootView
    }


    /**
     * Only the home item is handled here; super's result is returned unchanged either way.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val result = super.onOptionsItemSelected(item)
        // Fast-pay is checked first, then virtual, then main card; any other card falls through to
        // closeCard(false).
        if (item.itemId == android.R.id.home) {
            if (App.fastPay) (activity as FastPayActivity).closeCard()
            else if (sharedViewModel.isVirtual)  (requireParentFragment() as TransportCardFragment).closeVirtualCard()
            else if (sharedViewModel.isMainCard) (requireParentFragment() as TransportCardFragment).closeMainCard(null, false)
            else (requireParentFragment() as TransportCardFragment).closeCard(false)
        }
        return result
    }

    /**
     * Adds nothing to super; all view setup happens in onCreateView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }
}

/**
 * Converts dp to pixels through AppHelpers.dpToPx; it is used for the 40 dp maximum icon height.
 */
private inline val Int.dp: Int get() = AppHelpers.dpToPx(this)
