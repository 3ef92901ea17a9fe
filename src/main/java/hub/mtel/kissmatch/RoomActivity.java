/*
 * Runs a voice-only room screen: a Socket.IO connection carries room events and signalling, and
 * one WebRTC peer connection per remote socket id carries audio. onCreate sets up the audio mode,
 * proximity sensor and member list, and once microphone permission is granted startCall opens the
 * socket and builds the peer connection factory. On "connect" the socket id is registered through
 * the REST API and a "join" is emitted. Offers, answers and ICE candidates then travel as "dm"
 * events handled by handleSignal, all sharing the peerConnections map keyed by socket id. onPause
 * tears down the socket and every connection, onResume reconnects, and onDestroy disposes the
 * factory and restores the saved audio settings.
 */
package hub.mtel.kissmatch;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import adapters.MembersAdapter;
import app.tutorial.ProximityUtils;
import app.tutorial.UiUtils;

import com.google.android.material.snackbar.Snackbar;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;
import db.SessionStore;
import rtc.PeerObserver;
import rtc.LoggingSdpObserver;
import io.socket.client.Socket;
import io.socket.client.IO;
import retrofit2.Response;

import hub.mtel.kissmatch.domain.CallConfiguration;
import hub.mtel.kissmatch.domain.CallServer;
import hub.mtel.kissmatch.domain.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Implements MembersAdapter.Listener so the member list can call back into showMemberMenu when a
 * member is tapped.
 */
public class RoomActivity extends BaseActivity implements MembersAdapter.Listener {
  private static final int REQUEST_AUDIO_RECORD_PERMISSION = 1;

  /**
   * Maps a remote socket id (String) to its PeerConnection. It is touched both from socket
   * callbacks that are not posted to the UI thread (such as "dm") and from UI-thread code, and
   * Hashtable synchronizes each call. Entries are added only in createPeerConnection, removed in
   * closePeerConnection, and cleared in onPause.
   */
  private final Map peerConnections = new Hashtable();
  private PeerConnectionFactory peerConnectionFactory;
  private AudioDeviceModule audioDeviceModule;
  /**
   * Built once in initPeerConnectionFactory and passed to every createPeerConnection call.
   */
  private List<org.webrtc.PeerConnection.IceServer> iceServers;

  private Socket socket;

  private AudioManager audioManager;
  /**
   * Audio state captured in onCreate before it is changed, and written back in onDestroy.
   */
  private boolean savedMicrophoneMute;
  private boolean savedSpeakerphoneOn;

  private SensorManager sensorManager;
  private Sensor proximitySensor;
  private SensorEventListener proximityListener;

  private long roomId;
  private String token;
  private MembersAdapter membersAdapter;
  private View progressView;
  private View leaveButton;
  private View muteButton;
  private View speakerButton;
  /**
   * Lets onResume reconnect only after permission is known to be granted, so no socket is opened
   * while the permission request is still pending.
   */
  private boolean hasAudioPermission = false;

  /**
   * exclude chooses between ban (true) and kick (false) in both the request and the success text.
   * The progress dialog is dismissed on success, on HTTP failure and on error alike. The member
   * list is not changed here.
   */
  private void removeMember(User user, boolean exclude) {
    showProgressDialog();
    addDisposable(App.getApi()
        .removeRoomMember(roomId, user.getId(), exclude)
        .subscribeWith(new DisposableSingleObserver<Response>() {
          @Override
          public void onSuccess(Response response) {
            dismissProgressDialog();
            if (response.isSuccessful()) {
              final String msg;
              if (exclude) {
                msg = getString(R.string.room_member_ban_success, user.getName());
              } else {
                msg = getString(R.string.room_member_kick_success, user.getName());
              }

              UiUtils.showSuccessText(UiUtils.getContentView(RoomActivity.this), msg, Snackbar.LENGTH_LONG);
            } else {
              showServerError();
            }
          }

          @Override
          public void onError(Throwable t) {
            dismissProgressDialog();
            showError(t);
          }
        }));
  }

  private void sendAnswer(final org.webrtc.PeerConnection peerConnection, final String peerSckId) {
    sendDescription(peerConnection, peerSckId, false);
  }

  private void sendOffer(final org.webrtc.PeerConnection peerConnection, final String peerSckId) {
    sendDescription(peerConnection, peerSckId, true);
  }

  /**
   * Creates a local offer or answer that asks to receive audio. On success it requests
   * setLocalDescription and immediately sends the description to peerSckId. The message carries
   * type "call-offer" or "call-offer-answer", dst and data {sdp, type}, which matches what
   * handleSignal reads on the other side.
   */
  private void sendDescription(
      final org.webrtc.PeerConnection peerConnection, final String peerSckId, final boolean isOffer) {
    MediaConstraints sdpMediaConstraints = new MediaConstraints();

    sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("offerToReceiveAudio", "true"));
    final String sdpType = isOffer ? "offer" : "answer";
    LoggingSdpObserver sdpObserver =
        new LoggingSdpObserver("Create " + sdpType) {
          @Override
          public void onCreateSuccess(SessionDescription sessionDescription) {
            super.onCreateSuccess(sessionDescription);
            peerConnection.setLocalDescription(
                new LoggingSdpObserver("Set local " + sdpType), sessionDescription);

            Map desc = new HashMap();
            desc.put("sdp", sessionDescription.description);
            desc.put("type", sessionDescription.type.canonicalForm());

            Map msg = new HashMap();
            msg.put("type", isOffer ? "call-offer" : "call-offer-answer");
            msg.put("dst", peerSckId);
            msg.put("data", desc);
            msg.put("msg", "Offer Description");

            sendClientEvent(msg);
          }
        };

    if (isOffer) {
      peerConnection.createOffer(sdpObserver, sdpMediaConstraints);
    } else {
      peerConnection.createAnswer(sdpObserver, sdpMediaConstraints);
    }
  }

  /**
   * The observer forwards every locally gathered ICE candidate to the same peer. When the factory
   * returns null, nothing is stored and null is returned, and callers then skip signalling. On
   * success, the connection gets its own audio source and a track whose id is the peer's socket
   * id. put replaces any existing map entry for that id.
   */
  private org.webrtc.PeerConnection createPeerConnection(final String peerSckId) {
    PeerObserver observer = new PeerObserver() {
      @Override
      public void onIceCandidate(IceCandidate candidate) {
        sendIceCandidateMessage(candidate, peerSckId);
      }
    };
    org.webrtc.PeerConnection peerConnection =
        peerConnectionFactory.createPeerConnection(iceServers, observer);

    if (peerConnection == null) {
      return null;
    }


    // Requests software echo cancellation, gain control and noise suppression for this
    // connection's audio source. The hardware canceler and suppressor are turned off when the
    // audio device module is built.
    MediaConstraints constraints = new MediaConstraints();
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation2", "true"));
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("googDAEchoCancellation", "true"));
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl2", "true"));
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression2", "true"));
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("googTypingNoiseDetection", "true"));
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("googAudioMirroring", "false"));

    AudioSource audioSource = peerConnectionFactory.createAudioSource(constraints);
    peerConnection.addTrack(peerConnectionFactory.createAudioTrack(peerSckId, audioSource));
    peerConnections.put(peerSckId, peerConnection);

    return peerConnection;
  }

  /**
   * Must finish before any createPeerConnection call, because that method dereferences
   * peerConnectionFactory and uses iceServers.
   */
  private void initPeerConnectionFactory() {
    PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
        .builder(this)
        .setInjectableLogger((message, severity, label) -> {
          if (severity == Logging.Severity.LS_WARNING) {
            severity.name();
          } else {
            severity.name();
          }
        }, Logging.Severity.LS_WARNING)
        .createInitializationOptions());

    PeerConnectionFactory.Builder peerConnBuilder = PeerConnectionFactory.builder();

    // The module is kept in a field so onDestroy can release it after the factory is disposed.
    audioDeviceModule = JavaAudioDeviceModule.builder(this)
        .setUseHardwareAcousticEchoCanceler(false)
        .setUseHardwareNoiseSuppressor(false)
        .createAudioDeviceModule();
    peerConnBuilder.setAudioDeviceModule(audioDeviceModule);

    peerConnectionFactory = peerConnBuilder.createPeerConnectionFactory();

    // Uses the ICE servers from the stored call configuration and turns a null username or
    // credential into an empty string. When the configuration is null or lists no servers, one
    // built-in STUN server and one TURN server are used instead.
    iceServers = new ArrayList<>();
    CallConfiguration callConfiguration = SessionStore.getCallConfiguration();
    if (callConfiguration != null &&
        callConfiguration.getIceServers() != null &&
        !callConfiguration.getIceServers().isEmpty()) {
      for (CallServer s : callConfiguration.getIceServers()) {
        iceServers.add(PeerConnection.IceServer.builder(s.getUrls())
            .setUsername(s.getUsername() == null ? "" : s.getUsername())
            .setPassword(s.getCredential() == null ? "" : s.getCredential())
            .createIceServer());
      }
    } else {
      iceServers.add(PeerConnection.IceServer.builder("stun:voicehub.example:3478").createIceServer());
      iceServers.add(PeerConnection.IceServer.builder("turn:voicehub.example:3478")
          .setUsername("TURN_USERNAME_PLACEHOLDER")
          .setPassword("TURN_PASSWORD_PLACEHOLDER")
          .createIceServer());
    }
  }

  /**
   * Used for incoming signals, so a peer that sends an offer before this side knows it gets a
   * connection created on demand. Returns null only if creation fails.
   */
  private org.webrtc.PeerConnection getOrCreatePeerConnection(String peerSckId) {
    org.webrtc.PeerConnection pc = (org.webrtc.PeerConnection) peerConnections.get(peerSckId);
    if (pc != null) {
      return pc;
    }
    return createPeerConnection(peerSckId);
  }

  /**
   * "from" names the sender's socket id and data.type picks the branch. Example:
   * {"from":"abc","data":{"type":"call-offer","data":{"sdp":"..."}}} fetches or creates the
   * connection for abc, sets the remote offer and, once that succeeds, sends an answer back to
   * abc. A missing "data" or "type" throws JSONException, which the "dm" handler swallows. An
   * unknown type is ignored, but the connection has already been created.
   */
  private void handleSignal(final JSONObject data) throws JSONException {
    final String sckid = data.optString("from");
    JSONObject msg = data.getJSONObject("data");
    String type = msg.getString("type");
    final org.webrtc.PeerConnection peerConnection = getOrCreatePeerConnection(sckid);
    if (peerConnection == null) {
      return;
    }

    switch (type) {
      case "call-offer":
        String remoteSdp = msg.getJSONObject("data").getString("sdp");
        SessionDescription offerSdp = new SessionDescription(SessionDescription.Type.OFFER, remoteSdp);
        // The answer is created only in onSetSuccess, because an answer needs the remote offer to
        // be applied first.
        peerConnection.setRemoteDescription(
            new LoggingSdpObserver("Set remote offer") {
              @Override
              public void onSetSuccess() {
                super.onSetSuccess();
                sendAnswer(peerConnection, sckid);
              }
            },
            offerSdp);
        break;

      case "call-offer-answer":
        remoteSdp = msg.getJSONObject("data").getString("sdp");
        SessionDescription answerSdp = new SessionDescription(SessionDescription.Type.ANSWER, remoteSdp);
        peerConnection.setRemoteDescription(
            new LoggingSdpObserver("Set remote answer"), answerSdp);
        break;

      // Reads the same candidate, sdpMid and sdpMLineIndex keys that sendIceCandidateMessage
      // writes.
      case "new-ice":
        JSONObject cand = msg.getJSONObject("data");
        String sdp = cand.getString("candidate");
        String sdpMid = cand.getString("sdpMid");
        int sdpMLineIndex = cand.getInt("sdpMLineIndex");
        IceCandidate ic = new IceCandidate(sdpMid, sdpMLineIndex, sdp);
        peerConnection.addIceCandidate(ic);
        break;

    }
  }

  /**
   * Emits "leave" for the room token, then finishes 200 ms later on the main thread. The
   * isFinishing check skips finish if the disconnect handler or another path has already ended the
   * activity.
   */
  private void leaveRoom() {
    socket.emit("leave", new JSONObject(Collections.singletonMap("room", token)));
    leaveButton.postDelayed(() -> {
      if (!isFinishing()) {
        finish();
      }
    }, 200);
  }

  /**
   * Replaces the adapter's list with the server's list. Errors are ignored, so the list keeps its
   * previous contents.
   */
  private void refreshMembers() {
    addDisposable(App.getApi()
        .getRoomMembers(roomId)
        .subscribeWith(new DisposableSingleObserver<List>() {
          @Override
          public void onSuccess(List response) {
            membersAdapter.setMembers(response);
          }

          @Override
          public void onError(Throwable t) {
          }
        }));
  }

  /**
   * Closes and disposes the connection before dropping it from the map. An unknown id does
   * nothing.
   */
  private void closePeerConnection(String peerSckId) {
    org.webrtc.PeerConnection pc = (org.webrtc.PeerConnection) peerConnections.get(peerSckId);
    if (pc != null) {
      pc.close();
      pc.dispose();
      peerConnections.remove(peerSckId);
    }
  }

  /**
   * Shows a text prompt whose hint and button label depend on isUserReport. A non-empty text is
   * sent with content type "roomUser" or "roomContent", and an empty text sends nothing.
   */
  private void showReportDialog(final User user, final boolean isUserReport) {
    View layoutView = getLayoutInflater().inflate(R.layout.dialog_input, null);

    AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.DialogTheme).create();

    alertDialog.setTitle(getString(R.string.user_report_title, user.getName()));
    final EditText dialogInput = layoutView.findViewById(R.id.dialog_input);

    if (isUserReport) {
      dialogInput.setHint(R.string.user_report_user_hint);
    } else {
      dialogInput.setHint(R.string.user_report_content_hint);
    }

    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
        getString(isUserReport ? R.string.user_report_user_action : R.string.user_report_content_action),
        (dialog, which) -> {
          String msg = dialogInput.getText().toString();
          if (!msg.isEmpty()) {
            reportUser(user.getId(), msg, isUserReport ? "roomUser" : "roomContent");
            dialog.dismiss();
          }
        });

    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.action_cancel),
        (dialog, which) -> dialog.dismiss());
    alertDialog.setView(layoutView);

    alertDialog.show();
  }

  /**
   * Like removeMember, the progress dialog is dismissed on every outcome and only a successful
   * response shows the confirmation message.
   */
  private void reportUser(long userId, String msg, String contentType) {
    showProgressDialog();
    addDisposable(App.getApi()
        .sendReport(userId, msg, contentType)
        .subscribeWith(new DisposableSingleObserver<Response>() {
          @Override
          public void onSuccess(Response response) {
            dismissProgressDialog();

            if (response.isSuccessful()) {
              showMessage(R.string.user_report_success);
            } else {
              showServerError();
            }
          }

          @Override
          public void onError(Throwable t) {
            dismissProgressDialog();
            showError(t);
          }
        }));
  }

  /**
   * Wraps the message as {event:"dm", room:token, data:msg} and emits it as "client_event". Any
   * exception while building or emitting is swallowed, so a failed send is silent.
   */
  private void sendClientEvent(Map msg) {
    try {
      JSONObject eventData = new JSONObject();
      eventData.putOpt("event", "dm");
      eventData.putOpt("room", token);
      eventData.putOpt("data", new JSONObject(msg));
      sanitizeLogText("send " + msg.get("type") + ": " + eventData);
      socket.emit("client_event", eventData);
    } catch (Exception ex) {
    }
  }

  /**
   * The "ctype" and "msg" entries are extra fields; handleSignal uses only type and data.
   */
  private void sendIceCandidateMessage(final IceCandidate candidate, final String peerSckId) {
    Map data = new HashMap();
    data.put("candidate", candidate.sdp);
    data.put("sdpMid", candidate.sdpMid);
    data.put("sdpMLineIndex", candidate.sdpMLineIndex);

    Map msg = new HashMap();
    msg.put("type", "new-ice");
    msg.put("dst", peerSckId);
    msg.put("data", data);
    msg.put("ctype", "local");
    msg.put("msg", "New ICE");
    sendClientEvent(msg);
  }

  /**
   * The socket id is registered with the API first, and the socket "join" for the room token is
   * emitted only after an HTTP success. The progress view is hidden on every outcome, and a
   * failure shows the connection-error dialog, which finishes on OK.
   */
  private void joinSocketRoom(String socketId) {
    addDisposable(App.getApi()
        .joinRoom(roomId, socketId)
        .subscribeWith(new DisposableSingleObserver<Response>() {
          @Override
          public void onSuccess(Response response) {
            if (response.isSuccessful()) {
              socket.emit("join", new JSONObject(Collections.singletonMap("room", token)));
            } else {
              showConnectionError();
            }
            progressView.setVisibility(View.GONE);
          }

          @Override
          public void onError(Throwable t) {
            progressView.setVisibility(View.GONE);
            showConnectionError();
          }
        }));
  }

  /**
   * Must run before socket.connect() so that the "connect" event is not missed. Handlers that
   * touch views are posted with runOnUiThread, while "connect", "joined", "dm" and "other_leaved"
   * run on the socket's own thread.
   */
  private void registerSocketListeners() {

    socket.on("connect_error", args -> runOnUiThread(this::showConnectionError));

    // The id assigned by the server for this connection is the one other members use as "dst" when
    // signalling to this client.
    socket.on("connect", args -> {
      socket.id();
      joinSocketRoom(socket.id());
    });

    // Disposes the activity's pending subscriptions before showing the room-full dialog, which
    // finishes the activity on OK.
    socket.on("maxReached", args -> {
      disposables.dispose();
      runOnUiThread(this::showRoomFullDialog);
    });

    socket.on("joined", (args) -> refreshMembers());

    // The member already in the room makes the offer. Example: A is in the room and B joins. A
    // receives sckid B, creates a connection and sends "call-offer" to B. B's "dm" handler creates
    // its side on demand and answers through handleSignal.
    socket.on("other_joined", args -> runOnUiThread(() -> {
      Objects.toString(args.length == 0 ? null : args[0]);
      refreshMembers();
      final JSONObject dataObj = (JSONObject) args[0];
      if (dataObj != null) {
        final String peerSckId = dataObj.optString("sckid");
        final org.webrtc.PeerConnection pc = createPeerConnection(peerSckId);
        if (pc != null) {
          sendOffer(pc, peerSckId);
        }
      }
    }));

    // Runs off the UI thread. Missing payloads are dropped, and any JSON or WebRTC error in
    // handleSignal is swallowed so one bad message does not stop later ones.
    socket.on("dm", args -> {
      final JSONObject data = (JSONObject) args[0];
      if (data == null) {
        return;
      }

      sanitizeLogText("Received DM, data: " + data);

      try {
        handleSignal(data);
      } catch (Exception ex) {
      }
    });

    // Refreshes the list and closes the departed peer's connection. An empty or missing sckid
    // skips the close.
    socket.on("other_leaved", args -> {
      Objects.toString(args.length == 0 ? null : args[0]);
      refreshMembers();
      final JSONObject dataObj = (JSONObject) args[0];
      if (dataObj != null) {
        final String peerSckId = dataObj.optString("sckid");
        if (!peerSckId.isEmpty()) {
          closePeerConnection(peerSckId);
        }
      }
    });

    // Sets RESULT_OK before showing a dialog that finishes the activity when dismissed.
    socket.on("ROOM_DELETED", args -> runOnUiThread(() -> {
      setResult(RESULT_OK);
      showRoomDeletedDialog();
    }));

    // userId defaults to -1 when absent. If it matches the signed-in user, the activity shows the
    // banned text (forever true) or the kicked text and finishes on OK. Otherwise only that
    // member's connection is closed and the member is removed from the list.
    socket.on("USER_BANNED", args -> {
      final JSONObject data = (JSONObject) args[0];

      final long userId = data.optLong("userId", -1);
      final boolean forever = data.optBoolean("forever");
      final String socketId = data.optString("socketId");

      runOnUiThread(() -> {
        if (SessionStore.getUserId() == userId) {
          setResult(RESULT_OK);
          showBannedDialog(forever);
        } else {
          closePeerConnection(socketId);
          membersAdapter.removeMember(userId);
        }
      });
    });

    // Because reconnection is disabled, a dropped socket ends the screen. onPause calls
    // socket.off() before its own disconnect, so its teardown does not reach this handler.
    socket.on("disconnect", args -> runOnUiThread(() -> {
      if (!isFinishing()) {
        finish();
      }
    }));
  }

  /**
   * Forces the websocket transport and turns off automatic reconnection. Any exception while
   * creating or connecting the socket finishes the activity.
   */
  private void connectSocket() {
    try {
      final IO.Options opts = new IO.Options();
      opts.transports = new String[]{"websocket"};
      opts.reconnection = false;
      socket = IO.socket("https://voicehub.example:40080/", opts);
      registerSocketListeners();
      socket.connect();

    } catch (Exception ex) {
      finish();
    }
  }

  /**
   * Returns the text with newlines and tabs replaced by spaces, which keeps a JSON dump on one
   * line.
   */
  private String sanitizeLogText(String msg) {
    return msg.replace("\n", " ").replace("\t", " ");
  }

  /**
   * exclude true uses the ban confirmation and button texts, and false uses the kick ones. Only
   * the positive button calls removeMember.
   */
  private void confirmRemoveMember(final User user, final boolean exclude) {
    final String message;
    if (exclude) {
      message = getString(R.string.room_member_ban_confirm, user.getName());
    } else {
      message = getString(R.string.room_member_kick_confirm, user.getName());
    }

    final int actionText = exclude ? R.string.room_member_ban : R.string.room_member_kick;

    new AlertDialog.Builder(this)
        .setMessage(message)
        .setNegativeButton(R.string.action_cancel, null)
        .setPositiveButton(actionText, (dialog, which) -> removeMember(user, exclude))
        .show();
  }

  private void showBannedDialog(boolean forever) {
    final String text =
        getString(forever ? R.string.room_current_user_banned : R.string.room_current_user_kicked);
    showMessageDialog(text);
  }

  private void showConnectionError() {
    showMessageDialog(getString(R.string.room_connection_error));
  }

  /**
   * The dialog cannot be cancelled, so the only way out is OK, which finishes the activity.
   * Connection errors, bans and kicks, and room deletion all end here.
   */
  private void showMessageDialog(final String text) {
    new AlertDialog.Builder(this)
        .setMessage(text)
        .setPositiveButton(R.string.action_ok, (dialog, which) -> finish())
        .setCancelable(false)
        .show();
  }

  private void showRoomDeletedDialog() {
    showMessageDialog(getString(R.string.room_deleted_for_user));
  }

  private void showRoomFullDialog() {
    new AlertDialog.Builder(this)
        .setMessage(R.string.room_full)
        .setPositiveButton(R.string.action_ok, (dialog, which) -> finish())
        .setCancelable(false)
        .show();
  }

  /**
   * When something is near the proximity sensor, this hides the content view, sets the fullscreen
   * flag and paints the window black. When it moves away, the view and the room background come
   * back.
   */
  private void setFullscreen(boolean hidden) {
    Window window = getWindow();

    final ViewGroup contentLayout = window.getDecorView().findViewById(android.R.id.content);
    final View view = contentLayout.getChildAt(0);
    final WindowManager.LayoutParams attrs = window.getAttributes();

    if (hidden) {
      attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
      view.setVisibility(View.INVISIBLE);
      window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));

    } else {
      attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
      view.setVisibility(View.VISIBLE);
      window.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.bg_window_room));
    }

    window.setAttributes(attrs);
  }

  /**
   * Called only once RECORD_AUDIO is granted, either directly from onCreate or from the permission
   * result.
   */
  private void startCall() {
    connectSocket();
    initPeerConnectionFactory();
  }

  /**
   * Back goes through leaveRoom so "leave" is emitted before the activity finishes.
   */
  @Override
  public void onBackPressed() {
    leaveRoom();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_room);
    setupToolbar(R.id.toolbar_default, getIntent().getStringExtra("name"));

    Window window = getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    final TextView title = findViewById(R.id.toolbar_default_text);
    title.setTextColor(Color.WHITE);

    // roomId defaults to 0. Without a token, the activity finishes before any audio, sensor or
    // socket setup happens.
    roomId = getIntent().getLongExtra("id", 0);
    token = getIntent().getStringExtra("token");
    if (token == null) {
      finish();
      return;
    }

    // Switches to communication mode with the earpiece and an unmuted microphone, after saving the
    // previous values for onDestroy.
    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    if (audioManager != null) {
      savedMicrophoneMute = audioManager.isMicrophoneMute();
      savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
      audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
      audioManager.setSpeakerphoneOn(false);
      audioManager.setMicrophoneMute(false);
    }

    progressView = findViewById(R.id.room_progress);


    leaveButton = findViewById(R.id.room_leave);
    leaveButton.setOnClickListener(v -> leaveRoom());

    muteButton = findViewById(R.id.room_mute);
    // Flips the system microphone mute and mirrors it in the button. Example: unmuted gives
    // pressed = true, so the mic is muted and the button is activated.
    muteButton.setOnClickListener(v -> {
      final boolean pressed = !audioManager.isMicrophoneMute();
      audioManager.setMicrophoneMute(pressed);
      muteButton.setActivated(pressed);
    });

    speakerButton = findViewById(R.id.room_speaker);
    speakerButton.setOnClickListener(v -> {
      final boolean pressed = !audioManager.isSpeakerphoneOn();
      audioManager.setSpeakerphoneOn(pressed);
      speakerButton.setActivated(pressed);
    });

    sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    if (sensorManager != null) {
      proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

      proximityListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
          // Events with a zero timestamp are ignored and leave the fullscreen state unchanged.
          if (event.timestamp == 0L) {
            return;
          }

          final boolean hidden = ProximityUtils.isNear(event);
          setFullscreen(hidden);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
      };
    }

    // The owner extra decides the adapter's mode and is read again in showMemberMenu.
    final boolean owner = getIntent().getBooleanExtra("owner", false);
    membersAdapter = new MembersAdapter(this, this, owner);
    final RecyclerView recyclerView = findViewById(R.id.room_members_list);
    recyclerView.setAdapter(membersAdapter);

    // When permission is already granted the call starts now. Otherwise onRequestPermissionsResult
    // starts it or finishes the activity.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED) {
      hasAudioPermission = true;
      startCall();

    } else {
      hasAudioPermission = false;
      ActivityCompat.requestPermissions(
          this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_RECORD_PERMISSION);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      leaveRoom();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Unregisters the sensor, emits "leave", removes every socket listener and disconnects. socket
   * is set to null so onResume knows to reconnect. Every peer connection is closed and disposed,
   * while the factory stays alive until onDestroy.
   */
  @Override
  protected void onPause() {
    if (sensorManager != null && proximityListener != null) {
      sensorManager.unregisterListener(proximityListener);
    }

    if (socket != null) {
      socket.emit("leave", new JSONObject(Collections.singletonMap("room", token)));
      socket.off();
      socket.disconnect();
      socket = null;
    }

    for (Object item : peerConnections.values()) {
      org.webrtc.PeerConnection peerConnection = (org.webrtc.PeerConnection) item;
      peerConnection.close();
      peerConnection.dispose();
    }
    peerConnections.clear();

    super.onPause();

  }

  @Override
  protected void onDestroy() {
    // The factory is disposed before the audio device module it was built with is released.
    if (peerConnectionFactory != null) {
      peerConnectionFactory.dispose();
      audioDeviceModule.release();
    }
    if (audioManager != null) {
      audioManager.setMicrophoneMute(savedMicrophoneMute);
      audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
    }
    super.onDestroy();
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    if (requestCode == REQUEST_AUDIO_RECORD_PERMISSION) {
      // Only a single granted result starts the call. A denial or an empty result, for example an
      // interrupted request, finishes the activity.
      if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        hasAudioPermission = true;
        startCall();

      } else {
        finish();
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // The sensor is registered only if both the sensor and its listener were set up in onCreate.
    if (proximitySensor != null && proximityListener != null) {
      sensorManager.registerListener(proximityListener, proximitySensor,
          SensorManager.SENSOR_DELAY_UI);
    }

    // On first start, startCall in onCreate has already set socket, so this does not connect
    // twice. After onPause it reconnects, and a new "connect" repeats the join flow.
    if (socket == null && hasAudioPermission) {
      connectSocket();
    }
  }

  /**
   * Room owners get ban, kick and report actions for other members. Everyone else, and owners
   * tapping their own entry, get only the two report actions.
   */
  @Override
  public void showMemberMenu(final User member, View view) {
    final long userId = SessionStore.getUserId();
    final boolean owner = getIntent().getBooleanExtra("owner", false);

    if (owner && userId != member.getId()) {
      final PopupMenu popupMenu = new PopupMenu(this, view);
      popupMenu.getMenuInflater().inflate(R.menu.room_owner, popupMenu.getMenu());
      popupMenu.setOnMenuItemClickListener(item -> {
        if (item.getItemId() == R.id.room_member_ban) {
          confirmRemoveMember(member, true);
          return true;

        } else if (item.getItemId() == R.id.room_member_kick) {
          confirmRemoveMember(member, false);
          return true;

        } else if (item.getItemId() == R.id.room_report_user) {
          showReportDialog(member, true);
          return true;

        } else if (item.getItemId() == R.id.room_report_content) {
          showReportDialog(member, false);
          return true;
        }

        return false;
      });

      popupMenu.show();

    } else {
      PopupMenu popupMenu = new PopupMenu(this, view);
      popupMenu.getMenuInflater().inflate(R.menu.room_report, popupMenu.getMenu());
      popupMenu.setOnMenuItemClickListener(item -> {
        if (item.getItemId() == R.id.room_report_user) {
          showReportDialog(member, true);
          return true;

        } else if (item.getItemId() == R.id.room_report_content) {
          showReportDialog(member, false);
          return true;
        }

        return false;
      });
      popupMenu.show();
    }
  }
}
