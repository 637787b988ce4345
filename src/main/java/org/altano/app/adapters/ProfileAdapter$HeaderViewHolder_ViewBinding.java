/*
 * Connects a ProfileAdapter.HeaderViewHolder to its inflated header layout. The constructor looks
 * up the photo button, the two edit texts and the upload label by id and stores them in the
 * holder's fields. It then attaches listeners that call the holder's onSelectImageClick,
 * onNameChanged and onUsernameChanged. unbind runs after the constructor and only once: it clears
 * the holder's fields and detaches each listener from the view it was attached to.
 */
package org.altano.app.adapters;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import org.altano.app.R;

public class ProfileAdapter$HeaderViewHolder_ViewBinding implements Unbinder {
  /**
   * unbind sets this to null, which is how a second unbind call is detected.
   */
  private ProfileAdapter.HeaderViewHolder target;

  /**
   * These views are kept apart from the holder's fields so unbind can still reach them after
   * nulling those fields.
   */
  private View profileImageButtonView;

  private TextWatcher nameEtTextWatcher;

  private View nameEtView;

  private TextWatcher handleEtTextWatcher;

  private View handleEtView;

  public ProfileAdapter$HeaderViewHolder_ViewBinding(final ProfileAdapter.HeaderViewHolder target, View source) {
    this.target = target;

    View view;
    // The description string names the field and method in the error that ButterKnife throws when
    // the id is missing from the layout.
    view = Utils.findRequiredView(source, R.id.profileImageButton, "field 'profileImageButton' and method 'onSelectImageClick'");
    target.profileImageButton = Utils.castView(view, R.id.profileImageButton, "field 'profileImageButton'", CircleImageView.class);
    profileImageButtonView = view;
    // The debouncing listener filters rapid repeat taps before they reach onSelectImageClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSelectImageClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.nameEditText, "field 'nameEt' and method 'onNameChanged'");
    target.nameEt = Utils.castView(view, R.id.nameEditText, "field 'nameEt'", EditText.class);
    nameEtView = view;
    // Only onTextChanged is forwarded and the other two callbacks stay empty. The watcher is kept
    // in a field because removeTextChangedListener needs the same instance.
    nameEtTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onNameChanged(p0, p1, p2, p3);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(nameEtTextWatcher);
    view = Utils.findRequiredView(source, R.id.handleEditText, "field 'handleEt' and method 'onUsernameChanged'");
    target.handleEt = Utils.castView(view, R.id.handleEditText, "field 'handleEt'", EditText.class);
    handleEtView = view;
    handleEtTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onUsernameChanged(p0, p1, p2, p3);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(handleEtTextWatcher);
    target.uploadText = Utils.findRequiredViewAsType(source, R.id.uploadPhotoTextView, "field 'uploadText'", TextView.class);
  }

  @Override
  public void unbind() {
    ProfileAdapter.HeaderViewHolder target = this.target;
    // A second unbind finds target already null and throws instead of detaching again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.profileImageButton = null;
    target.nameEt = null;
    target.handleEt = null;
    target.uploadText = null;

    // Detaching the listeners stops the views from calling back into the holder once its fields
    // are cleared.
    profileImageButtonView.setOnClickListener(null);
    profileImageButtonView = null;
    ((TextView) nameEtView).removeTextChangedListener(nameEtTextWatcher);
    nameEtTextWatcher = null;
    nameEtView = null;
    ((TextView) handleEtView).removeTextChangedListener(handleEtTextWatcher);
    handleEtTextWatcher = null;
    handleEtView = null;
  }
}
