/*
 * Prepares PreviewFragment for Hilt on top of BaseComponentFragment. Each onAttach overload wraps
 * the host context once and then calls inject(). inject() casts generatedComponent() to
 * PreviewFragmentInjector and calls its inject() at most once. getContext() and the layout
 * inflater return wrappers bound to this fragment.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager.FragmentContextWrapper;
import dagger.hilt.android.flags.FragmentGetContextFix;

public abstract class HiltPreviewFragment extends BaseComponentFragment {

    /**
     * Created on first attach and never cleared; onAttach(Activity) checks later attaches against
     * the activity inside it.
     */
    public FragmentContextWrapper componentContext;
    public boolean contextFlag;

    /**
     * Set before the component call, so the nested onAttach(Activity) made by androidx skips
     * injection; if the cast or inject() throws, the flag stays set and no later attach retries.
     */
    public boolean injected = false;

    private void initContextWrapper() {
        if (componentContext == null) {
            Context base = super.getContext();
            componentContext = (FragmentContextWrapper) FragmentComponentManager.createContextWrapper(base, this);
            contextFlag = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    public final void inject() {
        if (!injected) {
            injected = true;
            // Fails fast if this is not the expected subclass.
            PreviewFragment fragment = (PreviewFragment) this;
            ((PreviewFragmentInjector) generatedComponent()).inject();
        }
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
    public final void onAttach(Context context) {
        super.onAttach(context);
        initContextWrapper();
        inject();
    }

    @Override
    public final LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        return inflater.cloneInContext((FragmentContextWrapper) FragmentComponentManager.createContextWrapper(inflater, this));
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // Example: a first attach to activity A passes because componentContext is null; a later
        // attach to activity B finds A in the wrapper and throws IllegalStateException.
        dagger.hilt.internal.Preconditions
                .checkState(
                        componentContext == null
                                || FragmentComponentManager.findActivity(componentContext) == activity,
                        "onAttach called multiple times with different Context! Hilt Fragments should"
                                + " not be retained.");
        initContextWrapper();
        inject();
    }
}
