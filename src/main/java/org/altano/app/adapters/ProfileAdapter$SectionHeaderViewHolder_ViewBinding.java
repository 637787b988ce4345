/*
 * Connects a ProfileAdapter.SectionHeaderViewHolder to its layout by storing the section title
 * text view in the holder's field, and clears that field on the single allowed unbind.
 */
package org.altano.app.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import org.altano.app.R;

public class ProfileAdapter$SectionHeaderViewHolder_ViewBinding implements Unbinder {
  private ProfileAdapter.SectionHeaderViewHolder target;

  public ProfileAdapter$SectionHeaderViewHolder_ViewBinding(
      ProfileAdapter.SectionHeaderViewHolder target, View source) {
    this.target = target;

    target.sectionHeaderTextView = Utils.findRequiredViewAsType(source, R.id.profileSectionHeaderTextView, "field 'sectionHeaderTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    ProfileAdapter.SectionHeaderViewHolder target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.sectionHeaderTextView = null;
  }
}
