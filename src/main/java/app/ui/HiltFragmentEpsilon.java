/*
 * Fragment base that creates its Hilt component on demand, wraps its Context and runs injection
 * once per instance. Both onAttach overloads build the wrapper with ensureContext, then, guarded
 * by the injected flag, cast the generatedComponent result and call its inject method. getContext
 * and onGetLayoutInflater return wrapped contexts.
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

public abstract class HiltFragmentEpsilon extends Fragment implements GeneratedComponentManager<Object> {
    /**
     * Volatile so that double-checked locking in generatedComponent never exposes a partly built
     * manager to another thread.
     */
    public volatile FragmentComponentManager componentManager;

    public final Object componentLock = new Object();

    public FragmentContextWrapper contextWrapper;

    /**
     * Read from the library flag when the wrapper is built; when true, getContext still returns
     * the wrapper after the superclass context becomes null.
     */
    public boolean contextReady;

    /**
     * Set before injecting, so only the first onAttach overload to run injects; the other skips.
     */
    public boolean injected = false;

    /**
     * Wraps the first superclass context once; any later call keeps the existing wrapper.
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
        // A detached fragment returns null if the flag was false, or the earlier wrapper if it was
        // true.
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
            FragmentComponentEpsilon component = (FragmentComponentEpsilon) this.generatedComponent();
            // Requires the concrete subclass to be a FragmentHostEpsilon, otherwise a
            // ClassCastException is thrown here.
            FragmentHostEpsilon host = (FragmentHostEpsilon) this;
            component.injectFragmentHostEpsilon();
        }
    }

    @Override
    public final LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = super.onGetLayoutInflater(savedInstanceState);
        // Inflation through the returned clone uses a wrapper built from this inflater and this
        // fragment.
        return layoutInflater.cloneInContext((FragmentContextWrapper) FragmentComponentManager.createContextWrapper(layoutInflater, this));
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        FragmentContextWrapper contextWrapper = this.contextWrapper;
        // Reads the wrapper from before this attach and fails if it was built for a different
        // activity.
        dagger.hilt.internal.Preconditions.checkState(contextWrapper == null || FragmentComponentManager.findActivity(contextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        this.ensureContext();
        if (!this.injected) {
            this.injected = true;
            FragmentComponentEpsilon component = (FragmentComponentEpsilon) this.generatedComponent();
            FragmentHostEpsilon host = (FragmentHostEpsilon) this;
            component.injectFragmentHostEpsilon();
        }
    }
}
