package app.ui

import androidx.fragment.app.Fragment
import dagger.hilt.internal.GeneratedComponentManager

/**
 * The component half of the app's Hilt fragment bases, in plain code: [generatedComponent] is the app's fragment
 * component, and [injectMembers] the hook through which a base injects its screen once.
 */
abstract class BaseComponentFragment : Fragment(), GeneratedComponentManager<Any> {
    override fun generatedComponent(): Any = FragmentComponent

    open fun injectMembers() {
    }
}

/** The injector of the FAQ screen's base. */
interface FragmentComponentZeta {
    fun injectFaqFragment()
}

/** The app's fragment component, one for all its screens as Hilt makes it; the FAQ screen makes what it uses itself. */
object FragmentComponent : FragmentComponentZeta {
    override fun injectFaqFragment() {
    }
}
