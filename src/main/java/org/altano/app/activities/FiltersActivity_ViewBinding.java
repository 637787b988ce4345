/*
 * Attaches the activity's annotated views. It finds the banner and its text view in the given
 * source, stores them in the activity's fields, and sends banner taps to
 * onClickUpdateProfileBanner through a debouncing listener. unbind nulls those fields, detaches
 * the listener, and throws if it is called a second time.
 */
package org.altano.app.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import org.altano.app.R;

public class FiltersActivity_ViewBinding implements Unbinder {
  private FiltersActivity target;

  private View updateBannerView;

  public FiltersActivity_ViewBinding(FiltersActivity target) {
    // Using the decor view as the source means the lookups search the whole window content.
    this(target, target.getWindow().getDecorView());
  }

  public FiltersActivity_ViewBinding(final FiltersActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.updateProfileBanner, "field 'updateBannerView' and method 'onClickUpdateProfileBanner'");
    target.updateBannerView = view;
    // A local reference is kept so that unbind can still detach the listener after the target's
    // field has been nulled.
    updateBannerView = view;
    // The debouncing listener ignores rapid repeat taps, so a double tap starts ProfileActivity
    // only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickUpdateProfileBanner(clickedView);
      }
    });
    target.updateBannerTextView = Utils.findRequiredViewAsType(source, R.id.updateProfileBannerTextView, "field 'updateBannerTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    FiltersActivity target = this.target;
    // A null target marks bindings that were already cleared, which makes a second unbind fail
    // fast.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.updateBannerView = null;
    target.updateBannerTextView = null;

    updateBannerView.setOnClickListener(null);
    updateBannerView = null;
  }
}
