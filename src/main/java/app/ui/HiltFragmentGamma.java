/*
 * Fragment base that builds its Hilt component lazily, wraps its Context and injects itself once
 * when attached. Either onAttach overload builds the wrapper through ensureContext, then fetches
 * the component via generatedComponent and calls its inject method, guarded by the injected flag.
 * getContext and onGetLayoutInflater hand out wrapped contexts.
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

public abstract class HiltFragmentGamma extends Fragment implements GeneratedComponentManager<Object> {
    /**
     * Volatile so that the double-checked locking in generatedComponent shows a fully constructed
     * manager to other threads.
     */
    public volatile FragmentComponentManager componentManager;

    public final Object componentLock = new Object();

    public FragmentContextWrapper contextWrapper;

    /**
     * Stored from the library flag when the wrapper is made; when true, getContext keeps returning
     * the wrapper once the superclass context is null.
     */
    public boolean contextReady;

    /**
     * Set before injecting, so only the first onAttach overload to run performs injection.
     */
    public boolean injected = false;

    /**
     * Makes the wrapper once, around the first superclass context; repeated calls keep it.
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
        // A detached fragment returns null if the flag was false, or the wrapper from the earlier
        // attach if it was true.
        if (super.getContext() == null && !this.contextReady) {
            return null;
        }
        this.ensureContext();
        return this.contextWrapper;
    }

    @Override
    public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.ensureContext();
        if (!this.injected) {
            this.injected = true;
            FragmentComponentGamma component = (FragmentComponentGamma) this.generatedComponent();
            // Requires the concrete subclass to be a FragmentHostGamma, or a ClassCastException is
            // thrown here.
            FragmentHostGamma host = (FragmentHostGamma) this;
            component.injectFragmentHostGamma();
        }
    }

    @Override
    public final LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = super.onGetLayoutInflater(savedInstanceState);
        // Views inflated through the returned clone see a wrapper built from this inflater and
        // this fragment.
        return layoutInflater.cloneInContext((FragmentContextWrapper) FragmentComponentManager.createContextWrapper(layoutInflater, this));
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        FragmentContextWrapper contextWrapper = this.contextWrapper;
        // Checks the wrapper from before this attach and fails if it belongs to another activity.
        dagger.hilt.internal.Preconditions.checkState(contextWrapper == null || FragmentComponentManager.findActivity(contextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        this.ensureContext();
        if (!this.injected) {
            this.injected = true;
            FragmentComponentGamma component = (FragmentComponentGamma) this.generatedComponent();
            FragmentHostGamma host = (FragmentHostGamma) this;
            component.injectFragmentHostGamma();
        }
    }
}
