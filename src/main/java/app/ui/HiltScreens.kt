/*
 * A single object plays every Hilt role the fragment bases request: the get-context-fix entry
 * point, the component-builder entry point, the builder, the built component, and the email-edit,
 * feedback and FAQ injectors. Each builder step returns this same object, so a component built
 * through it is this object. The rest of the file declares screen subclasses of the bases and
 * one-method injector interfaces that they name.
 */
package app.ui

import androidx.fragment.app.Fragment
import dagger.hilt.android.components.FragmentComponent
import dagger.hilt.android.flags.FragmentGetContextFix.FragmentGetContextFixEntryPoint
import dagger.hilt.android.internal.builders.FragmentComponentBuilder
import dagger.hilt.android.internal.managers.FragmentComponentManager.FragmentComponentBuilderEntryPoint
import dagger.hilt.internal.GeneratedComponent

/**
 * The components that the app and the activity hand to Hilt, in place of Hilt's generated graph: Hilt's
 * fragment-context fix stays on, and the screens on the Hilt bases have nothing to inject.
 */
object AppComponents : GeneratedComponent, FragmentGetContextFixEntryPoint, FragmentComponentBuilderEntryPoint, FragmentComponentBuilder,
    FragmentComponent, EmailEditFragmentInjector, FeedbackFragmentInjector, FaqFragmentInjector {
    /**
     * No flag is contributed, so the set read for the context fix is empty.
     */
    override fun getDisableFragmentGetContextFix() = emptySet<Boolean>()

    /**
     * Returning itself means the entry point and the builder are one object.
     */
    override fun fragmentComponentBuilder() = this

    /**
     * The fragment argument is ignored, so every fragment gets the same component.
     */
    override fun fragment(fragment: Fragment) = this

    /**
     * Building creates nothing new and gives back this shared object.
     */
    override fun build() = this

    /**
     * Changes no state, so calling it more than once is harmless.
     */
    override fun injectEmailEditFragment() {}

    override fun injectFeedbackFragment() {}

    override fun injectFaqFragment() {}
}

/**
 * Each interface has one method, which the matching base calls after casting its component.
 */
interface EmailEditFragmentInjector { fun injectEmailEditFragment() }
interface FeedbackFragmentInjector { fun injectFeedbackFragment() }
interface FaqFragmentInjector { fun injectFaqFragment() }

// The screens and injectors that the other Hilt bases name; nothing opens these screens.
class ContentFragment : HiltContentFragment()
class DetailFragment : HiltDetailFragment()
class EditorFragment : HiltEditorFragment()
class ItemsFragment : HiltItemsFragment()
class OverviewFragment : HiltOverviewFragment()
class PreviewFragment : HiltPreviewFragment()
class SummaryFragment : HiltSummaryFragment()
class ScreenSetupFragment : HiltScreenSetupFragment()
class StartingFragment : HiltStartingFragment()
class ViewPreparingFragment : HiltViewPreparingFragment()
class FragmentHostAlpha : HiltFragmentAlpha()
class EmailEditConfirmFragment : HiltEmailEditConfirmFragment()
class FragmentHostEpsilon : HiltFragmentEpsilon()
class FragmentHostEta : HiltFragmentEta()
class FragmentHostGamma : HiltFragmentGamma()
class FragmentHostIota : HiltFragmentIota()
class FragmentHostTheta : HiltFragmentTheta()
/**
 * These injectors declare a plain inject() rather than a method named after the screen.
 */
interface ContentFragmentInjector { fun inject() }
interface DetailFragmentInjector { fun inject() }
interface EditorFragmentInjector { fun inject() }
interface ItemsFragmentInjector { fun inject() }
interface OverviewFragmentInjector { fun inject() }
interface PreviewFragmentInjector { fun inject() }
interface SummaryFragmentInjector { fun inject() }
interface FragmentComponentAlpha { fun injectFragmentHostAlpha() }
interface EmailEditConfirmFragmentInjector { fun injectEmailEditConfirmFragment() }
interface FragmentComponentEpsilon { fun injectFragmentHostEpsilon() }
interface FragmentComponentEta { fun injectFragmentHostEta() }
interface FragmentComponentGamma { fun injectFragmentHostGamma() }
