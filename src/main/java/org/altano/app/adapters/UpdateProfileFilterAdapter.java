/*
 * Shows a single-choice list of strings with a check image on the selected row, starting from a
 * value given to the constructor. The constructor finds that value's index and reports it to the
 * ClickListener straight away. A tap reports the new position, records the new index and text, and
 * rebinds every row. A row shows the check if it is at the selected index or if its text matches
 * the selected value ignoring case.
 */
package org.altano.app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.altano.app.R;

public class UpdateProfileFilterAdapter extends RecyclerView.Adapter<UpdateProfileFilterAdapter.RowHolder>implements View.OnClickListener {
    private int selectedPosition=RecyclerView.NO_POSITION;
    private String mSelectedValue;
    private final ClickListener itemClickListener;
    private final List<String> dataItems;
    public View layout;

    public UpdateProfileFilterAdapter(final Context context,final String title,final List<String> items, final String mSelectedValue,final ClickListener itemClickListener) {

        this.dataItems=items;
        this.itemClickListener=itemClickListener;
        this.mSelectedValue = mSelectedValue;

        // contains and indexOf use case-sensitive equals and find the first match. For example,
        // items [A, B, C] with the value "B" give selectedPosition 1.
        List<String> mValueList = new ArrayList<>();
        mValueList.addAll(items);

        if (mValueList.contains(mSelectedValue)){
            selectedPosition = mValueList.indexOf(mSelectedValue);
            // The listener is called during construction, before any row exists, so it must
            // already be able to handle a selection.
            this.itemClickListener.onItemClicked(selectedPosition);
        }
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v= LayoutInflater.from(parent.getContext()).inflate(R.layout.services_row_item_1, parent,false);
        RowHolder mRowHolder=new RowHolder(v);
        v.setTag(mRowHolder);
        return mRowHolder;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        final String data=dataItems.get(position);

        holder.tvName.setText(data);
        holder.checkBox.setTag(position);
        holder.layout.setOnClickListener(this);
        holder.layout.setTag(holder);

        // The two tests differ in case handling. With the value "army" and the item "Army", the
        // constructor sets no index, but this check still marks "Army". Every item that equals the
        // value, ignoring case, gets a check.
        if(selectedPosition == position || (mSelectedValue != null && mSelectedValue.equalsIgnoreCase(data))) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(final View view){
        final RowHolder holder=(RowHolder)view.getTag();
        int position = holder.getAdapterPosition();
        // A tap before the list is laid out again after notifyDataSetChanged gets NO_POSITION and
        // is ignored.
        if (position == RecyclerView.NO_POSITION) return;

        if(view==holder.layout) {
            // The check is shown at once, and the full rebind below then hides it on every other
            // row.
            holder.checkBox.setVisibility(View.VISIBLE);
            // The listener is called before selectedPosition and mSelectedValue change, so at that
            // moment they still hold the previous choice.
            itemClickListener.onItemClicked(position);
            selectedPosition = position;
            // The text is updated along with the index. Otherwise the old value would keep its
            // check through the case-insensitive match in onBindViewHolder.
            mSelectedValue = dataItems.get(position);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return dataItems.size();
    }

    public interface ClickListener {
        void onItemClicked(int position);
        void onItemLongClicked(int position);
    }

    public class RowHolder extends RecyclerView.ViewHolder
    {
        public final View layout;
        public final TextView tvName;
        public final ImageView checkBox;

        public RowHolder(View view) {
            super(view);
            layout=view;
            tvName= itemView.findViewById(R.id.services_name);
            checkBox = itemView.findViewById(R.id.checkImg);
        }
    }

}
