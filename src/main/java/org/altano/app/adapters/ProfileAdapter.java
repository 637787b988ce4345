/*
 * Backs a 17-row profile editing list. Row 0 is a header with photo, name and username, rows 1, 5
 * and 9 are section titles, and the rest are info rows keyed by the ROW_POSITION constants.
 * getView inflates a fresh view and builds a view holder on every call, binding it from the shared
 * User. The holders write name, username and zip code edits back to that User through the
 * adapter's ProfileInfoChangeListener methods. Row taps arrive through onItemClick and go to a
 * ProfileAdapterListener, and each public mutator calls notifyDataSetChanged so the rows are
 * rebuilt from the new state.
 */
package org.altano.app.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import org.altano.app.R;
import org.altano.app.interfaces.ProfileInfoChangeListener;
import org.altano.app.models.User;
import org.altano.app.utils.Util;

/**
 * The adapter is also its own item click and edit listener. onItemClick only runs if the caller
 * also registers this adapter as the AdapterView's item click listener.
 */
public class ProfileAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, ProfileInfoChangeListener {
	/**
	 * View type codes returned by getItemViewType and switched on in inflateView and getView.
	 */
	private static final int TYPE_HEADER = 1;
    private static final int TYPE_PERSONAL_INFO = 2;
    private static final int TYPE_SECTION_HEADER = 3;

    /**
     * Every holder shares this object, and the edit callbacks mutate it in place, so getUser
     * returns the edited values.
     */
    private User user;
    /**
     * When true, the header photo tap gets no handler, row taps are ignored and every info row is
     * disabled on its next bind.
     */
    private boolean fieldsDisabled = false;
    /**
     * When non-null, the header shows this bitmap instead of loading the user's profile picture
     * URL.
     */
    private Bitmap localUserProfilePic;
    /**
     * Receives the header photo tap and the picker row taps.
     */
    private ProfileAdapterListener listener;

    public ProfileAdapter(User user, ProfileAdapterListener listener) {
        this.user = user;
        this.listener = listener;
    }

    /**
     * Inflates the layout for a view type without attaching it, leaving the parent to add it.
     * Unknown types give null.
     */
    private View inflateView(ViewGroup parent, int viewType) {

        switch (viewType) {
            case TYPE_HEADER:
                return LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_header, parent, false);

            case TYPE_PERSONAL_INFO:
                return LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_personal_info_row, parent, false);

            case TYPE_SECTION_HEADER:
                return LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_section_header, parent, false);
        }

        // This should never happen
        return null;
    }

    /**
     * Maps a position to its view type from the fixed layout: 0 is the header, 1, 5 and 9 are
     * section titles, and any other position, even one past getCount, is an info row.
     */
    @Override
    public int getItemViewType(int p) {
        switch (p) {
            case 0:
                return TYPE_HEADER;

            case 1:     // Fall through
            case 5:     // Fall through
            case 9:
                return TYPE_SECTION_HEADER;

            default:
                return TYPE_PERSONAL_INFO;
        }

    }

    /**
     * Fixed row count: one header, three section titles and thirteen info rows, whose ROW_POSITION
     * constants run up to 16.
     */
    @Override
    public int getCount() {
        return 17;
    }

    /**
     * There are no backing item objects; rows are described only by their position.
     */
    @Override
    public Object getItem(int p) {
        return null;
    }

    /**
     * The row set is fixed, so positions serve as ids.
     */
    @Override
    public long getItemId(int p) {
        return p;
    }

    /**
     * convertView is ignored and a new row is inflated each time. Every call therefore creates a
     * new holder, binds it through ButterKnife and adds fresh listeners to the new views.
     */
    @Override
    public View getView(int p, View convertView, ViewGroup parent) {

        switch (getItemViewType(p)) {
            case TYPE_HEADER:

                View view = inflateView(parent, TYPE_HEADER);
                // The photo click handler is rebuilt on each bind and is null while fields are
                // disabled, which HeaderViewHolder.onSelectImageClick treats as no action. The
                // adapter itself is passed as the edit listener, so name and username changes land
                // in user.
                new HeaderViewHolder(view, this, fieldsDisabled ? null : v -> listener.onClickUploadPhoto()).bind(user, localUserProfilePic);
                return view;

            case TYPE_PERSONAL_INFO:

                view = inflateView(parent, TYPE_PERSONAL_INFO);
                ProfileInfoViewHolder viewHolder = new ProfileInfoViewHolder(view, this);
                viewHolder.bind(user, p);

                // This must follow bind, because bind's showMoreArrow makes the arrow visible
                // again.
                if (fieldsDisabled) viewHolder.disableUserInteraction();

                return view;

            case TYPE_SECTION_HEADER:

                view = inflateView(parent, TYPE_SECTION_HEADER);
                // Section title rows get no listener and are not affected by fieldsDisabled.
                new SectionHeaderViewHolder(view).bind(p);
                return view;
        }

        // This should never happen
        return null;
    }

    /**
     * Sends a tap on a picker row to its listener callback. The zip row focuses its edit text
     * instead, and taps on the header or a section title match no case and are ignored. While
     * user interaction is disabled every tap is ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int p, long id) {
        if (fieldsDisabled) return;

        switch (p) {
            case ProfileInfoViewHolder.ROW_POSITION_GENDER:
                listener.startGenderFilter();
                break;

            case ProfileInfoViewHolder.ROW_POSITION_AGE:
                listener.startAgeFilter();
                break;

            // The zip row has no picker. Tapping it makes its edit text focusable and gives it
            // focus so the user can type.
            case ProfileInfoViewHolder.ROW_POSITION_ZIP:

                EditText editText = view.findViewById(R.id.personalInfoEditText);
                editText.setFocusable(true);
                editText.requestFocus();

                break;

            case ProfileInfoViewHolder.ROW_POSITION_MEMBER:
                listener.startMemberTypeFilter();
                break;

            case ProfileInfoViewHolder.ROW_POSITION_SPECIALTIES:
                listener.startSpecialtiesFilter();
                break;

            case ProfileInfoViewHolder.ROW_POSITION_BACKGROUND:
                listener.startServicesMemberFilter();
                break;

            case ProfileInfoViewHolder.ROW_POSITION_BRANCH_OF_SERVICE:
                listener.startServicesFilter();
                break;

            case ProfileInfoViewHolder.ROW_POSITION_MONTHS_OF_SERVICE:
                listener.startMosFilter();
                break;

            case ProfileInfoViewHolder.ROW_POSITION_CAMPAIGNS:
                listener.startVeteranFilter();
                break;

            case ProfileInfoViewHolder.ROW_POSITION_COMPONENT:
                listener.startComponentFilter();
                break;

            case ProfileInfoViewHolder.ROW_POSITION_ACADEMY:
                listener.startAcademyFilter();
                break;

            case ProfileInfoViewHolder.ROW_POSITION_GRADUATING_CLASS:
                listener.startGraduatingClassFilter();
                break;

            case ProfileInfoViewHolder.ROW_POSITION_ROTC_PROGRAM:
                listener.startROTCProgramFilter();
                break;
        }
    }

    /**
     * Called on each change of the header's username text, as onNewName is for the name. The value
     * goes straight into user without notifyDataSetChanged, so the list is not rebuilt while
     * typing.
     */
    @Override
    public void onNewUsername(String s) {
        user.setUserName(s);
    }

    @Override
    public void onNewName(String newName) {
        user.setName(newName);
    }

    /**
     * Called from the zip row's TextWatcher on each change.
     */
    @Override
    public void onNewZipCode(String newZipCode) {
        user.setZipCode(newZipCode);
    }

    /**
     * Stores the picked bitmap and rebuilds the rows so the header shows it. Passing null lets the
     * header load the user's profile picture URL again on its next bind.
     */
    public void updateUserProfilePic (Bitmap newUserProfilePic) {
        localUserProfilePic = newUserProfilePic;
        notifyDataSetChanged();
    }

    /**
     * Getter to fetch the current user's information.
     *
     * @return The current user.
     */
    public User getUser() {
        return user;
    }

    /**
     * Replaces the user shown in the profile and refreshes all of the rows.
     *
     * @param newUser The user whose information needs to be shown.
     */
    public void updateUser(User newUser) {
        user = newUser;
        notifyDataSetChanged();
    }

    /**
     * Disables all of the fields of the #{@link ProfileInfoViewHolder} rows and the photo upload
     * click of the header, then refreshes the rows.
     */
    public void disableUserInteraction() {
        fieldsDisabled = true;
        notifyDataSetChanged();
    }

    /**
     * Lets the #{@link ProfileInfoViewHolder} rows re-enable all of their fields, then refreshes the rows.
     */
    public void enableUserInteraction() {
        fieldsDisabled = false;
        notifyDataSetChanged();
    }

    /**
     * Callbacks the hosting screen implements: one for the header photo tap and one for each
     * picker row, each started from onItemClick.
     */
    public interface ProfileAdapterListener {

        /**
         * Only reachable while fields are enabled, since getView otherwise passes a null click
         * handler.
         */
        void onClickUploadPhoto();

        void startGenderFilter();

        void startAgeFilter();

        void startMemberTypeFilter();

        void startSpecialtiesFilter();

        void startServicesMemberFilter();

        void startServicesFilter();

        void startMosFilter();

        void startVeteranFilter();

        void startComponentFilter();

        void startAcademyFilter();

        void startGraduatingClassFilter();

        void startROTCProgramFilter();
    }

    /**
     * Holds one info row; bind picks the icon, the label and which value view shows from the row's
     * position.
     */
    public static class ProfileInfoViewHolder extends RecyclerView.ViewHolder {

        /**
         * List positions of the info rows. They must avoid 0, 1, 5 and 9 so getItemViewType treats
         * them as info rows, and onItemClick switches on the same values.
         */
        static final int ROW_POSITION_GENDER = 2;
        static final int ROW_POSITION_AGE = 3;
        static final int ROW_POSITION_ZIP = 4;
        static final int ROW_POSITION_MEMBER = 6;
        static final int ROW_POSITION_SPECIALTIES = 7;
        static final int ROW_POSITION_BACKGROUND = 8;
        static final int ROW_POSITION_BRANCH_OF_SERVICE = 10;
        static final int ROW_POSITION_MONTHS_OF_SERVICE = 11;
        static final int ROW_POSITION_CAMPAIGNS = 12;
        static final int ROW_POSITION_COMPONENT = 13;
        static final int ROW_POSITION_ACADEMY = 14;
        static final int ROW_POSITION_GRADUATING_CLASS = 15;
        static final int ROW_POSITION_ROTC_PROGRAM = 16;

        @BindView(R.id.personalInfoIcon)
        ImageView personalInfoIcon;

        @BindView(R.id.personalInfoLabelTextView)
        TextView personalInfoLabel;

        @BindView(R.id.personalInfoEditText)
        EditText personalInfoEditText;

        @BindView(R.id.rightArrowImageView)
        ImageView rightArrowImageView;

        @BindView(R.id.personalInfoValueTextView)
        TextView personalInfoValueTextView;

        /**
         * The adapter, which receives zip code edits.
         */
        ProfileInfoChangeListener listener;

        public ProfileInfoViewHolder(View itemView, ProfileInfoChangeListener listener) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            this.listener = listener;
        }

        /**
         * Gender and age show a value from user, the zip row shows an editable field, and the
         * remaining rows show the arrow for a picker opened from onItemClick. Positions without a
         * case leave the row as inflated.
         */
        public void bind(User user, int position) {

            switch (position) {
                case ROW_POSITION_GENDER:
                    personalInfoIcon.setImageDrawable(itemView.getContext().getDrawable(R.drawable.gender_icon));
                    personalInfoLabel.setText(R.string.title_gender);
                    personalInfoValueTextView.setText(user.getGender());
                    personalInfoEditText.setVisibility(View.GONE);
                    personalInfoValueTextView.setVisibility(View.VISIBLE);

                    break;

                case ROW_POSITION_AGE:
                    personalInfoIcon.setImageDrawable(itemView.getContext().getDrawable(R.drawable.age_icon));
                    personalInfoLabel.setText(R.string.title_age);

                    if (user.getDateOfBirth() != null && !user.getDateOfBirth().isEmpty()) {
                        // The empty-string concatenation turns getAge's result into a String so
                        // setText takes it as text. A null or empty date of birth shows an empty
                        // value and getAge is not called.
                        personalInfoValueTextView.setText("" + Util.getAge(user));
                    } else personalInfoValueTextView.setText("");

                    personalInfoValueTextView.setVisibility(View.VISIBLE);
                    personalInfoEditText.setVisibility(View.GONE);

                    break;

                case ROW_POSITION_ZIP:
                    personalInfoIcon.setImageDrawable(itemView.getContext().getDrawable(R.drawable.zip));
                    personalInfoLabel.setText(R.string.title_zip_code);
                    // The text is set before the watcher is added, so loading the stored zip code
                    // is not reported back as an edit.
                    personalInfoEditText.setText(user.getZipCode());
                    setEditTextChangeListener();
                    break;

                case ROW_POSITION_MEMBER:
                    personalInfoIcon.setImageDrawable(itemView.getContext().getDrawable(R.drawable.services_member_icon));
                    personalInfoLabel.setText(R.string.profile_category_member_type);
                    showMoreArrow();
                    break;

                case ROW_POSITION_SPECIALTIES:
                    personalInfoIcon.setImageDrawable(itemView.getContext().getDrawable(R.drawable.specialities_icon));
                    personalInfoLabel.setText(R.string.profile_category_specialties);
                    showMoreArrow();
                    break;

                case ROW_POSITION_BACKGROUND:
                    personalInfoIcon.setImageDrawable(itemView.getContext().getDrawable(R.drawable.services_member_icon));
                    personalInfoLabel.setText(R.string.profile_category_service_member_background);
                    showMoreArrow();
                    break;

                case ROW_POSITION_BRANCH_OF_SERVICE:
                    personalInfoIcon.setImageDrawable(itemView.getContext().getDrawable(R.drawable.services_member_icon));
                    personalInfoLabel.setText(R.string.profile_category_service);
                    showMoreArrow();
                    break;

                case ROW_POSITION_MONTHS_OF_SERVICE:
                    personalInfoIcon.setImageDrawable(itemView.getContext().getDrawable(R.drawable.mos_icon));
                    personalInfoLabel.setText(R.string.profile_category_method_of_service);
                    showMoreArrow();
                    break;

                case ROW_POSITION_CAMPAIGNS:
                    personalInfoIcon.setImageDrawable(itemView.getContext().getDrawable(R.drawable.veteran_icon));
                    personalInfoLabel.setText(R.string.profile_category_veteran_campaigns);
                    showMoreArrow();
                    break;

                case ROW_POSITION_COMPONENT:
                    personalInfoIcon.setImageDrawable(itemView.getContext().getDrawable(R.drawable.component));
                    personalInfoLabel.setText(R.string.profile_category_component);
                    showMoreArrow();
                    break;

                case ROW_POSITION_ACADEMY:
                    personalInfoIcon.setImageDrawable(itemView.getContext().getDrawable(R.drawable.city_icon));
                    personalInfoLabel.setText(R.string.profile_category_academy);
                    showMoreArrow();
                    break;

                case ROW_POSITION_GRADUATING_CLASS:
                    personalInfoIcon.setImageDrawable(itemView.getContext().getDrawable(R.drawable.services_member_icon));
                    personalInfoLabel.setText(R.string.profile_category_graduating_class);
                    showMoreArrow();
                    break;

                case ROW_POSITION_ROTC_PROGRAM:
                    personalInfoIcon.setImageDrawable(itemView.getContext().getDrawable(R.drawable.state_icon));
                    personalInfoLabel.setText(R.string.profile_category_rotc_program);
                    showMoreArrow();
                    break;
            }
        }

        /**
         * Layout for picker rows: the edit text is hidden and the arrow and value text are shown.
         */
        private void showMoreArrow() {
            personalInfoEditText.setVisibility(View.GONE);
            rightArrowImageView.setVisibility(View.VISIBLE);
            personalInfoValueTextView.setVisibility(View.VISIBLE);
        }

        /**
         * INVISIBLE rather than GONE keeps the arrow's space, so the row layout does not shift.
         */
        private void disableUserInteraction() {
            personalInfoEditText.setEnabled(false);
            rightArrowImageView.setVisibility(View.INVISIBLE);
        }

        /**
         * Adds a TextWatcher to the edit text so that every change typed by the user is passed on to
         * the listener as the new zip code.
         */
        public void setEditTextChangeListener() {

            // getView creates a new view per call, so each zip edit text gets this watcher once.
            personalInfoEditText.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Nothing is sent when there is no listener. Otherwise the full current text
                    // is passed, not just the changed range.
                    if (listener != null && s != null) listener.onNewZipCode(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        /**
         * Null while the adapter has fields disabled, in which case onSelectImageClick does
         * nothing.
         */
        View.OnClickListener profileImageButtonClickListener;

        @BindView(R.id.profileImageButton)
        protected CircleImageView profileImageButton;

        @BindView(R.id.nameEditText)
        protected EditText nameEt;

        @BindView(R.id.handleEditText)
        protected EditText handleEt;

        @BindView(R.id.uploadPhotoTextView)
        protected TextView uploadText;

        ProfileInfoChangeListener listener;


        public HeaderViewHolder(View itemView, ProfileInfoChangeListener listener, View.OnClickListener profileImageButtonClickListener) {
            super(itemView);
            this.profileImageButtonClickListener = profileImageButtonClickListener;
            this.listener = listener;
            ButterKnife.bind(this, itemView);
        }

        public void bind(User user, Bitmap localUserProfilePic) {

            // ButterKnife.bind in the constructor has already attached the text watchers, so these
            // setText calls pass the loaded values back to the listener, which stores the same
            // values in user.
            nameEt.setText(user.getName());
            handleEt.setText(user.getUserName());

            // A local bitmap takes priority over the stored URL.
            if (localUserProfilePic != null) {

                // Clearing cancels any Glide request on this view, so a slower URL load cannot
                // later replace the local bitmap.
                Glide.with(itemView.getContext()).clear(profileImageButton);

                profileImageButton.setImageBitmap(localUserProfilePic);
                uploadText.setVisibility(View.GONE);

            } else if (user.getProfilePic() != null && !user.getProfilePic().equals("")) {
                // Caches both source and decoded images on disk, shows the upload placeholder
                // while loading and skips the transition animation.
                RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.profile_upload_img)
                        .dontAnimate();

                Glide.with(itemView.getContext())
                        .load(user.getProfilePic())
                        .apply(options)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // Returning false lets Glide handle the failure itself, and the
                                // upload text is left as it was.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // The upload prompt is hidden only once an image has actually
                                // loaded. Returning false still lets Glide set the drawable into
                                // the view.
                                uploadText.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .into(profileImageButton);

            }

        }

        @OnTextChanged(R.id.handleEditText)
        protected void onUsernameChanged(CharSequence s, int start, int before, int count) {
            if (listener != null && s != null) listener.onNewUsername(s.toString());
        }

        @OnTextChanged(R.id.nameEditText)
        protected void onNameChanged(CharSequence s, int start, int before, int count) {
            if (listener != null && s != null) listener.onNewName(s.toString());
        }

        @OnClick(R.id.profileImageButton)
        protected void onSelectImageClick() {
            // The view passed on is the photo button itself.
            if (profileImageButtonClickListener != null)
                profileImageButtonClickListener.onClick(profileImageButton);
        }
    }

    /**
     * Holds a section title row, whose text depends only on its position.
     */
    public static class SectionHeaderViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.profileSectionHeaderTextView)
        TextView sectionHeaderTextView;

        public SectionHeaderViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * Positions other than 1, 5 and 9 leave the text as inflated, and getItemViewType only
         * routes those three here.
         */
        public void bind(int position) {

            switch (position) {

                case 1:     // Personal info
                    sectionHeaderTextView.setText(R.string.personal_info);
                    break;

                case 5:     // Career Info
                    sectionHeaderTextView.setText(R.string.career_info);
                    break;

                case 9:     // Military Info
                    sectionHeaderTextView.setText(R.string.military_info);
                    break;
            }
        }
    }
}
