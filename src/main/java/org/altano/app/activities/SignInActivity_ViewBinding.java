/*
 * Connects SignInActivity to its layout: it sets the email field and points the terms link and the
 * three sign-in buttons at the activity's onClick. Each clickable view is kept in a field so that
 * unbind can detach its listener.
 */
package org.altano.app.activities;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import org.altano.app.R;

public class SignInActivity_ViewBinding implements Unbinder {
  private SignInActivity target;

  private View view7f090248;

  private View view7f090089;

  private View view7f090084;

  private View view7f090086;

  public SignInActivity_ViewBinding(SignInActivity target) {
    // With no source given, views are looked up from the activity window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public SignInActivity_ViewBinding(final SignInActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView and findRequiredViewAsType throw if the id is missing from the layout; the
    // quoted text names the member in that error.
    target.etEmail = Utils.findRequiredViewAsType(source, R.id.email, "field 'etEmail'", EditText.class);
    view = Utils.findRequiredView(source, R.id.termsAndConditionsTextView, "method 'onClick'");
    view7f090248 = view;
    // DebouncingOnClickListener suppresses rapid repeat clicks before forwarding the view to
    // onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSignin, "method 'onClick'");
    view7f090089 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnFB, "method 'onClick'");
    view7f090084 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnGoogle, "method 'onClick'");
    view7f090086 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    SignInActivity target = this.target;
    // A second unbind throws; target is cleared first so that later calls detect this.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etEmail = null;

    // Clearing each listener drops the view's reference to the activity.
    view7f090248.setOnClickListener(null);
    view7f090248 = null;
    view7f090089.setOnClickListener(null);
    view7f090089 = null;
    view7f090084.setOnClickListener(null);
    view7f090084 = null;
    view7f090086.setOnClickListener(null);
    view7f090086 = null;
  }
}
