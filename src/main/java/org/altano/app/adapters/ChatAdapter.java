/*
 * Shows chat messages as three kinds of rows: ordinary bubbles, status rows about forwarding a
 * chat to other ambassadors, and rows carrying the text of an answered forwarding request.
 * getItemViewType sorts each message by comparing its content with fixed marker strings, and
 * onCreateViewHolder inflates the layout and holder for that type. onBindViewHolder casts the
 * holder back by the same number and fills it. The identity passed at construction decides which
 * bubbles sit on the right in the yellow style and which forwarding text a status row shows. The
 * one row kind that can be tapped reports the tap through TextForwardingMessageClickListener.
 */
package org.altano.app.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.altano.app.R;
import org.altano.app.models.ChatMessage;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    public interface TextForwardingMessageClickListener {
        /**
         * Called with no arguments when the user taps the status row that asks to be transferred.
         */
        void onTapToTextForward();
    }

    /**
     * The caller's list, read on every call, so a new message needs a notify call before it
     * appears.
     */
    private List<ChatMessage> chatMessages;
    private LayoutInflater inflater;

    /**
     * Author value that marks a message as the current user's. When it is null or empty, every
     * ordinary bubble is drawn as another participant's.
     */
    private final String myIdentity;
    private final TextForwardingMessageClickListener textForwardingMessageClickListener;

    public ChatAdapter(Context context, List<ChatMessage> messages, String myIdentity, TextForwardingMessageClickListener textForwardingMessageClickListener) {
        this.chatMessages = messages;
        this.myIdentity = myIdentity;
        this.textForwardingMessageClickListener = textForwardingMessageClickListener;
        // The inflater comes from the given context and is reused for every row type.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The two exact-match markers are checked before the answered prefix, so they always get type
     * 1. Null content, or content with no marker, gets type 0. Example: the forwarded marker
     * written in lower case is type 1, while "hi" is type 0.
     */
    @Override
    public int getItemViewType(int position) {
        ChatMessage item = chatMessages.get(position);
        if (isMessageTextForwardingMessage(item)) {
            return 1;
        } else if (isMessageTextForwardingMatchMessage(item)) {
            return 2;
        } else {
            return  0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType returns only 0, 1 or 2, so one case always runs and the holder is never
        // left null.
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case 0: {
                View row1 = inflater.inflate(R.layout.message_item_layout, parent, false);
                viewHolder = new MyViewHolder(row1);
                break;
            }
            case 1: {
                View row2 = inflater.inflate(R.layout.message_text_forwarding_item_layout, parent, false);
                viewHolder = new TextForwardingViewHolder(row2);
                break;
            }
            case 2: {
                View row3 = inflater.inflate(R.layout.message_text_forwarding_matched_item_layout, parent, false);
                viewHolder = new TextForwardingMatchedViewHolder(row3);
                break;
            }
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatMessage chatMessageItem = chatMessages.get(position);
        // The holder's view type is the one getItemViewType gave when it was created, so each cast
        // below matches the layout inflated for it.
        int viewType = holder.getItemViewType();
        switch (viewType) {
            case 0: {
                MyViewHolder vh1 = (MyViewHolder) holder; // Normal chat messages
                // Own messages get the yellow bubble on the right and others the grey bubble on
                // the left. Both branches set the background, gravity and layout params each time
                // because a recycled holder may have been used for the other side.
                if (!TextUtils.isEmpty(myIdentity) && chatMessageItem.getAuthor().equals(myIdentity)) {
                    vh1.rlMessage.setBackgroundResource(R.drawable.chat_bubble_yellow);
                    vh1.parent_layout.setGravity(Gravity.RIGHT);
                    vh1.parent_layout.setHorizontalGravity(Gravity.RIGHT);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.RIGHT;
                    vh1.rlMessage.setLayoutParams(layoutParams);
                    layoutParams.bottomMargin = 15;
                    vh1.tvTimeStamp.setLayoutParams(layoutParams);

                } else {
                    vh1.rlMessage.setBackgroundResource(R.drawable.chat_bubble_grey);
                    vh1.parent_layout.setGravity(Gravity.LEFT);
                    vh1.parent_layout.setHorizontalGravity(Gravity.LEFT);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.LEFT;
                    vh1.rlMessage.setLayoutParams(layoutParams);
                    layoutParams.bottomMargin = 15;
                    vh1.tvTimeStamp.setLayoutParams(layoutParams);
                }
                // A blank timestamp or blank content leaves its view empty, not showing the text of
                // the message a recycled row showed before.
                if (!TextUtils.isEmpty(chatMessageItem.getTimeStamp())) {
                    vh1.tvTimeStamp.setText(getChatBubbleDateFormat(chatMessageItem.getTimeStamp()));
                } else vh1.tvTimeStamp.setText("");
                if (!TextUtils.isEmpty(chatMessageItem.getContent())) {
                    vh1.msg.setText(chatMessageItem.getContent());
                } else vh1.msg.setText("");
                break;
            }
            case 1: {
                TextForwardingViewHolder vh1 = (TextForwardingViewHolder) holder; // Text forwarding tap to text forward message, decline message and transferred message
                // The text depends on which marker the content matches (ignoring case) and on
                // whether the current user wrote it. The match needs non-null content and author.
                // A recycled row starts blank and untappable; a decline marker from the other
                // participant stays blank.
                vh1.textForwardingMessageTextView.setText("");
                vh1.itemView.setOnClickListener(null);
                // Example: the declined marker from the current user shows the transfer prompt,
                // and only that case sets a click listener. The forwarded marker shows one text to
                // its author and a different text to the other participant.
                if (chatMessageItem.getContent().equalsIgnoreCase("!@#$%^&*qwerty!@#$%^&*QWERTY,ObjectiveZero.OZ,UserTextWasForwarded")
                        && chatMessageItem.getAuthor().equals(myIdentity)) {
                    vh1.textForwardingMessageTextView.setText("You have opted to be transferred. We're looking for new Ambassadors to connect you with.\n\nHold tight, a new chat notification should appear shortly.");
                } else if (chatMessageItem.getContent().equalsIgnoreCase("!@#$%^&*qwerty!@#$%^&*QWERTY,ObjectiveZero.OZ,UserDeclinedTextForwarding")
                        && chatMessageItem.getAuthor().equals(myIdentity)) {
                    vh1.textForwardingMessageTextView.setText("Tap here to notify other Ambassadors that you would like to be tranferred to an active chat.");
                    vh1.itemView.setOnClickListener(this);
                } else if (chatMessageItem.getContent().equalsIgnoreCase("!@#$%^&*qwerty!@#$%^&*QWERTY,ObjectiveZero.OZ,UserTextWasForwarded")
                        && !chatMessageItem.getAuthor().equals(myIdentity)) {
                    vh1.textForwardingMessageTextView.setText("The user opted to notify additional ambassadors that they want to chat right now.");
                }
                break;
            }
            case 2: {
                TextForwardingMatchedViewHolder vh1 = (TextForwardingMatchedViewHolder) holder; // Text forwarding matched message
                // replace removes every copy of the prefix wherever it stands. Example: the prefix
                // followed by "See you soon" becomes "See you soon", and any text in front of the
                // prefix is kept as well.
                String originalMessage = chatMessageItem.getContent().replace("!@#$%^&*qwerty!@#$%^&*QWERTY,ObjectiveZero.OZ,UserTextForwardingWasAnswered,Message=", "");
                vh1.textForwardingMatchedMessageTextView.setText(originalMessage);
            }
        }
    }

    /**
     * Reads the timestamp as UTC in the form yyyy-MM-dd'T'HH:mm:ss and writes it in the device
     * locale as weekday, abbreviated month, day, year and 12-hour time with AM or PM. If parsing
     * fails it returns "", so the bubble shows no time.
     */
    private String getChatBubbleDateFormat(String timeStamp) {
        String dateResponse = "";
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Non-lenient parsing rejects out-of-range fields such as month 13 or hour 25 instead
            // of rolling them over. parse still ignores any text after the seconds, such as
            // fractions or a trailing Z.
            inputFormat.setLenient(false);
            // No time zone is set on this format, so output uses the device's default zone, and
            // the same UTC instant can fall on a different day on different devices.
            SimpleDateFormat outputFormat = new SimpleDateFormat("EEEE, MMM dd, yyyy 'at' hh:mm aa", Locale.getDefault());
            outputFormat.setLenient(false);
            dateResponse = outputFormat.format(inputFormat.parse(timeStamp));
        } catch (Exception e) {
            Log.e("Chat time stamp Error: ", e.toString());
        }
        return dateResponse;
    }

    @Override
    public int getItemCount() {
        return chatMessages.size();
    }

    @Override
    public void onClick(View view) {
        // The adapter is registered as a click listener only on type 1 prompt rows (and removed
        // when such a row is bound to another message), so every click here is a forwarding tap.
        textForwardingMessageClickListener.onTapToTextForward();
    }

    /**
     * Holder for ordinary bubbles. It keeps the bubble, its parent row and the timestamp view so
     * that onBindViewHolder can restyle them for either side.
     */
    class MyViewHolder extends RecyclerView.ViewHolder implements ViewTreeObserver.OnPreDrawListener  {
        private final TextView msg;
        private final RelativeLayout rlMessage;
        private final LinearLayout parent_layout;
        private final TextView tvTimeStamp;

        public MyViewHolder(final View itemView) {
            super(itemView);
            msg = itemView.findViewById(R.id.message_text);
            parent_layout = itemView.findViewById(R.id.bubble_layout_parent);
            rlMessage = itemView.findViewById(R.id.rl_message);
            tvTimeStamp = itemView.findViewById(R.id.tv_date_time);
        }

        @Override
        public boolean onPreDraw() {
            return false;
        }
    }

    /**
     * Holder for type 1 status rows; its whole itemView becomes the tap target when the transfer
     * prompt is shown.
     */
    class TextForwardingViewHolder extends RecyclerView.ViewHolder implements ViewTreeObserver.OnPreDrawListener {
        private final TextView textForwardingMessageTextView;

        public TextForwardingViewHolder(View itemView) {
            super(itemView);
            textForwardingMessageTextView = itemView.findViewById(R.id.text_forwarding_message_text_view);
        }

        @Override
        public boolean onPreDraw() {
            return false;
        }
    }

    /**
     * Holder for type 2 rows, which show only the text left once the answered prefix is removed.
     */
    class TextForwardingMatchedViewHolder extends RecyclerView.ViewHolder implements ViewTreeObserver.OnPreDrawListener {
        private final TextView textForwardingMatchedMessageTextView;

        public TextForwardingMatchedViewHolder(View itemView) {
            super(itemView);
            textForwardingMatchedMessageTextView = itemView.findViewById(R.id.text_forwarding_matched_message_text_view);
        }

        @Override
        public boolean onPreDraw() {
            return false;
        }
    }

    /**
     * Compares the whole content, ignoring case, against the forwarded and declined markers. Null
     * content never matches and falls through to type 0.
     */
    private boolean isMessageTextForwardingMessage(ChatMessage message) {
        return message.getContent() != null &&
                (message.getContent().equalsIgnoreCase("!@#$%^&*qwerty!@#$%^&*QWERTY,ObjectiveZero.OZ,UserTextWasForwarded")
                 || message.getContent().equalsIgnoreCase("!@#$%^&*qwerty!@#$%^&*QWERTY,ObjectiveZero.OZ,UserDeclinedTextForwarding"));
    }

    /**
     * Unlike the check above, this one is case-sensitive and finds the answered prefix anywhere in
     * the content, so a message that merely contains it is treated as an answered forward.
     */
    private boolean isMessageTextForwardingMatchMessage(ChatMessage message) {
        return message.getContent() != null &&
                message.getContent().contains("!@#$%^&*qwerty!@#$%^&*QWERTY,ObjectiveZero.OZ,UserTextForwardingWasAnswered,Message=");
    }
}
