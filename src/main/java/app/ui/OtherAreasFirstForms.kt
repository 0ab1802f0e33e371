package app.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel

// First forms of other areas' screens, with only the members that app.ui.faq.ActionClickListener calls; their
// owners' classes replace this file.

/** First form: the virtual cards' pager (virtual-card area). */
class VirtualCardFragment2 : Fragment() {
    val virtualCardModel by activityViewModels<VirtualCardViewModel>()
}

/** First form: the card tab's virtual-card screen (virtual-card area). */
class CardScanController : Fragment() {
    val virtualCardModel by activityViewModels<VirtualCardViewModel>()
}

/** First form: the virtual-card screen (virtual-card area). */
class VirtualCardFragment : Fragment() {
    val viewModel: ViewModel by activityViewModels<VirtualCardViewModel>()
}

/** First form: the edit sheet of a virtual card (virtual-card area). */
class VirtualCardHolder(val viewModel: VirtualCardViewModel)
