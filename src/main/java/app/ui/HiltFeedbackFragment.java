/*
 * Hilt base for FeedbackFragment. The first attach wraps the base context, and getContext and the
 * cloned layout inflater serve that wrapper. generatedComponent builds the component manager on
 * first use. Each attach callback wraps, then injects through FeedbackFragmentInjector if this
 * instance has not injected yet. The default view model factory is passed through Hilt's defaults.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager.FragmentContextWrapper;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

/**
 * Base for FeedbackFragment. It wraps the context, creates the Hilt component lazily and injects
 * once.
 */
public abstract class HiltFeedbackFragment extends Fragment implements GeneratedComponentManager<Object> {
    /**
     * Null until the first generatedComponent call.
     */
    public volatile FragmentComponentManager componentManager;

    /**
     * Only the creation of componentManager synchronizes on this object.
     */
    public final Object componentLock = new Object();

    /**
     * Read by getContext and by the reattach check in onAttach(Activity).
     */
    public FragmentContextWrapper contextWrapper;

    /**
     * Until this is true, getContext returns null while the fragment has no base context.
     */
    public boolean contextReady;

    /**
     * Changed only by the attach callbacks, which both run before injection.
     */
    public boolean injected = false;

    /**
     * The body runs once. Later attaches keep the first wrapper and the readiness flag read then.
     */
    public final void ensureContext() {
        if (this.contextWrapper == null) {
            this.contextWrapper =
                    (FragmentContextWrapper) FragmentComponentManager.createContextWrapper(super.getContext(), this);
            this.contextReady = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    public final Object generatedComponent() {
        // The volatile field lets the locked recheck see another thread's write, so only one
        // manager is made.
        if (this.componentManager == null) {
            synchronized (this.componentLock) {
                if (this.componentManager == null) {
                    this.componentManager = new FragmentComponentManager(this);
                }
            }
        }
        return this.componentManager.generatedComponent();
    }

    @Override
    public final Context getContext() {
        // contextReady is set only inside ensureContext. When it is true, a wrapper already exists
        // and is returned.
        if (super.getContext() == null && !this.contextReady) {
            return null;
        }
        this.ensureContext();
        return this.contextWrapper;
    }

    @Override
    public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // The fragment's own default factory is kept as the fallback inside Hilt's factory.
        return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.ensureContext();
        // The flag is set before injecting, so the second attach callback or a failed injection
        // never injects again.
        if (!this.injected) {
            this.injected = true;
            // Throws ClassCastException unless the component implements FeedbackFragmentInjector.
            FeedbackFragmentInjector component = (FeedbackFragmentInjector) this.generatedComponent();
            FeedbackFragment host = (FeedbackFragment) this;
            component.injectFeedbackFragment();
        }
    }

    @Override
    public final LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = super.onGetLayoutInflater(savedInstanceState);
        // Views inflated through this inflater see a fragment-bound wrapper around the inflater's
        // context.
        return layoutInflater.cloneInContext((FragmentContextWrapper) FragmentComponentManager.createContextWrapper(layoutInflater, this));
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // Captured before ensureContext can fill the field, so a first attach always passes the
        // check.
        FragmentContextWrapper contextWrapper = this.contextWrapper;
        // This holds only when no wrapper exists yet or it resolves to this same activity.
        dagger.hilt.internal.Preconditions.checkState(contextWrapper == null || FragmentComponentManager.findActivity(contextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        this.ensureContext();
        if (!this.injected) {
            this.injected = true;
            FeedbackFragmentInjector component = (FeedbackFragmentInjector) this.generatedComponent();
            FeedbackFragment host = (FeedbackFragment) this;
            component.injectFeedbackFragment();
        }
    }
}
