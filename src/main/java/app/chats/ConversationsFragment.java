/*
 * Shows one row per chat partner, built from the newest non-draft ChatMessage for each userId, and
 * keeps the list live through a Realm change listener. onCreateView opens a Realm instance and
 * starts the async query. It then hands the adapter those results plus two side maps keyed by
 * userId: Conversation data and unread counts. On every change to the results, both maps are
 * rebuilt and pushed to the adapter, and the empty view is toggled. Block and delete call the
 * server first and wipe local messages only when the response is successful.
 */
package app.chats;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import hub.mtel.kissmatch.App;
import hub.mtel.kissmatch.ChatActivity;
import hub.mtel.kissmatch.R;
import hub.mtel.kissmatch.UserActivity;
import hub.mtel.kissmatch.domain.ChatMessage;
import hub.mtel.kissmatch.domain.Conversation;
import hub.mtel.kissmatch.domain.ConversationData;

import io.realm.OrderedCollectionChangeSet;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Map;

import io.reactivex.rxjava3.disposables.Disposable;

import retrofit2.Response;

import io.reactivex.rxjava3.observers.DisposableSingleObserver;

import app.kiss.adapters.ConversationAdapter;

public class ConversationsFragment extends BaseStateFragment
        implements ConversationAdapter.ConversationListener {
    private static final String USER_ID_EXTRA = "userId";

    private Realm realm;
    /**
     * Pixel distance a row's content slides left to uncover its actions. It is read from a
     * dimension resource in onCreateView and also passed to the adapter.
     */
    private int itemSwipeSize;
    /**
     * Live async results that back the adapter. The change listener added in onCreateView is
     * removed in onDestroyView, but only while the Realm is still open.
     */
    private RealmResults<ChatMessage> conversations;
    private ConversationAdapter adapter;

    /**
     * Reads every Conversation synchronously on the calling thread and indexes it by userId. When
     * two share a userId, the one later in the results replaces the earlier.
     */
    private Map buildConversationMap() {
        Map<Long, ConversationData> map = new ArrayMap<>();
        RealmQuery<Conversation> query = realm.where(Conversation.class);
        for (Conversation conversation : query.findAll()) {
            map.put(conversation.getUserId(), new ConversationData(conversation));
        }
        return map;
    }

    /**
     * findAllAsync returns results that start empty and fill in later. The change listener runs
     * once they load, so that is the first point where the empty view is updated.
     */
    private RealmResults<ChatMessage> queryConversations() {
        RealmQuery<ChatMessage> query = realm.where(ChatMessage.class);
        query.equalTo("draft", false);
        // Sorted newest first by date before distinct("userId") is applied to the query.
        return query.sort("date", Sort.DESCENDING)
                .distinct("userId")
                .findAllAsync();
    }

    /**
     * Counts, in one pass, the messages with read == false for each userId. Example: unread
     * messages from users 7, 7 and 9 give {7=2, 9=1}. Users with nothing unread are absent from
     * the map rather than mapped to 0.
     */
    private Map countUnreadMessages() {
        Map<Long, Integer> map = new ArrayMap<>();
        RealmQuery<ChatMessage> query = realm.where(ChatMessage.class);
        query.equalTo("read", false);
        for (ChatMessage message : query.findAll()) {
            long userId = message.getUserId();
            Integer rawCount = map.get(userId);
            if (rawCount != null) {
                map.put(userId, rawCount + 1);
            } else {
                map.put(userId, 1);
            }
        }
        return map;
    }

    /**
     * Uses ItemTouchHelper only for horizontal swipes that slide a row open or closed. The drag
     * flags are 0 and onMove refuses every move, so rows cannot be reordered.
     */
    private void attachSwipeActions(@NonNull RecyclerView view) {
        ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                ConversationAdapter.ConversationViewHolder holder = (ConversationAdapter.ConversationViewHolder) viewHolder;
                // A closed row can only be swiped toward START, to open it. An open row can only
                // be swiped toward END, to close it.
                int direction = holder.isActionsRevealed() ? ItemTouchHelper.END :
                        ItemTouchHelper.START;
                return ItemTouchHelper.Callback.makeMovementFlags(0, direction);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                ((ConversationAdapter.ConversationViewHolder) viewHolder).setSelectedItem(direction == ItemTouchHelper.START);
            }

            // Overridden with an empty body, so the base class's reset of the view on release is
            // skipped.
            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            }

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                ConversationAdapter.ConversationViewHolder holder = (ConversationAdapter.ConversationViewHolder) viewHolder;
                // Swipe progress as a fraction of the list width; dX of -270 on a 1080-px list
                // gives 0.25. For an open row the fraction is inverted, so 0.25 becomes 0.75 and
                // the row moves back toward its closed position.
                float alpha = Math.abs(dX / recyclerView.getWidth());
                if (holder.isActionsRevealed()) {
                    alpha = 1.0f - alpha;
                }

                // With itemSwipeSize 200 and alpha 0.25, the content shifts by -50 px while the
                // actions fade to 0.25. super.onChildDraw is not called, so only the inner
                // container moves, not the item view.
                float translate = -itemSwipeSize * alpha;
                holder.container.setTranslationX(translate);
                holder.actionsContainer.setAlpha(alpha);
            }
        });
        touchHelper.attachToRecyclerView(view);
    }

    /**
     * Deletes every stored ChatMessage for this userId in a background Realm transaction. The
     * change to the results then triggers the listener, which refreshes the list.
     */
    private void deleteLocalMessages(final long userId) {
        realm.executeTransactionAsync(transactionRealm -> {
            RealmQuery<ChatMessage> query = transactionRealm.where(ChatMessage.class);
            query.equalTo("userId", userId);
            query.findAll().deleteAllFromRealm();
        });
    }

    /**
     * Local messages are removed only on a successful response, so a failed block leaves the
     * conversation in place. Network and server errors are reported through the activity.
     */
    private void blockUser(final long userId) {
        showProgressDialog();
        Disposable disposable = App.getApi().block(userId).subscribeWith(new DisposableSingleObserver<Response<Void>>() {
            @Override
            public void onSuccess(Response<Void> result) {
                dismissProgress();
                if (result.isSuccessful()) {
                    deleteLocalMessages(userId);
                } else {
                    showServerErrorInActivity();
                }
            }

            @Override
            public void onError(Throwable t) {
                dismissProgress();
                showThrowableInActivity(t);
            }
        });
        addSubscription(disposable);
    }

    /**
     * Same flow as blockUser, against the delete-chat endpoint.
     */
    private void deleteConversation(final long userId) {
        showProgressDialog();
        Disposable disposable = App.getApi().deleteChat(userId).subscribeWith(new DisposableSingleObserver<Response<Void>>() {
            @Override
            public void onSuccess(Response<Void> result) {
                dismissProgress();
                if (result.isSuccessful()) {
                    deleteLocalMessages(userId);
                } else {
                    showServerErrorInActivity();
                }
            }

            @Override
            public void onError(Throwable t) {
                dismissProgress();
                showThrowableInActivity(t);
            }
        });
        addSubscription(disposable);
    }

    /**
     * The listener reads adapter, which is assigned a few lines after the listener is added. Realm
     * delivers async notifications later through the thread's looper, so adapter is set by the
     * time the listener runs.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_conversations, container, false);
        RecyclerView listView = rootView.findViewById(R.id.conversation_list);
        listView.setHasFixedSize(true);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));

        RecyclerView.ItemAnimator itemAnimator = listView.getItemAnimator();
        if (itemAnimator != null) {
            // Change animations are made instant, so rows rebound after each data update do not
            // animate.
            itemAnimator.setChangeDuration(0);
        }

        itemSwipeSize = getResources().getDimensionPixelSize(R.dimen.conversation_swipe_size);
        // Opened here and closed in onDestroyView(); every query in this fragment depends on it staying open.
        realm = Realm.getDefaultInstance();

        final View emptyView = rootView.findViewById(R.id.conversation_empty);
        conversations = queryConversations();
        conversations.addChangeListener((RealmResults<ChatMessage> element, OrderedCollectionChangeSet changeSet) -> {
            if (element.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }

            // Both maps are rebuilt from scratch with synchronous queries on every change.
            adapter.setUnreadCounts(countUnreadMessages());
            adapter.setUsers(buildConversationMap());
        });

        adapter = new ConversationAdapter(getContext(), conversations,
                buildConversationMap(), countUnreadMessages(), this, itemSwipeSize);
        listView.setAdapter(adapter);
        attachSwipeActions(listView);
        return rootView;
    }

    @Override
    public void onAvatarClicked(ChatMessage message) {
        Intent intent = new Intent(getContext(), UserActivity.class);
        intent.putExtra(USER_ID_EXTRA, message.getUserId());
        startActivity(intent);
    }

    @Override
    public void onBlockClicked(final ChatMessage message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(R.string.conversation_block_title);
        builder.setMessage(R.string.conversation_block_message);
        builder.setPositiveButton(R.string.conversation_block, (dialog, which) ->
                blockUser(message.getUserId()));
        builder.setNegativeButton(R.string.action_cancel, null);
        builder.show();
    }

    @Override
    public void onDeleteClicked(final ChatMessage message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.DialogTheme);
        builder.setTitle(R.string.conversation_delete_title);
        builder.setMessage(R.string.conversation_delete_message);
        builder.setPositiveButton(R.string.conversation_delete, (dialog, which) ->
                deleteConversation(message.getUserId()));
        builder.setNegativeButton(R.string.action_cancel, null);
        builder.show();
    }

    @Override
    public void onConversationClicked(ChatMessage message) {
        Intent intent = new Intent(getContext(), ChatActivity.class);
        intent.putExtra(USER_ID_EXTRA, message.getUserId());
        startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        // Null checks cover a view that was never fully created. Listeners are removed before the
        // instance is closed.
        if (realm != null) {
            if (conversations != null && !realm.isClosed()) {
                conversations.removeAllChangeListeners();
            }

            realm.close();
        }
        super.onDestroyView();
    }
}
