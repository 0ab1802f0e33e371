/*
 * Fragment base that wraps its Context and makes a one-time component call on attach. Both
 * onAttach overloads build the wrapper through ensureContext and then call inject. inject casts
 * the inherited generatedComponent result to Flushable and calls onFlush, but only the first time.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager.FragmentContextWrapper;
import dagger.hilt.android.flags.FragmentGetContextFix;

public abstract class HiltFragmentIota
    extends BaseComponentFragment {
  public FragmentContextWrapper contextWrapper;
  public boolean contextReady;
  /**
   * Set before the component call, so later inject calls from either overload do nothing.
   */
  public boolean injected = false;

  private void ensureContext() {
    if (contextWrapper == null) {
      // Built once, around the first superclass context; later calls keep this wrapper.
      contextWrapper = (FragmentContextWrapper) FragmentComponentManager.createContextWrapper(super.getContext(), this);
      contextReady = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
    }
  }

  @Override
  public final void inject() {
    if (!injected) {
      injected = true;
      Flushable sbComponent = (Flushable) generatedComponent();
      FragmentHostIota host = (FragmentHostIota) this;
      sbComponent.onFlush();
    }
  }

  @Override
  public final Context getContext() {
    // Returns null only when detached and the library flag read at wrapper creation was false.
    if (super.getContext() == null && !contextReady) {
      return null;
    }
    ensureContext();
    return contextWrapper;
  }

  @Override
  public final void onAttach(Context context) {
    super.onAttach(context);
    ensureContext();
    inject();
  }

  @Override
  public final LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
    LayoutInflater superLayoutInflater = super.onGetLayoutInflater(savedInstanceState);
    return superLayoutInflater.cloneInContext(
        (FragmentContextWrapper) FragmentComponentManager.createContextWrapper(superLayoutInflater, this));
  }

  @Override
  public final void onAttach(Activity activity) {
    super.onAttach(activity);
    FragmentContextWrapper wrapper = contextWrapper;
    // Throws if an existing wrapper's activity differs from the activity being attached.
    dagger.hilt.internal.Preconditions.checkState(wrapper == null
            || FragmentComponentManager.findActivity(wrapper) == activity,
        "onAttach called multiple times with different Context! Hilt Fragments"
            + " should not be retained.");
    ensureContext();
    inject();
  }
}
