/*
 * Lazily returns the host activity's default view-model creation extras. Calling it before the
 * fragment is attached throws.
 */
package app.ui

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

// Отдельный класс для функции-выражения
internal class FragmentActivityExtrasProvider(private val fragment: Fragment) : () -> CreationExtras {
    override fun invoke(): CreationExtras = fragment.requireActivity().defaultViewModelCreationExtras
}
