/*
 * Fills a form from the server's card profiles, starts an issue operation from the chosen profile,
 * colour and PIN, then hosts first the payment page and later the new card in the issueChild
 * container. Radio buttons carry their CardProfile or CardColor as view tags, which is how a tap
 * on Pay gets the chosen objects back. What must outlive the form goes into the activity-scoped
 * issue model, which checkStatusPayment reads, so until pay() has succeeded that check does
 * nothing.
 */
package ru.cyvezo.transport.activity

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.ui.CardIssuePayFragment
import app.ui.VirtualCardFragment
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import ru.cyvezo.transport.CityExport
import ru.cyvezo.transport.R
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.virtualcard.CardColor
import ru.cyvezo.transport.virtualcard.CardProfile
import ru.cyvezo.transport.virtualcard.VirtualCardApi
import util.MoneyFormatter

/**
 * The issue of a new virtual card: a profile (its period and price), a colour and a PIN, then the payment on the
 * operation's page (CardIssuePayFragment). Once the server has it paid, the card comes onto the phone and the card
 * screen shows it with its number and PIN; [childScreen] is the payment or that card screen.
 */
class VirtualCardIssueFragment(private val profileId: Int? = null) : Fragment() {
    var childScreen: Fragment? = null

    /**
     * Activity-scoped, so what pay() writes here is still there when checkStatusPayment reads it.
     */
    private val issue: SharedVirtualCardIssueViewModel by activityViewModels()
    private val model: VirtualCardViewModel by activityViewModels()
    /**
     * Assigned in onViewCreated; onPayReturned and showError use status, so they throw if called
     * before the view exists.
     */
    private lateinit var profiles: RadioGroup
    private lateinit var colors: RadioGroup
    private lateinit var status: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_virtual_card_issue, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        profiles = view.findViewById(R.id.issueProfiles)
        colors = view.findViewById(R.id.issueColors)
        status = view.findViewById(R.id.issueStatus)
        val pin: EditText = view.findViewById(R.id.issuePin)
        lifecycleScope.launch {
            try {
                val list = VirtualCardApi.loadCardProfiles()
                // Only the profile whose id equals profileId starts checked; with profileId null
                // none does.
                list.forEach { profiles.addView(choice(it, getString(R.string.virtualCardIssueProfile, it.period, MoneyFormatter.format(requireContext(), it.issuePrice)), it.id == profileId)) }
                // Colours come from the profiles, with nulls dropped and each id kept once, so
                // colours A, A, B give two buttons. Color.parseColor throws on a string it cannot
                // read, which skips the rest of this block and ends in showError.
                list.mapNotNull { it.color }.distinctBy { it.id }.forEach { color ->
                    colors.addView(choice(color, getString(R.string.virtualCardIssueColor, color.default), false).apply { setTextColor(Color.parseColor(color.default)) })
                }
                // Falls back to the first profile when none matched; with no buttons getChildAt
                // returns null and nothing is checked.
                if (profiles.checkedRadioButtonId == View.NO_ID) (profiles.getChildAt(0) as? RadioButton)?.isChecked = true
                (colors.getChildAt(0) as? RadioButton)?.isChecked = true
            } catch (e: Exception) {
                showError(e)
            }
        }
        view.findViewById<View>(R.id.issuePay).setOnClickListener {
            // With no checked profile, for example while the profiles are still loading, the tap
            // does nothing.
            val profile = checked(profiles) as? CardProfile ?: return@setOnClickListener
            // Only the length is checked: exactly four characters.
            if (pin.text.length != 4) {
                pin.error = getString(R.string.virtualCardIssuePin)
                return@setOnClickListener
            }
            pay(profile, checked(colors) as? CardColor, pin.text.toString())
        }
    }

    /**
     * RadioGroup tracks its checked button by id, hence generateViewId; a button added already
     * checked becomes the group's checked one.
     */
    private fun choice(tag: Any, text: String, checked: Boolean) = RadioButton(requireContext()).apply {
        id = View.generateViewId()
        this.tag = tag
        this.text = text
        isChecked = checked
    }

    /**
     * With nothing checked the id is View.NO_ID, findViewById returns null, and so does this.
     */
    private fun checked(group: RadioGroup) = group.findViewById<View>(group.checkedRadioButtonId)?.tag

    private fun pay(profile: CardProfile, color: CardColor?, pin: String) {
        (activity as BaseActivity).showProgress(true)
        lifecycleScope.launch {
            try {
                val operation = VirtualCardApi.issueCard(profile.id, color?.id, pin)
                // Runs only after issueCard succeeded, so a failed call leaves the previous
                // issue's data in place.
                issue.clear()
                issue.cardProfile = profile
                issue.cardColor = color
                issue.cardPin = pin.toInt()
                // checkStatusPayment returns early while operation is null, so this write is what
                // enables the check.
                issue.operation.value = operation
                show(CardIssuePayFragment())
            } catch (e: Exception) {
                showError(e)
            }
        }
    }

    private fun show(fragment: Fragment) {
        childScreen = fragment
        // commitNow runs the replace before returning, so the child is already attached when the
        // next line runs, for example the showContinueSheet call in checkStatusPayment.
        childFragmentManager.beginTransaction().replace(R.id.issueChild, fragment).commitNow()
    }

    fun onPayViewCreated() {
        (activity as BaseActivity).showProgress(false)
    }

    fun goToPay() {
        childScreen?.let { childFragmentManager.beginTransaction().show(it).commit() }
    }

    fun onPayReturned() {
        status.setText(R.string.virtualCardIssueChecking)
    }

    /** Once the operation is paid, the card is taken onto the phone and shown with its number and PIN. */
    suspend fun checkStatusPayment() {
        val operation = issue.operation.value ?: return
        try {
            // Any status other than 18 returns quietly, so the check can simply be run again
            // later.
            if (VirtualCardApi.getOperation(operation.id).status != 18) return
            VirtualCardApi.finishOperation(operation.id)
            val card = VirtualCardApi.getOperationCard(operation.id)
            val number = card.number!!
            // The card's number is stored against the operation id before the card list is
            // reloaded.
            CityExport.instance.cardWorker().updateCardNumber(operation.id, number)
            model.loadCards()
            val cardScreen = VirtualCardFragment(fromIssue = true)
            show(cardScreen)
            cardScreen.showContinueSheet(card.vid, number, issue.cardPin, issue.cardProfile)
        } catch (e: Exception) {
            showError(e)
        }
    }

    /** Shows the error of a call; a call cancelled with the screen is no error. */
    fun showError(e: Exception) {
        // Callers catch Exception, which includes cancellation; rethrowing here lets the coroutine
        // end as cancelled instead of showing an error.
        if (e is CancellationException) throw e
        status.setText(R.string.virtualCardIssueError)
        (activity as NewMainActivity).handleError(e)
    }

    /**
     * With the payment page up, back removes only that child and leaves the form; otherwise it
     * goes to the Card tab.
     */
    fun navigateBack() {
        val child = childScreen
        if (child is CardIssuePayFragment) {
            childScreen = null
            childFragmentManager.beginTransaction().remove(child).commit()
        } else {
            // the card screen leaves with this screen, so the bottom bar shows again on the Card tab
            childScreen = null
            (activity as NewMainActivity).openCardTab()
        }
    }
}
