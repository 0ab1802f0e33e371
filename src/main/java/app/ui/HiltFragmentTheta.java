/*
 * Fragment base that builds its Hilt component lazily, wraps its Context and calls load on the
 * component once per instance. Each onAttach overload builds the wrapper via ensureContext. Then,
 * guarded by the injected flag, it casts the generatedComponent result to Loadable and calls load.
 * onAttach(Context) is not final, so subclasses may override it.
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

public abstract class HiltFragmentTheta extends Fragment implements GeneratedComponentManager<Object> {
    /**
     * Volatile so that double-checked locking in generatedComponent publishes a fully built
     * manager across threads.
     */
    public volatile FragmentComponentManager componentManager;

    public final Object componentLock = new Object();

    public FragmentContextWrapper contextWrapper;

    /**
     * Set from the library flag when the wrapper is built; when true, getContext returns the
     * wrapper even after the superclass context is null.
     */
    public boolean contextReady;

    /**
     * Set before load runs, so only the first onAttach overload to get here calls it.
     */
    public boolean injected = false;

    /**
     * Wraps the first superclass context once; later calls leave the wrapper as it is.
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
        // A detached fragment returns null if the flag was false, or the kept wrapper if it was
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
    public void onAttach(Context context) {
        super.onAttach(context);
        this.ensureContext();
        if (!this.injected) {
            this.injected = true;
            Loadable component = (Loadable) this.generatedComponent();
            // Requires the concrete subclass to be a FragmentHostTheta, or this cast throws
            // ClassCastException.
            FragmentHostTheta host = (FragmentHostTheta) this;
            component.load();
        }
    }

    @Override
    public final LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = super.onGetLayoutInflater(savedInstanceState);
        return layoutInflater.cloneInContext((FragmentContextWrapper) FragmentComponentManager.createContextWrapper(layoutInflater, this));
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        FragmentContextWrapper contextWrapper = this.contextWrapper;
        // Reads the wrapper from before this attach and fails if it belongs to a different
        // activity.
        dagger.hilt.internal.Preconditions.checkState(contextWrapper == null || FragmentComponentManager.findActivity(contextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        this.ensureContext();
        if (!this.injected) {
            this.injected = true;
            Loadable component = (Loadable) this.generatedComponent();
            FragmentHostTheta host = (FragmentHostTheta) this;
            component.load();
        }
    }
}
