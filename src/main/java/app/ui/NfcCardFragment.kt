/*
 * Drives an animated card-reading screen whose images follow whether NFC is available and what the
 * reads report, and passes incoming NFC intents to CardNfcFragmentViewModel. onCreateView binds
 * the views, connects view-model LiveData to NfcFragmentObserver instances, and creates eight
 * animated vector drawables. It registers start and end callbacks on them that branch on
 * currentState, then starts a 500 ms main-thread poll of NFC availability. setState moves
 * currentState among the four STATE_ constants and starts or skips animations. The callbacks read
 * currentState when an animation finishes, so each branch assigns currentState before it starts an
 * animation.
 */
package app.ui

import alerts.MessageDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import card.mifare.AppLogger
import card.mifare.DeviceInfo
import card.mifare.FeatureFlags
import card.mifare.MifareSession
import helpers.NfcCardAnimation
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.TransportCardFragment
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.cyvezo.transport.fragment.CardNfcFragmentViewModel
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel
import ru.cyvezo.transport.R

/**
 * startIntent is optional. When it is non-null, each onCreateView call passes it to handleIntent
 * once the views and observers are set up, and the NFC permission dialog is then not considered.
 */
class NfcCardFragment(
    val startIntent: Intent? = null
) : BaseFragment() {

    /**
     * These are the only values setState acts on. Any other value that differs from currentState
     * matches no branch, so nothing changes.
     */
    companion object {
        const val STATE_IDLE: Int = 0
        const val STATE_READ = 1
        const val STATE_DISABLED = -1
        const val STATE_ERROR = -2
    }

    /**
     * These fields and the lateinit fields below are bound in onCreateView. Reading any of them
     * before that throws UninitializedPropertyAccessException.
     */
    lateinit var operationMessageFrame: FrameLayout
    lateinit var operationMessageText: TextView

    /**
     * This view model is scoped to this fragment, while the two activityViewModels below are
     * shared with anything else in the same activity that requests them.
     */
    val cardNfcViewModel by viewModels<CardNfcFragmentViewModel>()

    val sharedCardInfoViewModel by activityViewModels<SharedCardInfoViewModel>()

    val favoriteCardsViewModel by activityViewModels<FavoriteCardsViewModel>()

    lateinit var numberButton: Button
    lateinit var waveFastImageView: ImageView
    lateinit var waveSlowImageView: ImageView
    lateinit var phoneReadImageView: ImageView
    lateinit var phoneErrorImageView: ImageView
    lateinit var phoneDisableImageView: ImageView
    lateinit var phoneInImageView: ImageView
    lateinit var phoneInX2ImageView: ImageView
    lateinit var phoneOutImageView: ImageView
    lateinit var animCardIn: AnimatedVectorDrawableCompat
    /**
     * Set true when the card-out animation starts, and false when the card-in, card-in-x2, read or
     * error animation starts.
     */
    var isCardMoving: Boolean = true
    /**
     * Cleared by setDisabled and when NFC is found off. Only while it is false do the poll and
     * onResume call MifareSession.enableNfcForeground, so foreground dispatch is requested once
     * per off-to-on change rather than every 500 ms.
     */
    var nfcSessionActive: Boolean = true
    lateinit var animWaveSlow: AnimatedVectorDrawableCompat
    lateinit var logoTitle: TextView
    lateinit var logoDescription: TextView
    lateinit var numberWarning: TextView
    lateinit var animCardOut: AnimatedVectorDrawableCompat
    lateinit var animCardInX2: AnimatedVectorDrawableCompat
    lateinit var animWaveFast: AnimatedVectorDrawableCompat
    /**
     * Starts at STATE_IDLE, so a first setState(STATE_IDLE) does nothing. onCreateView therefore
     * calls showWaitingState directly for the initial picture.
     */
    var currentState: Int = STATE_IDLE
    var defaultState: Int = -21
    lateinit var animCardRead: AnimatedVectorDrawableCompat
    lateinit var animCardError: AnimatedVectorDrawableCompat
    lateinit var animCardDisable: AnimatedVectorDrawableCompat

    /**
     * A repeated state is ignored. Each branch hands numbered steps, with the view they concern,
     * to NfcCardAnimation.step, which defines what each step number does.
     */
    fun setState(state: Int) {
        if (currentState != state) {
            // Steps 0 and 2 run first. Coming from ERROR or READ, the card slides out; from
            // DISABLED, the waiting animation restarts. Only the ERROR path returns before the
            // disable and read animations are stopped.
            if (state == STATE_IDLE) {
                // Numbered view updates are delegated to a shared helper
                NfcCardAnimation.step(this, 0, phoneInImageView)
                NfcCardAnimation.step(this, 2, phoneErrorImageView)
                // currentState is set before showCardOut so that the card-out end callback sees
                // STATE_IDLE and posts DelayedCardRunnable 22.
                if(currentState == STATE_ERROR) {
                    currentState = state
                    showCardOut()
                    return
                }
                // Example: READ to IDLE sets currentState, calls showCardOut, then stops
                // animCardRead. If animCardRead was still running, showCardOut returned early, so
                // no card-out animation starts.
                if(currentState == STATE_READ) {
                    currentState = state
                    showCardOut()
                } else {
                    currentState = state
                    showWaitingState()
                }
                if(animCardDisable.isRunning) animCardDisable.stop()
                if(animCardRead.isRunning) animCardRead.stop()
            }
            else if(state == STATE_READ){
                NfcCardAnimation.step(this, 3, phoneReadImageView)
                if(currentState == STATE_ERROR) {
                    currentState = state
                    NfcCardAnimation.step(this, 4, phoneErrorImageView)
                    return
                }
                if(currentState == STATE_IDLE) {
                    currentState = state
                    // While a card-in, card-in-x2 or card-out animation runs, step 5 is skipped.
                    // That animation's end callback then sees STATE_READ and runs its own READ
                    // step (20, 27 or 23).
                    if(animCardOut.isRunning) return
                    if(animCardIn.isRunning) return
                    if(animCardInX2.isRunning) return
                    NfcCardAnimation.step(this, 5, phoneOutImageView)
                }
            }
            else if(state == STATE_ERROR){
                NfcCardAnimation.step(this, 6, phoneErrorImageView)
                if(animCardDisable.isRunning) NfcCardAnimation.step(this, 7, phoneDisableImageView)
                currentState = state
                if(animCardRead.isRunning) NfcCardAnimation.step(this, 8, phoneReadImageView)
                if(animCardOut.isRunning) return
                if(animCardIn.isRunning) return
                if(animCardInX2.isRunning) return
                NfcCardAnimation.step(this, 9, phoneErrorImageView)
            }
            else if(state == STATE_DISABLED){
                NfcCardAnimation.step(this, 10, phoneDisableImageView)
                currentState = state
                NfcCardAnimation.step(this, 1, phoneDisableImageView)
            }
        }
    }

    /**
     * If the view model has an operation waiting, the tag completes it. Otherwise the shared card
     * info is reset before readCard starts a fresh read.
     */
    fun handleIntent(intent: Intent) {
        if(cardNfcViewModel.isOperationPending){
            cardNfcViewModel.performOperation(intent)
        } else {
            sharedCardInfoViewModel.reset()
            cardNfcViewModel.readCard(intent)
        }
    }

    /**
     * nfcSessionActive is cleared first, so the next poll tick or onResume that sees NFC enabled
     * requests foreground dispatch again.
     */
    fun setDisabled() {
        nfcSessionActive = false
        setState(STATE_DISABLED)
    }

    /**
     * Does nothing while any card or read animation runs, so it never restarts a movement in
     * progress. The slow wave starts only when neither wave is running, which avoids restarting
     * one mid-cycle.
     */
    fun showCardOut() {
        if(animCardRead.isRunning) return
        if(animCardInX2.isRunning) return
        if(animCardIn.isRunning) return
        if(animCardOut.isRunning) return
        if(!animWaveSlow.isRunning && !animWaveFast.isRunning) {
            waveSlowImageView.visibility = View.VISIBLE
            animWaveSlow.start()
        }
        phoneInImageView.visibility = View.INVISIBLE
        phoneInX2ImageView.visibility = View.INVISIBLE
        phoneReadImageView.visibility = View.INVISIBLE
        phoneErrorImageView.visibility = View.INVISIBLE
        phoneDisableImageView.visibility = View.INVISIBLE
        phoneOutImageView.visibility = View.VISIBLE
        animCardOut.start()
    }

    /**
     * Unlike showCardOut, this restarts the slow wave and card-in animations without checking
     * whether they are running. It hides the fast wave and every other phone view.
     */
    fun showWaitingState() {
        NfcCardAnimation.step(this, 11, phoneInImageView)
        waveSlowImageView.visibility = View.VISIBLE
        animWaveSlow.start()
        phoneInImageView.visibility = View.VISIBLE
        animCardIn.start()
        waveFastImageView.visibility = View.INVISIBLE
        phoneInX2ImageView.visibility = View.INVISIBLE
        phoneReadImageView.visibility = View.INVISIBLE
        phoneErrorImageView.visibility = View.INVISIBLE
        phoneDisableImageView.visibility = View.INVISIBLE
        phoneOutImageView.visibility = View.INVISIBLE
    }

    /**
     * Favorite-card edit mode is switched off on every attach. The activity-scoped view model is
     * reachable here because the activity is already known.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        favoriteCardsViewModel.setEditMode(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_card_nfc, container, false)

        operationMessageFrame = view.findViewById(R.id.operationMessageFrame)
        operationMessageText = view.findViewById(R.id.operationMessageText)
        // Each observer is tied to viewLifecycleOwner, so it is removed when the view is destroyed
        // and re-added on the next onCreateView. Each one carries a distinct index from 0 to 9.
        cardNfcViewModel.operationMessage.observe(viewLifecycleOwner, NfcFragmentObserver(this, 0))
        cardNfcViewModel.operationFinished.observe(viewLifecycleOwner, NfcFragmentObserver(this, 1))
        cardNfcViewModel.readCompleted.observe(viewLifecycleOwner, NfcFragmentObserver(this, 2))
        cardNfcViewModel.operationError.observe(viewLifecycleOwner, NfcFragmentObserver(this, 3))
        favoriteCardsViewModel.selectedCard.observe(viewLifecycleOwner, NfcFragmentObserver(this, 4))
        cardNfcViewModel.cardData.observe(viewLifecycleOwner, NfcFragmentObserver(this, 5))
        cardNfcViewModel.readError.observe(viewLifecycleOwner, NfcFragmentObserver(this, 6))
        cardNfcViewModel.bankCards.observe(viewLifecycleOwner, NfcFragmentObserver(this, 7))
        cardNfcViewModel.cardUid.observe(viewLifecycleOwner, NfcFragmentObserver(this, 8))
        cardNfcViewModel.readFailed.observe(viewLifecycleOwner, NfcFragmentObserver(this, 9))
        val closeNotificationButton =
            view.findViewById<FrameLayout>(R.id.closeNotificationFrame)
        // NfcFragmentClickListener instances are told apart by index: 0 for this frame, 1 for the
        // number button, and 2 and 3 for the dialog buttons.
        closeNotificationButton.setOnClickListener(NfcFragmentClickListener(this, 0))
        waveSlowImageView = view.findViewById(R.id.wave)
        waveFastImageView = view.findViewById(R.id.waveFast)
        phoneReadImageView = view.findViewById(R.id.phoneRead)
        phoneInImageView = view.findViewById(R.id.phoneIn)
        phoneInX2ImageView = view.findViewById(R.id.phoneInX2)
        phoneOutImageView = view.findViewById(R.id.phoneOut)
        phoneErrorImageView = view.findViewById(R.id.phoneError)
        phoneDisableImageView = view.findViewById(R.id.phoneDisable)

        logoTitle = view.findViewById(R.id.logoTitle)
        logoDescription = view.findViewById(R.id.logoDescription)
        numberWarning = view.findViewById(R.id.warningText)
        numberButton = view.findViewById(R.id.buttonCardNumber)
        numberButton.setOnClickListener(NfcFragmentClickListener(this, 1))
        // The button and its warning follow the same flag. INVISIBLE keeps their layout space
        // either way.
        numberButton.visibility =
            if (FeatureFlags.isCardNumberInputEnabled()) View.VISIBLE else View.INVISIBLE
        numberWarning.visibility =
            if (FeatureFlags.isCardNumberInputEnabled()) View.VISIBLE else View.INVISIBLE

        // Animation
        animCardIn = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_card_under_phone_in)!!
        // create can return null; the !! turns that into a NullPointerException inside
        // onCreateView. New drawables are built on every view creation.
        animCardInX2 = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_card_under_phone_in_x2)!!
        animCardOut = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_card_under_phone_out)!!
        animCardError = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_nfc_cross)!!
        animCardRead = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_nfc_blink)!!
        animCardDisable = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_nfc_off)!!
        animWaveSlow = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_wave_slow)!!
        animWaveFast = AnimatedVectorDrawableCompat.create(requireActivity(), R.drawable.anim_wave_fast)!!
        // Each drawable goes into exactly one ImageView. From here on, the code shows an animation
        // by toggling that view's visibility and starting or stopping the drawable.
        waveSlowImageView.setImageDrawable(animWaveSlow)
        waveFastImageView.setImageDrawable(animWaveFast)
        phoneInImageView.setImageDrawable(animCardIn)
        phoneInX2ImageView.setImageDrawable(animCardInX2)
        phoneOutImageView.setImageDrawable(animCardOut)
        phoneReadImageView.setImageDrawable(animCardRead)
        phoneErrorImageView.setImageDrawable(animCardError)
        phoneDisableImageView.setImageDrawable(animCardDisable)
        // Every animation view starts hidden. The showWaitingState or setDisabled call further
        // down decides what appears first.
        waveSlowImageView.visibility = View.INVISIBLE
        waveFastImageView.visibility = View.INVISIBLE
        phoneInImageView.visibility = View.INVISIBLE
        phoneInX2ImageView.visibility = View.INVISIBLE
        phoneOutImageView.visibility = View.INVISIBLE
        phoneReadImageView.visibility = View.INVISIBLE
        phoneErrorImageView.visibility = View.INVISIBLE
        phoneDisableImageView.visibility = View.INVISIBLE
        // When the slow wave ends in IDLE or ERROR, step 12 runs; in READ, step 13 runs. In
        // DISABLED, no step follows.
        animWaveSlow.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationStart(drawable: Drawable?) {
                super.onAnimationStart(drawable)
            }

            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                if (currentState == STATE_IDLE || currentState == STATE_ERROR) {
                    NfcCardAnimation.step(this@NfcCardFragment, 12, waveSlowImageView)
                } else if (currentState == STATE_READ) {
                    NfcCardAnimation.step(this@NfcCardFragment, 13, waveSlowImageView)
                }
            }
        })
        // Mirrors the slow-wave callback with steps 14 and 15.
        animWaveFast.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationStart(drawable: Drawable?) {
                super.onAnimationStart(drawable)
            }

            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                if (currentState == STATE_IDLE || currentState == STATE_ERROR) {
                    NfcCardAnimation.step(this@NfcCardFragment, 14, waveFastImageView)
                } else if (currentState == STATE_READ) {
                    NfcCardAnimation.step(this@NfcCardFragment, 15, waveFastImageView)
                }
            }
        })
        // Step 18 runs whenever this animation starts. On end, the step depends only on whether
        // the state is still STATE_DISABLED: 16 if so, 17 otherwise.
        animCardDisable.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationStart(drawable: Drawable?) {
                super.onAnimationStart(drawable)
                NfcCardAnimation.step(this@NfcCardFragment, 18, phoneDisableImageView)
            }

            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                if (currentState == STATE_DISABLED) {
                    NfcCardAnimation.step(this@NfcCardFragment, 16, phoneDisableImageView)
                } else {
                    NfcCardAnimation.step(this@NfcCardFragment, 17, phoneDisableImageView)
                }
            }
        })
        // The log runnable is posted to the view's queue, so it runs after this callback returns.
        animCardIn.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationStart(drawable: Drawable?) {
                super.onAnimationStart(drawable)
                phoneInImageView.post(helpers.CardInLog(5))
                isCardMoving = false
            }

            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                if (currentState == STATE_IDLE) {
                    // In IDLE, DelayedCardRunnable 19 runs 2000 ms after the card finishes sliding
                    // in. The runnable is queued on the view, so removing nfcCheckHandler
                    // callbacks does not cancel it.
                    phoneInImageView.postDelayed(DelayedCardRunnable(this@NfcCardFragment, 19), 2000)
                } else if (currentState == STATE_READ) {
                    NfcCardAnimation.step(this@NfcCardFragment, 20, phoneInImageView)
                } else if (currentState == STATE_ERROR) {
                    NfcCardAnimation.step(this@NfcCardFragment, 21, phoneInImageView)
                }
            }
        })
        // Only this animation sets isCardMoving to true.
        animCardOut.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationStart(drawable: Drawable?) {
                super.onAnimationStart(drawable)
                isCardMoving = true
                NfcCardAnimation.step(this@NfcCardFragment, 25, phoneOutImageView)
            }

            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                if (currentState == STATE_IDLE) {
                    // Posting with a 0 ms delay runs DelayedCardRunnable 22 after this end
                    // callback returns, not inside it.
                    phoneOutImageView.postDelayed(DelayedCardRunnable(this@NfcCardFragment, 22), 0)
                } else if (currentState == STATE_READ) {
                    NfcCardAnimation.step(this@NfcCardFragment, 23, phoneOutImageView)
                } else if (currentState == STATE_ERROR) {
                    NfcCardAnimation.step(this@NfcCardFragment, 24, phoneOutImageView)
                }
            }
        })
        // Same pattern as card-in, but with CardInLog(6) and steps 26 to 28, and no delayed
        // runnable in IDLE.
        animCardInX2.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationStart(drawable: Drawable?) {
                super.onAnimationStart(drawable)
                phoneInX2ImageView.post(helpers.CardInLog(6))
                isCardMoving = false
            }

            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                if (currentState == STATE_IDLE) {
                    NfcCardAnimation.step(this@NfcCardFragment, 26, phoneInX2ImageView)
                } else if (currentState == STATE_READ) {
                    NfcCardAnimation.step(this@NfcCardFragment, 27, phoneInX2ImageView)
                } else if (currentState == STATE_ERROR) {
                    NfcCardAnimation.step(this@NfcCardFragment, 28, phoneInX2ImageView)
                }
            }
        })
        // The start posts ImageUpdateRunnable 2. On end, IDLE runs step 29 directly, while READ
        // and ERROR post ImageUpdateRunnable 0 or 1 to the view's queue.
        animCardRead.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationStart(drawable: Drawable?) {
                super.onAnimationStart(drawable)
                phoneReadImageView.post(ImageUpdateRunnable(this@NfcCardFragment, 2))
                isCardMoving = false
            }

            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                if (currentState == STATE_IDLE) {
                    NfcCardAnimation.step(this@NfcCardFragment, 29, phoneReadImageView)
                } else if (currentState == STATE_READ) {
                    phoneReadImageView.post(ImageUpdateRunnable(this@NfcCardFragment, 0))
                } else if (currentState == STATE_ERROR) {
                    phoneReadImageView.post(ImageUpdateRunnable(this@NfcCardFragment, 1))
                }
            }
        })
        // The start posts ImageUpdateRunnable 6 on phoneReadImageView. On end, ERROR waits 3000 ms
        // before ImageUpdateRunnable 5, while IDLE and READ post 3 and 4 at once.
        animCardError.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationStart(drawable: Drawable?) {
                super.onAnimationStart(drawable)
                phoneReadImageView.post(ImageUpdateRunnable(this@NfcCardFragment, 6))
                isCardMoving = false
            }

            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                if (currentState == STATE_IDLE) {
                    phoneErrorImageView.post(ImageUpdateRunnable(this@NfcCardFragment, 3))
                } else if (currentState == STATE_READ) {
                    phoneErrorImageView.post(ImageUpdateRunnable(this@NfcCardFragment, 4))
                } else if (currentState == STATE_ERROR) {
                    phoneErrorImageView.postDelayed(ImageUpdateRunnable(this@NfcCardFragment, 5), 3000)
                }
            }
        })

        // Polls the NFC state every 500 ms
        // Runs on the main looper, so it may touch views and state directly. It reposts itself
        // every 500 ms in every path, until onDestroyView removes it.
        val nfcCheckRunnable = object : Runnable {
            override fun run() {
                // If hasNfc throws, this tick is skipped but the next one is still scheduled.
                val nfcEnabled = try {
                    DeviceInfo.hasNfc()
                } catch (e: Exception) {
                    nfcCheckHandler.postDelayed(this, 500)
                    return
                }
                try {
                    // && binds tighter than ||. Trace: with the session active, the user turns NFC
                    // off, the condition is false, and setDisabled runs. On the next tick,
                    // !nfcSessionActive makes it true, but the inner check fails while NFC stays
                    // off. Once NFC is on, the inner block re-enables dispatch and setState moves
                    // DISABLED to IDLE, showing the waiting animation.
                    if (nfcEnabled && DeviceInfo.isNfcEnabled() || !nfcSessionActive) {
                        if (DeviceInfo.hasNfc() && DeviceInfo.isNfcEnabled() && !nfcSessionActive) {
                            // A failure to enable foreground dispatch is ignored, and the session
                            // is still marked active. If the fragment is detached, activity!!
                            // throws, the outer catch absorbs it, and nfcSessionActive stays false
                            // for the next tick.
                            try { MifareSession.enableNfcForeground(activity!!) } catch (e: Exception) { }
                            nfcSessionActive = true
                            setState(STATE_IDLE)
                        }
                    } else {
                        nfcSessionActive = false
                        setDisabled()
                    }
                } catch (ignore: Exception) {
                }
                // Rescheduling happens after both branches and after any caught exception, so
                // polling continues until onDestroyView.
                nfcCheckHandler.postDelayed(this, 500)
            }
        }
        // With a 0 ms delay on the main looper, the first check runs only after onCreateView and
        // the current message finish.
        nfcCheckHandler.postDelayed(nfcCheckRunnable, 0)

        // The initial picture is chosen synchronously. setDisabled reaches
        // setState(STATE_DISABLED) because currentState is still STATE_IDLE.
        if (DeviceInfo.hasNfc() &&
            DeviceInfo.isNfcEnabled()) {
            showWaitingState()
        } else {
            setDisabled()
        }
        (activity as NewMainActivity).loadingEnd()
        (requireParentFragment() as TransportCardFragment).onNfcFragmentCreated()
        setHasOptionsMenu(true)
        // startIntent is handled on every view creation, so a recreated view handles it again.
        if(startIntent != null){
            handleIntent(startIntent)
        } else if (!DeviceInfo.isNfcEnabled()) {
            // permissionDialogShown lives on the fragment and is never reset, so the dialog
            // appears at most once per fragment instance, even across view recreation.
            if (!permissionDialogShown) {
                val builder = MessageDialog(requireContext())
                permissionDialog = builder
                builder.setCancelable(false)
                permissionDialog?.setMessage(getString(R.string.cardNFCPermissionDialogMessage))
                permissionDialog?.setPositiveButton(
                    getString(R.string.cardNFCPermissionsDialogPositive),
                    NfcFragmentClickListener(this, 2),
                    null
                )
                permissionDialog?.setNegativeButton(
                    getString(R.string.cardNFCPermissionDialogNegative),
                    NfcFragmentClickListener(this, 3),
                    null
                )
                // The flag is set before show, so a re-entrant onCreateView during show cannot
                // open a second dialog.
                permissionDialogShown = true
                permissionDialog?.show()
            }
        }
        return view
    }

    var permissionDialog : MessageDialog? = null
    var permissionDialogShown : Boolean = false
    /**
     * Bound to the main looper, so the poll runs on the UI thread and may touch views and
     * currentState.
     */
    private val nfcCheckHandler = Handler(Looper.getMainLooper())

    override fun onDestroyView() {
        // Passing null removes every pending message, including the self-reposting poll. Without
        // this, the poll would keep running against views from the destroyed layout.
        nfcCheckHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    /**
     * The dialog is dismissed here rather than in onDestroyView, so it survives view recreation
     * within the same fragment.
     */
    override fun onDestroy() {
        // Exceptions from dismiss() are ignored so super.onDestroy always runs.
        try { permissionDialog?.dismiss() } catch (_: Exception) {}
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Uses the same && and || grouping as the poll. When the session is marked inactive, it
     * requests foreground dispatch without checking NFC first, and it leaves currentState
     * unchanged.
     */
    override fun onResume() {
        super.onResume()
        try {
            if (DeviceInfo.hasNfc() && DeviceInfo.isNfcEnabled() || !nfcSessionActive) {
                if (!nfcSessionActive) {
                    try { MifareSession.enableNfcForeground(requireActivity()) } catch (_: Exception) {}
                    nfcSessionActive = true
                }
            } else {
                nfcSessionActive = false
                setDisabled()
            }
        } catch (_: Exception) {}
    }

    /**
     * Logs a check-in event, then shows a waiting-operation notification when the activity's
     * intent carries "number" and the user is authorized.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val fragment =
            requireParentFragment() as TransportCardFragment
        AppLogger.Logger.log(
            "Notification",
            "CheckInTC",
            false
        )
        val activity = fragment.requireActivity() as NewMainActivity
        try {
            if (activity.getIntent().hasExtra("number") && App.isAuthorized) {
                val oidString = activity.getIntent().getStringExtra("oid")
                // "oid" is read as a string first; if that is null or empty, the int extra is used
                // with a default of -1. Examples: "42" gives 42. A missing value gives -1, which
                // becomes null below. "abc" makes toInt throw, the catch swallows it, and "number"
                // is not removed.
                val oid = if (oidString == null || oidString.isEmpty()) activity.getIntent().getIntExtra(
                    "oid",
                    -1
                ) else oidString.toInt()
                val code = activity.getIntent().getStringExtra("number")
                activity.showWaitingOperationNotification(code!!, if (oid < 0) null else oid)
                // Removing "number" keeps the notification from showing again on the next view
                // creation.
                activity.getIntent().removeExtra("number")
            }
        } catch (_: Exception) {
        }
        try {
            // The review dialog is considered only when the main screen is shown and currentState
            // is STATE_IDLE (0). Cast failures and other exceptions are ignored.
            if ((requireActivity() as NewMainActivity).isMainScreenShown() && currentState == 0) (requireActivity() as NewMainActivity).showReviewDialogIfNeeded()
        } catch (_: Exception) {
        }
    }
}
