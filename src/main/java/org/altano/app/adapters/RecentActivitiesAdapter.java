/*
 * Shows a list of recent chats, voice calls and video calls, one row each, with a name, an
 * optional date header, an end time and an icon. The icon and the time colour depend on the entry
 * type and on whether it was missed. onBindViewHolder resets every view it changes on each bind,
 * because rows are recycled between entries. Tapping a row hands its MessageHistory to the
 * ChatClickListener given to the constructor, and only entries that carry one respond to taps.
 */
package org.altano.app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.altano.app.R;
import org.altano.app.models.MessageHistory;
import org.altano.app.models.RecentActivitiesList;

public class RecentActivitiesAdapter extends RecyclerView.Adapter<RecentActivitiesAdapter.ViewHolder> {

    /**
     * Held by reference and indexed by adapter position. getItemCount reads its size on each call,
     * so callers that change the list must notify the adapter.
     */
    private final List<RecentActivitiesList> mList;
    private ChatClickListener chatClickListener;

    public RecentActivitiesAdapter(List<RecentActivitiesList> mList, ChatClickListener chatClickListener) {
        this.mList = mList;
        this.chatClickListener = chatClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_activites_detail_row,
                parent, false);
        ViewHolder mViewHolder = new ViewHolder(v);
        v.setTag(mViewHolder);
        return mViewHolder;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {

        Context context = holder.itemView.getContext();
        // The entry supplies every value shown below, and a missed flag of true picks the red
        // variants in the switch.
        final RecentActivitiesList mRecentActivitiesList = mList.get(position);

        String name = mRecentActivitiesList.getName();
        String type = mRecentActivitiesList.getType();
        boolean status = mRecentActivitiesList.isMissed();

        String dateHeader = mRecentActivitiesList.getDateHeader();
        String time = mRecentActivitiesList.getCallEndTime();

        holder.tvName.setText(name);
        // An empty header hides the date label, so the row shows no date. A null header would
        // throw here, so entries must use "" to mean no header.
        if (dateHeader.equals("")) {
            holder.tvDate.setVisibility(View.GONE);
        } else {
            holder.tvDate.setVisibility(View.VISIBLE);
            holder.tvDate.setText(dateHeader);
        }
        holder.tvTime.setText(time);

        // Known types are "chat", "voice" and "video", and any other value falls back to the chat
        // icon with gray time text. Only "chat" tints the icon itself. Voice and video switch to a
        // separate missed drawable instead, so the tint a recycled chat row set is cleared first.
        holder.ivIcon.clearColorFilter();
        // A switch on a String throws NullPointerException when type is null, so every entry needs
        // a non-null type.
        switch (type) {
            case "chat":
                holder.ivIcon.setImageResource(R.drawable.connect);
                // For example, a missed chat gets the connect icon tinted red and red time text,
                // while a chat that was not missed gets both in gray.
                if (status) {
                    holder.ivIcon.setColorFilter(ContextCompat.getColor(context, R.color.oz_red), PorterDuff.Mode.SRC_IN);
                    holder.tvTime.setTextColor(ContextCompat.getColor(context,R.color.oz_red));
                } else {
                    holder.ivIcon.setColorFilter(ContextCompat.getColor(context, R.color.oz_gray), PorterDuff.Mode.SRC_IN);
                    holder.tvTime.setTextColor(ContextCompat.getColor(context,R.color.oz_gray));
                }
                break;

            case "voice":
                if (status) {
                    holder.ivIcon.setImageResource(R.drawable.missed_call);
                    holder.tvTime.setTextColor(ContextCompat.getColor(context,R.color.oz_red));
                } else {
                    holder.ivIcon.setImageResource(R.drawable.call);
                    holder.tvTime.setTextColor(ContextCompat.getColor(context,R.color.oz_gray));
                }
                break;

            case "video":
                if (status) {
                    holder.ivIcon.setImageResource(R.drawable.missed_video_call);
                    holder.tvTime.setTextColor(ContextCompat.getColor(context,R.color.oz_red));
                } else {
                    holder.ivIcon.setImageResource(R.drawable.video_call);
                    holder.tvTime.setTextColor(ContextCompat.getColor(context,R.color.oz_gray));
                }
                break;

            default:
                holder.ivIcon.setImageResource(R.drawable.connect);
                holder.tvTime.setTextColor(ContextCompat.getColor(context,R.color.oz_gray));
        }

        holder.mainItemView.setTag(holder);

        // Only entries whose base object is a MessageHistory get a click handler, which passes
        // that object to the listener. Other entries drop the handler a recycled row had.
        if (mRecentActivitiesList.getBaseObject() instanceof MessageHistory) {
            MessageHistory messageHistory = (MessageHistory) mRecentActivitiesList.getBaseObject();
            // The lambda keeps this row's MessageHistory, so the listener receives the object that
            // was bound and not a later list item.
            holder.mainItemView.setOnClickListener(view -> chatClickListener.onChatClicked(messageHistory));
        } else {
            holder.mainItemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public interface ChatClickListener {
        void onChatClicked(MessageHistory itemObject);
    }

    /**
     * Looks the row's child views up once when the holder is created, so binds reuse them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mainItemView;
        public final TextView tvName;
        public final TextView tvTime;
        public final TextView tvDate;
        public final ImageView ivIcon;

        public ViewHolder(View view) {
            super(view);
            mainItemView = view;
            tvName = itemView.findViewById(R.id.tvName);
            tvTime = itemView.findViewById(R.id.tvTime);
            tvDate = itemView.findViewById(R.id.tv_date);
            ivIcon = itemView.findViewById(R.id.ivIcon);
        }
    }
}
