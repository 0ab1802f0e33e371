/*
 * Hilt base for FaqFragment. It keeps the context wrapping and one-time injection but takes
 * generatedComponent from BaseComponentFragment. Both attach callbacks wrap the context first and
 * then call inject. inject casts the component to FaqFragmentInjector and runs it. The Activity
 * variant also checks that an earlier wrapper belongs to the same activity.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager.FragmentContextWrapper;
import dagger.hilt.android.flags.FragmentGetContextFix;

/**
 * Base for FaqFragment. The component comes from BaseComponentFragment, and injection runs once
 * through inject.
 */
public abstract class HiltFaqFragment
    extends BaseComponentFragment {
  /**
   * Created on the first wrap and kept for every later attach and context request.
   */
  public FragmentContextWrapper contextWrapper;
  public boolean contextReady;
  public boolean injected = false;

  /**
   * Private here, so subclasses can reach the wrapper only through getContext.
   */
  private void ensureContext() {
    if (contextWrapper == null) {
      contextWrapper = (FragmentContextWrapper) FragmentComponentManager.createContextWrapper(super.getContext(), this);
      // The readiness flag comes from the same base context that was just wrapped.
      contextReady = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
    }
  }

  @Override
  public final void inject() {
    // Both attach callbacks reach here. The flag makes the second call a no-op, even if injection
    // threw.
    if (!injected) {
      injected = true;
      // Throws ClassCastException unless the component from BaseComponentFragment implements
      // FaqFragmentInjector.
      FaqFragmentInjector component = (FaqFragmentInjector) generatedComponent();
      FaqFragment host = (FaqFragment) this;
      component.injectFaqFragment();
    }
  }

  @Override
  public final Context getContext() {
    // A true contextReady implies ensureContext already ran, so the wrapper returned is non-null.
    if (super.getContext() == null && !contextReady) {
      return null;
    }
    ensureContext();
    return contextWrapper;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    ensureContext();
    inject();
  }

  @Override
  public final LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
    LayoutInflater superLayoutInflater = super.onGetLayoutInflater(savedInstanceState);
    // Every call wraps the inflater's context afresh, independent of contextWrapper.
    return superLayoutInflater.cloneInContext(
        FragmentComponentManager.createContextWrapper(superLayoutInflater, this));
  }

  @Override
  public final void onAttach(Activity activity) {
    super.onAttach(activity);
    // Read before ensureContext, so only a wrapper from an earlier attach is compared with this
    // activity.
    FragmentContextWrapper wrapper = contextWrapper;
    dagger.hilt.internal.Preconditions.checkState(wrapper == null
            || FragmentComponentManager.findActivity(wrapper) == activity,
        "onAttach called multiple times with different Context! Hilt Fragments"
            + " should not be retained.");
    ensureContext();
    inject();
  }
}
