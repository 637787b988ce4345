/*
 * Lists users waiting in a chat waiting room, with each row showing a display name and how long
 * the user has waited, and reports the user id of a tapped row to a ClickListener. When the list
 * is null or empty, getItemCount still reports one row, and onBindViewHolder turns that row into a
 * "no users" message and hides the name and time views. One ViewHolder type serves both states, so
 * every bind sets all three visibilities. Taps go through the row view's tag, which holds its
 * holder, to find the position and then the user.
 */
package org.altano.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.altano.app.R;
import org.altano.app.models.ChatWaitingRoomUser;
import org.altano.app.utils.Utilities;

public class ChatWaitingRoomAdapter extends RecyclerView.Adapter<ChatWaitingRoomAdapter.ViewHolder> implements View.OnClickListener {

    // Define the click listener interface
    public interface ClickListener {
        /**
         * Receives the tapped user's userId field, not the row position.
         */
        void onChatWaitingRoomUserClicked(int chatUserId);
    }

    private final List<ChatWaitingRoomUser> chatWaitingRoomUserList;
    private final Context mContext;
    private final ClickListener itemClickListener;

    public ChatWaitingRoomAdapter(List<ChatWaitingRoomUser> chatWaitingRoomUserList, Context context, ClickListener itemClickListener) {
        this.chatWaitingRoomUserList = chatWaitingRoomUserList;
        this.mContext = context;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View rowItemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.chat_waiting_room_row_item, parent, false);

        ChatWaitingRoomAdapter.ViewHolder listRowHolder = new ChatWaitingRoomAdapter.ViewHolder(rowItemView);
        rowItemView.setTag(listRowHolder);

        listRowHolder.mainItemView.setOnClickListener(this);
        return listRowHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // if there is no item in the chat waiting room
        if (chatWaitingRoomUserList == null || chatWaitingRoomUserList.size() == 0) {
            holder.noUsersTextView.setVisibility(View.VISIBLE);
            holder.userNameTextView.setVisibility(View.GONE);
            holder.waitingTimeTextView.setVisibility(View.GONE);

        } else {
            ChatWaitingRoomUser chatWaitingRoomUser = chatWaitingRoomUserList.get(position);

            String chatWaitingRoomUserName = "";

            // A missing or empty name falls back to username. Example: name "" with username
            // "guest1" shows "guest1", while a non-empty name is shown unchanged.
            if (chatWaitingRoomUser.name == null || chatWaitingRoomUser.name.length() <= 0) {
                chatWaitingRoomUserName = chatWaitingRoomUser.username;
            } else {
                chatWaitingRoomUserName = chatWaitingRoomUser.name;
            }

            holder.userNameTextView.setText(chatWaitingRoomUserName);

            // The waiting time is computed from createdAtString only at bind time, so it changes
            // only when the row is bound again.
            holder.waitingTimeTextView.setText(Utilities.getHoursAndMinutesSinceUTCString(chatWaitingRoomUser.createdAtString));
            holder.mainItemView.setTag(holder);
            // A holder may earlier have shown the placeholder, so the placeholder text is hidden
            // again and the user views are shown.
            holder.noUsersTextView.setVisibility(View.GONE);
            holder.userNameTextView.setVisibility(View.VISIBLE);
            holder.waitingTimeTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {

        // The placeholder row holds no user, so taps on it are dropped before the tag is read.
        if (chatWaitingRoomUserList == null || chatWaitingRoomUserList.size() == 0) {
            return;
        }

        ViewHolder holder = (ViewHolder) v.getTag();
        int position = holder.getAdapterPosition();
        // NO_POSITION until the changed list is laid out: the tap is ignored.
        if (position == RecyclerView.NO_POSITION) return;
        ChatWaitingRoomUser chatWaitingRoomUser = chatWaitingRoomUserList.get(position);
        if (holder.mainItemView == v) {
            itemClickListener.onChatWaitingRoomUserClicked(chatWaitingRoomUser.userId);
        }
    }

    @Override
    public int getItemCount() {
        // Example: a null or empty list counts as 1 row, and a list of four users counts as 4.
        return chatWaitingRoomUserList == null || chatWaitingRoomUserList.size() == 0 ? 1 : chatWaitingRoomUserList.size();
    }

    //inner class
    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Row root; it carries the holder tag and the click listener.
         */
        public final View mainItemView;
        public final TextView noUsersTextView;
        public final TextView userNameTextView;
        public final TextView waitingTimeTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            mainItemView = itemView;
            noUsersTextView = itemView.findViewById(R.id.no_users_text_view);
            userNameTextView = itemView.findViewById(R.id.user_name_text_view);
            waitingTimeTextView = itemView.findViewById(R.id.waiting_time_text_view);
        }
    }
}
