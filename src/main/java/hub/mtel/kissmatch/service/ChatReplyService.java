/*
 * Handles the inline reply typed into a chat notification. It reads the text from the RemoteInput
 * results and sends it to the API with a blocking call. On success it stores the returned message
 * in Realm as sent by the local user and already read, then cancels that user's notification. If
 * the send throws or returns no usable body, it rebuilds the notification from the user's unread
 * messages. Each notification uses the user id as its tag and the fixed id 2, so posting,
 * replacing and cancelling all target the same entry.
 */
package hub.mtel.kissmatch.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import app.tutorial.GlideHelper;

import hub.mtel.kissmatch.App;
import hub.mtel.kissmatch.ChatActivity;
import hub.mtel.kissmatch.MainActivity;
import hub.mtel.kissmatch.R;
import hub.mtel.kissmatch.domain.ChatMessage;
import hub.mtel.kissmatch.domain.ChatMessageJson;
import hub.mtel.kissmatch.domain.Conversation;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class ChatReplyService extends IntentService {

    public ChatReplyService() {
        super("ChatReplyService");
    }

    /**
     * Builds the tap target: ChatActivity for this user, with MainActivity beneath it carrying the
     * chat tab id. Setting the action to the user id makes the intents for different users differ,
     * so FLAG_UPDATE_CURRENT does not overwrite one user's extras with another's.
     */
    private PendingIntent createChatPendingIntent(long userId) {
        Intent chat = new Intent(this, ChatActivity.class);
        chat.putExtra("userId", userId);
        chat.setAction(String.valueOf(userId));

        Bundle arguments = new Bundle();
        arguments.putInt("tabId", R.id.nav_chat);

        return buildPendingIntent(chat, arguments);
    }

    /**
     * Expects a non-empty message list, because both branches below index into it. The only caller
     * passes an unread list sorted by date, oldest first.
     */
    private void showChatNotification(long userId, Conversation conversation, List<ChatMessage> messages) {
        PendingIntent chatPendingIntent = createChatPendingIntent(userId);

        int size = messages.size();
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "chat")
                .setSmallIcon(R.drawable.ic_notification)
                .setNumber(size)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setContentIntent(chatPendingIntent);

        // Inline replies through RemoteInput need API 24 or later; on older versions the
        // notification has only its tap action.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent replyIntent = new Intent(this, ChatReplyService.class);
            replyIntent.setAction(String.valueOf(userId));
            replyIntent.putExtra("userId", userId);
            // The intent must be mutable so the system can attach the typed text to it. Request
            // code 100 is shared by all users; the per-user action keeps their reply intents
            // separate.
            PendingIntent chatReplyIntent = PendingIntent.getService(
                    this,
                    100,
                    replyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE
            );

            // The remote input key "testReply" must match the key onHandleIntent reads, or the
            // reply text comes back null and is dropped.
            String replyLabel = getString(R.string.action_reply);

            // Create the reply action and add the remote input
            NotificationCompat.Action replyAction =
                    new NotificationCompat.Action.Builder(0, replyLabel, chatReplyIntent)
                            .addRemoteInput(new RemoteInput.Builder("testReply")
                                    .setLabel(replyLabel)
                                    .build()
                            ).build();

            // Add the action to the notification
            builder.addAction(replyAction);
        }

        if(conversation != null) {
            builder.setContentTitle(conversation.getName());
            // Glide fetches the avatar synchronously, circle-cropped to chat_image_size. Blocking
            // is acceptable here because IntentService runs on a worker thread. Any failure leaves
            // the notification without a large icon.
            try {
                int imageSize = getResources().getDimensionPixelSize(R.dimen.chat_image_size);
                Bitmap bitmap = GlideHelper.requestManagerFor(this).asBitmap()
                        .load(conversation.getImageUrl())
                        .circleCrop()
                        .submit(imageSize, imageSize)
                        .get();

                builder.setLargeIcon(bitmap);
            } catch (Exception ignored) {}
        }else {
            builder.setContentTitle("Message");
        }

        // A single message is shown as plain text. Several messages use InboxStyle with one line
        // each, and the collapsed text shows the last one, which is the newest given the date
        // sort. For example, three messages give three inbox lines, and the collapsed text is the
        // third.
        if(size == 1){
            builder.setContentText(messages.get(0).getText());
        }else {
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

            for (ChatMessage message : messages) {
                style.addLine(message.getText());
            }

            builder.setStyle(style);

            builder.setContentText(messages.get(messages.size()-1).getText());
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Posting again with the same tag and id replaces this user's existing notification
            // instead of adding a second one.
            notificationManager.notify(String.valueOf(userId), 2, builder.build());
        }
    }

    /**
     * Puts MainActivity beneath the given intent, so Back from the chat returns to the main
     * screen, which receives the arguments as extras.
     */
    private PendingIntent buildPendingIntent(Intent intent, Bundle arguments) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        Intent main = new Intent(this, MainActivity.class);
        if(arguments != null){
            main.putExtras(arguments);
        }

        stackBuilder.addNextIntent(main);

        stackBuilder.addNextIntent(intent);

        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // getResultsFromIntent yields null when the intent carries no remote input, so starts that
        // are not replies do nothing.
        Bundle bundle = intent == null ? null : RemoteInput.getResultsFromIntent(intent);
        if(bundle != null) {
            long userId = intent.getLongExtra("userId", -1);
            CharSequence replyText = bundle.getCharSequence("testReply");

            // A missing userId extra reads as -1, and empty text is ignored, so neither case sends
            // anything.
            if (!TextUtils.isEmpty(replyText) && userId != -1) {

                try {
                    // blockingGet waits on this worker thread. Any exception, including network
                    // errors, is swallowed and falls through to the rebuild path below.
                    Response<ChatMessageJson> response = App.getApi().sendMessage(
                            userId,
                            replyText.toString()
                    ).blockingGet();

                    ChatMessageJson messageJson = response.body();

                    if(response.isSuccessful() && messageJson != null){
                        // The sent message is stored with fromMe and read set, so the unread query
                        // below never counts it.
                        try(Realm realm = Realm.getDefaultInstance()){
                            realm.beginTransaction();

                            ChatMessage message = new ChatMessage();
                            message.setId(messageJson.getId());
                            message.setText(messageJson.getContent());
                            message.setDate(messageJson.getDate());
                            message.setImageUrl(messageJson.getImageUrl());
                            message.setUserId(userId);
                            message.setFromMe(true);
                            message.setRead(true);

                            realm.insertOrUpdate(message);

                            realm.commitTransaction();
                        }

                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            notificationManager.cancel(String.valueOf(userId), 2);
                        }

                        // Returning here skips the rebuild path, leaving the notification
                        // cancelled.
                        return;
                    }

                } catch(Exception ignored) {}

                // This path is reached after a failed or empty send. It reposts the notification
                // from the user's unread messages sorted oldest first, which also replaces the
                // notification that was waiting on the reply.
                try(Realm realm = Realm.getDefaultInstance()) {
                    RealmResults<ChatMessage> results = realm.where(ChatMessage.class)
                            .equalTo("read", false)
                            .equalTo("userId", userId)
                            .sort("date")
                            .findAll();

                    // With no unread messages nothing is posted. The Conversation may be missing,
                    // in which case the title falls back to "Message".
                    if(results != null && !results.isEmpty()) {
                        List<ChatMessage> messages = new ArrayList<>(results.size());
                        messages.addAll(results);

                        Conversation conversation = realm.where(Conversation.class)
                                .equalTo("userId", userId)
                                .findFirst();

                        showChatNotification(
                                userId,
                                conversation,
                                messages
                        );
                    }
                }
            }
        }
    }
}
