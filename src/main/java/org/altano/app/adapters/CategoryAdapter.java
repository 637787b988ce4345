/*
 * Shows Category items as rows with a title, a Glide-loaded image and the number of activities in
 * each category, and passes taps and long presses on a row to a ClickListener. Each ViewHolder is
 * stored as the tag of its row view, once on creation and again on binding. The adapter's own
 * onClick and onLongClick read that tag back to find the row's current position. Categories with
 * no activities are drawn dimmed, with a fixed description and no count. The adapter keeps the
 * caller's list itself, so changes to it need the matching notify calls.
 */
package org.altano.app.adapters;

import android.content.Context;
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
import org.altano.app.models.Category;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {

    // Define the click listener interface
    public interface ClickListener {
        /**
         * Only the position is passed, so the receiver looks the category up in its own copy of
         * the list.
         */
        void onItemClicked(int position);

        void onItemLongClicked(int position);
    }

    private final List<Category> categoryList;
    private final Context mContext;
    private final ClickListener itemClickListener;

    // Constructor
    public CategoryAdapter(List<Category> listOfLists, Context context, ClickListener itemClickListener) {
        this.categoryList = listOfLists;
        this.mContext = context;
        this.itemClickListener = itemClickListener;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View rowItemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.activities_row_item, parent, false);

        CategoryAdapter.ViewHolder listRowHolder = new CategoryAdapter.ViewHolder(rowItemView);
        rowItemView.setTag(listRowHolder);

        listRowHolder.mainItemView.setOnClickListener(this);
        listRowHolder.mainItemView.setOnLongClickListener(this);
        return listRowHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Category category = categoryList.get(position);

        holder.tvTitle.setText(category.getTitle());

        //set list count
        int listCount = category.getActivitiesList().size();

        // Populate ImageView programmatically
        try {
            // Both the source and the resized image are cached on disk, and the placeholder shows
            // until the load finishes.
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.activities_background);
            Glide.with(mContext).load(category.getImageLink()).apply(options).into(holder.ivImage);

        } catch (Exception e) {
            // Only failures raised while the request is built land here, and the row still gets
            // its count and state below.
            Log.e("Error", e.toString());
        }

        // Example: a category with three activities shows "3" at full opacity with no description.
        // A category with none shows the category_description text at half opacity, and its count
        // is hidden.
        if (listCount != 0) {
            holder.tvCount.setText(Integer.toString(listCount));
            // A recycled row may have shown an empty category, so its state is set back.
            holder.tvDescription.setText(null);
            holder.ivImage.setAlpha(1f);
            holder.tvCount.setVisibility(View.VISIBLE);
        } else {
            holder.tvDescription.setText(R.string.category_description);
            holder.ivImage.setAlpha(0.5f);
            holder.tvCount.setVisibility(View.GONE);
        }
        holder.mainItemView.setTag(holder);
    }

    @Override
    public void onClick(View v) {
        ViewHolder holder = (ViewHolder) v.getTag();
        // getAdapterPosition accounts for list changes made since this row was bound. It is
        // NO_POSITION while the list is changing and not yet laid out, and the tap is ignored.
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;
        if (holder.mainItemView == v) {
            itemClickListener.onItemClicked(position);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        ViewHolder holder = (ViewHolder) v.getTag();
        int position = holder.getAdapterPosition();
        if (holder.mainItemView == v) {
            itemClickListener.onItemLongClicked(position);
        }

        // Returning false does not consume the long press, so the row's click also runs when the
        // finger lifts, and onItemClicked follows onItemLongClicked.
        return false;
    }

    @Override
    public int getItemCount() {
        return categoryList.size();
    }

    //inner class

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Row root; it carries the holder tag and both listeners.
         */
        public final View mainItemView;
        public final TextView tvTitle;
        public final TextView tvDescription;
        public final ImageView ivImage;
        public final TextView tvCount;

        public ViewHolder(View itemView) {
            super(itemView);
            mainItemView = itemView;
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvDescription = itemView.findViewById(R.id.tv_description);
            ivImage = itemView.findViewById(R.id.iv_background);
            tvCount = itemView.findViewById(R.id.tv_listCount);
        }
    }
}
