/*
 * ButterKnife binding for CreateHandleActivity. The constructor looks up the handle field and two
 * clickable views by id, then routes their clicks through debouncing listeners to the activity's
 * annotated methods. unbind clears all of this. Every lookup is required, so a layout missing any
 * of the three ids fails when binding.
 */
package org.altano.app.activities;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import org.altano.app.R;

public class CreateHandleActivity_ViewBinding implements Unbinder {
  private CreateHandleActivity target;

  private View nextButtonView;

  private View createHandleActivityView;

  @UiThread
  public CreateHandleActivity_ViewBinding(CreateHandleActivity target) {
    // The one-argument form binds against the window's whole decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CreateHandleActivity_ViewBinding(final CreateHandleActivity target, View source) {
    this.target = target;

    View view;
    target.handleEditText = Utils.findRequiredViewAsType(source, R.id.handleEditText, "field 'handleEditText'", EditText.class);
    view = Utils.findRequiredView(source, R.id.nextButton, "method 'onClickNextButton'");
    nextButtonView = view;
    // The debouncing listener ignores a second click that arrives before the first has been
    // handled, so a quick double tap on Next runs onClickNextButton once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickNextButton(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.createHandleActivity, "method 'onBackgroundClick'");
    createHandleActivityView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackgroundClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CreateHandleActivity target = this.target;
    // unbind may run only once. A second call throws because target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.handleEditText = null;

    nextButtonView.setOnClickListener(null);
    nextButtonView = null;
    createHandleActivityView.setOnClickListener(null);
    createHandleActivityView = null;
  }
}
