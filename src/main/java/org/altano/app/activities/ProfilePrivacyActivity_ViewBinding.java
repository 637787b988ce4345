/*
 * Connects the add-profile and no-thanks buttons in ProfilePrivacyActivity's layout to their click
 * methods, and removes those listeners on unbind. The button views are kept in fields only so
 * unbind can detach their listeners. DebouncingOnClickListener ignores a second click that comes
 * right after the first, so a double tap does not run a handler twice.
 */
package org.altano.app.activities;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import org.altano.app.R;

public class ProfilePrivacyActivity_ViewBinding implements Unbinder {
  private ProfilePrivacyActivity target;

  private View addProfileButtonView;

  private View noThanksButtonView;

  @UiThread
  public ProfilePrivacyActivity_ViewBinding(ProfilePrivacyActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ProfilePrivacyActivity_ViewBinding(final ProfilePrivacyActivity target, View source) {
    this.target = target;

    View view;
    // Throws when the layout lacks this id; the description string names the bound method in that
    // error.
    view = Utils.findRequiredView(source, R.id.addProfileButton, "method 'onAddProfileClick'");
    addProfileButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddProfileClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.noThanksButton, "method 'noThanksButton'");
    noThanksButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.noThanksButton();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // target is cleared before the listeners, so a second unbind throws instead of touching the
    // already nulled view fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    addProfileButtonView.setOnClickListener(null);
    addProfileButtonView = null;
    noThanksButtonView.setOnClickListener(null);
    noThanksButtonView = null;
  }
}
