/*
 * Runs a one-to-one chat screen with the user whose id arrives in the launch intent. Messages are
 * read from the local Realm store and shown newest first; they are written there after REST calls
 * succeed, or when the socket pushes a CHAT_MESSAGE event. Sending, images, blocking, deleting,
 * reporting and suggestions all go through App.getApi() as single-result calls whose observers
 * hide progress, then update Realm or show an error in errorLayout. A socket joined to "chat:"
 * plus the conversation token is connected in onResume and disconnected in onPause; its member
 * counts and call signals enable the call buttons or show an incoming-call banner. Calls open
 * CallActivity once the needed permissions are granted, and pendingIsCaller and pendingVideo hold
 * the requested call across the permission prompt.
 */
package hub.mtel.kissmatch;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.tutorial.DateUtils2;
import app.tutorial.ErrorViews;
import app.tutorial.ImageUtils;
import app.tutorial.TutorialManager;
import app.tutorial.TutorialOverlay;
import app.tutorial.UiUtils;

import hub.mtel.kissmatch.domain.ChatMessage;
import hub.mtel.kissmatch.domain.ChatMessageJson;
import hub.mtel.kissmatch.domain.ChatSuggestion;
import hub.mtel.kissmatch.domain.ChatSuggestionAvailability;
import hub.mtel.kissmatch.domain.Conversation;
import hub.mtel.kissmatch.domain.User;
import hub.mtel.kissmatch.push.PushMessagingService;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import retrofit2.Response;

import db.SessionStore;
import io.socket.client.IO;
import io.socket.client.Socket;
import app.kiss.adapters.ChatAdapter;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;

/**
 * Acts as the ChatAdapter listener for long presses, image taps and avatar taps, and receives
 * picked or captured images through onImageReady from ImagePickerActivity.
 */
public class ChatActivity extends ImagePickerActivity implements ChatAdapter.ChatListener {

    /**
     * Codes in spinner order: the code at index i belongs to spinner entry i + 1, because entry 0
     * of R.array.lang_array is a prompt; for example entry 3 maps to LANGUAGE_CODES[2], "pt".
     */
    private static final String[] LANGUAGE_CODES = new String[]{"en", "es", "pt", "ru", "sr"};

    /**
     * Partner id from the intent, where -1 means the extra was missing and onCreate finishes. It
     * also keys the stored messages, the mute flag, the notification tag and every API call.
     */
    private long userId;
    /**
     * Socket room name, "chat:" plus the conversation token. It is joined on every connect, sent
     * with call events and passed to CallActivity.
     */
    private String room;
    /**
     * Suggestion language code. It is null until read from SessionStore or the server, and while
     * it is null loadSuggestions first resolves it.
     */
    private String language;
    /**
     * Opened on the UI thread in onCreate and closed in onDestroy; the socket message handler
     * opens its own instance because this one belongs to the UI thread.
     */
    private Realm realm;
    private Socket socket;
    private RecyclerView messageList;
    private EditText inputField;
    private TextView toolbarTitle;
    private View settingsPanel;
    private View sendProgress;
    private TextView sendButton;
    private View callVideoButton;
    private View callAudioButton;
    private ViewGroup errorLayout;
    private ViewGroup callContainer;
    /**
     * Hides the incoming-call banner after 30 seconds. It is cancelled on answer, on hangup, on a
     * newer invite and in onDestroy.
     */
    private Timer callTimer;
    /**
     * Conversation image, given to the adapter and sent to CallActivity for audio calls only.
     */
    private String avatarUrl;
    /**
     * The call requested while the permission prompt is open; onRequestPermissionsResult reads
     * both flags back for request code 1.
     */
    private boolean pendingIsCaller = false;
    private boolean pendingVideo = false;

    /**
     * Dialog listeners index this array with the spinner position minus 1.
     */
    static String[] getLanguageCodes() {
        return LANGUAGE_CODES;
    }

    /**
     * Asks the server to block the partner. On success all local messages with this userId are
     * deleted and the screen closes; an unsuccessful status shows the server error, and a
     * transport failure passes the Throwable to showError.
     */
    private void blockUser() {
        showProgressDialog();
        // The raw observer type delivers Object, so onSuccess casts it to the Retrofit Response
        // and hands it to handleResponse; every request below repeats this pattern.
        addDisposable(App.getApi().blockUser(userId).subscribeWith(new DisposableSingleObserver() {
            public void handleResponse(Response<?> response) {
                dismissProgressDialog();
                if (response.isSuccessful()) {
                    deleteLocalChat();
                } else {
                    showServerError();
                }
            }

            @Override
            public void onError(Throwable error) {
                dismissProgressDialog();
                showError(error);
            }

            @Override
            public void onSuccess(Object result) {
                handleResponse((Response<?>) result);
            }
        }));
    }

    /**
     * Stores the chosen code in the field and in SessionStore before the server call, so a failed
     * request still keeps the local choice. handleResponse does not check the status, so
     * suggestions reload in the new language whatever the response.
     */
    private void changeLanguage(String language) {
        this.language = language;
        SessionStore.setChatSuggestionLanguage(language);
        showProgressDialog();
        addDisposable(App.getApi().setChatSuggestionLanguage(this.language).subscribeWith(new DisposableSingleObserver() {
            public void handleResponse(Response<?> response) {
                dismissProgressDialog();
                loadSuggestions();
            }

            @Override
            public void onError(Throwable error) {
                dismissProgressDialog();
                showError(error);
            }

            @Override
            public void onSuccess(Object result) {
                handleResponse((Response<?>) result);
            }
        }));
    }

    /**
     * Audio calls need RECORD_AUDIO and video calls also need CAMERA. If either is missing, the
     * call kind is stored and both permissions are requested with request code 1, and
     * onRequestPermissionsResult finishes the job; otherwise CallActivity opens at once.
     */
    private void startCall(boolean isCaller, boolean video) {
        boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (video) {
            hasPermission = hasPermission && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        }

        if (!hasPermission) {
            // For video the array has two entries, which is why the result handler expects exactly
            // two grant results.
            String[] permissions = video ? new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}
                    : new String[]{Manifest.permission.RECORD_AUDIO};
            pendingIsCaller = isCaller;
            pendingVideo = video;
            ActivityCompat.requestPermissions(this, permissions, 1);
        } else {
            openCallActivity(isCaller, video);
        }
    }

    /**
     * Tells the other side the call is over by emitting a client_event that carries event
     * "call-hangup" and the room, then stops the banner timer. Any exception from building or
     * emitting the event is swallowed, so callers get no signal of failure.
     */
    private void sendCallHangup() {
        try {
            JSONObject data = new JSONObject();
            data.putOpt("event", "call-hangup");
            data.putOpt("room", room);
            socket.emit("client_event", data);

            if (callTimer != null) {
                callTimer.cancel();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Follows the blockUser flow but deletes the conversation on the server; success clears the
     * local messages and closes the screen.
     */
    private void deleteChat() {
        showProgressDialog();
        addDisposable(App.getApi().deleteConversation(userId).subscribeWith(new DisposableSingleObserver() {
            public void handleResponse(Response<?> response) {
                dismissProgressDialog();
                if (response.isSuccessful()) {
                    deleteLocalChat();
                } else {
                    showServerError();
                }
            }

            @Override
            public void onError(Throwable error) {
                dismissProgressDialog();
                showError(error);
            }

            @Override
            public void onSuccess(Object result) {
                handleResponse((Response<?>) result);
            }
        }));
    }

    /**
     * Deletes every stored message for this partner in one synchronous transaction, then finishes
     * the activity.
     */
    private void deleteLocalChat() {
        realm.executeTransaction(transactionRealm -> {
            transactionRealm.where(ChatMessage.class).equalTo("userId", userId).findAll().deleteAllFromRealm();
            finish();
        });
    }

    /**
     * The local row is removed only after the server confirms the deletion, and the removal runs
     * asynchronously; a failed request leaves the message on screen.
     */
    private void deleteMessage(final ChatMessage message) {
        showProgressDialog();
        addDisposable(App.getApi().deleteMessage(message.getId()).subscribeWith(new DisposableSingleObserver() {
            public void handleResponse(Response<?> response) {
                dismissProgressDialog();
                if (response.isSuccessful()) {
                    realm.executeTransactionAsync(transactionRealm -> message.deleteFromRealm());
                } else {
                    showServerError();
                }
            }

            @Override
            public void onError(Throwable error) {
                dismissProgressDialog();
                showError(error);
            }

            @Override
            public void onSuccess(Object result) {
                handleResponse((Response<?>) result);
            }
        }));
    }

    /**
     * Saves the message as sent by the local user and already read. It is keyed by its id, so a
     * second save with the same id replaces the row instead of adding one. The write runs on
     * Realm's background thread, then the list scrolls to position 0, which in the reversed layout
     * is the newest message.
     */
    private void appendMessage(ChatMessageJson message) {
        realm.executeTransactionAsync(realm -> {
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setId(message.getId());
            chatMessage.setText(message.getContent());
            chatMessage.setDate(message.getDate());
            chatMessage.setImageUrl(message.getImageUrl());
            chatMessage.setUserId(userId);
            chatMessage.setFromMe(true);
            chatMessage.setRead(true);
            realm.insertOrUpdate(chatMessage);

            // The transaction body runs off the UI thread, so the scroll is posted back to it.
            runOnUiThread(() -> {
                RecyclerView.LayoutManager layoutManager = messageList.getLayoutManager();
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(0);
                }
            });
        });
    }

    /**
     * Used when the server reports an unknown recipient. It clears the input and stores the text
     * locally under a fresh random id prefixed "nu-" in place of a server id.
     */
    private void addPendingMessage(String content) {
        inputField.setText(null);

        ChatMessageJson message = new ChatMessageJson();
        message.setId("nu-" + UUID.randomUUID().toString());
        message.setContent(content);
        message.setDate(new Date());
        appendMessage(message);
    }

    /**
     * Entry point for the suggestion button. With no language yet it hands off to
     * loadUserLanguage, which either calls back here or asks the user through a dialog whose
     * choice goes through changeLanguage and then back here. With a language set, it fetches
     * suggestions for this partner and opens the picker dialog.
     */
    private void loadSuggestions() {
        if (language == null) {
            loadUserLanguage();
            return;
        }
        showProgressDialog();
        addDisposable(App.getApi().getChatSuggestions(userId).subscribeWith(new DisposableSingleObserver() {
            public void handleResponse(Response<List<ChatSuggestion>> response) {
                dismissProgressDialog();
                List<ChatSuggestion> suggestions = response.body();
                if (response.isSuccessful() && suggestions != null) {
                    showSuggestionsDialog(suggestions);
                } else if (response.code() == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
                    try (ResponseBody body = response.errorBody()) {
                        if (body != null) {
                            String text = body.string();
                            if (!text.isEmpty()) {
                                JsonObject object = JsonParser.parseString(text).getAsJsonObject();
                                UiUtils.showErrorText(errorLayout, object.get("message").getAsString(), Snackbar.LENGTH_LONG);
                                return;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    showServerError();
                } else {
                    showServerError();
                }
            }

            @Override
            public void onError(Throwable error) {
                dismissProgressDialog();
                showError(error);
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object result) {
                handleResponse((Response<List<ChatSuggestion>>) result);
            }
        }));
    }

    /**
     * Reads the language stored on the current user. A non-null value is cached in SessionStore
     * and suggestions load; null opens the language picker instead.
     */
    private void loadUserLanguage() {
        showProgressDialog();
        addDisposable(App.getApi().getCurrentUser().subscribeWith(new DisposableSingleObserver() {
            public void handleResponse(User response) {
                dismissProgressDialog();

                language = response.getChatSuggestionLanguage();
                if (language != null) {
                    SessionStore.setChatSuggestionLanguage(language);
                    loadSuggestions();
                } else {
                    showSuggestionLanguageDialog();
                }
            }

            @Override
            public void onError(Throwable error) {
                dismissProgressDialog();
                showError(error);
            }

            @Override
            public void onSuccess(Object result) {
                handleResponse((User) result);
            }
        }));
    }

    /**
     * Shows the suggestion button only when the server reports suggestions available for this
     * partner, and then offers the one-time tutorial pointing at it. Any request failure hides the
     * button.
     */
    private void loadSuggestionAvailability() {
        addDisposable(App.getApi().getChatSuggestionAvailability(userId).subscribeWith(new DisposableSingleObserver() {
            public void handleResponse(ChatSuggestionAvailability response) {
                if (response.isAvailable()) {
                    findViewById(R.id.chat_suggestion).setVisibility(View.VISIBLE);
                    showChatHelp();
                } else {
                    findViewById(R.id.chat_suggestion).setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(Throwable error) {
                findViewById(R.id.chat_suggestion).setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(Object result) {
                handleResponse((ChatSuggestionAvailability) result);
            }
        }));
    }

    /**
     * One dialog serves both report kinds: isUserReport picks the hint, the button label and the
     * report type, "chatUser" or "chatContent". Empty text sends nothing. The title embeds the
     * partner name from the toolbar. Opening the dialog also toggles off the settings panel whose
     * buttons launched it.
     */
    @SuppressWarnings("ConstantConditions")
    private void showReportDialog(boolean isUserReport) {
        View view = getLayoutInflater().inflate(R.layout.dialog_input, null);
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.DialogTheme).create();
        dialog.setTitle(getString(R.string.user_report_title, toolbarTitle.getText()));
        EditText input = view.findViewById(R.id.dialog_input);
        input.setHint(isUserReport ? R.string.user_report_user_hint : R.string.user_report_content_hint);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(isUserReport ? R.string.user_report_user_action : R.string.user_report_content_action), (dialogInterface, which) -> {
            String message = input.getText().toString();
            if (!message.isEmpty()) {
                reportUser(message, isUserReport ? "chatUser" : "chatContent");
                dialogInterface.dismiss();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.action_cancel), (dialogInterface, which) -> dialogInterface.dismiss());
        dialog.setView(view);
        dialog.show();
        toggleSettings();
    }

    /**
     * Sends the report text with its type; success shows a toast, and failures take the usual
     * server or transport error paths.
     */
    private void reportUser(String message, String reportType) {
        showProgressDialog();
        addDisposable(App.getApi().reportUser(userId, message, reportType).subscribeWith(new DisposableSingleObserver() {
            public void handleResponse(Response<?> response) {
                dismissProgressDialog();
                if (response.isSuccessful()) {
                    showToast(R.string.user_report_success);
                } else {
                    showServerError();
                }
            }

            @Override
            public void onError(Throwable error) {
                dismissProgressDialog();
                showError(error);
            }

            @Override
            public void onSuccess(Object result) {
                handleResponse((Response<?>) result);
            }
        }));
    }

    /**
     * Disables the send button and shows the progress view until a result arrives. Both the
     * response path and the error path restore the button first, so it cannot stay locked. The
     * input is cleared only after a successful send or a locally kept pending message, so other
     * failures keep the typed text.
     */
    private void sendMessage(final String content) {
        sendButton.setEnabled(false);
        sendButton.setText(null);
        sendProgress.setVisibility(View.VISIBLE);
        App.getInstance().logEvent("Slanje poruke");
        addDisposable(App.getApi().sendMessage(userId, content).subscribeWith(new DisposableSingleObserver() {
            public void handleResponse(Response<ChatMessageJson> response) {
                sendProgress.setVisibility(View.GONE);
                sendButton.setText(R.string.chat_send);
                sendButton.setEnabled(true);

                ChatMessageJson message = response.body();
                if (response.isSuccessful() && message != null) {
                    inputField.setText(null);
                    appendMessage(message);
                } else if (response.code() == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
                    try (ResponseBody body = response.errorBody()) {
                        if (body != null) {
                            String text = body.string();
                            if (!text.isEmpty()) {
                                JsonObject object = JsonParser.parseString(text).getAsJsonObject();
                                UiUtils.showErrorText(errorLayout, object.get("message").getAsString(), Snackbar.LENGTH_LONG);
                            } else {
                                showServerError();
                            }
                        } else {
                            showServerError();
                        }
                    } catch (Exception ignored) {
                        showServerError();
                    }
                } else if (response.code() == HttpURLConnection.HTTP_BAD_REQUEST) {
                    try (ResponseBody body = response.errorBody()) {
                        if (body != null) {
                            // Unknown recipient: the message is only kept locally
                            if (body.string().contains("User not found")) {
                                addPendingMessage(content);
                                return;
                            }
                        }
                    } catch (IOException ignored) {
                    }
                    showServerError();
                } else {
                    showServerError();
                }
            }

            @Override
            public void onError(Throwable error) {
                sendProgress.setVisibility(View.GONE);
                sendButton.setText(R.string.chat_send);
                sendButton.setEnabled(true);
                showError(error);
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object result) {
                handleResponse((Response<ChatMessageJson>) result);
            }
        }));
    }

    /**
     * Binds the input row; these fields must be set before any send or error path runs, since
     * showServerError and sendMessage use them. Blank text is ignored by the send button.
     */
    private void setupClickListeners() {
        inputField = findViewById(R.id.chat_input);
        sendProgress = findViewById(R.id.chat_send_progress);
        sendButton = findViewById(R.id.chat_send_message);
        sendButton.setOnClickListener(v -> {
            String text = inputField.getText().toString();
            if (!TextUtils.isEmpty(text)) {
                sendMessage(text);
            }
        });
        // Sends a fixed content string without reading the input; a success still clears whatever
        // was typed, because sendMessage clears the field.
        findViewById(R.id.chat_send_kiss).setOnClickListener(v -> sendMessage("\uD83D\uDC8B"));
        findViewById(R.id.chat_take_photo).setOnClickListener(v -> requestCameraPermission());
        findViewById(R.id.chat_upload_photo).setOnClickListener(v -> pickFromGallery());
        findViewById(R.id.chat_suggestion).setOnClickListener(v -> loadSuggestions());
    }

    /**
     * Fills a spinner from R.array.lang_array, with entry 0 as a greyed, unselectable prompt. The
     * current language is preselected at its index + 1; for example "ru" at index 3 selects entry
     * 4. A null language selects the prompt.
     */
    private void setupLanguageSpinner(Spinner spinner, AdapterView.OnItemSelectedListener listener) {
        final String[] languages = getResources().getStringArray(R.array.lang_array);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_lang_spinner, languages) {
            @Override
            @SuppressWarnings("ConstantConditions")
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (position == 0) {
                    tv.setTextColor(Color.GRAY);
                }
                return view;
            }

            // The first entry is a non-selectable prompt
            @Override
            public boolean isEnabled(int position) {
                return position > 0;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The listeners passed in ignore the prompt and the language already in use, so this
        // preselection never triggers changeLanguage.
        if (language != null) {
            for (int i = 0; i < LANGUAGE_CODES.length; i++) {
                if (LANGUAGE_CODES[i].equals(language)) {
                    spinner.setSelection(i + 1, false);
                    break;
                }
            }
        } else {
            spinner.setSelection(0, false);
        }
        spinner.setOnItemSelectedListener(listener);
    }

    /**
     * The panel hides itself when tapped. The mute row reads the stored flag for this partner on
     * each click, flips it and shows the opposite action; for example, when unmuted, a tap stores
     * muted = true and the label becomes unmute. Block and delete start their request and close
     * the panel at once.
     */
    @SuppressWarnings("ConstantConditions")
    private void setupSettingsPanel() {
        settingsPanel = findViewById(R.id.chat_setting_container);
        settingsPanel.setOnClickListener(v -> toggleSettings());
        TextView muteText = settingsPanel.findViewById(R.id.chat_mute);
        if (SessionStore.isChatMuted(userId)) {
            muteText.setText(R.string.action_unmute);
            muteText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_unmute, 0, 0, 0);
        }
        muteText.setOnClickListener(v -> {
            boolean muted = SessionStore.isChatMuted(userId);
            SessionStore.setChatMuted(userId, !muted);
            TextView view = (TextView) v;
            view.setText(muted ? R.string.action_mute : R.string.action_unmute);
            view.setCompoundDrawablesWithIntrinsicBounds(muted ? R.drawable.ic_mute : R.drawable.ic_unmute, 0, 0, 0);
        });
        settingsPanel.findViewById(R.id.chat_block).setOnClickListener(v -> {
            blockUser();
            toggleSettings();
        });
        settingsPanel.findViewById(R.id.chat_delete).setOnClickListener(v -> {
            deleteChat();
            toggleSettings();
        });
        settingsPanel.findViewById(R.id.chat_report_user).setOnClickListener(v -> showReportDialog(true));
        settingsPanel.findViewById(R.id.chat_report_content).setOnClickListener(v -> showReportDialog(false));
    }

    /**
     * Builds a websocket-only client with transport upgrade off and registers its handlers; the
     * connection itself is opened in onResume. The handshake runs: connect, emit join for the
     * room, the server answers joined, emit a members request, the server answers members with a
     * count. A URISyntaxException is swallowed and leaves socket null, which the lifecycle methods
     * check.
     */
    private void connectSocket() {
        try {
            IO.Options options = new IO.Options();
            options.transports = new String[]{"websocket"};
            options.upgrade = false;
            socket = IO.socket("https://chat.example:40080/", options);
            socket.on("connect", args ->
                    socket.emit("join", new JSONObject(Collections.singletonMap("room", room)))
            );
            socket.on("joined", args -> {
                try {
                    JSONObject data = new JSONObject();
                    data.putOpt("event", "members");
                    data.putOpt("room", room);
                    socket.emit("client_event", data);
                } catch (Exception ignored) {
                }
            });
            // Runs on the socket's thread, so it opens and closes its own Realm instance. A
            // message is stored when it has an id and either no sender object or a sender id equal
            // to the partner id. The rows are marked read and not from me, and insertOrUpdate
            // replaces a repeated id. Other senders are not stored but still trigger the scroll
            // check.
            socket.on("CHAT_MESSAGE", args -> {
                JSONObject jo = (JSONObject) args[0];
                if (jo != null) {
                    Realm realm = Realm.getDefaultInstance();

                    String id = jo.optString("id", null);
                    Long senderId = null;
                    JSONObject userObject = jo.optJSONObject("from");
                    if (userObject != null) {
                        senderId = userObject.optLong("id");
                    }
                    if (!id.isEmpty() && (senderId == null || senderId.equals(this.userId))) {
                        ChatMessage message = new ChatMessage();
                        message.setId(id);
                        message.setText(jo.optString("content", null));
                        message.setDate(DateUtils2.parseIsoDate(jo.optString("date", null)));
                        message.setImageUrl(jo.optString("imageUrl", null));
                        message.setUserId(this.userId);
                        message.setFromMe(false);
                        message.setRead(true);

                        realm.beginTransaction();
                        realm.insertOrUpdate(message);
                        realm.commitTransaction();
                    }
                    realm.close();

                    // Auto-scrolls only while the user is at the newest messages: a first visible
                    // position of 0 or 1 scrolls to 0, while someone reading at position 5 keeps
                    // their place.
                    runOnUiThread(() -> {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) messageList.getLayoutManager();
                        if (layoutManager != null) {
                            if (layoutManager.findFirstVisibleItemPosition() < 2) {
                                messageList.getLayoutManager().scrollToPosition(0);
                            }
                        }
                    });
                }
            });
            // The invite payload nests the "video" flag inside "data"; a missing flag means an
            // audio call.
            socket.on("call-invite", args -> runOnUiThread(() -> {
                JSONObject jo = (JSONObject) args[0];
                JSONObject data = jo.optJSONObject("data");
                showIncomingCall(data.optBoolean("video", false));
            }));
            // A remote hangup hides the banner and re-enables calling.
            socket.on("call-hangup", args -> runOnUiThread(() -> {
                callContainer.setVisibility(View.GONE);
                setCallButtonsEnabled(true);
            }));
            // Presence events keep the call buttons enabled only while the partner is in the room.
            socket.on("other_joined", args -> runOnUiThread(() -> setCallButtonsEnabled(true)));
            socket.on("other_leaved", args -> runOnUiThread(() -> setCallButtonsEnabled(false)));
            // The count includes this client, so more than one, for example 2, means the partner
            // is present; 1 leaves calling disabled.
            socket.on("members", args -> runOnUiThread(() -> {
                JSONObject jo = (JSONObject) args[0];
                setCallButtonsEnabled(jo.optInt("members") > 1);
            }));
        } catch (URISyntaxException ignored) {
        }
    }

    /**
     * Shows the banner for an incoming invite and disables outgoing calls meanwhile. Answer hides
     * the banner, starts a call of the same kind as callee and stops the timer. Decline hides it,
     * re-enables calling and emits a hangup. The listeners are reassigned on every invite, so they
     * capture the latest video flag.
     */
    private void showIncomingCall(final boolean video) {
        callContainer.setVisibility(View.VISIBLE);
        setCallButtonsEnabled(false);
        String from = getString(video ? R.string.chat_call_video_from : R.string.chat_call_audio_from, toolbarTitle.getText());
        ((TextView) callContainer.findViewById(R.id.chat_call_from)).setText(from);
        callContainer.findViewById(R.id.chat_call_answer).setOnClickListener(v -> {
            callContainer.setVisibility(View.GONE);
            startCall(false, video);

            if (callTimer != null) {
                callTimer.cancel();
            }
        });
        callContainer.findViewById(R.id.chat_call_decline).setOnClickListener(v -> {
            callContainer.setVisibility(View.GONE);
            setCallButtonsEnabled(true);
            sendCallHangup();
        });
        // Hide the incoming call banner if it is not answered in time
        if (callTimer != null) {
            callTimer.cancel();
        }
        // An earlier timer is cancelled first, so only one timeout is pending. The TimerTask runs
        // on the timer's own thread, hence runOnUiThread; 30 * 1000 ms is 30 seconds, and no
        // hangup is sent on timeout.
        callTimer = new Timer();
        callTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    callContainer.setVisibility(View.GONE);
                    setCallButtonsEnabled(true);
                });
            }
        }, 30 * 1000);
    }

    /**
     * Builds a transparent, untitled dialog whose content is filled in the show listener, once its
     * views can be found. Each suggestion becomes a row that replaces the input text and closes
     * the dialog. The language spinner can switch language, which closes this dialog and reloads
     * through changeLanguage. Tapping the root or OK just closes it.
     */
    @SuppressWarnings("Convert2Lambda")
    private void showSuggestionsDialog(List<ChatSuggestion> suggestions) {
        View view = getLayoutInflater().inflate(R.layout.dialog_chat_suggestions, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        dialog.setOnShowListener(dialogInterface -> {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            ViewGroup suggestionContainer = dialog.findViewById(R.id.chat_suggestions);

            for (final ChatSuggestion suggestion : suggestions) {
                TextView textView = (TextView) getLayoutInflater().inflate(R.layout.item_chat_suggestion, suggestionContainer, false);
                textView.setText(suggestion.getContent());
                textView.setOnClickListener(v -> {
                    inputField.setText("");
                    inputField.append(suggestion.getContent());
                    dialogInterface.dismiss();
                });
                suggestionContainer.addView(textView);
            }

            Spinner spinner = dialog.findViewById(R.id.chat_suggestions_lang_spinner);
            if (spinner != null) {
                setupLanguageSpinner(spinner, new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onNothingSelected(AdapterView parent) {
                    }

                    @Override
                    public void onItemSelected(AdapterView parent, View view, int position, long id) {
                        if (position > 0) {
                            // Spinner position p maps to LANGUAGE_CODES[p - 1]; position 0 is the
                            // prompt and is skipped.
                            String language = getLanguageCodes()[position - 1];
                            // Picking the language already in use does nothing, so only a real
                            // change sends a request.
                            if (!language.equals(ChatActivity.this.language)) {
                                dialog.dismiss();
                                changeLanguage(language);
                            }
                        }
                    }
                });
            }
            dialog.findViewById(R.id.chat_suggestions_root).setOnClickListener(v -> dialog.dismiss());
            View.OnClickListener okClickListener = v -> dialog.dismiss();
            dialog.findViewById(R.id.chat_suggestions_ok).setOnClickListener(okClickListener);
        });

        dialog.show();
    }

    /**
     * Shown when the server has no language for the user. Picking one runs changeLanguage, which
     * saves it and reloads suggestions, then closes the dialog. Tapping the root dismisses without
     * a choice and leaves language null, so the next suggestion tap asks again.
     */
    @SuppressWarnings("Convert2Lambda")
    private void showSuggestionLanguageDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_chat_suggestion_language, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        dialog.setOnShowListener(dialogInterface -> {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            Spinner spinner = dialog.findViewById(R.id.chat_suggestion_lang_spinner);
            if (spinner != null) {
                setupLanguageSpinner(spinner, new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onNothingSelected(AdapterView parent) {
                    }

                    @Override
                    public void onItemSelected(AdapterView parent, View view, int position, long id) {
                        if (position > 0) {
                            String language = getLanguageCodes()[position - 1];
                            if (!language.equals(ChatActivity.this.language)) {
                                changeLanguage(language);
                                dialog.dismiss();
                            }
                        }
                    }
                });
            }
            dialog.findViewById(R.id.chat_suggestion_lang_root).setOnClickListener(v -> dialog.dismiss());
        });

        dialog.show();
    }

    /**
     * TutorialManager uses the key "chat_help" to decide whether the overlay is still due. If so,
     * the overlay from R.layout.tutorial_chat_suggestions highlights the suggestion button and
     * closes on touch.
     */
    private void showChatHelp() {
        if (TutorialManager.getInstance().shouldShowOnce(this, "chat_help")) {
            View target = findViewById(R.id.chat_suggestion);
            new TutorialOverlay.Builder(this, "chat_help")
                    .delay(400)
                    .layoutRes(R.layout.tutorial_chat_suggestions)
                    .dismissOnTouch(true)
                    .target(target, 0)
                    .show();
        }
    }

    /**
     * Passes the call role, the call kind and the socket room to CallActivity; the avatar URL is
     * attached only for audio calls.
     */
    private void openCallActivity(boolean isCaller, boolean video) {
        Intent intent = new Intent(this, CallActivity.class);
        intent.putExtra("isCaller", isCaller);
        intent.putExtra("video", video);
        intent.putExtra("room", room);
        if (!video) {
            intent.putExtra("image", avatarUrl);
        }
        startActivity(intent);
    }

    private void setCallButtonsEnabled(boolean enabled) {
        callAudioButton.setEnabled(enabled);
        callVideoButton.setEnabled(enabled);
    }

    /**
     * Panel and title swap visibility on each call, so one of them shows while the other is
     * hidden.
     */
    private void toggleSettings() {
        boolean visible = settingsPanel.getVisibility() == View.VISIBLE;
        settingsPanel.setVisibility(visible ? View.GONE : View.VISIBLE);
        toolbarTitle.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Routes every error view to this screen's errorLayout, whatever view the caller passes.
     */
    @Override
    public void showErrorViewWith(View ignored, Throwable error, ErrorViews.ErrorListener listener) {
        super.showErrorViewWith(errorLayout, error, listener);
    }

    @Override
    public void showServerError() {
        UiUtils.hideKeyboard(inputField);
        super.showServerErrorWith(errorLayout, null);
    }

    /**
     * A long press offers one action, delete, at index 0.
     */
    @Override
    public void onMessageLongClicked(ChatMessage message) {
        String[] items = new String[]{getString(R.string.chat_message_delete)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setItems(items, (dialog, which) -> {
            switch (which) {
                case 0:
                    deleteMessage(message);
                    break;
            }
        });
        builder.setNegativeButton(R.string.action_cancel, null);
        builder.show();
    }

    /**
     * Converts the picked bitmap to JPEG bytes; null bytes mean nothing is sent. The multipart
     * part "image" takes its file name from the content resolver's display name for the Uri. A
     * successful response appends the returned message, an unsuccessful status leaves the list
     * unchanged, and only transport errors are shown.
     */
    @Override
    protected void onImageReady(Bitmap image, Uri uri) {
        byte[] bytes = ImageUtils.toJpegBytes(image);
        if (bytes != null) {
            final String path = ImageUtils.getDisplayName(getContentResolver(), uri);
            File file = new File(path);
            RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), bytes);
            MultipartBody.Part body = MultipartBody.Part.createFormData("image", file.getName(), requestFile);
            addDisposable(App.getApi().sendImage(userId, body).subscribeWith(new DisposableSingleObserver() {
                public void handleResponse(Response<ChatMessageJson> response) {
                    ChatMessageJson message = response.body();
                    if (response.isSuccessful() && message != null) {
                        appendMessage(message);
                    }
                }

                @Override
                public void onError(Throwable error) {
                    showError(error);
                }

                @Override
                @SuppressWarnings("unchecked")
                public void onSuccess(Object result) {
                    handleResponse((Response<ChatMessageJson>) result);
                }
            }));
        }
    }

    /**
     * Tags the tapped view with the transition name "photo", the same name passed to
     * makeSceneTransitionAnimation, so the full-screen viewer can animate from it.
     */
    @Override
    public void onImageClicked(View view, String url) {
        ViewCompat.setTransitionName(view, "photo");
        Intent intent = new Intent(this, PhotoFullScreenActivity.class);
        intent.putExtra("url", url);
        startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, "photo").toBundle());
    }

    /**
     * Setup order matters: userId and the conversation must exist first, because the room, the
     * title and the queries depend on them. An early finish skips the rest, which is why the
     * lifecycle methods null-check socket and realm.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // The -1 default marks a missing extra; overridePendingTransition(0, 0) closes the screen
        // without an animation.
        userId = getIntent().getLongExtra("userId", -1);
        if (userId == -1) {
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        realm = Realm.getDefaultInstance();

        Conversation conversation = realm.where(Conversation.class)
                .equalTo("userId", userId)
                .findFirst();
        // Without a stored conversation for this partner there is no token for the room, so the
        // screen closes.
        if (conversation == null) {
            finish();
            return;
        }
        room = "chat:" + conversation.getToken();

        toolbarTitle = findViewById(R.id.chat_toolbar_text);
        toolbarTitle.setText(conversation.getName());

        // Marks this partner's unread messages read in the background. The loop runs from the end
        // so that, if the live results drop rows as they stop matching read == false, the indices
        // still to visit stay valid.
        realm.executeTransactionAsync(r -> {
            RealmResults<ChatMessage> messages = r.where(ChatMessage.class)
                    .equalTo("read", Boolean.FALSE)
                    .equalTo("userId", userId)
                    .findAll();
            for (int i = messages.size() - 1; i >= 0; i--) {
                messages.get(i).setRead(true);
            }
        });

        // Only non-draft messages are shown, newest first. The query runs asynchronously and the
        // adapter receives the live results.
        RealmQuery<ChatMessage> query = realm.where(ChatMessage.class);
        query.equalTo("userId", userId);
        query.equalTo("draft", Boolean.FALSE);
        final RealmResults<ChatMessage> messages = query.sort("date", Sort.DESCENDING).findAllAsync();
        language = SessionStore.getChatSuggestionLanguage();

        messageList = findViewById(R.id.chat_message_list);
        messageList.setHasFixedSize(true);

        // reverseLayout = true puts position 0, the newest message, at the bottom, which is why
        // scrolling to position 0 reveals the latest message.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        messageList.setLayoutManager(layoutManager);

        avatarUrl = conversation.getImageUrl();
        final ChatAdapter adapter = new ChatAdapter(this, this, messages, SessionStore.getUserImageUrl(), avatarUrl);
        messageList.setAdapter(adapter);

        // Cancels the notification posted with this partner's id as tag and id 2.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(String.valueOf(userId), 2);
        }

        findViewById(R.id.chat_toolbar_text).setOnClickListener(v -> toggleSettings());
        findViewById(R.id.chat_back).setOnClickListener(v -> finish());
        errorLayout = findViewById(R.id.chat_error_layout);

        // Call buttons start disabled; only socket presence and member events enable them.
        callVideoButton = findViewById(R.id.chat_call_video);
        callVideoButton.setEnabled(false);
        callVideoButton.setOnClickListener(v -> startCall(true, true));
        callAudioButton = findViewById(R.id.chat_call_audio);
        callAudioButton.setEnabled(false);
        callAudioButton.setOnClickListener(v -> startCall(true, false));
        callContainer = findViewById(R.id.chat_call_container);

        // Only configures the socket; onResume connects it.
        connectSocket();
        setupClickListeners();
        loadSuggestionAvailability();
        setupSettingsPanel();
    }

    /**
     * Releases the UI thread's Realm, removes all socket listeners and stops any pending banner
     * timer.
     */
    @Override
    protected void onDestroy() {
        if (realm != null) {
            realm.close();
        }
        if (socket != null) {
            socket.off();
        }
        if (callTimer != null) {
            callTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Leaves the room and disconnects, so each resume reconnects and rejoins through the connect
     * handler. The static openChatUserId is reset to -1 while this screen is not in front.
     */
    @Override
    protected void onPause() {
        if (socket != null) {
            socket.emit("leave", new JSONObject(Collections.singletonMap("room", room)));
            socket.disconnect();
        }
        PushMessagingService.openChatUserId = -1;
        super.onPause();
    }

    /**
     * For request code 1, the expected number of grants depends on pendingVideo: two for video,
     * covering camera and audio, and one for audio. An empty result counts as denied, and a denial
     * emits a call hangup.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                boolean allGranted = pendingVideo
                        ? grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        : grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (allGranted) {
                    openCallActivity(pendingIsCaller, pendingVideo);
                } else {
                    sendCallHangup();
                }
                break;
        }
    }

    /**
     * Publishes the open partner id in PushMessagingService.openChatUserId while the screen is in
     * front, then connects; the connect handler joins the room.
     */
    @Override
    protected void onResume() {
        super.onResume();
        PushMessagingService.openChatUserId = userId;
        if (socket != null) {
            socket.connect();
        }
    }

    /**
     * Only the partner's avatar opens their profile; avatars on the user's own messages do
     * nothing.
     */
    @Override
    public void onAvatarClicked(ChatMessage message) {
        if (!message.isFromMe()) {
            Intent intent = new Intent(this, UserActivity.class);
            intent.putExtra("userId", userId);
            startActivity(intent);
        }
    }
}
