/*
 * Shows a list of Activities items as rows, each with a title, a plain-text description and a
 * background image loaded by Glide, and passes taps and long presses to a ClickListener given at
 * construction. onCreateViewHolder inflates each row, stores its ViewHolder as the row view's tag
 * and registers the adapter itself as the row's click and long-click listener. onBindViewHolder
 * fills the row and sets the tag again. The shared onClick and onLongClick handlers read that tag
 * back to find the holder and its current position, so the tag must hold the holder before any tap
 * arrives. The adapter keeps the caller's list rather than a copy, so the caller's changes to it
 * need the matching notify calls.
 */
package org.altano.app.adapters;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import org.altano.app.R;
import org.altano.app.models.Activities;

public class ActivitiesAdapter extends RecyclerView.Adapter<ActivitiesAdapter.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {

    // Define the click listener interface
    public interface ClickListener {
        /**
         * Receives the current adapter position of the tapped row and that item's getImageLink
         * value.
         */
        void onItemClicked(int position, String link);

        /**
         * Receives only the adapter position of the long-pressed row.
         */
        void onItemLongClicked(int position);
    }

    private final List<Activities> activitiesList;
    private final Context mContext;
    private final ClickListener itemClickListener;

    // Constructor
    public ActivitiesAdapter(List<Activities> activitiesList, Context context, ClickListener itemClickListener) {
        this.activitiesList = activitiesList;
        this.mContext = context;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activities_row_item_1, parent, false);

        ViewHolder listRowHolder = new ViewHolder(view);
        view.setTag(listRowHolder);

        listRowHolder.mainItemView.setOnClickListener(this);
        listRowHolder.mainItemView.setOnLongClickListener(this);
        return listRowHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Activities mActivities = activitiesList.get(position);
        holder.tvTitle.setText(mActivities.getTitle());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // fromHtml parses the description's HTML and toString drops the styling, leaving plain
            // text. The two-argument form exists from API 24 (N), so older devices take the
            // one-argument form below.
            holder.tvDescription.setText(Html.fromHtml(mActivities.getDescription(), Html.FROM_HTML_MODE_LEGACY).toString());
        } else {
            holder.tvDescription.setText(Html.fromHtml(mActivities.getDescription()).toString());
        }

        // Only errors thrown while the request is being set up reach this catch; a failed download
        // happens later inside Glide and is not caught here.
        try {
            // ALL caches both the downloaded source and the resized result on disk. The
            // placeholder shows until the image arrives, and dontAnimate turns off the fade-in.
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.activities_background).dontAnimate();
            Glide.with(mContext).load(mActivities.getImage()).apply(options).into(holder.ivImage);
        } catch (Exception e) {
            Log.d(toString(), e.getMessage());
        }

        holder.mainItemView.setTag(holder);
    }

    @Override
    public void onClick(View v) {
        ViewHolder holder = (ViewHolder) v.getTag();
        // getAdapterPosition reflects list changes made since the row was bound, unlike the
        // position given to onBindViewHolder. A tap before the changed list is laid out gets
        // NO_POSITION and is ignored.
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;
        Activities activities = activitiesList.get(position);
        if (holder.mainItemView == v) {
            itemClickListener.onItemClicked(position, activities.getImageLink());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        ViewHolder holder = (ViewHolder) v.getTag();
        int position = holder.getAdapterPosition();
        if (holder.mainItemView == v) {
            itemClickListener.onItemLongClicked(position);
        }
        // Returning false leaves the long press unconsumed, so when the finger lifts the row's
        // click also runs and onItemClicked follows onItemLongClicked.
        return false;
    }

    @Override
    public int getItemCount() {
        return activitiesList.size();
    }

    //inner class
    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The row's root view, which is both the click target and the view carrying the holder
         * tag.
         */
        public final View mainItemView;
        public final TextView tvTitle;
        public final TextView tvDescription;
        public final ImageView ivImage;

        public ViewHolder(View itemView) {
            super(itemView);
            this.mainItemView = itemView;
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvDescription = itemView.findViewById(R.id.tv_description);
            ivImage = itemView.findViewById(R.id.iv_background);
        }
    }
}
