/*
 * Keeps the card tab's own stack of child screens over the NFC root. show hides the top screen and
 * the virtual-card panel, adds the new screen and pushes it on screens; navigateBack pops it and
 * shows what lay below. Both then update the panel's visibility and the toolbar. Card checks
 * arrive through the attach view model, whose results fill the activity-shared
 * SharedCardInfoViewModel and open the balance. The hosted screens call the open and close members
 * to move on. A payment returned from a bank app is restored into the shared model and its status
 * is fetched at once.
 */
package ru.cyvezo.transport.activity

import alerts.MessageDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.ui.CardBalanceFragment
import app.ui.CardNumberFragment
import app.ui.CardRepositories
import app.ui.CompleteOperationBottomSheet
import app.ui.Closeable
import app.ui.MenuFragment
import app.ui.NfcCardFragment
import app.ui.PayFragment
import app.ui.PaymentSelectFragment
import app.ui.VirtualCardFragment
import card.mifare.FeatureFlags
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import payment.PaymentOperation
import ru.cyvezo.transport.R
import ru.cyvezo.transport.api.models.card.CardCheckResult
import ru.cyvezo.transport.api.models.card.SectorOperationInfo
import ru.cyvezo.transport.fragment.AttachCardFragmentViewModel

/**
 * The Card tab: the card read by NFC (the root screen, [cardNfcFragment], under the phone's virtual cards when they
 * are on) or typed, its balance, top-up and payment, and the card's operations, each shown over the one before it. [operation], when given, is a payment that has come
 * back from a bank app: its status is checked.
 */
class TransportCardFragment(
    private val startIntent: Intent? = null,
    private val operation: PaymentOperation? = null,
    private val openCard: Boolean = false,
    private val openTopUp: Boolean = false,
    private val cardId: String? = null,
    private val showDetails: Boolean = false,
    private val extra: String? = null,
) : Fragment() {
    /**
     * Closes the current payment-status dialog; showPayStatus replaces it each time it runs.
     */
    var paymentSheet: Closeable? = null
    var cardNfcFragment: NfcCardFragment? = null
    var fastPayMode = false
    private var scanEnabled = false
    /**
     * The pushed screens above the NFC root, the top one last; an empty list means the root is
     * shown.
     */
    private val screens = ArrayList<Fragment>()
    private var virtualCards: Fragment? = null
    private val shared by activityViewModels<SharedCardInfoViewModel>()
    /**
     * Scoped to this fragment, not the activity, so a new tab instance gets a new attach model.
     */
    private val attach by viewModels<AttachCardFragmentViewModel>()
    private val main get() = requireActivity() as NewMainActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_transport_card, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val virtual = view.findViewById<View>(R.id.virtualCardContainer)
        val transaction = childFragmentManager.beginTransaction()
        // The virtual-card panel is added only when the feature is on; otherwise its container is
        // hidden and virtualCards stays null.
        if (FeatureFlags.isVirtualCardsEnabled()) virtualCards = VirtualCardFragment().also { transaction.add(virtual.id, it) } else virtual.visibility = View.GONE
        // One transaction adds both screens and is committed here; the NFC screen gets the intent
        // that opened the tab.
        cardNfcFragment = NfcCardFragment(startIntent).also { transaction.add(R.id.cardContent, it).commit() }
        (activity as BaseActivity).showProgress(false)
        // Each check result loads the shared model with the reader and pending operations, then
        // pushes a balance screen.
        attach.checkResults.observe(viewLifecycleOwner) { results ->
            shared.openCard(attach.reader.value, results, attach.sectorOperations.value.orEmpty())
            openBalance()
        }
        // Any status other than PROCESSING ends the loading.
        attach.status.observe(viewLifecycleOwner) { if (it == AttachCardFragmentViewModel.PROCESSING) main.loadingStart() else main.loadingEnd() }
        attach.errorCode.observe(viewLifecycleOwner) { main.showSnackbar(0, getString(R.string.cardReadErrorCode, it)) }
        attach.error.observe(viewLifecycleOwner) { main.handleError(it.error as? Exception ?: Exception(it.error)) }
        if (operation != null) {
            // The shared model is cleared before the returned payment's card and operation are put
            // back, so nothing from an earlier card remains.
            shared.reset()
            shared.sessionInfo = operation.cardNumber
            shared.cardId = operation.cardId
            shared.hasCard = operation.hasCard
            shared.isActive = operation.isActive
            shared.selectedOperation = operation.selectedOperation
            shared.createdOperation = operation.operation
            showPayStatus(false)
            // checkTransportCardStatus needs createdOperation, which is set just above.
            lifecycleScope.launch { checkTransportCardStatus(this@TransportCardFragment) }
        }
    }

    fun onNfcFragmentCreated() = updateActionBar()

    fun isWaitingForScan() = scanEnabled

    fun setScanEnabled(enabled: Boolean) {
        scanEnabled = enabled
    }

    /** The scanner read a card number: it is checked as if typed. */
    fun onScanResult(data: Intent) {
        scanEnabled = false
        // Scanning is turned off even when the result has no number extra; that result is then
        // ignored.
        openCardNumber(data.getStringExtra(ScanActivity.NUMBER) ?: return)
    }

    fun isOnRootScreen() = screens.isEmpty()

    fun isFullScreenMode() = screens.lastOrNull() is PayFragment

    fun navigateBack() {
        val top = screens.removeLastOrNull() ?: return
        // Once the stack is empty, the NFC root shows again together with the virtual-card panel.
        val below = screens.lastOrNull() ?: cardNfcFragment!!
        // commitNow applies the change at once, before the toolbar is updated.
        childFragmentManager.beginTransaction().remove(top).show(below).apply { if (screens.isEmpty()) virtualCards?.let { show(it) } }.commitNow()
        showVirtualCards()
        updateActionBar()
    }

    private fun show(screen: Fragment) {
        val top = screens.lastOrNull() ?: cardNfcFragment!!
        // The panel is hidden on every push and shown again only when the stack becomes empty.
        childFragmentManager.beginTransaction().hide(top).apply { virtualCards?.let { hide(it) } }.add(R.id.cardContent, screen).commitNow()
        // Pushed after the transaction, so isOnRootScreen is already false for the panel and
        // toolbar updates below.
        screens += screen
        showVirtualCards()
        updateActionBar()
    }

    /** The virtual cards show on the root screen only. */
    private fun showVirtualCards() {
        requireView().findViewById<View>(R.id.virtualCardContainer).visibility =
            if (isOnRootScreen() && FeatureFlags.isVirtualCardsEnabled()) View.VISIBLE else View.GONE
    }

    /** A card was laid: its balance opens, and the result sheet that asked for it closes. */
    fun openBalance() {
        (main.supportFragmentManager.findFragmentByTag(CompleteOperationBottomSheet.TAG) as? DialogFragment)?.dismiss()
        show(CardBalanceFragment())
    }

    /** A virtual card [vid] checked on the server: its balance opens. */
    fun openVirtualCard(vid: String, results: Map<Int, CardCheckResult>, infos: Map<Int, SectorOperationInfo>) {
        shared.openCard(null, results, infos)
        shared.isVirtual = true
        shared.cardId = vid
        openBalance()
    }

    /** The card number screen, with [number] typed in and checked when given. */
    fun openCardNumber(number: String? = null) {
        // Reuses a number screen already on top; otherwise pushes a new one.
        val screen = screens.lastOrNull() as? CardNumberFragment ?: CardNumberFragment().also { show(it) }
        if (number != null) {
            screen.cardNumberEditText.setText(number)
            screen.cardNumberViewModel.checkNumber()
        }
    }

    /** A card tapped while its number is typed in: the card is attached (checked with its number). */
    fun attachCard(intent: Intent): Boolean {
        // Only a number screen on top with a non-empty number takes the tag. A false return makes
        // NewIntentHandler open a new card tab instead.
        val number = (screens.lastOrNull() as? CardNumberFragment)?.cardNumberViewModel?.number?.takeIf { it.isNotEmpty() } ?: return false
        attach.attach(intent, number)
        return true
    }

    @Suppress("UNUSED_PARAMETER")
    fun openPayment(back: Boolean) = show(PaymentSelectFragment())

    /** Asks for the sum (in roubles) of a top-up whose operation has a price range. */
    @Suppress("UNUSED_PARAMETER")
    fun openAmountInput(back: Boolean) {
        val input = EditText(requireContext()).apply {
            id = R.id.amountInput
            inputType = InputType.TYPE_CLASS_NUMBER
            // The bounds are held in hundredths and shown whole, with the remainder dropped; for
            // example, min 5050 and max 100000 show as 50 and 1000.
            hint = getString(R.string.cardAmountHint, (shared.selectedOperation?.min ?: 0) / 100, (shared.selectedOperation?.max ?: 0) / 100)
        }
        AlertDialog.Builder(requireContext()).setTitle(R.string.cardAmountTitle).setView(input)
            .setPositiveButton(R.string.cardAmountNext) { _, _ ->
                shared.operationAmount = (input.text.toString().toIntOrNull() ?: 0) * 100
                openPayment(false)
            }.show()
    }

    /** The way of paying is chosen: the purchase is created on the tapped card and its payment page opens. */
    fun openPay() {
        lifecycleScope.launch {
            main.loadingStart()
            try {
                // Every !! here throws inside the try, so a missing sector, card, operation or
                // amount ends up as an error shown by showError.
                val sector = shared.selectedSector!!
                // For a card checked by number sessionCard is null, so a purchase needs a tapped
                // card.
                shared.createdOperation = shared.sessionCard!!.createOperation(
                    sector, 0, shared.selectedOperation!!.type, 0, 0, shared.operationAmount!!, null)
                show(PayFragment())
            } catch (e: Exception) {
                showError(e)
            }
            // Reached after success or after a caught error; a cancellation is rethrown by
            // showError and skips this line.
            main.loadingEnd()
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun openSectorDetails(back: Boolean) {
        // With no selected sector, nothing opens.
        val sector = shared.selectedSector ?: return
        lifecycleScope.launch { openSectorOperation(sector, null) }
    }

    /** The sector's operation: the one given, the one pending on the sector, or else the card's operations. */
    suspend fun openSectorOperation(sector: Int, operationId: Int?) =
        show(MenuFragment(shared.cardNumber, false, operationId ?: shared.sectorInfos[sector]?.operationId
            ?: shared.sectorResults[sector]?.options?.activeOperation?.id))

    /**
     * Opens an operation by its id alone, with no card number.
     */
    fun openOperation(operationId: Int) = show(MenuFragment(null, false, operationId))

    /**
     * Reads shared.cardNumber, so this throws when no card number is set.
     */
    fun openCardOperations(trips: Boolean) = show(MenuFragment(shared.cardNumber, trips))

    fun stopOperation() = main.loadingEnd()

    /** Back to the tap screen. */
    @Suppress("UNUSED_PARAMETER")
    fun closeCard(back: Boolean) {
        // Pops one screen at a time through navigateBack, so each removal runs its own transaction
        // and toolbar update.
        while (screens.isNotEmpty()) navigateBack()
    }

    fun closeVirtualCard() = closeCard(false)

    @Suppress("UNUSED_PARAMETER")
    fun closeMainCard(card: Any?, back: Boolean) = closeCard(back)

    fun updateActionBar() {
        main.setToolbarType(main.toolbarWhiteType, null)
        main.setToolbarTitle(getString(R.string.bottomNavTitleCard))
        // The back arrow shows whenever a screen is pushed.
        main.setBackButtonVisible(!isOnRootScreen())
    }

    /** Shows the error of a card call; a call cancelled with the screen is no error. */
    fun showError(e: Exception) = if (e is CancellationException) throw e else main.handleError(e)

    fun onPayViewCreated() = updateActionBar()

    /** The payment page, added hidden, has loaded: it is shown. */
    fun onPayPageLoaded() {
        // Only a hidden top screen is shown; commit here is applied later, not at once.
        screens.lastOrNull()?.takeIf { it.isHidden }?.let { childFragmentManager.beginTransaction().show(it).commit() }
    }

    /** Tells that the payment is being checked, or that it could not be. */
    fun showPayStatus(withError: Boolean) {
        // Any earlier status dialog is closed first, so only one is on screen.
        paymentSheet?.close()
        val dialog = MessageDialog(requireContext())
        // The user can't cancel the checking dialog but can cancel the error one.
        dialog.setCancelable(withError)
        dialog.setTitle(getString(R.string.cardPayStatusTitle))
        dialog.setMessage(getString(if (withError) R.string.cardPayStatusError else R.string.cardPayStatusChecking))
        dialog.show()
        // Kept so that checkTransportCardStatus or the next call can close this dialog.
        paymentSheet = Closeable { dialog.dismiss() }
    }

    /** The paid operation's status: the tab goes back to the tap screen and the result is shown. */
    suspend fun checkTransportCardStatus(f: TransportCardFragment) {
        val operation = try {
            // Reads f's shared model; the !! throws when no operation was created, and the catch
            // below treats that as an error.
            CardRepositories().getOperation(f.shared.createdOperation!!.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // On failure the checking dialog is swapped for the error one, which the user can
            // dismiss.
            showPayStatus(true)
            return
        }
        f.paymentSheet?.close()
        f.paymentSheet = null
        // The stack is emptied before the activity shows the result.
        closeCard(false)
        main.showOperationResult(operation, null)
    }
}
