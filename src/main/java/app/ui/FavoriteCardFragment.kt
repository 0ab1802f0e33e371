/*
 * Exposes the activity-scoped FavoriteCardsViewModel, so holders of this fragment reach the same
 * model instance as the activity's other screens.
 */
package app.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel

/** The favourite cards' screen, as far as its confirmed "Remove" (ActionClickListener action 4) needs it: its model. */
class FavoriteCardFragment : Fragment() {
    val favoriteViewModel by activityViewModels<FavoriteCardsViewModel>()
}
