package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager.FragmentContextWrapper;
import fragmentcontext.ContextUtils;

/**
 * Base for FragmentHostIota. Injection goes through injectMembers, so it runs once per instance.
 */
public abstract class HiltFragmentIota
    extends ComponentFragmentBaseC {
  public FragmentContextWrapper contextWrapper;
  public boolean contextReady;
  public boolean injected = false;

  private void ensureContext() {
    if (contextWrapper == null) {
      contextWrapper = new FragmentContextWrapper(super.getContext(), this);
      contextReady = ContextUtils.isReady(super.getContext());
    }
  }

  @Override
  public final void injectMembers() {
    if (!injected) {
      injected = true;
      // The generated component must implement Flushable, otherwise this cast throws
      // ClassCastException.
      Flushable sbComponent = (Flushable) generatedComponent();
      FragmentHostIota host = (FragmentHostIota) this;
      sbComponent.onFlush();
    }
  }

  @Override
  public final Context getContext() {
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
    injectMembers();
  }

  @Override
  public final LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
    LayoutInflater superLayoutInflater = super.onGetLayoutInflater(savedInstanceState);
    // Each call wraps a fresh FragmentContextWrapper, so inflated views see the fragment-bound
    // context.
    return superLayoutInflater.cloneInContext(
        new FragmentContextWrapper(superLayoutInflater, this));
  }

  @Override
  public final void onAttach(Activity activity) {
    super.onAttach(activity);
    FragmentContextWrapper wrapper = contextWrapper;
    // This holds only when this is the first attach or the same activity returns.
    androidx.core.view.e1_2.f(wrapper == null
            || FragmentComponentManager.findActivity(wrapper) == activity,
        "onAttach called multiple times with different Context! Hilt Fragments"
            + " should not be retained.");
    ensureContext();
    injectMembers();
  }
}
