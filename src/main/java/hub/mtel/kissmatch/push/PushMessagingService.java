/*
 * Receives Firebase Cloud Messaging pushes and turns them into stored chat data and local
 * notifications. onCreate gets the notification manager and, on Android O and later, creates the
 * "default" and "chat" channels that the builders below post to. While a session is logged in,
 * onMessageReceived routes each push by its "action" data key. Chat messages are parsed, saved to
 * Realm and shown as one notification per other user. Relationship pushes open MainActivity on a
 * chosen tab, and any other push gets a generic notification. onNewToken clears the registered
 * flag and queues PushRegistrationWorker to send the new token.
 */
package hub.mtel.kissmatch.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;
import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import db.SessionStore;

import app.tutorial.ChatMessageUtils;
import app.tutorial.GlideHelper;

import hub.mtel.kissmatch.App;
import hub.mtel.kissmatch.ChatActivity;
import hub.mtel.kissmatch.MainActivity;
import hub.mtel.kissmatch.R;
import hub.mtel.kissmatch.domain.ChatMessage;
import hub.mtel.kissmatch.domain.ChatMessageJson;
import hub.mtel.kissmatch.domain.Conversation;
import hub.mtel.kissmatch.service.ChatReplyService;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PushMessagingService extends FirebaseMessagingService {

    /**
     * Compared with the other user's id in handleChatMessage; a match drops the push before
     * anything is stored or shown.
     */
    public static long openChatUserId;
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // channel ids passed to its builders.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            int color = ContextCompat.getColor(this, R.color.colorPrimary);
            NotificationChannel notificationChannel = new NotificationChannel(
                    "default", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationChannel chatNotificationChannel = new NotificationChannel(
                    "chat", getString(R.string.settings_notifications_chat),
                    NotificationManager.IMPORTANCE_HIGH);
            chatNotificationChannel.enableLights(true);
            chatNotificationChannel.setLightColor(color);
            // Chat notifications are kept off the lock screen entirely, while the default channel
            // shows its notifications in full there.
            chatNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            // Creating channels whose ids already exist keeps the user's changes to their
            // settings, so repeating this on every onCreate is harmless.
            notificationManager.createNotificationChannels(Arrays.asList(notificationChannel, chatNotificationChannel));
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Pushes that arrive while logged out are dropped, chat data included.
        if (SessionStore.isLoggedIn())
        {
            Map<String, String> data = remoteMessage.getData();

            String message = data.get("message");
            String pushAction = data.get("action");

            // Chat and relationship pushes check their own settings inside their handlers. Any
            // other action, including a missing one, falls to the generic branch, which is gated
            // by the other-notifications setting.
            if ("CHAT_MESSAGE_RECEIVED".equals(pushAction))
            {
                handleChatMessage(data);
            }
            else if ("RELATIONSHIP_REQUEST_RECEIVED".equals(pushAction) ||
                    "RELATIONSHIP_REQUEST_ACCEPTED".equals(pushAction))
            {
                handleRelationshipPush(pushAction, data);
            }
            else if (SessionStore.areOtherNotificationsEnabled())
            {
                showGenericNotification(message);
            }
        }
    }

    @Override
    public void onNewToken(String newToken) {
        // Clearing the flag first keeps it false until the worker's server call succeeds. When
        // logged out, nothing is queued and the flag stays false.
        SessionStore.setPushTokenRegistered(false);
        try {
            if (SessionStore.isLoggedIn())
            {
                PushRegistrationWorker.enqueueRegistration(this);
            }
        } catch (Exception e) {
        }
    }

    private void handleChatMessage(Map<String, String> data)
    {
        ChatMessageJson message;
        try
        {
            String chatMessageJson = data.get("chatMessage");
            // Gson returns null for a null string, so a missing "chatMessage" key ends at the
            // return below. Only a parse exception takes the server-sync fallback.
            message = App.getGson().fromJson(chatMessageJson, ChatMessageJson.class);
            if (message == null || message.getFrom() == null || message.getTo() == null)
            {
                // Bad POJO serialization.
                return;
            }
        }
        catch (Exception e)
        {
            // Bad POJO deserialization.
            // Lets get the unread messages from the server.
            notifyUnreadMessages();
            return;
        }

        long myUserId = SessionStore.getUserId();
        // The counterpart's id keys the open-chat check, the mute check, the Realm queries and the
        // notification tag.
        long userId = message.getOtherUser(myUserId).getId();

        if (openChatUserId == userId)
        {
            return;
        }

        try (Realm realm = Realm.getDefaultInstance())
        {
            // The conversation and the message are committed together before the query below, so
            // the unread list already contains this push's message.
            realm.beginTransaction();
            realm.insertOrUpdate(new Conversation(message, myUserId));
            realm.insertOrUpdate(new ChatMessage(message, myUserId));
            realm.commitTransaction();

            // Storing happens even when chat notifications are off or this chat is muted; only the
            // display is gated.
            if (SessionStore.areChatNotificationsEnabled() && !SessionStore.isChatMuted(userId))
            {
                // Collects every unread message from this user, oldest first, so the notification
                // shows the whole backlog. For example, three earlier unread messages plus this
                // one give a four-line inbox.
                RealmResults<ChatMessage> unreadMessages = realm.where(ChatMessage.class)
                        .equalTo("read", Boolean.FALSE)
                        .equalTo("userId", userId)
                        .sort("date")
                        .findAll();

                if (unreadMessages != null && !unreadMessages.isEmpty())
                {
                    // showChatNotification runs before the Realm closes, so the managed messages
                    // in this copy can still be read.
                    ArrayList<ChatMessage> unreadMessagesArrayList = new ArrayList<>(unreadMessages);

                    // The conversation may be missing; showChatNotification then uses the default
                    // title.
                    Conversation conversation = realm.where(Conversation.class)
                            .equalTo("userId", userId)
                            .findFirst();

                    showChatNotification(userId, conversation, unreadMessagesArrayList);
                }
            }
        }
        catch (Exception e)
        {
            // Fail silently
        }

    }

    private void handleRelationshipPush(String pushAction, Map<String, String> data)
    {
        Intent intent = new Intent(this, MainActivity.class);

        // An accepted request opens the chat tab and first pulls new messages synchronously, even
        // when relationship notifications are disabled.
        if (pushAction.equals("RELATIONSHIP_REQUEST_ACCEPTED"))
        {
            intent.putExtra("tabId", R.id.nav_chat);
            syncMessagesFromServer();
        }
        else
        {
            intent.putExtra("tabId", R.id.nav_kisses);
        }

        if (SessionStore.areRelationshipNotificationsEnabled()) {
            String userId = data.get("user");
            String pushMessage = data.get("message");

            intent.putExtra("action", pushAction);
            // Using the user id as the action makes intents for different users distinct when
            // matching PendingIntents, since extras are ignored. With request code 0 and
            // FLAG_UPDATE_CURRENT, a newer push for the same user refreshes the extras of the
            // existing PendingIntent.
            intent.setAction(userId);

            PendingIntent pendingIntent = PendingIntent
                    .getActivity(this, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Tag userId with id 3, so a newer relationship push for the same user replaces the
            // earlier notification.
            showNotification(pendingIntent, getResources().getString(R.string.app_name),
                    pushMessage, userId, 3);
        }
    }

    /**
     * Fetches the messages newer than the latest stored server message id, converts each one into
     * a Conversation and a ChatMessage, and writes both batches in one transaction.
     */
    private void syncMessagesFromServer()
    {
        try // try to get more recent messages from server.
        {
            try (Realm realm = Realm.getDefaultInstance())
            {
                String from = ChatMessageUtils.findLatestServerMessageId(realm);

                // execute() is a blocking Retrofit call. A null body is treated as nothing new,
                // and any exception is swallowed by the outer catch.
                List<ChatMessageJson> messages = App.getApi()
                        .getMessages(from, null)
                        .execute().body();

                if (messages != null && !messages.isEmpty())
                {
                    long myUserId = SessionStore.getUserId();

                    List<ChatMessage> realmMessages = new ArrayList<>(messages.size());
                    Set<Conversation> conversations = new ArraySet<>();

                    for (ChatMessageJson message : messages)
                    {
                        conversations.add(new Conversation(message, myUserId));
                        realmMessages.add(new ChatMessage(message, myUserId));
                    }

                    realm.executeTransaction(transactionRealm -> {
                        transactionRealm.insertOrUpdate(conversations);
                        transactionRealm.insertOrUpdate(realmMessages);
                    });
                }
            }
        }
        catch (Exception e)
        {
            // Fail silently
        }
    }

    /**
     * Opens ChatActivity for this user above MainActivity on its chat tab, so Back leads to the
     * list. The action string keeps each user's PendingIntent separate, because
     * createBackStackIntent always uses request code 0.
     */
    private PendingIntent createChatIntent(long userId)
    {
        Intent chatIntent = new Intent(this, ChatActivity.class);
        chatIntent.putExtra("userId", userId);
        chatIntent.setAction(String.valueOf(userId));

        Bundle args = new Bundle();
        args.putInt("tabId", R.id.nav_chat);
        return createBackStackIntent(chatIntent, args);

    }

    /**
     * Fallback for an unreadable chat payload. It syncs from the server, groups all unread
     * messages by user, and shows one notification for each user whose chat is not muted.
     */
    private void notifyUnreadMessages()
    {
        syncMessagesFromServer();

        if (SessionStore.areChatNotificationsEnabled())
        {
            try (Realm realm = Realm.getDefaultInstance())
            {
                // Grouping keeps the date order inside each group. For example, unread messages
                // from users 5, 7 and 5 give {5: [first, third], 7: [second]}.
                Map<Long, List<ChatMessage>> groups = new ArrayMap<>();
                RealmResults<ChatMessage> unreadMessages = realm.where(ChatMessage.class)
                        .equalTo("read", Boolean.FALSE)
                        .sort("date")
                        .findAll();

                if (unreadMessages == null || unreadMessages.isEmpty())
                {
                    // Returning here still closes the Realm through try-with-resources.
                    return;
                }

                for (ChatMessage message : unreadMessages)
                {
                    List<ChatMessage> messages = groups.get(message.getUserId());
                    if (messages == null)
                    {
                        messages = new ArrayList<>();
                        groups.put(message.getUserId(), messages);
                    }
                    messages.add(message);
                }

                for (Long userId : groups.keySet())
                {
                    if (!SessionStore.isChatMuted(userId))
                    {
                        Conversation conversation = realm.where(Conversation.class)
                                .equalTo("userId", userId)
                                .findFirst();
                        showChatNotification(userId, conversation, groups.get(userId));
                    }
                }
            }
            catch (Exception e)
            {
                // Fail silently
            }

        }
    }

    /**
     * Posts to the "chat" channel with the user id as tag and id 2, so each user has one
     * notification that is replaced on every update. setOnlyAlertOnce keeps these updates,
     * including the repost with the avatar, silent.
     */
    private void showChatNotification(long userId, Conversation conversation, List<ChatMessage> messages)
    {
        PendingIntent messageIntent = createChatIntent(userId);

        int messageCount = messages.size();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "chat")
                .setSmallIcon(R.drawable.ic_notification)
                .setNumber(messageCount)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(messageIntent);

        // Inline reply needs Android N. The request code is fixed at 100, so the per-user action
        // keeps each reply PendingIntent distinct, and FLAG_MUTABLE lets the system add the typed
        // text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            Intent replyIntent = new Intent(this, ChatReplyService.class);
            replyIntent.setAction(String.valueOf(userId));
            replyIntent.putExtra("userId", userId);

            PendingIntent replyPendingIntent = PendingIntent.getService(this, 100, replyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            String replyLabel = getString(R.string.action_reply);
            // The typed reply reaches ChatReplyService in the intent's RemoteInput results under
            // this key.
            RemoteInput remoteInput = new RemoteInput.Builder("testReply")
                    .setLabel(replyLabel)
                    .build();

            NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(0, replyLabel, replyPendingIntent)
                    .addRemoteInput(remoteInput)
                    .build();
            notificationBuilder.addAction(replyAction);
        }

        if (conversation != null)
        {
            notificationBuilder.setContentTitle(conversation.getName());
        }
        else
        {
            notificationBuilder.setContentTitle(getString(R.string.push_chat_content_title_default));
        }

        // A single message shows its text, or the image placeholder when the text is empty; with
        // neither, no content text is set.
        if (messageCount == 1)
        {
            ChatMessage message = messages.get(0);
            if (!TextUtils.isEmpty(message.getText()))
            {
                notificationBuilder.setContentText(message.getText());
            }
            else if (!TextUtils.isEmpty(message.getImageUrl()))
            {
                notificationBuilder.setContentText(getString(R.string.conversation_image_message));
            }
        }
        else
        {
            // Each message becomes one inbox line. The collapsed text shows the newest message:
            // the placeholder when it has only an image, otherwise its text, which may be empty.
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            for (ChatMessage message : messages)
            {
                if (!TextUtils.isEmpty(message.getText()))
                {
                    style.addLine(message.getText());
                }
                else if (!TextUtils.isEmpty(message.getImageUrl()))
                {
                    style.addLine(getString(R.string.conversation_image_message));
                }

            }
            notificationBuilder.setStyle(style);
            ChatMessage newest = messages.get(messages.size() - 1);
            notificationBuilder.setContentText(TextUtils.isEmpty(newest.getText()) && !TextUtils.isEmpty(newest.getImageUrl()) ? getString(R.string.conversation_image_message) : newest.getText());
        }

        // Posted first without the avatar so the notification appears at once, before the blocking
        // image load below.
        notificationManager.notify(String.valueOf(userId), 2, notificationBuilder.build());

        if (conversation != null)
        {
            try
            {
                int size = getResources().getDimensionPixelSize(R.dimen.chat_image_size);
                // submit().get() blocks this thread until Glide returns a circle-cropped bitmap.
                // On failure the catch leaves the notification without an avatar in place.
                notificationBuilder.setLargeIcon(GlideHelper.requestManagerFor(this)
                        .asBitmap()
                        .load(conversation.getImageUrl())
                        .circleCrop()
                        .submit(size, size)
                        .get());

                // The same tag and id replace the notification just posted instead of adding a
                // second one.
                notificationManager.notify(String.valueOf(userId), 2, notificationBuilder.build());

            }
            catch (Exception e)
            {

            }
        }
    }

    private void showGenericNotification(String message)
    {

        // Because the tag below is a random UUID, generic notifications never replace one another,
        // all using id 1.
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent
                .getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        showNotification(pendingIntent, getResources().getString(R.string.app_name),
                message, UUID.randomUUID().toString(), 1);
    }


    private void showNotification(PendingIntent pendingIntent, String title, String message,
                                  String tag, int id)
    {

        // BigTextStyle lets long messages expand beyond the single collapsed line.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                .setAutoCancel(true);


        notificationManager.notify(tag, id, builder.build());
    }

    /**
     * Builds a back stack of MainActivity, carrying any args as extras, topped by detailsIntent.
     * The request code is always 0, so callers must make each detailsIntent distinct, for example
     * by its action, or FLAG_UPDATE_CURRENT overwrites another pending intent's extras.
     */
    private PendingIntent createBackStackIntent(Intent detailsIntent, Bundle args)
    {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        Intent listIntent = new Intent(this, MainActivity.class);
        if (args != null)
        {
            listIntent.putExtras(args);
        }
        stackBuilder.addNextIntent(listIntent);
        stackBuilder.addNextIntent(detailsIntent);
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
