/*
 * Shows a single-choice list of filter values, such as service, gender or age, with a check image
 * on the one chosen row. The list type given to the constructor selects a pair of preference keys:
 * a string key for the chosen text and an integer key for its row index. Each bind reloads the
 * index from preferences when the string is non-empty. Each tap saves both keys and then rebinds
 * every row, so the stored index and the visible check stay in step. The tap handler and the bind
 * code must use the same list-type-to-key mapping.
 */
package org.altano.app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.altano.app.R;
import org.altano.app.utils.Utilities;

public class ServicesAdapter extends RecyclerView.Adapter<ServicesAdapter.ViewHolder> {

    private final List<String> servicesList;
    /**
     * Compared ignoring case. "ROLE" and "Distance" are fixed literals, while the other types come
     * from string resources and so follow the current locale.
     */
    private final String mListType;
    /**
     * One value is shared by the whole adapter, and NO_POSITION means no row is checked.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    /**
     * Both the list and the list type are held as given. The list type must be non-null, because
     * every bind and every tap calls equalsIgnoreCase on it.
     */
    public ServicesAdapter(List<String> services, String listType) {
        this.servicesList = services;
        this.mListType = listType;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.services_row_item,
            parent, false);
        ViewHolder mViewHolder = new ViewHolder(v);
        v.setTag(mViewHolder);
        return mViewHolder;
    }

    @SuppressLint("SetTextI18n, ResourceAsColor")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final String data = servicesList.get(position);
        final Context context = holder.itemView.getContext();
        final Utilities utilities = Utilities.getInstance(context);

        holder.tvName.setText(data);
        // The tags hold the bind-time position, and the tap listener below also captures that
        // position.
        holder.checkBox.setTag(position);
        holder.cardView.setTag(position);
        holder.mainItemView.setTag(holder);

        // This is a separate if and not part of the chain below, so a "ROLE" list also goes
        // through that chain, where it matches nothing and changes nothing.
        if (mListType.equalsIgnoreCase("ROLE")){
            // For each list type, an empty stored filter string leaves selectedPosition as it is.
            // A non-empty one replaces it with the stored index. For example, if filterGender is
            // "Male" and selectedGender is 1, row 1 is checked after every bind.
            if(!utilities.getStringPreferences("filterUserType").equals("")) {
                selectedPosition = utilities.getIntegerPreferences("selectedUserType");
            }
        }
        if (mListType.equalsIgnoreCase(context.getString(R.string.profile_category_member_type))){
            if(!utilities.getStringPreferences("filterMemberType").equals("")) {
                selectedPosition = utilities.getIntegerPreferences("selectedMemberType");
            }
        }else if (mListType.equalsIgnoreCase(context.getString(R.string.profile_category_service))){
            if(!utilities.getStringPreferences("filterService").equals("")) {
                selectedPosition = utilities.getIntegerPreferences("selectedService");
            }
        }else if (mListType.equalsIgnoreCase(context.getString(R.string.profile_category_veteran_campaigns))){
            if(!utilities.getStringPreferences("filterVeteran").equals("")) {
                selectedPosition = utilities.getIntegerPreferences("selectedVeteran");
            }
        }else if (mListType.equalsIgnoreCase(context.getString(R.string.profile_category_component))){
            if(!utilities.getStringPreferences("filterComponent").equals("")) {
                selectedPosition = utilities.getIntegerPreferences("selectedComponent");
            }
        }else if (mListType.equalsIgnoreCase(context.getString(R.string.profile_category_mos))){
            if(!utilities.getStringPreferences("filterMos").equals("")) {
                selectedPosition = utilities.getIntegerPreferences("selectedMos");
            }
        }else if (mListType.equalsIgnoreCase("Distance")){
            if(!utilities.getStringPreferences("filterDistance").equals("")) {
                selectedPosition = utilities.getIntegerPreferences("selectedDistance");
            }
        }else if (mListType.equalsIgnoreCase(context.getString(R.string.profile_category_gender))){
            if(!utilities.getStringPreferences("filterGender").equals("")) {
                selectedPosition = utilities.getIntegerPreferences("selectedGender");
            }
        }else if (mListType.equalsIgnoreCase(context.getString(R.string.profile_category_age))){
            if(!utilities.getStringPreferences("filterAge").equals("")) {
                selectedPosition = utilities.getIntegerPreferences("selectedAge");
            }
        }else if (mListType.equalsIgnoreCase(context.getString(R.string.profile_category_academy))){
            if(!utilities.getStringPreferences("filterAcademy").equals("")) {
                selectedPosition = utilities.getIntegerPreferences("selectedAcademy");
            }
        }else if (mListType.equalsIgnoreCase(context.getString(R.string.profile_category_graduating_class))){
            if(!utilities.getStringPreferences("filterGraduatingClass").equals("")) {
                selectedPosition = utilities.getIntegerPreferences("selectedGraduatingClass");
            }
        }else if (mListType.equalsIgnoreCase(context.getString(R.string.profile_category_rotc_program))){
            if(!utilities.getStringPreferences("filterROTCProgram").equals("")) {
                selectedPosition = utilities.getIntegerPreferences("selectedROTCProgram");
            }
        }

        // Only the row whose bind position equals the shared selectedPosition shows the check, and
        // all other rows hide it. So a rebind is enough to move the check.
        holder.checkBox.setVisibility(position == (selectedPosition) ? View.VISIBLE : View.GONE);
        // A new listener is made on every bind, so a recycled row's card always acts for its
        // current position and text.
        holder.cardView.setOnClickListener(onStateChangedListener(holder.checkBox, position, data));
    }

    @SuppressLint("CommitPrefEdits")
    private View.OnClickListener onStateChangedListener(final ImageView checkBox, final int position,final String mData) {
        return view -> {
            // A disabled check image sets the in-memory selection to NO_POSITION and leaves the
            // stored preferences as they are.
            if (checkBox.isEnabled()) {
                // The in-memory index changes at once. The key pair below is chosen with the same
                // list-type tests as onBindViewHolder.
                selectedPosition = position;

                Context context = checkBox.getContext();
                final Utilities utilities = Utilities.getInstance(context);
                // The text and its index are saved together. The non-empty string is what makes
                // onBindViewHolder read the index back, so saving only the index would have no
                // visible effect.
                if (mListType.equalsIgnoreCase("ROLE")){
                    utilities.saveStringPreferences("filterUserType", mData);
                    utilities.saveIntegerPreferences("selectedUserType",position);
                }
                else if (mListType.equalsIgnoreCase(context.getString(R.string.profile_category_member_type))){
                    utilities.saveStringPreferences("filterMemberType", mData);
                    utilities.saveIntegerPreferences("selectedMemberType",position);
                }
                else if (mListType.equalsIgnoreCase(context.getString(R.string.profile_category_service))){
                    utilities.saveStringPreferences("filterService", mData);
                    utilities.saveIntegerPreferences("selectedService",position);
                }
                else if (mListType.equalsIgnoreCase(context.getString(R.string.profile_category_veteran_campaigns))){
                    utilities.saveStringPreferences("filterVeteran", mData);
                    utilities.saveIntegerPreferences("selectedVeteran",position);
                }
                else if (mListType.equalsIgnoreCase(context.getString(R.string.profile_category_component))){
                    utilities.saveStringPreferences("filterComponent", mData);
                    utilities.saveIntegerPreferences("selectedComponent",position);
                }
                else if (mListType.equalsIgnoreCase(context.getString(R.string.profile_category_mos))){
                    utilities.saveStringPreferences("filterMos", mData);
                    utilities.saveIntegerPreferences("selectedMos",position);
                }
                else if (mListType.equalsIgnoreCase("Distance")){
                    utilities.saveStringPreferences("filterDistance", mData);
                    utilities.saveIntegerPreferences("selectedDistance",position);
                }
                else if (mListType.equalsIgnoreCase(context.getString(R.string.profile_category_gender))){
                    utilities.saveStringPreferences("filterGender", mData);
                    utilities.saveIntegerPreferences("selectedGender",position);
                }
                else if (mListType.equalsIgnoreCase(context.getString(R.string.profile_category_age))){
                    utilities.saveStringPreferences("filterAge", mData);
                    utilities.saveIntegerPreferences("selectedAge",position);
                }
                else if (mListType.equalsIgnoreCase(context.getString(R.string.profile_category_academy))){
                    utilities.saveStringPreferences("filterAcademy", mData);
                    utilities.saveIntegerPreferences("selectedAcademy",position);
                }
                else if (mListType.equalsIgnoreCase(context.getString(R.string.profile_category_graduating_class))){
                    utilities.saveStringPreferences("filterGraduatingClass", mData);
                    utilities.saveIntegerPreferences("selectedGraduatingClass",position);
                }
                else if (mListType.equalsIgnoreCase(context.getString(R.string.profile_category_rotc_program))){
                    utilities.saveStringPreferences("filterROTCProgram", mData);
                    utilities.saveIntegerPreferences("selectedROTCProgram",position);
                }
            } else {
                selectedPosition = RecyclerView.NO_POSITION;
            }
            // Rebinds every row so the old check is hidden and the new one shown. The rebind reads
            // the index just saved back into selectedPosition.
            ServicesAdapter.this.notifyDataSetChanged();
        };
    }

    @Override
    public int getItemCount() {
        return servicesList.size();
    }

    public  class ViewHolder extends RecyclerView.ViewHolder {
        public final View mainItemView;
        public final TextView tvName;
        public final ImageView checkBox;
        public final LinearLayout cardView;

        public ViewHolder(View view) {
            super(view);
            mainItemView = view;
            tvName = itemView.findViewById(R.id.services_name);
            checkBox = itemView.findViewById(R.id.checkImg);
            cardView = itemView.findViewById(R.id.card_view);
        }
    }

}
