/*
 * Supplies a Hilt component to fragments and leaves injection to subclasses.
 */
package app.ui

import androidx.fragment.app.Fragment
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.GeneratedComponentManager

/** Base of several Hilt fragment bases: the fragment's component, made once by Hilt's manager, and the hook that injects it. */
abstract class BaseComponentFragment : Fragment(), GeneratedComponentManager<Any> {
    /**
     * Created on first use, one manager per fragment.
     */
    private val componentManager by lazy { FragmentComponentManager(this) }

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    abstract fun inject()
}
