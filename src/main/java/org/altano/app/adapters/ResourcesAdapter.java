/*
 * Shows resource cards, each with a title, a plain-text description taken from HTML, and an image
 * that Glide loads. Click and long-click listeners are attached once per row holder, and the
 * adapter itself handles both. It finds the holder through the view tag, reads that holder's
 * current adapter position and passes the position to the ClickListener. The listener receives
 * only the position, not the Resources object.
 */
package org.altano.app.adapters;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import org.altano.app.R;
import org.altano.app.models.Resources;

public class ResourcesAdapter extends RecyclerView.Adapter<ResourcesAdapter.ViewHolder>implements View.OnClickListener,View.OnLongClickListener {

    private final ClickListener  itemClickListener;
    private final List<Resources> resourcesList;
    private final Context mContext;

    public ResourcesAdapter(List<Resources> resources, Context context, ClickListener itemClickListener) {
        this.resourcesList = resources;
        mContext = context;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public ResourcesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.resources_row_item,
                parent, false);
        ViewHolder mViewHolder = new ViewHolder(v);
        v.setTag(mViewHolder);
        // Listeners are set once here and not on every bind. Each handler finds its row through
        // the view tag, so a recycled holder keeps working.
        mViewHolder.mainItemView.setOnClickListener(this);
        mViewHolder.mainItemView.setOnLongClickListener(this);
        return mViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final ResourcesAdapter.ViewHolder holder, int position) {

        Resources resources = resourcesList.get(position);
        holder.tvName.setText(resources.getTitle());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            // On API 24 and later the flags overload is used. toString() drops the styling spans,
            // so the row shows only the text with its tags removed.
            holder.tvDescription.setText( Html.fromHtml(resources.getDescription(),  Html.FROM_HTML_MODE_LEGACY).toString());// for 24 api and more
        }else{
            holder.tvDescription.setText(Html.fromHtml(resources.getDescription()).toString());// or for older api
        }
        // Images are kept in Glide's disk cache in both source and transformed form, and the
        // placeholder rectangle shows until the load finishes.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.rectangle_img);
        // The request is bound to the Context passed to the constructor, so that Context decides
        // how long the load lasts.
        Glide.with(mContext).load(resources.getImage()).apply(options).into(holder.ivImage);

        holder.mainItemView.setTag(holder);
    }

    @Override
    public void onClick(final View view){

        // The tag holds the ViewHolder because both onCreateViewHolder and onBindViewHolder store
        // it on the row view.
        final ViewHolder holder=(ViewHolder)view.getTag();
        final int position = holder.getAdapterPosition();
        // NO_POSITION while the list is changing or the row is being removed: the tap is ignored.
        if (position == RecyclerView.NO_POSITION) return;
        Resources event_details = resourcesList.get(position);

        if(holder.mainItemView == view){

           // Only the position is passed, so the listener has to look the item up in the same list
           // that was given to this adapter.
           itemClickListener.onItemClicked(position);
        }
    }
    @Override
    public boolean onLongClick(final View view){

        final ViewHolder holder=(ViewHolder)view.getTag();
        final int position = holder.getAdapterPosition();

        if(holder.mainItemView == view){
           itemClickListener.onItemLongClicked(position);
        }
        // Returning false reports the long press as unhandled.
        return false;
    }

    @Override
    public int getItemCount() {
        return resourcesList.size();
    }

    public  class ViewHolder extends RecyclerView.ViewHolder {
        public final View mainItemView;
        public final TextView tvName;
        public final TextView tvDescription;
        public final ImageView ivImage;

        public ViewHolder(View view) {
            super(view);

            mainItemView = view;
            tvName = itemView.findViewById(R.id.tv_title);
            tvDescription = itemView.findViewById(R.id.tv_description);
            ivImage = itemView.findViewById(R.id.iv_background);
        }
    }

    public interface ClickListener{
        void onItemClicked(int position);
        void onItemLongClicked(int position);
    }


}
