/*
 * ButterKnife binding for AboutActivity: it looks up the WebView and the toolbar back view, and
 * routes back clicks to backPressed through a debouncing listener. unbind clears those references,
 * and it may be called only once.
 */
package org.altano.app.activities;

import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import org.altano.app.R;

public class AboutActivity_ViewBinding implements Unbinder {
  private AboutActivity target;

  private View view7f090134;

  public AboutActivity_ViewBinding(AboutActivity target) {
    // Uses the window's decor view as the root that both view lookups search.
    this(target, target.getWindow().getDecorView());
  }

  public AboutActivity_ViewBinding(final AboutActivity target, View source) {
    this.target = target;

    View view;
    target.webView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'webView'", WebView.class);
    view = Utils.findRequiredView(source, R.id.ivToolbarBack, "method 'backPressed'");
    view7f090134 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.backPressed(p0);
      }
    });
  }

  @Override
  public void unbind() {
    AboutActivity target = this.target;
    // A second unbind finds target already null and throws, which catches double release.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView = null;

    view7f090134.setOnClickListener(null);
    view7f090134 = null;
  }
}
