/*
 * Runs the confirm action for a dialog button. Each constructor packs its arguments into three
 * untyped slots in a fixed order, with an integer code. onClick reads that code, casts the slots
 * back to the types its branch expects, does the work and then dismisses the dialog. The work is
 * removing a favorite, launching a job in a view model's scope, restoring a card or, for code 0,
 * invoking a status-store callback. A constructor and a branch must agree on which slot holds
 * what; if they don't, the cast throws when the user clicks.
 */
package app.ui.faq

import alerts.MessageDialog
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.viewModelScope
import ru.cyvezo.transport.activity.TransportCardFragment
import app.ui.CardBalanceFragment
import app.ui.DeviceActionJob
import app.ui.DeviceListFragment
import app.ui.FavoriteCardFragment
import app.ui.FavoriteCardsSheetPresenter
import app.ui.PaymethodActionJob
import app.ui.PaymethodListFragment
import app.ui.VirtualCardActionJob
import app.ui.VirtualCardFragment
import app.ui.VirtualCardHolder
import kotlinx.coroutines.launch
import ru.cyvezo.transport.activity.FastPayActivity
import ru.cyvezo.transport.api.models.app.AppItem
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.api.models.paymethod.PaymethodItem

// Click handler for confirmation dialogs; [action] selects which screen's action runs.
class ActionClickListener private constructor(
    private val action: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?
) : View.OnClickListener {

    /**
     * Puts the fragment in first and the target in second, the layout that branches 2, 4 and 5
     * cast from.
     */
    constructor(fragment: Fragment, target: Any?, dialog: MessageDialog, action: Int) : this(
        action = action,
        first = fragment,
        second = target,
        third = dialog
    )

    /**
     * Puts the number in first and the owner in second, the layout branches 1, 3, 6, 7, 8 and else
     * cast from. When the owner is statically a Fragment, the Fragment overload below is picked
     * instead, because it is more specific.
     */
    constructor(owner: Any?, number: String, dialog: MessageDialog, action: Int) : this(
        action = action,
        first = number,
        second = owner,
        third = dialog
    )

    /** A fragment with a number: the number in [first] and the fragment in [second], as for the constructor above. */
    constructor(owner: Fragment, number: String, dialog: MessageDialog, action: Int) : this(
        action = action,
        first = number,
        second = owner,
        third = dialog
    )

    /**
     * Always produces code 0, the only branch that reads a VirtualCardStatusStore. Here vid goes
     * into second and the store into third.
     */
    constructor(virtualCardNumber: String?, virtualCardStatusStore: VirtualCardStatusStore, vid: String) : this(
        action = 0,
        first = virtualCardNumber,
        second = vid,
        third = virtualCardStatusStore
    )

    /**
     * A slot of the wrong type makes its cast throw ClassCastException, which leaves onClick
     * before dialog.dismiss().
     */
    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                // Code 0 is the only branch that never dismisses a dialog.
                val virtualCardNumber = first as String?
                val virtualCardStatusStore = third as VirtualCardStatusStore
                val vid = second as String
                // A vid with no entry in statusCodes gives null, which fails the 200 check, so
                // nothing runs.
                if (!virtualCardNumber.isNullOrEmpty() &&
                    virtualCardStatusStore.statusCodes[vid] == 200
                ) {
                    // Missing entries compare unequal to true, so a vid never marked processing or
                    // busy counts as idle.
                    val isProcessing = virtualCardStatusStore.processing[vid] == true
                    val isBusy = virtualCardStatusStore.busy[vid] == true

                    if (!isProcessing && !isBusy)
                        // A null callback makes this a no-op even when every check passes.
                        virtualCardStatusStore.callback?.invoke(vid)
                }
            }
            1 -> {
                // The number is in first and the CardBalanceFragment in second, as the
                // number-first constructors store them.
                val fragment = second as CardBalanceFragment
                val number = first as String
                val dialog = third as MessageDialog

                fragment.favoriteViewModel.removeFavorite(number)
                dialog.dismiss()
            }
            2 -> {
                val fragment = first as DeviceListFragment
                val app = second as AppItem
                val dialog = third as MessageDialog

                val vm = fragment.viewModel.value
                val id = app.id

                // The job runs in the view model's scope, so it is cancelled when that view model
                // is cleared. dialog.dismiss() below runs right after the launch and does not wait for
                // the job.
                vm.viewModelScope.launch {
                    DeviceActionJob(vm, id)
                }

                dialog.dismiss()
            }
            3 -> {
                val fragment = second as FavoriteCardsSheetPresenter
                val number = first as String
                val dialog = third as MessageDialog

                fragment.viewModel.removeFavorite(number)
                dialog.dismiss()
            }
            4 -> {
                val fragment = first as FavoriteCardFragment
                val favoriteCard = second as FavoriteCardItem
                val dialog = third as MessageDialog

                fragment.favoriteViewModel.removeFavorite(favoriteCard.number)
                dialog.dismiss()
            }
            5 -> {
                val fragment = first as PaymethodListFragment
                val paymethod = second as PaymethodItem
                val dialog = third as MessageDialog

                val vm = fragment.viewModel.value

                // As in branch 2, the job is tied to the view model's scope, and the dismiss below
                // does not wait for it.
                vm.viewModelScope.launch {
                    PaymethodActionJob(vm, paymethod)
                }

                dialog.dismiss()
            }
            6 -> {
                val fragment = second as VirtualCardHolder
                val vid = first as String
                val dialog = third as MessageDialog

                val vm = fragment.viewModel

                vm.viewModelScope.launch {
                    // Only vid reaches the job. The holder's view model supplies nothing but the
                    // coroutine scope.
                    VirtualCardActionJob(vid)
                }

                dialog.dismiss()
            }
            7 -> {
                val fragment = second as VirtualCardFragment
                val number = first as String
                val dialog = third as MessageDialog

                // A failed cast of the activity is ignored, so restoreCard and dialog.dismiss() still
                // run.
                try {
                    val mainActivity = fragment.activity as FastPayActivity
                    // Scanning is turned off before the card is restored, and only when the host
                    // activity is a FastPayActivity.
                    mainActivity.setScanEnabled(false)
                } catch (_: Exception) {}
                fragment.virtualCardModel.restoreCard(number)

                dialog.dismiss()
            }
            8 -> {
                val card = second as VirtualCardFragment
                val number = first as String
                val dialog = third as MessageDialog

                // This throws if the card has no parent fragment or the parent is not a
                // TransportCardFragment. In that case restoreCard and dialog.dismiss() do not run.
                val mainFragment = card.requireParentFragment() as TransportCardFragment
                mainFragment.setScanEnabled(false)

                card.virtualCardModel.restoreCard(number)
                dialog.dismiss()
            }
            else -> {
                // Catches every code outside 0 to 8, for example 9 or -1, and treats it as a
                // virtual-card action keyed by number.
                val fragment = second as VirtualCardFragment
                val number = first as String
                val dialog = third as MessageDialog
                val vm = fragment.viewModel()

                vm.viewModelScope.launch {
                    VirtualCardActionJob(number)
                }

                dialog.dismiss()
            }
        }
    }
}
