/*
 * A plain fragment with no view of its own and a read-only finished flag that stays false.
 */
package fragments

import androidx.fragment.app.Fragment

/** The setup of a new virtual card; [finished] once it is done. */
class VirtualCardSetupFragment : Fragment() {
    val finished = false
}
