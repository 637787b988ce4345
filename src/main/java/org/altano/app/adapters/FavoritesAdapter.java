/*
 * Shows a list of favorite users as RecyclerView rows: name, profile picture with a colored
 * border, and chat, voice-call and video-call buttons for the kinds of contact the user allows.
 * Binding fills a row from the list entry at its position and tags each clickable view with its
 * holder. The adapter is the single click and long-click listener for every row. On a tap it reads
 * the holder from the view's tag, finds the current position and user, and passes them to the
 * ClickListener given at construction.
 */
package org.altano.app.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.altano.app.R;
import org.altano.app.models.User;

/**
 * One listener instance serves all rows, so each handler works out the row and the tapped control
 * from the view it is given.
 */
public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {

    private final String TAG = FavoritesAdapter.class.getSimpleName();

    /**
     * Read at every bind, click and count, so its contents must match what the RecyclerView was
     * last notified of.
     */
    private final List<User> favoritesList;

    private final ClickListener itemClickListener;

    /**
     * Every callback receives the adapter position of the row at the moment of the tap.
     */
    public interface ClickListener {
        void onItemClicked(int position);

        void onItemLongClicked(int position);

        void onFavoriteChatButtonClick(ImageView ivChat, User user, int pos);

        void onFavoriteVoiceCallButtonClick(ImageView ivVoiceCall, User user, int pos);

        void onFavoriteVideoCallButtonClick(ImageView ivVideoCall, User user, int pos);
    }

    public FavoritesAdapter(List<User> favoritesList, ClickListener itemClickListener) {
        this.favoritesList = favoritesList;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view to itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.favorites_row_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        view.setTag(viewHolder);
        // Listeners are attached once per created holder rather than on every bind, because
        // holders are reused.
        viewHolder.ivChat.setOnClickListener(this);
        viewHolder.ivVoiceCall.setOnClickListener(this);
        viewHolder.ivVideoCall.setOnClickListener(this);
        viewHolder.mainItemView.setOnClickListener(this);
        viewHolder.mainItemView.setOnLongClickListener(this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Context context = holder.itemView.getContext();

        /* Insert current Favorite's data into adapter view holder and do necessary image checks */
        User user = favoritesList.get(position);

        /* Add the favorite's name, profile image and availability buttons */
        if (user.getName() != null && !user.getName().isEmpty())
            holder.tvName.setText(user.getName());
        else
            holder.tvName.setText(user.getUserName());

        // A user counts as an ambassador here only if they can also give support; that choice sets
        // both the border color and the placeholder image.
        boolean isAmbassador = user.isAmbassador() && user.getAmbassador().canGiveSupport();
        holder.ivProfileImage.setBorderColor(ContextCompat.getColor(context, isAmbassador ? R.color.oz_blue : R.color.oz_orange));

        // A failed image request is only logged, so the row still shows its name and buttons.
        try {
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .placeholder(isAmbassador ? R.drawable.ic_profile_missing_ambassador : R.drawable.ic_profile_missing_user)
                    .dontAnimate();
            Glide.with(context)
                    .load(user.getProfilePic())
                    .apply(options)
                    .into(holder.ivProfileImage);
        } catch (Exception ex) {
            Log.e(TAG, "Exception while loading a favorite's profile picture w glide", ex);
        }

        if (user.isAvailableTextChat()) {
            holder.ivChat.setVisibility(View.VISIBLE);
            // onClick recovers the holder from this tag, so a visible button needs it before it
            // can be tapped.
            holder.ivChat.setTag(holder);
        } else {
            // A recycled row may still show the button of the user it showed before.
            holder.ivChat.setVisibility(View.GONE);
        }

        if (user.isAvailableVoiceCall()) {
            holder.ivVoiceCall.setVisibility(View.VISIBLE);
            holder.ivVoiceCall.setTag(holder);
        } else {
            holder.ivVoiceCall.setVisibility(View.GONE);
        }

        if (user.isAvailableVideoCall()) {
            holder.ivVideoCall.setVisibility(View.VISIBLE);
            holder.ivVideoCall.setTag(holder);
        } else {
            holder.ivVideoCall.setVisibility(View.GONE);
        }
        // The same holder object as the tag set when the row was created; it is set again here on
        // every bind.
        holder.mainItemView.setTag(holder);
    }

    @Override
    public void onClick(View v) {
        ViewHolder viewHolder = (ViewHolder) v.getTag();
        // The position is read when the click happens, not captured at bind time, so it reflects
        // moves made since the row was bound. It is NO_POSITION while the row is being removed or
        // the data is changing, and the tap is ignored.
        int mPosition = viewHolder.getAdapterPosition();
        if (mPosition == RecyclerView.NO_POSITION) return;
        User user = favoritesList.get(mPosition);

        // Views are compared by identity, so each tap triggers at most one callback.
        if (viewHolder.mainItemView == v) itemClickListener.onItemClicked(mPosition);
        if (viewHolder.ivChat == v) itemClickListener.onFavoriteChatButtonClick(viewHolder.ivChat, user, mPosition);
        if (viewHolder.ivVoiceCall == v) itemClickListener.onFavoriteVoiceCallButtonClick(viewHolder.ivVoiceCall, user, mPosition);
        if (viewHolder.ivVideoCall == v) itemClickListener.onFavoriteVideoCallButtonClick(viewHolder.ivVideoCall, user, mPosition);
    }

    @Override
    public boolean onLongClick(View v) {
        ViewHolder viewHolder = (ViewHolder) v.getTag();
        int mPosition = viewHolder.getAdapterPosition();

        // Only the row view has a long-click listener, so this check passes for every long press
        // this method receives.
        if (viewHolder.mainItemView == v) itemClickListener.onItemLongClicked(mPosition);
        // Returning false leaves the long press unconsumed, so the row may still deliver a normal
        // click when the finger lifts.
        return false;
    }

    @Override
    public int getItemCount() {
        return favoritesList.size();
    }

    /**
     * Looks up the row's child views once, so binding does not search the layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView tvName;
        public final CircleImageView ivProfileImage;
        public final ImageView ivChat, ivVoiceCall, ivVideoCall;
        public final View mainItemView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.mainItemView = itemView;
            this.tvName = itemView.findViewById(R.id.tvName);
            this.ivProfileImage = itemView.findViewById(R.id.ivProfileImage);
            this.ivChat = itemView.findViewById(R.id.ivChat);
            this.ivVoiceCall = itemView.findViewById(R.id.ivVoiceCall);
            this.ivVideoCall = itemView.findViewById(R.id.ivVideoCall);
        }
    }
}
