/*
 * Binds ProfileActivity's list view by id and clears it on unbind. The one-argument constructor
 * looks the view up in the window's decor view.
 */
package org.altano.app.activities;

import android.view.View;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import org.altano.app.R;

public class ProfileActivity_ViewBinding implements Unbinder {
  private ProfileActivity target;

  @UiThread
  public ProfileActivity_ViewBinding(ProfileActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ProfileActivity_ViewBinding(ProfileActivity target, View source) {
    this.target = target;

    // Throws when the layout has no view with this id or the view is not a ListView.
    target.profileListView = Utils.findRequiredViewAsType(source, R.id.profileListView, "field 'profileListView'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ProfileActivity target = this.target;
    // target is cleared first, so a second unbind throws instead of running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.profileListView = null;
  }
}
