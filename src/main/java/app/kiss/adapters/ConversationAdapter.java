/*
 * Lists conversations, one row per message in a live Realm collection. Each row is joined by the
 * message's user id with a map of user details and a map of unread counts. bindConversation fills
 * in the name, rounded avatar, sign, preview text, relative date and unread badge, and restores
 * each row's revealed-actions state from selectedPositions. A long press slides the row left by
 * swipeOffset to expose block and delete buttons. A tap on a revealed row slides it back, a tap on
 * a closed row opens the conversation, and every tap reaches a weakly held listener after the
 * holder's current position is resolved.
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

import androidx.collection.ArraySet;
import androidx.recyclerview.widget.RecyclerView;

import app.tutorial.AppRequestManager;
import app.tutorial.GlideHelper;

import hub.mtel.kissmatch.R;
import hub.mtel.kissmatch.domain.ChatMessage;
import hub.mtel.kissmatch.domain.ConversationData;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;
import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;

public class ConversationAdapter extends RealmRecyclerViewAdapter {

    private final WeakReference listenerRef;
    private final AppRequestManager imageLoader;
    private final RoundedCornersTransformation avatarTransform;
    private final int swipeOffset;
    /**
     * Adapter positions whose action buttons are revealed; bind reads this set so recycled holders
     * show the right state for their position.
     */
    private final Set selectedPositions = new ArraySet<>();
    private Map users;
    private Map unreadCounts;

    /**
     * users maps a message's user id to its ConversationData, and unreadCounts maps the same id to
     * an Integer count. swipeOffset is the pixel distance a revealed row moves left.
     */
    public ConversationAdapter(Context context, OrderedRealmCollection data, Map users, Map unreadCounts, ConversationListener listener, int swipeOffset) {
        super(data, true);

        this.users = users;
        this.unreadCounts = unreadCounts;
        imageLoader = GlideHelper.requestManagerFor(context);
        listenerRef = new WeakReference<>(listener);
        this.swipeOffset = swipeOffset;
        final int radius = context.getResources().getDimensionPixelSize(R.dimen.conversation_radius);
        // Rounds only the left corners, by the conversation_radius dimension, with no margin.
        avatarTransform = new RoundedCornersTransformation(radius, 0, RoundedCornersTransformation.CornerType.LEFT);
    }

    /**
     * @param vh a view holder instance from this adapter
     * @param pos position to bind in data set
     */
    public void bindConversation(final ConversationViewHolder vh, int pos) {
        final ChatMessage message = (ChatMessage) getItem(pos);
        if (message == null) {
            return;
        }

        final ConversationData user = (ConversationData) users.get(message.getUserId());
        if (user != null) {
            vh.userName.setText(user.getName());

            // Loads the avatar as a bitmap sized to the view's current width and height, with the
            // left-rounded transform applied.
            imageLoader.asBitmap()
                    .load(user.getImageUrl())
                    .override(vh.avatarImage.getWidth(), vh.avatarImage.getHeight())
                    .placeholder(R.drawable.ic_placeholder_small)
                    .transform(avatarTransform)
                    .into(vh.avatarImage);

            // The sign icon is hidden when the user has no sign, so a recycled row does not keep
            // another user's icon.
            if (user.getSign() != null) {
                vh.signImage.setImageResource(user.getSign().getDrawableRes());
                vh.signImage.setVisibility(View.VISIBLE);

            } else {
                vh.signImage.setVisibility(View.GONE);
            }

        } else {
            // With no user entry, the row's previous image, name and sign are reset explicitly.
            // Clearing the Glide request first stops a load started for an earlier row from
            // landing in this recycled view after the placeholder is set.
            imageLoader.clear(vh.avatarImage);

            vh.avatarImage.setImageResource(R.drawable.ic_placeholder_small);
            vh.userName.setText(null);
            vh.signImage.setVisibility(View.GONE);
        }

        // The preview falls back from the message text, to a fixed label for image messages, to
        // empty.
        if (!TextUtils.isEmpty(message.getText())) {
            vh.messageText.setText(message.getText());

        } else if (!TextUtils.isEmpty(message.getImageUrl())) {
            vh.messageText.setText(R.string.conversation_image_message);

        } else {
            vh.messageText.setText(null);
        }

        if (message.getDate() != null) {
            vh.dateText.setText(DateUtils.getRelativeTimeSpanString(vh.itemView.getContext(), message.getDate().getTime()));

        } else {
            vh.dateText.setText(null);
        }

        // Revealed state is applied here without animation: the row is either shifted left by
        // swipeOffset with opaque, clickable actions, or at rest with transparent, unclickable
        // actions. Clickability must stay in step, because isActionsRevealed reads it.
        final boolean selected = selectedPositions.contains(pos);
        vh.blockButton.setClickable(selected);
        vh.deleteButton.setClickable(selected);
        vh.container.setTranslationX(selected ? -swipeOffset : 0);
        vh.actionsContainer.setAlpha(selected ? 1 : 0);

        final Integer count = (Integer) unreadCounts.get(message.getUserId());
        // A missing count hides the badge with INVISIBLE, which still reserves its space in the
        // layout.
        if (count != null) {
            vh.unreadBadge.setVisibility(View.VISIBLE);
            vh.unreadBadge.setText(String.valueOf(count));

        } else {
            vh.unreadBadge.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public ConversationViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ConversationViewHolder(LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_conversation, viewGroup, false));
    }

    /**
     * Neither setter triggers a refresh; new maps are only seen when rows are next bound.
     */
    public void setUsers(final Map users)
    {
        this.users = users;
    }

    public void setUnreadCounts(Map unreadCounts) {
        this.unreadCounts = unreadCounts;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
        bindConversation((ConversationViewHolder) viewHolder, pos);
    }

    public interface ConversationListener
    {
        /**
         * Called when a conversation is clicked.
         */
        void onConversationClicked(final ChatMessage message);
        /**
         * Called when a conversation avatar is clicked.
         */
        void onAvatarClicked(final ChatMessage message);
        /**
         * Called when a conversation block button is clicked.
         */
        void onBlockClicked(final ChatMessage message);
        /**
         * Called when a conversation delete button is clicked.
         */
        void onDeleteClicked(final ChatMessage message);
    }

    public class ConversationViewHolder extends RecyclerView.ViewHolder
    {
        public ViewGroup container;
        public ViewGroup actionsContainer;

        TextView userName;
        TextView dateText;
        TextView messageText;
        TextView unreadBadge;
        ImageView avatarImage;
        ImageView signImage;
        View blockButton;
        View deleteButton;

        ConversationViewHolder(View view) {
            super(view);

            container = view.findViewById(R.id.conversation_container);
            actionsContainer = view.findViewById(R.id.conversation_actions_container);
            userName = view.findViewById(R.id.conversation_user);
            dateText = view.findViewById(R.id.conversation_date);
            messageText = view.findViewById(R.id.conversation_message);
            unreadBadge = view.findViewById(R.id.conversation_count);
            avatarImage = view.findViewById(R.id.conversation_image);
            signImage = view.findViewById(R.id.conversation_astro_sign);

            avatarImage.setOnClickListener((v) -> {
                final int pos = getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && listenerRef.get() != null) {
                    ((ConversationListener) listenerRef.get()).onAvatarClicked((ChatMessage) getItem(pos));
                }
            });
            // The block and delete handlers fire only while the buttons are clickable, which bind
            // and the reveal handlers keep tied to the revealed state.
            blockButton = actionsContainer.findViewById(R.id.conversation_action_block);
            blockButton.setOnClickListener((v) -> {
                final int pos = getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && listenerRef.get() != null) {
                    ((ConversationListener) listenerRef.get()).onBlockClicked((ChatMessage) getItem(pos));
                }
            });
            deleteButton = actionsContainer.findViewById(R.id.conversation_action_delete);
            deleteButton.setOnClickListener((v) -> {
                final int pos = getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && listenerRef.get() != null) {
                    ((ConversationListener) listenerRef.get()).onDeleteClicked((ChatMessage) getItem(pos));
                }
            });

            container.setOnClickListener(v -> {
                final int pos = getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    // A tap on a revealed row only closes it, removing the position and animating
                    // back, so the same tap does not open the conversation.
                    if (isActionsRevealed()) {
                        selectedPositions.remove(pos);
                        actionsContainer.animate().alpha(0).start();
                        container.animate().translationX(0).start();
                        blockButton.setClickable(false);
                        deleteButton.setClickable(false);

                    } else if (listenerRef.get() != null) {
                        ((ConversationListener) listenerRef.get()).onConversationClicked((ChatMessage) getItem(pos));
                    }
                }
            });
            container.setOnLongClickListener(v -> {
                final int pos = getBindingAdapterPosition();
                // A long press reveals only a closed row; returning false for a revealed one
                // leaves the event to the view.
                if (pos != RecyclerView.NO_POSITION && !isActionsRevealed()) {
                    selectedPositions.add(pos);
                    actionsContainer.animate().alpha(1).start();
                    container.animate().translationX(-swipeOffset).start();
                    blockButton.setClickable(true);
                    deleteButton.setClickable(true);
                    return true;
                }
                return false;
            });
        }

        /**
         * Block button clickability doubles as the revealed flag, so every path that opens or
         * closes the actions must set it.
         */
        public boolean isActionsRevealed() {
            return blockButton.isClickable();
        }

        /**
         * Changes the selection for this holder's current position and rebinds it, so the new
         * state appears through bind without animation.
         */
        public void setSelectedItem(boolean active) {
            final int pos = getBindingAdapterPosition();
            if (active) {
                selectedPositions.add(pos);

            } else {
                selectedPositions.remove(pos);
            }

            ConversationAdapter.this.notifyItemChanged(pos);
        }
    }
}
