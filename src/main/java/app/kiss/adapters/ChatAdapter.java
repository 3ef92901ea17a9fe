/*
 * Shows a chat thread from a live Realm collection of messages, using one of three row layouts:
 * system messages, messages from the current user, and messages from the other party.
 * getItemViewType picks the type, onCreateViewHolder maps it to a layout, and bindMessage fills in
 * the text or image, the relative date and the sender's avatar. Avatar, image and long-press taps
 * resolve the holder's current adapter position back to a message. They then pass it to a weakly
 * held listener.
 */
package app.kiss.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.tutorial.AppRequestManager;
import app.tutorial.GlideHelper;

import hub.mtel.kissmatch.R;
import hub.mtel.kissmatch.domain.ChatMessage;

import io.realm.RealmRecyclerViewAdapter;
import io.realm.OrderedRealmCollection;

import java.lang.ref.WeakReference;

public class ChatAdapter extends RealmRecyclerViewAdapter
{
    private final AppRequestManager imageLoader;
    private final WeakReference listenerRef;
    private final String myAvatarUrl;
    private final String otherAvatarUrl;

    public ChatAdapter(Context context, ChatListener listener, OrderedRealmCollection data, String myAvatarUrl, String otherAvatarUrl) {
        // The true flag asks the Realm adapter to update itself automatically when the collection
        // changes.
        super(data, true);
        imageLoader = GlideHelper.requestManagerFor(context);
        listenerRef = new WeakReference<>(listener);
        this.myAvatarUrl = myAvatarUrl;
        this.otherAvatarUrl = otherAvatarUrl;
    }

    /**
     * @param vh a view holder instance from this adapter
     * @param pos position to bind in data set
     */
    public void bindMessage(final ChatMessageViewHolder vh, int pos) {
        final ChatMessage message = (ChatMessage) getItem(pos);
        if (message != null) {
            // Text takes precedence: a message with text shows the text bubble and hides any image
            // view. Only a message without text but with an image URL switches to the image view.
            if (!TextUtils.isEmpty(message.getText())) {
                vh.messageText.setText(message.getText());
                if (message.getDate() != null) {
                    vh.dateText.setText(DateUtils.getRelativeTimeSpanString(vh.itemView.getContext(), message.getDate().getTime()));

                } else {
                    // Clearing the date keeps a recycled row from showing a previous message's
                    // time.
                    vh.dateText.setText(null);
                }
                vh.content.setVisibility(View.VISIBLE);
                if (vh.messageImage != null) {
                    vh.messageImage.setVisibility(View.GONE);
                }

            } else if (!TextUtils.isEmpty(message.getImageUrl())) {
                if (vh.messageImage != null) {
                    vh.messageImage.setVisibility(View.VISIBLE);
                    vh.content.setVisibility(View.GONE);

                    imageLoader.asBitmap()
                            .load(message.getImageUrl())
                            .placeholder(R.drawable.bg_chat_placeholder)
                            .into(vh.messageImage);
                }
            }

            // The avatar URL is chosen by sender: myAvatarUrl for the user's own messages,
            // otherAvatarUrl otherwise.
            if (vh.avatarImage != null) {
                imageLoader.load(message.isFromMe() ? myAvatarUrl : otherAvatarUrl).into(vh.avatarImage);
            }
        }
    }

    @Override
    public ChatMessageViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        final LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        // Type 1 falls through to the right-aligned layout, type 2 uses the start layout and type
        // 0 the left one, matching getItemViewType.
        int layoutId = R.layout.item_chat_message_right;
        if (type == 2) {
            layoutId = R.layout.item_chat_message_start;
        } else if (type == 0) {
            layoutId = R.layout.item_chat_message_left;
        }

        return new ChatMessageViewHolder(inflater.inflate(layoutId, viewGroup, false));
    }

    public interface ChatListener
    {
        /**
         * Called when a message is long clicked.
         */
        void onMessageLongClicked(final ChatMessage message);
        void onImageClicked(final View view, final String imageUrl);
        /**
         * Called when a message avatar is clicked.
         */
        void onAvatarClicked(final ChatMessage message);
    }

    @Override
    public int getItemViewType(int position) {

        final ChatMessage message = (ChatMessage) getItem(position);
        if (message != null) {
            // System messages are checked first, so a system message is type 2 even when isFromMe
            // is true; a null item falls back to type 0.
            if (message.isSystemType()) {
                return 2;

            } else if (message.isFromMe()) {
                return 1;
            }
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
        bindMessage((ChatMessageViewHolder) viewHolder, pos);
    }

    class ChatMessageViewHolder extends RecyclerView.ViewHolder
    {
        View content;
        TextView messageText;
        TextView dateText;
        ImageView avatarImage;
        ImageView messageImage;

        ChatMessageViewHolder(View view) {
            super(view);

            content = view.findViewById(R.id.chat_message_content);
            messageText = view.findViewById(R.id.chat_message_text);
            dateText = view.findViewById(R.id.chat_message_date);
            // findViewById returns null for ids missing from the inflated layout, so avatarImage
            // and messageImage may be null depending on the row type, and every use checks them.
            avatarImage = view.findViewById(R.id.chat_message_avatar);
            messageImage = view.findViewById(R.id.chat_message_image);
            if (avatarImage != null) {
                avatarImage.setOnClickListener((v) -> {
                    // The binding position is NO_POSITION while the holder is detached from the
                    // data set; in that case the tap is ignored.
                    final int pos = getBindingAdapterPosition();
                    if (listenerRef.get() != null && pos != RecyclerView.NO_POSITION) {
                        ((ChatListener) listenerRef.get()).onAvatarClicked((ChatMessage) getItem(pos));
                    }
                });
            }

            if (messageImage != null) {
                messageImage.setOnClickListener((v) -> {
                    final int pos = getBindingAdapterPosition();
                    if (listenerRef.get() != null && pos != RecyclerView.NO_POSITION) {
                        final ChatMessage message = (ChatMessage) getItem(pos);
                        if (message != null) {
                            ((ChatListener) listenerRef.get()).onImageClicked(v, message.getImageUrl());
                        }
                    }
                });
            }

            view.setOnLongClickListener((v) -> {
                final int pos = getBindingAdapterPosition();
                if (listenerRef.get() != null && pos != RecyclerView.NO_POSITION) {
                    ((ChatListener) listenerRef.get()).onMessageLongClicked((ChatMessage) getItem(pos));
                    // The long press is consumed only when a listener received it; otherwise
                    // returning false lets the view handle it normally.
                    return true;
                }
                return false;
            });
        }
    }
}
