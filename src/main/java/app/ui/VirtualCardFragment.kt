/*
 * Shows the phone's virtual cards in a swipeable pager, with an NFC animation above and a warning
 * panel that explains the selected card's state. The activity-wide VirtualCardViewModel drives it
 * through LiveData: most observers only log through onLoaded, card-list and restore results
 * refresh the tabs, and hceState feeds setNfcState. Selecting a page stores the card and calls
 * updateCheckButton, which sets texts, icons and buttons and then calls hideWarning and
 * showWarning, whose 100 ms posts move warningAnimState between 1 shown, 4 hiding and 2 hidden. A
 * main-thread checker polls NFC every 500 ms, and animation end callbacks advance nfcState.
 */
package app.ui

import alerts.MessageDialog
import app.ui.faq.VirtualCardAdapter
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.viewpager2.widget.CompositePageTransformer
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import helpers.VirtualCardAnimation
import helpers.WarningAnimState
import kotlinx.coroutines.launch
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.BaseActivity
import ru.cyvezo.transport.activity.ServerConnectViewModel
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.cyvezo.transport.activity.SharedVirtualCardIssueViewModel
import ru.cyvezo.transport.activity.TransportCardFragment
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel
import ru.cyvezo.transport.fragment.VirtualCardFragmentViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.utils.Settings
import ru.cyvezo.transport.utils.SettingsKeys
import ru.cyvezo.transport.virtualcard.CardProfile
import ru.cyvezo.transport.virtualcard.PCardInfoDetail
import ru.cyvezo.transport.virtualcard.VirtualCardExpDateStatus
import ru.cyvezo.transport.virtualcard.VirtualCardVisualInfo
import ru.cyvezo.transport.R
import card.mifare.AppLogger
import util.AppSettings
import util.DateFormatter
import util.MoneyFormatter
import card.mifare.MifareSession
import card.mifare.DeviceInfo
import card.mifare.AppConfig
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * All parameters have defaults, so Kotlin also emits a no-arg constructor. A fragment recreated by
 * the system goes through it, with no restore number and all flags false.
 */
class VirtualCardFragment constructor(val restoreCardNumber: String? = null, val fromCardInfo:Boolean = false, val fromIssue:Boolean = false, fullModeStub:Boolean = false, val fullMode:Boolean = false) : BaseFragment() {
    //Основные визуальные элементы
    val nfcFailState:Int = -2
    /**
     * These are the NFC animation states stored in nfcState and passed to setNfcState. Search is 0
     * and has no named constant. hceState values use the same numbers, as the setHCEState calls in
     * onPageSelected show.
     */
    val nfcReadState:Int = 1
    val nfcSuccessState:Int = 3
    val nfcPollingState:Int = 2
    val nfcOffState:Int = -1

    lateinit var tabLayout: TabLayout
    /**
     * The only nullable view reference; every use goes through ?., so without the container the
     * warning code still runs but changes nothing on screen.
     */
    var warningMessageContainer: View? = null
    lateinit var warningMessageText: TextView
    lateinit var buttonBalance:Button
    lateinit var buttonWarning:Button
    lateinit var buttonRestoreDescription:TextView
    lateinit var logoView:View
    lateinit var compositePageTransformer: CompositePageTransformer
    /**
     * The card pager; its page callback drives card selection, haptics and the mid-swipe overlap
     * check of the warning.
     */
    lateinit var cardScroller: ViewPager2
    lateinit var staticStateLogo:ImageView
    lateinit var cardStateDescription: TextView
    lateinit var cardStateWarningDescription: TextView
    /**
     * The child fragment manager; every bottom sheet of this screen is shown through it.
     */
    lateinit var mFragmentManager: FragmentManager
    lateinit var virtualCardAdapter:VirtualCardAdapter
    /**
     * Created in onCreateView with the activity's theme; the first-banner and continue sheets
     * below are replaced by a fresh instance before each show.
     */
    lateinit var mVirtualCardBottomSheetDialogViewer: VirtualCardHolder
    lateinit var mVirtualCardFirstBannerBottomSheetDialogFragment: FirstBannerSheet
    lateinit var mVirtualCardContinueBottomSheetDialogFragment: VirtualCardContinueSheet

    //Анимации интерфейса
    lateinit var nfcSearchImageView: ImageView
    lateinit var nfcSuccessImageView: ImageView
    lateinit var nfcReadImageView: ImageView
    lateinit var nfcOffImageView: ImageView
    lateinit var nfcFailImageView: ImageView
    lateinit var nfcTransitionImageView: ImageView
    /**
     * Each drawable is created once per view, set on its own ImageView and given one end callback;
     * state changes switch views by visibility.
     */
    lateinit var animNFCSearch: AnimatedVectorDrawableCompat
    lateinit var animNFCRead: AnimatedVectorDrawableCompat
    lateinit var animNFCTransition: AnimatedVectorDrawableCompat
    lateinit var animNFCFail: AnimatedVectorDrawableCompat
    lateinit var animNFCSuccess: AnimatedVectorDrawableCompat

    //Анимации сообщений
    var warningAnimState = 2
    /**
     * Hold the running slide animations so resetWarningArea can cancel them before a new one
     * starts.
     */
    var warningSlideInAnim: Animation? = null
    var warningHideAnim: Animation? = null

    //Флаг отображения подсказки об отсутствии доступа к NFC
    var nfcPermissionDialogShown: Boolean = false

    //Постоянные диалоги и Sheets
    var nfcPermissionDialog: MessageDialog? = null
    var firstDialog: MessageDialog? = null
    var backgroundWarningDialog: MessageDialog? = null
    /**
     * Recreated on each pCard tap unless the current sheet is visible.
     */
    var pCardDetailsSheet: PCardDetailsBottomSheet? = null

    //Временные визуальные состояния
    var restoreAvailable = false
    /**
     * showNfcOffState and the NFC checker set this to false when NFC is unavailable. The next
     * check with NFC present and enabled restarts the session.
     */
    var nfcSessionStarted:Boolean = true
    var skipHaptic:Boolean = true
    /**
     * The state last applied by setNfcState. The animation end callbacks read it to choose their
     * next step, and it starts at 0, search.
     */
    private var nfcState:Int = 0

    //ViewModel
    val sharedCardInfoModel: SharedCardInfoViewModel by activityViewModels()
    val favoriteCardsModel: FavoriteCardsViewModel by activityViewModels()
    val virtualCardModel: VirtualCardViewModel by activityViewModels()
    val sharedIssueModel: SharedVirtualCardIssueViewModel by activityViewModels()
    /**
     * Scoped to this fragment, unlike the other models, which are shared by all fragments of the
     * activity.
     */
    val v_cModel: VirtualCardFragmentViewModel by viewModels()
    val serverConnectionModel: ServerConnectViewModel by activityViewModels()

    //Меню
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        try {
            // The full-mode entry is added only when not already in full mode. An exception while
            // inflating leaves the menu without it.
            if (!fullMode) {
                // Inflated into the menu passed in, after super has added its own items.
                inflater.inflate(R.menu.fullmode_menu, menu)

                // findItem yields null when the inflated menu lacks the item, and the action view
                // may be null too; in either case no click handler is set.
                menu.findItem(R.id.fullmodeIconMenu)?.let {
                    val linkButton = it.actionView
                    linkButton?.setOnClickListener {
                        openFullMode()
                    }
                }
            }
        } catch (e: Exception) {

        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    /**
     * Builds the screen in one pass: animation drawables and their end callbacks, the pager with
     * its page callback and adapter hooks, LiveData observers, the jump to the stored card and the
     * dots, the button views, the NFC checker and first animation, the first card state, the
     * start-up dialogs and finally a restore request. Several casts here require the host to be a
     * BaseActivity. Observers are tied to viewLifecycleOwner, so a recreated view gets fresh
     * observers and the old ones stop with the old view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        AppLogger.log("RESTORE","onCreate $restoreCardNumber", false)

        // Write mode is reset every time this view is created.
        virtualCardModel.nfcWriteMode = false

        val view = inflater.inflate(R.layout.fragment_virtual_card, container, false)

        // The close area hides the warning without bringing back the action button.
        val fragmentCloseButton:View = view.findViewById(R.id.hideWarningArea)
        fragmentCloseButton.setOnClickListener{
            hideWarningArea()
        }

        warningMessageContainer = view.findViewById(R.id.warningMessageContainer)
        warningMessageText = view.findViewById(R.id.warningMessageText)

        // Takes the card list as it stands now, which may still be null, together with fullMode.
        virtualCardAdapter = VirtualCardAdapter(requireContext(),true,virtualCardModel.cards.value, fullMode)

        nfcSearchImageView = view.findViewById(R.id.animSearch)
        nfcTransitionImageView = view.findViewById(R.id.animTransition)
        nfcReadImageView = view.findViewById(R.id.animReading)
        nfcSuccessImageView= view.findViewById(R.id.animSuccess)
        nfcFailImageView = view.findViewById(R.id.animFail)
        nfcOffImageView = view.findViewById(R.id.animNfcOff)
        staticStateLogo = view.findViewById(R.id.staticStateLogo)
        cardStateDescription = view.findViewById(R.id.cardActionState)
        cardStateWarningDescription = view.findViewById(R.id.cardActionWarningState)

        mFragmentManager = childFragmentManager
        // The host activity must be a BaseActivity, since the cast throws otherwise; its theme id
        // styles all three sheets.
        mVirtualCardBottomSheetDialogViewer = VirtualCardHolder(childFragmentManager, (activity as BaseActivity).getThemeId(), virtualCardModel, requireContext())

        // Each sheet is kept in a field, so a later tap can ask the last one shown whether it is
        // visible.
        mVirtualCardFirstBannerBottomSheetDialogFragment = FirstBannerSheet((activity as BaseActivity).getThemeId())

        mVirtualCardContinueBottomSheetDialogFragment = VirtualCardContinueSheet((activity as BaseActivity).getThemeId())

        // create returns null if the drawable cannot be loaded, and the !! then fails view
        // creation.
        animNFCSearch = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_vcard_search_loop3)!!
        animNFCTransition = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_vcard_transition3)!!
        animNFCRead = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_vcard_reading_loop3)!!
        animNFCSuccess = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_vcard_reading_ok3)!!
        animNFCFail = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_vcard_reading_fail3)!!

        // Each animation has its own ImageView, so switching states means changing visibility and
        // starting or stopping the drawable.
        nfcSearchImageView.setImageDrawable(animNFCSearch)
        nfcReadImageView.setImageDrawable(animNFCRead)
        nfcTransitionImageView.setImageDrawable(animNFCTransition)
        nfcSuccessImageView.setImageDrawable(animNFCSuccess)
        nfcFailImageView.setImageDrawable(animNFCFail)

        // All animation views start hidden. The check after the NFC checker makes either search or
        // off visible.
        nfcSearchImageView.visibility = View.INVISIBLE

        nfcTransitionImageView.visibility = View.INVISIBLE

        nfcReadImageView.visibility = View.INVISIBLE

        nfcSuccessImageView.visibility = View.INVISIBLE

        nfcFailImageView.visibility = View.INVISIBLE

        nfcOffImageView.visibility = View.INVISIBLE

        // When the search loop ends, the step passed to VirtualCardAnimation depends on nfcState:
        // 23 while still searching, 24 for read or polling, 25 for fail, and 26 for success or
        // off.
        animNFCSearch.registerAnimationCallback(object: Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable)    {
                super.onAnimationEnd(drawable)

                when (nfcState) {
                    0 -> VirtualCardAnimation.step(this@VirtualCardFragment, 23, nfcSearchImageView)
                    nfcReadState, nfcPollingState -> VirtualCardAnimation.step(this@VirtualCardFragment, 24, nfcSearchImageView)
                    nfcFailState -> VirtualCardAnimation.step(this@VirtualCardFragment, 25, nfcSearchImageView)
                    else -> VirtualCardAnimation.step(this@VirtualCardFragment, 26, nfcSearchImageView)
                }
            }

            override fun onAnimationStart(drawable: Drawable) {
                super.onAnimationStart(drawable)

            }
        })

        animNFCTransition.registerAnimationCallback(object: Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable)    {
                super.onAnimationEnd(drawable)

                // Unlike the search callback there is no else branch. If the transition ends in
                // success or off, nothing happens.
                when (nfcState) {
                    0 -> VirtualCardAnimation.step(this@VirtualCardFragment, 27, nfcTransitionImageView)
                    nfcReadState, nfcPollingState -> VirtualCardAnimation.step(this@VirtualCardFragment, 28, nfcTransitionImageView)
                    nfcFailState -> VirtualCardAnimation.step(this@VirtualCardFragment, 29, nfcTransitionImageView)
                }
            }

            override fun onAnimationStart(drawable: Drawable) {
                super.onAnimationStart(drawable)
            }
        })

        // The end of the read loop maps nfcState to a posted setNfcState call. From 0 it asks for
        // read, which plays the transition. From read it asks for polling, which runs steps 12 and
        // 13 but keeps nfcState at read. From polling the request repeats the current state and
        // does nothing. Success and off post nothing.
        animNFCRead.registerAnimationCallback(object: Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable)    {
                super.onAnimationEnd(drawable)

                when (nfcState) {
                    0 -> {
                        // post defers the state change until this end callback has returned. That
                        // way setNfcState starts and stops drawables outside the callback of the
                        // drawable that just ended.
                        nfcReadImageView.post {
                            onReadPostedStart()
                        }
                    }
                    nfcReadState, nfcPollingState      -> {
                        nfcReadImageView.post {
                            onReadPostedPolling()
                        }
                    }
                    nfcFailState -> {
                        nfcReadImageView.post {
                            onReadPostedFail()
                        }
                    }
                }
            }

            override fun onAnimationStart(drawable: Drawable) {
                super.onAnimationStart(drawable)
            }
        })

        // Success and fail both return to search when their animation ends and vibrate when it
        // starts; only the vibration patterns differ.
        animNFCSuccess.registerAnimationCallback(object: Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable)    {
                super.onAnimationEnd(drawable)

                // lifecycleScope belongs to the fragment, not its view, and runs on the main
                // thread. Once the fragment is destroyed the launch is cancelled, and the return
                // to state 0 does not happen.
                lifecycleScope.launch {
                    setNfcState(0)
                }
            }

            override fun onAnimationStart(drawable: Drawable) {
                super.onAnimationStart(drawable)

                try {
                    // createWaveform needs timings and amplitudes of equal length (6 and 6), with
                    // amplitudes in 0..255. A zero amplitude is a pause. The whole pattern lasts
                    // 50+0+50+25+75+25 = 225 ms.
                    val duration = longArrayOf(50, 0, 50, 25, 75, 25)
                    val amplitude = intArrayOf(100, 0, 125, 100, 150, 100)
                    val repeat = -1 // 若需要重复震动的话 第一个 0 表示为一遍之后从0处再重新震动(无限循环)

                    var vibrator: Vibrator? = null

                    if (Build.VERSION.SDK_INT >= 31) {
                        // The cast throws if the service is missing, and requireContext throws on
                        // a detached fragment. Both are swallowed by the catch below, and there is
                        // no vibration.
                        val vibratorManager = ContextCompat.getSystemService(
                            requireContext(),
                            VibratorManager::class.java
                        ) as VibratorManager
                        vibrator = vibratorManager.defaultVibrator
                    } else {
                        vibrator = ContextCompat.getSystemService(requireContext(), Vibrator::class.java)
                    }

                    // Devices without a vibration motor report hasVibrator as false and get no
                    // feedback.
                    if (vibrator != null && vibrator.hasVibrator()) {
                        // VibrationEffect exists only from API 26, so older devices use the
                        // pattern-only call instead.
                        if (Build.VERSION.SDK_INT >= 26)
                        {
                            vibrator.vibrate(
                                VibrationEffect.createWaveform(
                                    duration,
                                    amplitude,
                                    repeat
                                )
                            )
                        } else {
                            // The pre-26 call ignores amplitudes and reads the array as
                            // alternating off/on, starting with a wait. Here that is 50 off, 0 on,
                            // 50 off, 25 on, 75 off, 25 on, so the rhythm differs from API 26 and
                            // above.
                            vibrator.vibrate(
                                duration,
                                -1
                            )
                        }
                    }
                } catch (e:Exception) {

                }
            }
        })

        animNFCFail.registerAnimationCallback(object: Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable)    {
                super.onAnimationEnd(drawable)

                // As with success, the end goes back to search; setNfcState(0) from fail goes
                // through startSearchAnimation and skips the stop calls.
                lifecycleScope.launch {
                    setNfcState(0)
                }
            }

            override fun onAnimationStart(drawable: Drawable) {
                super.onAnimationStart(drawable)

                try {
                    // 7 timings and 7 amplitudes, 25+75+25+50+25+75+25 = 300 ms in all, peaking at
                    // 150 of 255.
                    val duration = longArrayOf(25, 75, 25, 50 , 25, 75, 25)
                    val amplitude = intArrayOf(100, 150, 100, 125, 100, 150, 100)
                    val repeat = -1 // 若需要重复震动的话 第一个 0 表示为一遍之后从0处再重新震动(无限循环)

                    var vibrator: Vibrator? = null

                    // Same service lookup as in the success vibration, with failures swallowed by
                    // the catch below in the same way.
                    if (Build.VERSION.SDK_INT >= 31) {
                        val vibratorManager = ContextCompat.getSystemService(
                            requireContext(),
                            VibratorManager::class.java
                        ) as VibratorManager
                        vibrator = vibratorManager.defaultVibrator
                    } else {
                        vibrator = ContextCompat.getSystemService(requireContext(), Vibrator::class.java)
                    }

                    if (vibrator != null && vibrator.hasVibrator()) {
                        if (Build.VERSION.SDK_INT >= 26)
                        {
                            vibrator.vibrate(
                                VibrationEffect.createWaveform(
                                    duration,
                                    amplitude,
                                    repeat
                                )
                            )
                        } else {
                            // Below API 26 this array reads as 25 off, 75 on, 25 off, 50 on, 25
                            // off, 75 on and 25 off, giving three pulses of 75, 50 and 75 ms.
                            vibrator.vibrate(
                                duration,
                                -1
                            )
                        }
                    }
                } catch (e:Exception) {

                }
            }
        })

        // Each observer passes its own code, so the log shows which LiveData fired. The card list
        // (8) and a restore (3) also refresh the pager.
        virtualCardModel.loadingFinished.observe(viewLifecycleOwner) {
            if (it) onLoaded(8)
        }

        tabLayout = view.findViewById(R.id.cardsDots)
        logoView = view.findViewById(R.id.nfcLogo)
        cardScroller = view.findViewById(R.id.cardsScroller)

        // With clipping off, neighbouring pages draw into the padding. offscreenPageLimit 3 keeps
        // up to three pages laid out on each side, so the scale transformer has pages to scale on
        // both sides.
        cardScroller.clipToPadding = false
        cardScroller.clipChildren = false
        cardScroller.offscreenPageLimit = 3

        // The pager gets the composite, which here holds only the scale transformer.
        compositePageTransformer = CompositePageTransformer()
        val transformer = ScalePageTransformer()
        compositePageTransformer.addTransformer(transformer)

        cardScroller.setPageTransformer(compositePageTransformer)
        cardScroller.adapter = virtualCardAdapter
        cardScroller.isUserInputEnabled = true

        try {
            // ViewPager2 keeps its pages in an internal RecyclerView as its first child. The safe
            // cast skips the call if the child is anything else.
            val recyclerView = cardScroller.getChildAt(0) as? RecyclerView
            recyclerView?.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER)
        } catch (e: Exception) {
        }

        cardScroller.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                if (warningAnimState == 1) {
                    val min = abs(0.5 - positionOffset)
                    // Runs only while the warning is shown (1) and only near mid-swipe. |0.5 -
                    // offset| < 0.03 means an offset between 0.47 and 0.53, so the overlap check
                    // runs on a few frames per swipe, not on every frame.
                    if (min < 0.03) {
                        checkWarningVisibility()
                    }
                }

                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            // Runs on each selection, including the jump to the stored card. The state update sits
            // in a try, so an exception skips the rest of the update but not the haptic step.
            override fun onPageSelected(position: Int) {
                // The log records skipHaptic, which shows whether this selection will vibrate.
                AppLogger.log("ANIM","PAGE SELECT $position | $skipHaptic", false)

                try {
                    val cardKey = virtualCardAdapter.getCardKey(position)

                    // "new" hides the card state. If restore is available it shows the restore
                    // warning, and the warning button appears only in Asim mode.
                    if (cardKey == "new") {
                        // Clears any warning that is showing before the new-card layout is drawn.
                        hideWarning(false)

                        // On the new-card page, the balance button, both logos, both state texts
                        // and the restore description are all hidden.
                        buttonBalance.visibility = View.INVISIBLE
                        logoView.visibility = View.INVISIBLE
                        staticStateLogo.visibility = View.INVISIBLE
                        cardStateWarningDescription.visibility = View.INVISIBLE
                        cardStateDescription.visibility = View.INVISIBLE
                        buttonRestoreDescription.visibility = View.GONE

                        if (restoreAvailable) {
                            warningMessageContainer?.visibility = View.GONE

                            // Set to hidden at once instead of waiting for the posted hide.
                            // showWarning below acts only from 2 or 4, so this guarantees it posts
                            // the show.
                            warningAnimState = 2

                            // Both buttons get the restore text and the plain background, but the
                            // balance button stays invisible from above; only the warning button
                            // may show.
                            buttonBalance.setBackgroundResource(R.drawable.bg_button)
                            buttonBalance.text = getString(R.string.virtualCardRestoreButton)

                            buttonWarning.setBackgroundResource(R.drawable.bg_button)
                            buttonWarning.text = getString(R.string.virtualCardRestoreButton)
                            buttonWarning.visibility = if (App.isAsimMode) View.VISIBLE else View.GONE

                            warningMessageText.text = getString(R.string.virtualCardRestoreButtonDescription)
                            showWarning()
                        }
                    } else {
                        // Keys starting with "activate_" are never stored as the selected card.
                        // For them updateCheckButton(true) shows the activation layout.
                        if (!cardKey.startsWith("activate_")) virtualCardModel.setCardSelected(cardKey)

                        buttonRestoreDescription.visibility = View.GONE
                        AppLogger.log("VIR_POS","updateCheckButton execute 1", false)
                        // For a real card the stored selection now matches this page, and
                        // updateCheckButton(false) reads it back from there.
                        updateCheckButton(cardKey.startsWith("activate_"))
                    }

                    // HCE state follows the device: 0 when NFC is present and on, nfcOffState
                    // otherwise.
                    if (DeviceInfo.isNfcEnabled() && DeviceInfo.hasNfc()) virtualCardModel.setHCEState(0)
                    else virtualCardModel.setHCEState(nfcOffState)
                } catch (e:Exception) {
                }

                super.onPageSelected(position)

                // skipHaptic is true for the first selection and is set true again before the jump
                // to the stored card. Opening the screen is silent, and every later page change
                // gives feedback.
                try {
                    if (!skipHaptic) cardScroller.performHapticFeedback(
                        HapticFeedbackConstants.VIRTUAL_KEY,
                        HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                    )
                } catch (e: Exception) {}

                skipHaptic = false
            }
        })

        // A tap on the new-card item calls viewPIN and shows the first banner sheet. A fresh sheet
        // is made only when the current one is not visible, and an exception from dismissing the
        // old one is ignored.
        virtualCardAdapter.onNewCardClick = { _ ->
            virtualCardModel.viewPIN()

            if (!mVirtualCardFirstBannerBottomSheetDialogFragment.isVisible) {
                try {
                    mVirtualCardFirstBannerBottomSheetDialogFragment.dismiss()
                } catch (e: Exception) {
                }

                mVirtualCardFirstBannerBottomSheetDialogFragment = FirstBannerSheet((activity as BaseActivity).getThemeId())
                mVirtualCardFirstBannerBottomSheetDialogFragment.show(mFragmentManager, "VirtualCardFirstBannerBottomSheetDialogFragment")
            }

            Unit
        }

        // When the adapter reports a layout change, the warning is checked again for overlap with
        // the dots or the pager.
        virtualCardAdapter.onLayoutChanged = { _ ->
            checkWarningVisibility()
            Unit
        }

        // Card taps request card info only in Asim mode and only while the balance button is
        // clickable. The id goes into the shared model first, and the answer comes back through
        // the cardInfoResult observer, which opens the card in the parent.
        virtualCardAdapter.onCardClick = { cardKey ->
            if (App.isAsimMode && buttonBalance.isClickable) {
                (activity as BaseActivity).showProgress(false)
                sharedCardInfoModel.cardId = cardKey
                virtualCardModel.requestCardInfo(requireActivity(), cardKey)
            }
            Unit
        }

        // The key must be non-null, or the !! throws. When no visual info is loaded for the key, a
        // default VirtualCardVisualInfo is passed.
        virtualCardAdapter.onEditClick = { cardKey ->
            AppLogger.log("EDIT CARD","CLICK", false)

            mVirtualCardBottomSheetDialogViewer.show(
                cardKey!!,
                virtualCardModel.getCardImage(cardKey),
                virtualCardModel.cardVisualInfo.value?.get(
                    cardKey
                ) ?: VirtualCardVisualInfo("", 0)
            )
            Unit
        }

        // Null or empty ids are ignored, and a details sheet that is already visible is left as it
        // is.
        virtualCardAdapter.onPCardClick = { cardId ->
            if (!cardId.isNullOrEmpty()) {
                if (pCardDetailsSheet?.isVisible != true) {
                    try {
                        pCardDetailsSheet?.dismiss()
                    } catch (e: Exception) {
                    }

                    val imageData = virtualCardModel.getCardImage(cardId)

                    // Precondition: pCardDetails must be loaded and must hold cardId, otherwise
                    // the !! throws outside any catch. Missing progress is passed as null.
                    val pCardInfoDetail: PCardInfoDetail =
                        virtualCardModel.pCardDetails.value!![cardId]!!

                    val progressData = virtualCardModel.pCardProgress.value?.get(cardId)

                    pCardDetailsSheet = PCardDetailsBottomSheet(
                            cardId,
                            imageData,
                            pCardInfoDetail,
                            progressData,
                            (activity as BaseActivity).getThemeId()
                        )

                    pCardDetailsSheet?.show(
                        mFragmentManager,
                        "DrawerBottomSheetDialogFragment"
                    )
                }
            }

            Unit
        }

        virtualCardAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
            }
        })

        // Runs when the adapter reports new data. The search restart is posted to the pager so it
        // runs after this call returns, and startSearchAnimation skips it while the read loop
        // plays. The dots show only for two or more items. The current item is then redrawn much
        // as in onPageSelected, with two differences: the selection is not stored, and on the
        // new-card page the warning is hidden only when it is shown (1).
        virtualCardAdapter.onDataUpdated = { _ ->
            AppLogger.log("VIR_POS","DATA UPDATE", false)
            cardScroller.post {
                onDataUpdatePosted()
            }

            tabLayout.visibility = if (virtualCardAdapter.itemCount > 1) View.VISIBLE else View.GONE

            if (virtualCardAdapter.getCardKey(cardScroller.currentItem) != "new") {
                buttonRestoreDescription.visibility = View.GONE
                AppLogger.log("VIR_POS","updateCheckButton execute 2", false)
                updateCheckButton(virtualCardAdapter.getCardKey(cardScroller.currentItem).startsWith("activate_"))
            } else {
                // Hides the warning only if it is showing.
                if (warningAnimState == 1) hideWarning(false)

                buttonBalance.visibility = View.INVISIBLE
                logoView.visibility = View.INVISIBLE
                staticStateLogo.visibility = View.INVISIBLE
                cardStateWarningDescription.visibility = View.INVISIBLE
                cardStateDescription.visibility = View.INVISIBLE
                buttonRestoreDescription.visibility = View.GONE

                // The same restore layout as in onPageSelected.
                if (restoreAvailable) {
                    warningMessageContainer?.visibility = View.GONE

                    warningAnimState = 2

                    buttonBalance.setBackgroundResource(R.drawable.bg_button)
                    buttonBalance.text = getString(R.string.virtualCardRestoreButton)

                    buttonWarning.setBackgroundResource(R.drawable.bg_button)
                    buttonWarning.text = getString(R.string.virtualCardRestoreButton)
                    buttonWarning.visibility = if (!App.isAsimMode) View.GONE else View.VISIBLE

                    warningMessageText.text = getString(R.string.virtualCardRestoreButtonDescription)
                    showWarning()
                }
            }

            Unit
        }

        // These observers only log their code through onLoaded; only codes 3 and 8 do more.
        // LiveData delivers once the view lifecycle has started, so none of them fires while
        // onCreateView is still running.
        virtualCardModel.cardVisualInfo.observe(viewLifecycleOwner) {
            onLoaded(12)
        }

        virtualCardModel.cardColors.observe(viewLifecycleOwner) {
            onLoaded(13)
        }

        virtualCardModel.cardStatuses.observe(viewLifecycleOwner) {
            onLoaded(14)
        }

        virtualCardModel.cardExpireDates.observe(viewLifecycleOwner) {
            onLoaded(15)
        }

        // The pCard LiveData are observed only when pCards are enabled.
        if (AppSettings.isPCardEnabled()) {
            virtualCardModel.pCardProgress.observe(viewLifecycleOwner) {
                onLoaded(16)
            }

            virtualCardModel.pCardDetails.observe(viewLifecycleOwner) {
                onLoaded(17)
            }
        }

        // Every HCE state change reaches the animation, and setNfcState drops a repeat of the
        // current state.
        virtualCardModel.hceState.observe(viewLifecycleOwner) {
            setNfcState(it)
            onLoaded(18)
        }

        // The jump happens only with two or more cards; with one card or none, the pager stays on
        // its first item.
        if (virtualCardAdapter.itemCount > 1) {
            skipHaptic = true

            AppLogger.log("CARD-SCROLLER","SET 2", false)
            // Jumps to the stored card without smooth scrolling. The index falls back to 0.
            cardScroller.setCurrentItem(getSelectedCardIndex(), false)
        }

        tabLayout.visibility = if (virtualCardAdapter.itemCount > 1) View.VISIBLE else View.GONE
        // attach needs the pager to already have an adapter, which is set above. The empty
        // configurator leaves each tab blank, so the tabs act as page dots.
        TabLayoutMediator(tabLayout, cardScroller) { tab: TabLayout.Tab, position: Int ->
        }.attach()

        // Bound after the pager callbacks above are registered. Those callbacks use these views,
        // so they must be bound before any page event reaches them.
        buttonRestoreDescription = view.findViewById(R.id.buttonRestoreDescription)
        buttonBalance = view.findViewById(R.id.buttonCardBalance)
        buttonWarning = view.findViewById(R.id.buttonCardWarningAction)

        view.findViewById<Button>(R.id.buttonCardAction).visibility = View.GONE
        view.findViewById<TextView>(R.id.virtualCardElement).visibility = View.GONE

        // A balance tap redraws the stored card's state through updateCheckButton(false).
        buttonBalance.setOnClickListener{
            onBalanceClick()
        }

        // On the new-card page with restore available, the warning button starts a restore;
        // otherwise it hides the warning and brings the button back.
        buttonWarning.setOnClickListener{
            onWarningClick()
        }

        virtualCardModel.cardVisible.observe(viewLifecycleOwner) { visibility ->
            onLoaded(1)
        }

        virtualCardModel.logoVisible.observe(viewLifecycleOwner) { visibility ->
            onLoaded(2)
        }

        virtualCardModel.restoreResult.observe(viewLifecycleOwner) {
            onLoaded(3)
        }

        // A non-null result opens the virtual card in the parent with the selected id and the
        // sector infos, or an empty map when there are none. Without a TransportCardFragment
        // parent, nothing opens.
        virtualCardModel.cardInfoResult.observe(viewLifecycleOwner) {
            onLoaded(4)
            if (it != null) (parentFragment as? TransportCardFragment)?.openVirtualCard(sharedCardInfoModel.getSelectedCardId(), it, virtualCardModel.sectorInfos.value.orEmpty())
        }

        virtualCardModel.cardColor.observe(viewLifecycleOwner) { color ->
            onLoaded(5)
        }

        virtualCardModel.textColor.observe(viewLifecycleOwner) { color ->
            onLoaded(6)
        }

        virtualCardModel.backgroundColor.observe(viewLifecycleOwner) { color ->
            onLoaded(7)
        }

        virtualCardModel.buttonVisible.observe(viewLifecycleOwner) { visibility ->
            onLoaded(9)
        }

        virtualCardModel.cardText.observe(viewLifecycleOwner) { text ->
            onLoaded(10)
        }

        // HCE state starts at 0 here, and onPageSelected sets it again on each page.
        virtualCardModel.setHCEState(0)

        // Periodically follows the NFC state and switches the animations accordingly, until
        // onDestroyView removes it
        nfcChecker.postDelayed(object : Runnable {
            override fun run() {
                val nfcActive: Boolean

                try {
                    // If hasNfc throws, this tick is skipped and the next one is posted 500 ms
                    // later.
                    nfcActive = DeviceInfo.hasNfc()
                } catch (e: Exception) {
                    nfcChecker.postDelayed(this, 500)
                    return
                }

                try {
                    // && binds before ||, so this reads (nfcActive && enabled) ||
                    // !nfcSessionStarted. When NFC is off and the session is already marked
                    // stopped, the outer branch is taken but the inner test fails. As a result,
                    // showNfcOffState runs only once per switch-off, on the tick where
                    // nfcSessionStarted is still true.
                    if (nfcActive && DeviceInfo.isNfcEnabled() || !nfcSessionStarted) {
                        // The session restarts only when NFC is present and on and the session is
                        // marked stopped. A failure of enableNfcForeground, including a detached
                        // fragment whose activity is null, is ignored, and the session is still
                        // marked started.
                        if (DeviceInfo.hasNfc() && DeviceInfo.isNfcEnabled() && !nfcSessionStarted) {
                            try {
                                MifareSession.enableNfcForeground(activity!!)
                            } catch (e: Exception) {
                            }

                            nfcSessionStarted = true
                            // From off, setNfcState(0) runs step 0 and then startNfcSearch, which
                            // leaves only the search view visible, and then stops any fail,
                            // success or read loop still running.
                            setNfcState(0)
                        }
                    } else {
                        nfcSessionStarted = false

                        showNfcOffState()
                    }
                } catch (e: Exception) {
                }

                // Reached even after an exception in the checks above, so the loop keeps ticking.
                nfcChecker.postDelayed(this, 500)
            }
        }, 0)

        // nfcState starts at 0, so setNfcState(0) would do nothing here. The search animation is
        // therefore started directly.
        if (!DeviceInfo.hasNfc() || !DeviceInfo.isNfcEnabled()) {
            showNfcOffState()
        } else startNfcSearch()

        // The logo, status icon and state text start hidden; updateCheckButton below decides which
        // of them show.
        logoView.visibility = View.INVISIBLE
        staticStateLogo.visibility = View.INVISIBLE
        cardStateDescription.visibility = View.INVISIBLE

        AppLogger.log("VIR_POS","updateCheckButton execute 3", false)
        // Draws the initial state for whatever item the pager is on now.
        updateCheckButton(virtualCardAdapter.getCardKey(cardScroller.currentItem).startsWith("activate_"))

        // Without this, onCreateOptionsMenu is never called.
        setHasOptionsMenu(true)

        // Coming from card info, the selected card's info is requested at once, and the
        // cardInfoResult observer opens it.
        if (fromCardInfo) {
            (activity as BaseActivity).showProgress(false)
            virtualCardModel.requestCardInfo(requireActivity(), sharedCardInfoModel.getSelectedCardId())
        }

        // Dialogs are considered only outside the issue and card-info flows, and only with an
        // active card. The NFC dialog takes precedence, so at most one dialog shows per view
        // creation.
        if (fromIssue) (activity as BaseActivity).showProgress(false)
        else if (!fromCardInfo && virtualCardModel.hasActiveCards()) {
            if (!DeviceInfo.isNfcEnabled() && !nfcPermissionDialogShown) {
                nfcPermissionDialog = MessageDialog(requireContext())
                nfcPermissionDialog?.setCancelable(false)
                nfcPermissionDialog?.setMessage(getString(R.string.virtualCardNFCPermissionDialogMessage))
                nfcPermissionDialog?.setPositiveButton(getString(R.string.virtualCardNFCPermissionsDialogPositive), {
                    startActivity(Intent(android.provider.Settings.ACTION_NFC_SETTINGS))
                }, null)
                nfcPermissionDialog?.setNegativeButton(getString(R.string.virtualCardNFCPermissionDialogNegative), {
                }, null)
                // Kept per fragment instance only. A recreated fragment starts at false and can
                // show the dialog again.
                nfcPermissionDialogShown = true
                nfcPermissionDialog?.show()
            } else if (!VirtualCardViewModel.isBackgroundWorkAllowed()) {
                // The background-work warning is considered only when NFC is on or the NFC dialog
                // was already shown by this instance, and only when the model reports background
                // work as not allowed.
                val nowMs = System.currentTimeMillis()

                val lastCall = App.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE)
                    .getLong("virtual-card-last-background-warning", 0L)
                // Worked case: a warning 31 days ago gives 2,678,400,000 ms, above the
                // 2,592,000,000 ms limit, so it shows again; 10 days gives 864,000,000 ms and
                // nothing shows.
                val latency = abs(nowMs - lastCall)

                // Shown at most once per 30 days (2,592,000,000 ms). A stored 0 means never shown,
                // so the first check always passes. abs also counts a clock moved back by more
                // than 30 days as elapsed.
                if (latency > TimeUnit.DAYS.toMillis(30)) {
                    // Timestamps and counter are written before the dialog appears, so the 30-day
                    // window starts even if it is dismissed at once.
                    Settings.putLong("settings", "virtual-card-last-background-warning", System.currentTimeMillis())
                    // Besides the warning timestamp, a counter, the required flag and the last
                    // background check time are reset in the same step.
                    Settings.putInt(0, "settings", "virtual-card-background-warning-required-counter")
                    Settings.setBackgroundWarningRequired(false)
                    Settings.putLong("settings","virtual-card-last-background-check", System.currentTimeMillis())

                    backgroundWarningDialog =
                        MessageDialog(requireContext())
                    backgroundWarningDialog?.setCancelable(false)
                    backgroundWarningDialog?.setMessage(getString(R.string.virtualCardBackgroundWorkControlDialogMessage))
                    backgroundWarningDialog?.setPositiveButton(getString(R.string.virtualCardHCESettingsDialogPositive), {
                        // Opens the system list of battery optimization exemptions.
                        startActivity(Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                    }, null)
                    backgroundWarningDialog?.setNegativeButton(getString(R.string.virtualCardHCESettingsDialogNegative), {
                    }, null)
                    backgroundWarningDialog?.show()
                }
            }
        }

        // Stores the restore flag read by the page, data-update and warning-button handlers; until
        // the first value arrives, it keeps its initial false.
        virtualCardModel.restoreVisible.observe(viewLifecycleOwner) { visibility ->
            restoreAvailable = visibility
            onLoaded(11)
        }

        AppLogger.log("RESTORE","CHECK $restoreCardNumber", false)

        // A non-empty number passed in starts a restore. Its result arrives through restoreResult
        // (3), which refreshes the tabs.
        if (!restoreCardNumber.isNullOrEmpty()) {
            AppLogger.log("RESTORE", restoreCardNumber.toString(), false)
            (activity as BaseActivity).showProgress(false)
            virtualCardModel.restoreCard(restoreCardNumber)
        }

        // Runs after every layout pass of the root view, so a warning moved onto the dots by a
        // resize is caught.
        view.findViewById<View>(R.id.root).viewTreeObserver.addOnGlobalLayoutListener {
            onGlobalLayout()
        }

        return view
    }

    /**
     * A property initializer, so the handler exists from construction, before onCreateView posts
     * the checker to it, even though it is declared after that method.
     */
    private val nfcChecker = Handler(Looper.getMainLooper())

    override fun onDestroyView() {
        // Removes every pending message of this handler, including the checker's next tick. The
        // checker reposts itself, so nothing else ends the loop. The warning posts use their own
        // handlers and are not removed here.
        nfcChecker.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    /**
     * The dialogs are closed when the fragment is destroyed; onDestroyView leaves them open.
     */
    override fun onDestroy() {
        try {
            // Each dialog is closed on its own, and errors from closing are ignored.
            firstDialog?.dismiss()
        } catch (e: Exception) {}

        try {
            backgroundWarningDialog?.dismiss()
        } catch (e: Exception) {}

        try {
            nfcPermissionDialog?.dismiss()
        } catch (e: Exception) {}

        super.onDestroy()
    }

    /**
     * Checks NFC again each time the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()

        try {
            // Same test as the NFC checker, but it only restarts the session. The animation state
            // is left to the checker.
            if (DeviceInfo.hasNfc() && DeviceInfo.isNfcEnabled() || !nfcSessionStarted) {
                // Restarting here means a return to this screen brings the session back without
                // waiting for the next checker tick.
                if (!nfcSessionStarted) {
                    try {
                        MifareSession.enableNfcForeground(requireActivity())
                    } catch (e: Exception) {
                    }

                    nfcSessionStarted = true
                }
            } else {
                // If NFC went away while the screen was hidden, the session is marked stopped and
                // drawn as off at once.
                nfcSessionStarted = false
                showNfcOffState()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Two delayed jobs follow view creation: a pCard field update and a background card check.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Posted on a plain handler that is not removed in onDestroyView; the launch inside uses
        // lifecycleScope and does not start once the fragment is destroyed.
        if (AppSettings.isPCardEnabled()) {
            Handler(Looper.getMainLooper()).postDelayed({
                // Runs with no delay when there is no pCard progress yet, otherwise after one
                // second.
                onPostedCardsLoaded()
            }, if (virtualCardModel.pCardProgress.value.isNullOrEmpty()) 0L else 1000L)
        }

        // Starts the model's background card check two seconds after the view is created.
        Handler(Looper.getMainLooper()).postDelayed({
            onDelayedCheck()
        }, 2000L)
    }

    /**
     * Hides a visible warning whose top has reached the dots or the pager. With the container top
     * at 400 px and visible dots ending at 420 px, 400 <= 420, so the warning is hidden; with a
     * top at 430 px it stays.
     */
    fun checkWarningVisibility() {
        var update = false

        try {
            warningMessageContainer?.let {
                if (it.visibility == View.VISIBLE) {
                    // The warning counts as colliding once its top reaches the bottom of the page
                    // dots, or of the pager when the dots are hidden. Any exception counts as no
                    // collision.
                    update = if (tabLayout.visibility == View.VISIBLE) {
                        it.top <= tabLayout.bottom
                    } else {
                        it.top <= cardScroller.bottom
                    }
                }
            }
        } catch (e: Exception) {
            update = false
        }

        if (update) {
            // Passes along whether the action button was showing, so hideWarning(true) can bring
            // it back after the container is gone.
            hideWarning(buttonWarning.visibility == View.VISIBLE)
        }
    }

    /**
     * Changes the NFC animation to newState and records it in nfcState. Callers are the hceState
     * observer, the NFC checker, showNfcOffState and the posts from animation end callbacks, all
     * on the main thread. Worked trace: from search, setNfcState(1) runs steps 8 and 9, hides the
     * off view, stores 1 and plays the transition; when the transition ends, nfcState 1 selects
     * step 28.
     */
    fun setNfcState(newState: Int) {
        // Repeating the current state does nothing. Read and polling are entered only from search
        // (0), fail or success. From off, or when moving between read and polling, nfcState stays
        // as it was.
        if (nfcState != newState) {
            when (newState) {
                0 -> {
                    // Step 0 runs on every change to search, before the branch on the previous
                    // state.
                    VirtualCardAnimation.step(this, 0, nfcSearchImageView)

                    // Leaving fail or read goes through startSearchAnimation, which does nothing
                    // while the read loop runs. From any other state the search restarts
                    // unconditionally. The stop calls below are skipped only when leaving fail.
                    if (nfcState == nfcFailState) {
                        nfcState = newState

                        startSearchAnimation()
                    } else {
                        if (nfcState == nfcReadState) {
                            nfcState = newState

                            startSearchAnimation()
                        } else {
                            nfcState = newState
                            startNfcSearch()
                        }

                        if (animNFCFail.isRunning) animNFCFail.stop()
                        if (animNFCSuccess.isRunning) animNFCSuccess.stop()
                        if (animNFCRead.isRunning) animNFCRead.stop()
                    }
                }

                // From search, the transition is shown over the hidden search view and started;
                // its end callback then picks the next step from the new nfcState.
                nfcReadState -> {
                    VirtualCardAnimation.step(this, 8, nfcReadImageView)
                    VirtualCardAnimation.step(this, 9, nfcSuccessImageView)
                    nfcOffImageView.visibility = View.INVISIBLE

                    // From fail or success, the state changes with one step on the view being
                    // left, and no transition plays.
                    if (nfcState == nfcFailState) {
                        nfcState = newState
                        VirtualCardAnimation.step(this, 10, nfcFailImageView)
                    } else if (nfcState == nfcSuccessState) {
                        nfcState = newState
                        VirtualCardAnimation.step(this, 11, nfcSuccessImageView)
                    } else if (nfcState == 0) {
                        nfcState = newState

                        nfcTransitionImageView.visibility = View.VISIBLE
                        nfcSearchImageView.visibility = View.INVISIBLE

                        animNFCTransition.start()
                    }
                }

                // Polling mirrors read, using steps 12 to 15 in place of 8 to 11.
                nfcPollingState -> {
                    VirtualCardAnimation.step(this, 12, nfcReadImageView)
                    VirtualCardAnimation.step(this, 13, nfcSuccessImageView)
                    nfcOffImageView.visibility = View.INVISIBLE

                    if (nfcState == nfcFailState) {
                        nfcState = newState
                        VirtualCardAnimation.step(this, 14, nfcFailImageView)
                    } else if (nfcState == nfcSuccessState) {
                        nfcState = newState
                        VirtualCardAnimation.step(this, 15, nfcSuccessImageView)
                    } else if (nfcState == 0) {
                        nfcState = newState

                        nfcTransitionImageView.visibility = View.VISIBLE
                        nfcSearchImageView.visibility = View.INVISIBLE

                        animNFCTransition.start()
                    }
                }

                // Fail and success are entered from any other state. nfcState changes before the
                // remaining steps, so animation callbacks that read it already see the new value.
                nfcFailState -> {
                    VirtualCardAnimation.step(this, 16, nfcFailImageView)
                    nfcOffImageView.visibility = View.INVISIBLE

                    nfcState = newState

                    // Step 1 on the read view runs only while the read loop is still playing.
                    if (animNFCRead.isRunning) VirtualCardAnimation.step(this, 1, nfcReadImageView)
                    VirtualCardAnimation.step(this, 2, nfcFailImageView)
                }

                // Off only records the state and runs steps 3 and 4 on the off view; when off
                // arrives through the HCE state instead of showNfcOffState, no visibilities
                // change.
                nfcOffState -> {
                    nfcState = newState

                    VirtualCardAnimation.step(this, 3, nfcOffImageView)
                    VirtualCardAnimation.step(this, 4, nfcOffImageView)
                }

                nfcSuccessState -> {
                    VirtualCardAnimation.step(this, 5, nfcSuccessImageView)
                    nfcState = newState

                    if (animNFCRead.isRunning) VirtualCardAnimation.step(this, 6, nfcReadImageView)
                    VirtualCardAnimation.step(this, 7, nfcSuccessImageView)
                }
            }
        }
    }

    /**
     * Makes search the only visible animation view and restarts its loop whatever is running,
     * unlike startSearchAnimation.
     */
    fun startNfcSearch() {
        VirtualCardAnimation.step(this, 20, nfcSearchImageView)
        nfcSearchImageView.visibility = View.VISIBLE
        animNFCSearch.start()

        nfcTransitionImageView.visibility = View.INVISIBLE
        nfcReadImageView.visibility = View.INVISIBLE
        nfcSuccessImageView.visibility = View.INVISIBLE
        nfcFailImageView.visibility = View.INVISIBLE
        nfcOffImageView.visibility = View.INVISIBLE
    }

    /**
     * While the read loop runs it does nothing at all: no visibility change and no start.
     */
    fun startSearchAnimation() {
        if (!animNFCRead.isRunning) {
            nfcSearchImageView.visibility = View.VISIBLE
            nfcTransitionImageView.visibility = View.INVISIBLE
            nfcReadImageView.visibility = View.INVISIBLE
            nfcSuccessImageView.visibility = View.INVISIBLE
            nfcFailImageView.visibility = View.INVISIBLE
            nfcOffImageView.visibility = View.INVISIBLE

            animNFCSearch.start()
        }
    }

    /**
     * Finds the stored selected card's position in the stored card set; any error while reading
     * either value gives 0.
     */
    fun getSelectedCardIndex(): Int {
        try {
            val selectedCard = App.getContext().getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(AppConfig.region, AppConfig.group), Context.MODE_PRIVATE).getString("virtual-card-selected","")
            val cardsList = App.getContext().getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(AppConfig.region, AppConfig.group), Context.MODE_PRIVATE).getString("virtual-card-user-set",null) ?.split("|") ?: listOf()

            // indexOf gives -1 for a card that is not in the list, and this is clamped to 0. For
            // the set "a|b|c", selected "b" gives 1 and selected "x" gives 0. A missing set gives
            // an empty list and 0.
            return  Math.max(ArrayList(cardsList).indexOf(selectedCard), 0)
        } catch (e:Exception) { }

        return 0
    }

    private fun hideWarningArea() {
        hideWarning(false)
    }

    private fun openFullMode() {
        AppLogger.log("RESTORE","FULL", false)
    }

    /**
     * A warning in state 3 collapses to hidden at once, and both slide animations are cancelled in
     * every state. From 1 or 4, the state is left for the caller to set.
     */
    fun resetWarningArea() {
        if (warningAnimState == 3) {
            warningMessageContainer?.visibility = View.GONE
            buttonWarning.visibility = View.GONE
            warningAnimState = 2
        }

        warningSlideInAnim?.cancel()
        warningHideAnim?.cancel()
    }

    /**
     * Calls while hidden (2) are ignored. Otherwise the state is 4 for 100 ms, until
     * onHideFinished sets GONE and 2.
     */
    fun hideWarning(button: Boolean) {
        // Worked sequence from shown (1): reset keeps 1, the state becomes 4, the slide starts and
        // the button hides; 100 ms later the container is GONE and the state is 2.
        if (warningAnimState != 2) {
            AppLogger.log("ANIM","DOWNFAST | ${WarningAnimState.name(warningAnimState)}", false)

            // Reset comes first, so any earlier slide is cancelled before the new one starts.
            resetWarningArea()

            warningAnimState = 4

            warningSlideInAnim = AnimationUtils.loadAnimation(requireContext(), R.anim.warning_anim_slide_in_down)
            // The slide takes 150 ms, but onHideFinished runs after 100 ms, so the container is
            // gone 50 ms before the slide would end.
            warningSlideInAnim?.duration = 150L

            // Without a container, only the state and the button change.
            warningMessageContainer?.startAnimation(warningSlideInAnim)

            buttonWarning.visibility = View.GONE

            // A new handler per call whose post is never cancelled, so two hides within 100 ms
            // both reach onHideFinished.
            val warningHandler = Handler(Looper.getMainLooper())

            warningHandler.postDelayed({
                onHideFinished(button)
            }, 100)
        }
    }

    /**
     * Unlike onShowFinished it has no view check, and it always ends in state 2.
     */
    private fun onHideFinished(button: Boolean) {
        warningMessageContainer?.visibility = View.GONE
        warningAnimState = 2

        // Only after hideWarning(true): the action button comes back once the container is gone.
        if (button) buttonWarning.visibility = View.VISIBLE
    }

    private fun onShowFinished() {
        // The screen may have been left in the 100 ms before this runs.
        if (view == null) return
        warningMessageContainer?.visibility = View.VISIBLE
        // Overlap is checked again at once, so a warning that lands on the dots or the pager is
        // hidden straight away.
        warningAnimState = 1

        checkWarningVisibility()
    }

    /**
     * Every LiveData observer arrives here with its code. Each call with 3 or 8 launches a
     * separate tab update, so two quick events run two updates.
     */
    private fun onLoaded(code: Int) {
        AppLogger.log("VIR_POS","LOADED $code", false)
        if (code == 3 || code == 8) lifecycleScope.launch { VirtualCardTabsUpdate(this@VirtualCardFragment).update() }
    }

    /**
     * These three run from posts in the read loop's end callback.
     */
    private fun onReadPostedStart() {
        setNfcState(nfcReadState)
    }

    private fun onReadPostedFail() {
        setNfcState(nfcFailState)
    }

    private fun onReadPostedPolling() {
        setNfcState(nfcPollingState)
    }

    private fun onDataUpdatePosted() {
        startSearchAnimation()
    }

    /**
     * Launched in lifecycleScope, so it does not start once the fragment is destroyed.
     */
    private fun onPostedCardsLoaded() {
        AppLogger.log("VIR_POS","POSTED", false)
        lifecycleScope.launch { VirtualCardFieldsUpdate(virtualCardModel).update() }
    }

    private fun onDelayedCheck() {
        AppLogger.log("VIR_POS","DELAYED", false)
        virtualCardModel.checkAndStartBackgroundCardCheckTask()
    }

    private fun onGlobalLayout() {
        checkWarningVisibility()
    }

    private fun onBalanceClick() {
        updateCheckButton(false)
    }

    /**
     * first() throws on an empty list, so this path needs restorableNumbers to hold a number
     * whenever restoreAvailable is true; the dialog then asks before restoring it.
     */
    private fun onWarningClick() {
        // On the new page the button restores the first server card that is not on the phone.
        if (virtualCardAdapter.getCardKey(cardScroller.currentItem) == "new" && restoreAvailable) showDeleteDialog(virtualCardModel.restorableNumbers().first())
        else hideWarning(true)
    }

    /**
     * Public accessors for the shared model and for the stored-card index, which defaultPosition
     * computes the same way as the jump in onCreateView.
     */
    fun viewModel() = virtualCardModel

    fun defaultPosition() = getSelectedCardIndex()

    /**
     * Redraws the buttons, status icon, state texts and warning for the current card. With true it
     * draws the activation layout. With false, a stored card with status 200 and a number counts
     * as ready. A ready card that needs an update or is a demo card gets a status-update warning;
     * EXPIRED gets an extend warning; LIMITED gets an expiry-date warning beside the balance
     * state; anything else gets the plain balance state. Every other status gets a pending or
     * frozen warning, chosen by status and card number.
     */
    fun updateCheckButton(button:Boolean) {
        AppLogger.log("VIR_POS","updateCheckButton start", false)

        // Reset first, then hide. Pending slide animations are cancelled, and any non-hidden state
        // goes to 4. The showWarning calls below then always post a fresh show.
        resetWarningArea()

        hideWarning(false)

        // true gives the activation layout. false reads the selected card from settings rather
        // than from the pager position, so setCardSelected must already have stored it.
        if (button) {
            AppLogger.log("VIR_POS","updateCheckButton card for activate", false)

            buttonBalance.visibility = View.VISIBLE
            buttonBalance.text = getString(R.string.virtualCardActivationButton)
            buttonBalance.setBackgroundResource(R.drawable.bg_warning_button)
            buttonWarning.text = getString(R.string.virtualCardActivationButton)
            buttonWarning.setBackgroundResource(R.drawable.bg_warning_button)
            buttonBalance.visibility = View.INVISIBLE

            buttonWarning.visibility = View.VISIBLE

            logoView.visibility = View.INVISIBLE
            cardStateDescription.visibility = View.INVISIBLE
            // The activation warning uses the blocked icon and the activation title, and the
            // warning is then posted to appear.
            warningMessageText.text = getString(R.string.virtualCardWarningActivation)
            staticStateLogo.setImageResource(R.drawable.ic_virtcard_listcardblocked)
            staticStateLogo.visibility = View.VISIBLE
            cardStateWarningDescription.visibility = View.VISIBLE
            cardStateWarningDescription.text = getString(R.string.virtCardTitleActivation)
            AppLogger.log("VIRTUAL_WARNING_UP","6", false)
            showWarning()

            // Outside Asim mode the activation buttons end up hidden even though the warning
            // stays.
            if (!App.isAsimMode) {
                buttonBalance.visibility = View.INVISIBLE
                buttonWarning.visibility = View.GONE
            }
        } else {
            AppLogger.log("VIR_POS","updateCheckButton default card", false)

            val currentCard = App.getContext().getSharedPreferences(SettingsKeys.getRegionalVCardGroupName(AppConfig.region, AppConfig.group), Context.MODE_PRIVATE).getString("virtual-card-selected","")!!

            // Status 200 with a card number takes this branch. Any other status, or a missing
            // number, goes to the status texts below.
            if (virtualCardModel.getCardStatus(currentCard) == 200 && !(virtualCardModel.cardItems.value?.get(currentCard)?.number.isNullOrEmpty())) {
                AppLogger.log("STATE","0", false)

                // In Asim mode the balance button shows for a ready card; the EXPIRED, LIMITED and
                // update branches below hide it again.
                buttonBalance.visibility = if (App.isAsimMode) View.VISIBLE else View.GONE

                val updateRequired = virtualCardModel.isUpdateRequired(currentCard)
                var demoCard = false

                // isDemoMode is asked only when no update is required. If it throws, the card
                // counts as not demo.
                if (!updateRequired) {
                    try {
                        demoCard = App.isDemoMode(currentCard)
                    } catch (e: Exception) {
                    }
                }

                // Both false: a ready card, drawn by its expiry status. Either true: the
                // status-update warning further below.
                if (!updateRequired && !demoCard) {
                    AppLogger.log("STATE","2", false)

                    // Worked case: an EXPIRED card hides the balance button and both the logo and
                    // state text, puts the extend texts on the warning button, shows the blocked
                    // icon and expiry title, and places the formatted end date in the warning.
                    if (virtualCardModel.getExpDateStatus(currentCard) == VirtualCardExpDateStatus.EXPIRED) {
                        buttonBalance.text = getString(R.string.virtualCardExtendButton)
                        buttonBalance.setBackgroundResource(R.drawable.bg_warning_button)
                        buttonWarning.text = getString(R.string.virtualCardExtendButton)
                        buttonWarning.setBackgroundResource(R.drawable.bg_warning_button)

                        buttonBalance.visibility = View.INVISIBLE
                        buttonWarning.visibility = if (App.isAsimMode) View.VISIBLE else View.GONE

                        logoView.visibility = View.INVISIBLE
                        cardStateDescription.visibility = View.INVISIBLE

                        // If the expiry date cannot be formatted, no expired warning is shown, and
                        // a visible warning is hidden.
                        try {
                            // The end date is converted from DateFormatter's input format to its
                            // output format before it goes into the message.
                            warningMessageText.text = String.format(getString(R.string.virtualCardWarningExpired), DateFormatter.format(virtualCardModel.getExpireDate(currentCard), DateFormatter.outputFormat(), DateFormatter.inputFormat()))
                            staticStateLogo.setImageResource(R.drawable.ic_virtcard_listcardblocked)
                            staticStateLogo.visibility = View.VISIBLE
                            cardStateWarningDescription.visibility = View.VISIBLE
                            cardStateWarningDescription.text = getString(R.string.virtCardTitleExpiry)
                            showWarning()
                        } catch (e: Exception) {
                            if (warningAnimState == 1) hideWarning(false)
                        }
                    } else {
                        // Not expired: the balance texts, the NFC logo and the state text come
                        // back, and the status icon and warning title go away.
                        buttonBalance.text = getString(R.string.cardNumberBalanceButtonText)
                        buttonBalance.setBackgroundResource(R.drawable.bg_button)
                        buttonWarning.text = getString(R.string.cardNumberBalanceButtonText)
                        buttonWarning.setBackgroundResource(R.drawable.bg_button)

                        logoView.visibility = View.VISIBLE
                        cardStateDescription.visibility = View.VISIBLE

                        staticStateLogo.visibility = View.INVISIBLE
                        cardStateWarningDescription.visibility = View.INVISIBLE

                        // LIMITED adds a warning with the end date while the logo and state text
                        // stay; any other status hides a warning that is showing.
                        if (virtualCardModel.getExpDateStatus(currentCard) == VirtualCardExpDateStatus.LIMITED) {
                            buttonBalance.visibility = View.INVISIBLE
                            buttonWarning.visibility = if (App.isAsimMode) View.VISIBLE else View.GONE

                            warningMessageText.text = String.format(getString(R.string.virtualCardWarningExpire), DateFormatter.format(virtualCardModel.getExpireDate(currentCard), DateFormatter.outputFormat(), DateFormatter.inputFormat()))

                            showWarning()
                        } else {
                            if (warningAnimState == 1) hideWarning(false)
                        }
                    }
                } else {
                    // An update requirement or a demo card hides both buttons and shows the
                    // waiting icon with a status-update warning, whose wording depends on Asim
                    // mode.
                    buttonBalance.text = getString(R.string.cardNumberBalanceButtonText)
                    buttonBalance.setBackgroundResource(R.drawable.bg_button)
                    buttonWarning.text = getString(R.string.cardNumberBalanceButtonText)
                    buttonWarning.setBackgroundResource(R.drawable.bg_button)

                    buttonBalance.visibility = View.INVISIBLE
                    buttonWarning.visibility = View.GONE

                    logoView.visibility = View.INVISIBLE
                    cardStateDescription.visibility = View.INVISIBLE

                    warningMessageText.text = getString(if (App.isAsimMode) R.string.virtualCardWarningStatusRequired else R.string.virtualCardWarningOnlineStatusRequired)
                    staticStateLogo.setImageResource(R.drawable.ic_virtcard_listcard_expectation)
                    staticStateLogo.visibility = View.VISIBLE
                    cardStateWarningDescription.visibility = View.VISIBLE
                    cardStateWarningDescription.text = getString(if (App.isAsimMode) R.string.virtCardTitleUpdateNow else R.string.virtCardTitleOnlineUpdateRequired)
                    showWarning()
                }
            } else {
                // Not ready means a status other than 200, or no card number yet. The balance
                // button stays hidden, and the warning, icon and title follow the status; status
                // 200 without a number matches no case and gets the status-update wording.
                buttonBalance.visibility = View.INVISIBLE
                buttonBalance.setBackgroundResource(R.drawable.bg_warning_button)

                logoView.visibility = View.INVISIBLE
                cardStateDescription.visibility = View.INVISIBLE

                val state = virtualCardModel.getCardStatus(currentCard)

                // -1 and 0 mean waiting for payment while there is no number, and extension once
                // there is one. 1 and 2 mean issuing while there is no number, then extension,
                // which is free when the tariff price is 0 or less. -2 and 3 show the freeze
                // price. Any other status asks for a status update.
                val warningText = when(state) {
                    -1,0 -> {
                        if (virtualCardModel.cardItems.value?.get(currentCard)?.number.isNullOrEmpty()) {
                            getString(R.string.virtualCardWarningWaitPayment)
                        } else getString(R.string.virtualCardWarningExtendProcess)
                    }
                    1,2 -> {
                        if (virtualCardModel.cardItems.value?.get(currentCard)?.number.isNullOrEmpty()) {
                            getString(R.string.virtualCardWarningIssurProcessing)
                        } else {
                            if (virtualCardModel.cardTariffIds.value?.get(currentCard) != null) {
                                if (virtualCardModel.getTariffPrice(virtualCardModel.cardTariffIds.value?.get(currentCard)!!) <= 0) {
                                    getString(R.string.virtualCardWarningExtendFreeProcess)
                                } else getString(R.string.virtualCardWarningExtendProcess)
                            } else getString(R.string.virtualCardWarningExtendProcess)
                        }
                    }
                    -2, 3 -> {
                        String.format(getString(R.string.virtualCardWarningFroze), MoneyFormatter.format(requireActivity(), AppSettings.getFreezePrice()))
                    }
                    else -> getString(if (App.isAsimMode) R.string.virtualCardWarningStatusRequired else R.string.virtualCardWarningOnlineStatusRequired)
                }

                warningMessageText.text = warningText

                // Statuses -2 and 3 show the refresh icon; every other status shows the waiting
                // icon.
                staticStateLogo.setImageResource(
                    when(virtualCardModel.getCardStatus(currentCard)) {
                        -2 -> R.drawable.ic_virtcard_listcard_refresh
                        -1,0,1,2 -> R.drawable.ic_virtcard_listcard_expectation
                        3 -> R.drawable.ic_virtcard_listcard_refresh
                        else -> R.drawable.ic_virtcard_listcard_expectation
                    }
                )

                staticStateLogo.visibility = View.VISIBLE
                cardStateWarningDescription.visibility = View.VISIBLE

                // Titles follow the same cases as the warning text. For example, status 2 with a
                // number and a tariff priced 0 gives the free-extension warning with the
                // extend-process title, while a price of 50 gives the extension warning with the
                // pay-waiting title. Status 1 with no number gives the issuing warning and the
                // issue title.
                val messageText = when(virtualCardModel.getCardStatus(currentCard)) {
                    -1,0 -> getString(R.string.virtCardTitlePayWaiting)
                    1,2 -> {
                        if (virtualCardModel.cardItems.value?.get(currentCard)?.number.isNullOrEmpty()) {
                            getString(R.string.virtCardTitleIssueCard)
                        } else {
                            if (virtualCardModel.cardTariffIds.value?.get(currentCard) != null) {
                                if (virtualCardModel.getTariffPrice(virtualCardModel.cardTariffIds.value?.get(currentCard)!!) <= 0) {
                                    getString(R.string.virtCardTitleExtendProcess)
                                } else {
                                    getString(R.string.virtCardTitlePayWaiting)
                                }
                            } else {
                                getString(R.string.virtCardTitlePayWaiting)
                            }
                        }
                    }
                    3 -> getString(R.string.virtCardTitleRenewCard)
                    -2 -> getString(R.string.virtCardTitleRenewCard)
                    else -> getString(if (App.isAsimMode) R.string.virtCardTitleUpdateNow else R.string.virtCardTitleOnlineUpdateRequired)
                }

                cardStateWarningDescription.text = messageText

                showWarning()
            }

            // Outside Asim mode both buttons end up hidden, whatever branch ran above.
            if (!App.isAsimMode) {
                buttonBalance.visibility = View.INVISIBLE
                buttonWarning.visibility = View.GONE
            }
        }
    }

    fun showWarning() {
        AppLogger.log("ANIM","UP | ${WarningAnimState.name(warningAnimState)}", false)

        // Acts only from hidden (2) or still hiding (4). updateCheckButton calls hideWarning and
        // then showWarning back to back. Both post with 100 ms on the main looper, and the hide is
        // queued first. So onHideFinished runs before onShowFinished, and the warning ends visible
        // in state 1. In state 1 nothing is posted, because the caller has already changed the
        // text in place.
        if (warningAnimState == 2 || warningAnimState == 4) {
            // As in hideWarning, a new handler per call whose post is never cancelled.
            val warningHandler = Handler(Looper.getMainLooper())

            warningHandler.postDelayed({
                onShowFinished()
            }, 100)
        }
    }

    /**
     * Draws the off state directly: every animation view except the off view is hidden, and the
     * state line gets the NFC-off text.
     */
    fun showNfcOffState() {
        // Marking the session stopped lets the NFC checker and onResume start it again once NFC is
        // back.
        nfcSessionStarted = false
        nfcSearchImageView.visibility = View.INVISIBLE
        nfcTransitionImageView.visibility = View.INVISIBLE
        nfcReadImageView.visibility = View.INVISIBLE
        nfcSuccessImageView.visibility = View.INVISIBLE
        nfcFailImageView.visibility = View.INVISIBLE
        nfcOffImageView.visibility = View.VISIBLE
        cardStateDescription.text = getString(R.string.nfcTitleOff)

        // Does nothing if the state is already off, but the visibilities above are applied every
        // time.
        setNfcState(nfcOffState)
    }

    /**
     * Stores the card's id, PIN, number, profile and colour in the shared issue model, then shows
     * the continue sheet unless one is visible.
     */
    fun showContinueSheet(id: String?, number: String, pin: Int, cardColor: CardProfile?) {
        // Cleared before filling, so no field from an earlier card is kept. The colour is looked
        // up by the profile's colour id, and with no profile the key is null.
        sharedIssueModel.clear()

        sharedIssueModel.cardId = id
        sharedIssueModel.cardPin = pin
        sharedIssueModel.cardName = number
        sharedIssueModel.cardProfile = cardColor

        val cardList = virtualCardModel.cardColors.value ?: hashMapOf()

        sharedIssueModel.cardColor = cardList[cardColor?.color?.id]

        // The same pattern as the first banner sheet: a fresh instance replaces the old one only
        // when the current sheet is not visible.
        if (!mVirtualCardContinueBottomSheetDialogFragment.isVisible) {
            try {
                mVirtualCardContinueBottomSheetDialogFragment.dismiss()
            } catch (e: Exception) {}

            mVirtualCardContinueBottomSheetDialogFragment = VirtualCardContinueSheet((activity as BaseActivity).getThemeId())
            mVirtualCardContinueBottomSheetDialogFragment.show(mFragmentManager, "VirtualCardContinueBottomSheetDialogFragment")
        }
    }

    /**
     * Asks before restoring the card pCode; it is called from the warning button on the new-card
     * page.
     */
    fun showDeleteDialog(pCode: String) {
        val dialog = MessageDialog(requireContext())
        // Cancelable, unlike the NFC and background dialogs, so closing it with back does no
        // restore.
        dialog.setCancelable(true)
        dialog.setMessage(getString(R.string.virtualCardActivationDialogMessage))
        // Confirming calls restoreCard with pCode. The other button only closes the dialog.
        dialog.setPositiveButton(getString(R.string.favoriteCardDeleteDialogPositive), {
            // The restore result arrives through restoreResult, which refreshes the tabs.
            virtualCardModel.restoreCard(pCode)
        }, null)
        dialog.setNegativeButton(getString(R.string.favoriteCardDeleteDialogNegative), {
            dialog.dismiss()
        }, null)
        dialog.show()
    }

}
