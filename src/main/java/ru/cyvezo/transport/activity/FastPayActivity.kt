/*
 * A bare host activity whose single FrameLayout with id content takes the card screens. It answers
 * the same calls the card tab gets, but several navigation members do nothing. Others only finish,
 * dim the container or show a snackbar, so a screen running here moves nowhere.
 */
package ru.cyvezo.transport.activity

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.activity.viewModels
import app.ui.CardRepositories
import ru.cyvezo.transport.R

/**
 * The card screens' own host apart from the main screens, for the fast-pay mode (App.fastPay): the balance, payment
 * and virtual-card screens that it hosts call these members. Nothing in the app starts this mode.
 */
class FastPayActivity : BaseActivity() {
    var fastPayMode = true
    private val shared by viewModels<SharedCardInfoViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The container gets R.id.content, the id that showProgress dims.
        setContentView(FrameLayout(this).apply { id = R.id.content })
    }

    /** The screen dims while work goes on. */
    override fun showProgress(visible: Boolean) {
        findViewById<View>(R.id.content).alpha = if (visible) 0.5f else 1f
    }

    fun showPayStatus(withError: Boolean) = showSnackbar(0, getString(if (withError) R.string.cardPayStatusError else R.string.cardPayStatusChecking))

    suspend fun checkFastPayStatus(a: FastPayActivity) {
        // Returns with no message when no operation was created.
        val operation = CardRepositories().getOperation(a.shared.createdOperation?.id ?: return)
        // The card number is grouped by CardRepositories.grouped before it is shown; a missing
        // number becomes the empty string.
        showSnackbar(0, getString(R.string.operationTitle, operation.id, CardRepositories.grouped(operation.number ?: "")))
    }

    /**
     * Does no suspending work: it only turns on the up arrow.
     */
    @Suppress("RedundantSuspendModifier")
    suspend fun onGoToPay(a: FastPayActivity) = a.updateActionBar()

    /**
     * Falls back to a generic text when the exception has no message.
     */
    fun showError(e: Exception) = showSnackbar(0, e.message ?: getString(R.string.snackbarErrorException))

    fun onPayViewCreated() = showProgress(false)

    @Suppress("UNUSED_PARAMETER")
    fun openSectorOperation(sector: Int, operationId: Int?) = Unit

    @Suppress("UNUSED_PARAMETER")
    fun openCardOperations(trips: Boolean) = Unit

    fun stopOperation() = showProgress(false)

    @Suppress("UNUSED_PARAMETER")
    fun openPayment(back: Boolean) = Unit

    @Suppress("UNUSED_PARAMETER")
    fun openAmountInput(back: Boolean) = Unit

    @Suppress("UNUSED_PARAMETER")
    fun openSectorDetails(back: Boolean) = Unit

    /**
     * Closing the card ends the whole activity.
     */
    fun closeCard() = finish()

    fun updateActionBar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    @Suppress("UNUSED_PARAMETER")
    fun setScanEnabled(enabled: Boolean) = Unit
}
