package ru.cyvezo.transport.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.ui.Closeable
import app.ui.NfcCardFragment
import app.ui.VirtualCardFragment2
import card.mifare.FeatureFlags
import payment.PaymentOperation
import ru.cyvezo.transport.R

/** The Card tab: the card read by NFC or typed, its balance, top-up and payment, and the phone's virtual cards. */
class TransportCardFragment(
    private val startIntent: Intent? = null,
    private val operation: PaymentOperation? = null,
    private val openCard: Boolean = false,
    private val openTopUp: Boolean = false,
    private val cardId: String? = null,
    private val showDetails: Boolean = false,
    private val extra: String? = null,
) : Fragment() {
    var paymentSheet: Closeable? = null
    var cardNfcFragment: NfcCardFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_screen, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.id = R.id.virtualCardContainer
        if (FeatureFlags.isVirtualCardsEnabled() && savedInstanceState == null) childFragmentManager.beginTransaction().replace(view.id, VirtualCardFragment2()).commit()
        (activity as BaseActivity).showProgress(false)
    }

    fun isWaitingForScan() = false

    fun onScanResult(data: Intent) {
    }

    fun isOnRootScreen() = true

    fun navigateBack() {
    }

    fun isFullScreenMode() = false

    fun onNfcFragmentCreated() {
    }
}
