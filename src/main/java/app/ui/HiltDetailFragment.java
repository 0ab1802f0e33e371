/*
 * Prepares DetailFragment for Hilt on attach. It wraps the host context once, then casts the
 * fragment component to DetailFragmentInjector and calls inject(). The component comes from one
 * lazily built FragmentComponentManager, and getContext() and the layout inflater return wrappers
 * bound to this fragment. Both onAttach overloads share componentContext and the injected flag, so
 * wrapping and injection each happen at most once.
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
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.internal.GeneratedComponentManager;

public abstract class HiltDetailFragment extends Fragment implements GeneratedComponentManager<Object> {

    /**
     * Built at most once under componentLock; volatile so a thread that skips the lock still sees
     * a fully built manager.
     */
    public volatile FragmentComponentManager componentManager;
    public final Object componentLock = new Object();
    /**
     * Created on first attach and never cleared, so every later attach reuses it.
     */
    public FragmentContextWrapper componentContext;
    public boolean injected = false;
    public boolean contextFlag;

    public final void initContextWrapper() {
        if (componentContext == null) {
            Context base = super.getContext();
            componentContext = (FragmentContextWrapper) FragmentComponentManager.createContextWrapper(base, this);
            contextFlag = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    /**
     * The unlocked null test skips locking after the first call; the second test inside the lock
     * stops two racing callers from each building a manager.
     */
    @Override
    public final Object generatedComponent() {
        if (componentManager == null) {
            synchronized (componentLock) {
                if (componentManager == null) {
                    componentManager = new FragmentComponentManager(this);
                }
            }
        }
        return componentManager.generatedComponent();
    }

    /**
     * While super.getContext() is null this returns null, unless an earlier wrapper build set
     * contextFlag true; in that case the cached wrapper is still returned.
     */
    @Override
    public final Context getContext() {
        if (super.getContext() == null && !contextFlag) {
            return null;
        }
        initContextWrapper();
        return componentContext;
    }

    @Override
    public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    /**
     * androidx Fragment.onAttach(Context) calls onAttach(Activity) when the host has an activity,
     * so that overload usually injects first and the guard below then skips.
     */
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        initContextWrapper();
        if (!injected) {
            injected = true;
            // Fails fast if this is not the expected subclass.
            DetailFragment fragment = (DetailFragment) this;
            ((DetailFragmentInjector) generatedComponent()).inject();
        }
    }

    @Override
    public final LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        return inflater.cloneInContext((FragmentContextWrapper) FragmentComponentManager.createContextWrapper(inflater, this));
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // Example: a first attach to activity A passes because componentContext is null, and A is
        // wrapped; a later attach to activity B finds A in the wrapper and throws
        // IllegalStateException.
        dagger.hilt.internal.Preconditions
                .checkState(
                        componentContext == null
                                || FragmentComponentManager.findActivity(componentContext) == activity,
                        "onAttach called multiple times with different Context! Hilt Fragments should"
                                + " not be retained.");
        initContextWrapper();
        if (!injected) {
            injected = true;
            // Fails fast if this is not the expected subclass.
            DetailFragment fragment = (DetailFragment) this;
            ((DetailFragmentInjector) generatedComponent()).inject();
        }
    }
}
