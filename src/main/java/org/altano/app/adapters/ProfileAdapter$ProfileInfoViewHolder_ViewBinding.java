/*
 * Connects a ProfileAdapter.ProfileInfoViewHolder to an inflated info row by finding the icon,
 * label, edit text, arrow and value views by id and storing them in the holder's fields. unbind
 * clears those fields and may be called only once.
 */
package org.altano.app.adapters;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import org.altano.app.R;

public class ProfileAdapter$ProfileInfoViewHolder_ViewBinding implements Unbinder {
  private ProfileAdapter.ProfileInfoViewHolder target;

  public ProfileAdapter$ProfileInfoViewHolder_ViewBinding(ProfileAdapter.ProfileInfoViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws an error naming the field if the id is absent or the view is not of the
    // given class.
    target.personalInfoIcon = Utils.findRequiredViewAsType(source, R.id.personalInfoIcon, "field 'personalInfoIcon'", ImageView.class);
    target.personalInfoLabel = Utils.findRequiredViewAsType(source, R.id.personalInfoLabelTextView, "field 'personalInfoLabel'", TextView.class);
    target.personalInfoEditText = Utils.findRequiredViewAsType(source, R.id.personalInfoEditText, "field 'personalInfoEditText'", EditText.class);
    target.rightArrowImageView = Utils.findRequiredViewAsType(source, R.id.rightArrowImageView, "field 'rightArrowImageView'", ImageView.class);
    target.personalInfoValueTextView = Utils.findRequiredViewAsType(source, R.id.personalInfoValueTextView, "field 'personalInfoValueTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    ProfileAdapter.ProfileInfoViewHolder target = this.target;
    // target is nulled on the first call, so a repeated unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.personalInfoIcon = null;
    target.personalInfoLabel = null;
    target.personalInfoEditText = null;
    target.rightArrowImageView = null;
    target.personalInfoValueTextView = null;
  }
}
