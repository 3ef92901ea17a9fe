/*
 * Runs a one-to-one audio or video call over WebRTC, using a Socket.IO socket to exchange call
 * events inside a named room. onCreate reads the room, role and video flag from the intent and
 * gets microphone (and, for video, camera) permission. startCall then builds the renderers, the
 * signaling socket and the peer connection, and the socket only connects in onResume. Signaling
 * runs invite/answer, then the caller creates an offer, the callee answers, and both trade ICE
 * candidates as "client_event" messages, with the nested SDP observers chaining each step and
 * starting the call timer. The caller hears a ringback tone that hangs up after 30 seconds unless
 * the peer responds, and the proximity sensor blanks the screen while the phone is held close.
 */
package hub.mtel.kissmatch;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.tutorial.GlideHelper;
import app.tutorial.ProximityUtils;

import db.SessionStore;

import hub.mtel.kissmatch.domain.CallConfiguration;
import hub.mtel.kissmatch.domain.CallServer;

import io.socket.client.IO;
import io.socket.client.Socket;

import rtc.LoggingSdpObserver;
import rtc.PeerObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class CallActivity extends BaseActivity {

    private String roomName;
    /**
     * Chooses which event sendCallSignal emits and whether startCall plays ringback; the
     * call-invite handler can switch it to false after the call has started.
     */
    private boolean isCaller = true;
    private boolean videoEnabled = true;
    /**
     * Set by findCapturer and by CameraSwitchListener, and used to decide whether the local
     * preview is mirrored.
     */
    private boolean frontCamera = true;

    private SurfaceViewRenderer localView;
    private SurfaceViewRenderer remoteView;
    private Chronometer callTimer;
    private View hangupButton;
    private View muteButton;
    private View cameraButton;
    private View speakerButton;

    /**
     * Created in connectSignaling, connected in onResume and disconnected in onPause; it stays
     * null until startCall runs, so every lifecycle use checks for null.
     */
    private Socket signaling;
    private PeerConnection peerConnection;
    private EglBase eglBase;
    private PeerConnectionFactory factory;
    private SurfaceTextureHelper surfaceHelper;
    private CameraVideoCapturer videoCapturer;
    private AudioManager audioManager;
    /**
     * Microphone mute and speakerphone are device-wide AudioManager settings, so their values from
     * before the call are kept here and put back in onDestroy.
     */
    private boolean savedMicrophoneMute;
    private boolean savedSpeakerphoneOn;

    /**
     * Both exist only on the caller side and are cleared by stopRingTone.
     */
    private Timer ringTimer;
    private ToneGenerator ringTone;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    /**
     * Built in setupControls, registered in onResume and unregistered in onPause, so the sensor is
     * only read while the call screen is in front.
     */
    private SensorEventListener proximityListener;

    @Override
    public void onBackPressed() {
        // Back goes through hangUp so the peer receives call-hangup instead of this screen just
        // closing.
        hangUp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Extras
        roomName = getIntent().getStringExtra("room");
        isCaller = getIntent().getBooleanExtra("isCaller", true);
        videoEnabled = getIntent().getBooleanExtra("video", true);
        // Without a room nothing can be signaled, so the activity closes before any view or audio
        // state is touched.
        if(roomName == null) {
            finish();
            return;
        }

        // Views
        this.localView = findViewById(R.id.call_local_gl_surface);
        this.remoteView = findViewById(R.id.call_remote_gl_surface);
        this.callTimer = findViewById(R.id.call_timer);
        this.hangupButton = findViewById(R.id.call_hangup);
        this.muteButton = findViewById(R.id.call_mute);
        this.cameraButton = findViewById(R.id.call_camera_toggle);
        this.speakerButton = findViewById(R.id.call_speaker);
        this.audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Read before startCall or the controls change anything, so onDestroy restores the state
        // the user had before the call.
        savedMicrophoneMute = audioManager.isMicrophoneMute();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();

        // Ask permission
        boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        // The camera permission is only required for video calls; audio calls need the microphone
        // alone.
        if(videoEnabled) {
            hasPermission = hasPermission && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        }
        if (!hasPermission) {
            String[] permissions = videoEnabled ?
                    new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO} :
                    new String[] {Manifest.permission.RECORD_AUDIO};
            // Request code 1 is matched in onRequestPermissionsResult, which starts the call once
            // the grants arrive.
            ActivityCompat.requestPermissions(this, permissions, 1);
        } else {
            startCall();
        }

        // Runs on both paths; the camera button reads videoCapturer at click time, so it works
        // whether startCall ran already or runs after the permission result.
        setupControls();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 1) {
            // Every requested permission must be granted, matched by position against the array
            // built in onCreate; an empty result array, as when the request is interrupted, counts
            // as refused and closes the screen.
            boolean accepted = videoEnabled ?
                    grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED :
                    grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if(accepted) {
                startCall();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getDefaultSensor returns null on devices without a proximity sensor, and then nothing is
        // registered.
        if(proximitySensor != null && proximityListener != null) {
            sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_UI);
        }
        if (signaling != null) {
            // This is the only place the socket connects; with reconnection turned off, each
            // resume makes one fresh attempt and the connect handler then rejoins the room.
            signaling.connect();
        }
    }

    @Override
    protected void onPause() {
        if (signaling != null) {
            signaling.disconnect();
        }
        if(sensorManager != null && proximityListener != null) {
            sensorManager.unregisterListener(proximityListener);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // An interrupted stopCapture is ignored so disposal still happens; surfaceHelper is only
        // created when a capturer exists, which is why it is disposed in the same branch.
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException ignore) {
            }
            videoCapturer.dispose();
            surfaceHelper.dispose();
        }
        if (peerConnection != null) {
            peerConnection.close();
            peerConnection.dispose();
            // The factory is disposed only after the connection it created has been closed and
            // disposed.
            factory.dispose();
        }
        // eglBase exists only for video calls, so the renderers were only initialised, and are
        // only released, in that case.
        if (eglBase != null) {
            localView.release();
            remoteView.release();
            eglBase.release();
        }
        if (audioManager != null) {
            audioManager.setMicrophoneMute(savedMicrophoneMute);
            audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        }
        if (signaling != null) {
            // Removing all handlers keeps late socket events from reaching a destroyed activity.
            signaling.off();
        }
        // Also cancels the 30-second timer so it cannot call hangUp after the activity is gone.
        stopRingTone();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle navigation hangUp item clicks here.
        int id = item.getItemId();

        // The toolbar up button ends the call just like the hang-up button.
        if (id == android.R.id.home) {
            hangUp();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Init WebRTC

    private void initRenderers() {
        // Video renderer
        eglBase = EglBase.create();
        // Both renderers share one EGL context, the same one later handed to the codec factories
        // and the capture helper in createPeerConnection.
        localView.init(eglBase.getEglBaseContext(), null);
        remoteView.init(eglBase.getEglBaseContext(), null);
        localView.setZOrderMediaOverlay(true);
        remoteView.setZOrderMediaOverlay(true);
        // The local preview surface is drawn above the remote one so the small self-view stays
        // visible.
        localView.setZOrderOnTop(true);
    }

    private void createPeerConnection() {
        // Global WebRTC setup; only messages at warning severity and above are passed to the
        // injected logger.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this)
                .setInjectableLogger((message, severity, tag) -> {
                    if (severity == Logging.Severity.LS_WARNING) {
                        logMessage(severity.name() + ": " + tag);
                    } else {
                        logMessage(severity.name() + ": " + tag);
                    }
                }, Logging.Severity.LS_WARNING)
                .createInitializationOptions());
        PeerConnectionFactory.Builder builder = PeerConnectionFactory.builder();
        // Hardware codec factories need the EGL context, which only exists for video calls; audio
        // calls keep the builder defaults.
        if(videoEnabled && eglBase != null) {
            builder.setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true))
                    .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()));
        }
        factory = builder.createPeerConnectionFactory();
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();

        // Use the configured ICE servers, if any
        CallConfiguration callConfig = SessionStore.getCallConfiguration();
        // The stored configuration is used only when it exists and has at least one ICE server;
        // otherwise the two built-in servers are used.
        boolean useDefaultServers = callConfig == null ||
                callConfig.getIceServers() == null ||
                callConfig.getIceServers().isEmpty();
        if(useDefaultServers) {
            // Fall back to the default servers
            iceServers.add(PeerConnection.IceServer.builder("stun:callserver.example:3478").createIceServer());
            iceServers.add(PeerConnection.IceServer.builder("turn:callserver.example:3478").setUsername("TURN_USERNAME").setPassword("TURN_PASSWORD").createIceServer());
        } else {
            for(CallServer s : callConfig.getIceServers()) {
                // Missing usernames or credentials become empty strings, so a server with no
                // credentials still builds.
                PeerConnection.IceServer.Builder serverBuilder = PeerConnection.IceServer.builder(s.getUrls()).setUsername(s.getUsername() == null? "" : s.getUsername());
                String credential = s.getCredential() == null ? "" : s.getCredential();
                iceServers.add(serverBuilder.setPassword(credential).createIceServer());
            }
        }
        // Remote tracks are attached as they arrive, and each local ICE candidate is forwarded to
        // the peer as a new-ice message as soon as it is gathered.
        peerConnection = factory.createPeerConnection(iceServers, new PeerObserver() {
            @Override
            public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
                MediaStreamTrack track = rtpReceiver.track();
                if(videoEnabled && track != null) {
                    attachRemoteTrack(track);
                }
            }

            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                sendIceCandidate(iceCandidate);
            }
        });

        // One random id ties the local tracks together, giving ids of the form "video:<id>" and
        // "audio:<id>".
        String streamId = UUID.randomUUID().toString();
        if(videoEnabled) {
            // If no camera can be opened, videoCapturer stays null and only audio is sent, while
            // the screen stays in video layout.
            videoCapturer = findCapturer(new Camera1Enumerator(false));
            if(videoCapturer != null) {
                surfaceHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());
                VideoSource videoSource = factory.createVideoSource(videoCapturer.isScreencast());
                videoCapturer.initialize(surfaceHelper, this, videoSource.getCapturerObserver());

                VideoTrack localVideoTrack = factory.createVideoTrack("video:" + streamId, videoSource);
                localVideoTrack.addSink(localView);

                localView.setVisibility(View.VISIBLE);
                // Only a front camera preview is mirrored; the remote view is always mirrored.
                localView.setMirror(frontCamera);
                remoteView.setMirror(true);

                // Requests 1024 by 720 pixels at 30 frames per second from the camera.
                videoCapturer.startCapture(1024, 720, 30);
                peerConnection.addTrack(localVideoTrack);
            }
        }

        AudioSource audioSource = factory.createAudioSource(new MediaConstraints());
        AudioTrack localAudioTrack = factory.createAudioTrack("audio:" + streamId, audioSource);
        peerConnection.addTrack(localAudioTrack);

        // Video calls start on the loudspeaker and audio calls on the earpiece; the button shows
        // the chosen state.
        audioManager.setSpeakerphoneOn(videoEnabled);
        speakerButton.setActivated(videoEnabled);
    }

    /**
     * Makes two passes over the device names: first any front-facing camera, then any other,
     * returning the first one that yields a capturer and recording its facing in frontCamera;
     * returns null when no camera opens.
     */
    private CameraVideoCapturer findCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // try to find front facing camera
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    frontCamera = true;
                    return videoCapturer;
                }
            }
        }

        // front facing camera not found, try something else
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    frontCamera = false;
                    return videoCapturer;
                }
            }
        }
        return null;
    }

    /**
     * The hang-up message is sent first and the finish is posted 200 ms later through the button's
     * handler, which runs it on the UI thread even when the ring timer calls this. Any send
     * failure, such as a null socket, is swallowed and the finally block still closes the screen;
     * isFinishing avoids a second finish when the peer's call-hangup arrives first.
     */
    private void hangUp() {
        try {
            JSONObject message = new JSONObject();
            message.putOpt("event", "call-hangup");
            message.putOpt("room", roomName);
            this.signaling.emit("client_event", message);
        } catch (Exception e) {
        } finally {
            hangupButton.postDelayed(() -> {
                if (!isFinishing()) {
                    finish();
                }
            }, 200);
        }
    }

    private void sendCallSignal() {
        try {
            // The caller sends call-invite and the callee call-answer; both carry the video flag
            // in their data.
            String event = isCaller ? "call-invite" : "call-answer";
            JSONObject data = new JSONObject();
            data.putOpt("video", videoEnabled);
            JSONObject message = new JSONObject();
            message.putOpt("event", event);
            message.putOpt("room", roomName);
            message.putOpt("data", data);
            this.signaling.emit("client_event", message);
        } catch (Exception e) {
            // If the role signal cannot be sent the call cannot proceed, so the screen closes.
            finish();
        }
    }

    /**
     * Serialises the candidate with the same sdpMid, sdpMLineIndex and candidate keys that the
     * new-ice handler reads back.
     */
    private void sendIceCandidate(IceCandidate iceCandidate) {
        try {
            JSONObject iceObj = new JSONObject();
            iceObj.putOpt("sdpMid", iceCandidate.sdpMid);
            iceObj.putOpt("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            iceObj.putOpt("candidate", iceCandidate.sdp);
            JSONObject message = new JSONObject();
            message.putOpt("event", "new-ice");
            message.putOpt("room", roomName);
            message.putOpt("data", iceObj);
            logMessage("send new-ice: " + message);
            this.signaling.emit("client_event", message);
        } catch (Exception ignore) {
        }
    }

    /**
     * Runs on the caller after call-answer; the offer always asks to receive audio and asks for
     * video only on video calls.
     */
    private void createOffer() {
        MediaConstraints sdpMediaConstraints = new MediaConstraints();
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("offerToReceiveAudio", "true"));
        if(videoEnabled) {
            sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("offerToReceiveVideo", "true"));
        }

        peerConnection.createOffer(new LoggingSdpObserver("Create offer") {
            @Override
            public void onCreateSuccess(org.webrtc.SessionDescription sessionDescription) {
                super.onCreateSuccess(sessionDescription);
                // The local description is applied and the offer sent at once, without waiting for
                // the set to finish.
                peerConnection.setLocalDescription(new LoggingSdpObserver("Set offer local"), sessionDescription);
                try {
                    // Send offer
                    JSONObject data = new JSONObject();
                    data.putOpt("type", sessionDescription.type.canonicalForm());
                    data.putOpt("sdp", sessionDescription.description);
                    JSONObject message = new JSONObject();
                    message.putOpt("event", "call-offer");
                    message.putOpt("room", roomName);
                    message.putOpt("data", data);
                    logMessage("send call-offer: " + message);
                    signaling.emit("client_event", message);
                } catch (Exception e) {
                }
            }
        } , sdpMediaConstraints);
    }

    /**
     * Runs on the callee once the remote offer is applied, with the same receive constraints as
     * the offer; AnswerCreatedObserver takes it from here.
     */
    private void createAnswer() {
        MediaConstraints sdpMediaConstraints = new MediaConstraints();
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("offerToReceiveAudio", "true"));
        if(videoEnabled) {
            sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("offerToReceiveVideo", "true"));
        }

        peerConnection.createAnswer(new AnswerCreatedObserver(this,"Create answer"), sdpMediaConstraints);
    }

    /**
     * Handlers are registered before onResume connects the socket, so no event is missed. Flow:
     * the caller sends call-invite and the callee call-answer; the answer makes the caller send
     * call-offer, the callee replies with call-offer-answer, and new-ice messages flow both ways
     * throughout.
     */
    private void registerSignalingHandlers() {
        signaling.on("connect", args -> {
            // Every connect joins the room again and announces this side's role, so a reconnect
            // after onResume restarts the exchange.
            this.signaling.emit("join", new JSONObject(Collections.singletonMap("room", this.roomName)));
            sendCallSignal();
        });
        // An invite means the peer called while this side was already connected, so this side
        // becomes the callee whatever the intent said, replies with call-answer and stops any
        // ringback.
        signaling.on("call-invite", args -> runOnUiThread(() -> {
            isCaller = false;
            sendCallSignal();
            stopRingTone();
        }));
        // The answer shows the peer is present, so the caller now makes the offer and the ringback
        // and its timeout stop.
        signaling.on("call-answer", args -> {
            logMessage("on call-answer");
            createOffer();
            stopRingTone();
        });
        signaling.on("call-offer", args -> {
            JSONObject message = (JSONObject)args[0];
            JSONObject data = message.optJSONObject("data");
            logMessage("on call-offer, data: " + data);
            // The SDP type comes from the event name, not from the "type" field in the data.
            org.webrtc.SessionDescription offerSdp = new org.webrtc.SessionDescription(org.webrtc.SessionDescription.Type.OFFER, data.optString("sdp"));
            peerConnection.setRemoteDescription(new RemoteOfferSetObserver(this, "Set remote offer"), offerSdp);
        });
        signaling.on("call-offer-answer", args -> {
            JSONObject message = (JSONObject)args[0];
            JSONObject data = message.optJSONObject("data");
            logMessage("on call-offer-answer, data: " + data);
            org.webrtc.SessionDescription answerSdp = new org.webrtc.SessionDescription(org.webrtc.SessionDescription.Type.ANSWER, data.optString("sdp"));
            peerConnection.setRemoteDescription(new RemoteAnswerSetObserver(this, "Set remote answer"), answerSdp);
        });
        signaling.on("new-ice", args -> {
            JSONObject message = (JSONObject)args[0];
            JSONObject data = message.optJSONObject("data");
            logMessage("on new-ice, data: " + data);
            // optInt yields 0 when sdpMLineIndex is missing, and optString yields an empty string
            // for missing text fields.
            IceCandidate iceCandidate = new IceCandidate(data.optString("sdpMid"), data.optInt("sdpMLineIndex"), data.optString("candidate"));
            peerConnection.addIceCandidate(iceCandidate);
        });
        // A hang-up from the peer closes this screen on the UI thread.
        signaling.on("call-hangup", args -> runOnUiThread(this::finish));
    }

    private void connectSignaling() {
        try {
            // Connect
            IO.Options options = new IO.Options();
            // Only the websocket transport is used, and automatic reconnection is off, so
            // connecting is left to onResume.
            options.transports = new String[] {"websocket"};
            options.reconnection = false;
            signaling = IO.socket("https://callserver.example:40080/", options);
            // The socket exists but is not connected yet; onResume makes the connection.
            registerSignalingHandlers();
        } catch (Exception e) {
            finish();
        }
    }

    private void setupControls() {
        hangupButton.setOnClickListener(view -> hangUp());
        if(videoEnabled) {
            cameraButton.setOnClickListener(view -> {
                // Toggle camera if possible
                if (videoCapturer != null) {
                    // Switching is asynchronous; CameraSwitchListener updates the mirror once it
                    // finishes.
                    videoCapturer.switchCamera(new CameraSwitchListener(this));
                }
            });
        } else {
            // Show user image
            cameraButton.setVisibility(View.INVISIBLE);
            remoteView.setVisibility(View.GONE);
            localView.setVisibility(View.GONE);
            findViewById(R.id.call_local_container).setVisibility(View.GONE);
            ImageView imageView = findViewById(R.id.call_user_image);
            imageView.setVisibility(View.VISIBLE);
            GlideHelper.requestManagerFor(this)
                    .load(getIntent().getStringExtra("image"))
                    .dontAnimate()
                    .into(imageView);
        }
        // Starts from the current system mute state, which may already be on before the call.
        muteButton.setActivated(audioManager.isMicrophoneMute());
        muteButton.setOnClickListener(view -> {
            // Each toggle reads the live AudioManager state rather than a field, so it stays
            // correct if something else changes the setting.
            boolean mute = !audioManager.isMicrophoneMute();
            audioManager.setMicrophoneMute(mute);
            muteButton.setActivated(mute);
        });
        speakerButton.setOnClickListener(view -> {
            boolean speakerOn = !audioManager.isSpeakerphoneOn();
            audioManager.setSpeakerphoneOn(speakerOn);
            speakerButton.setActivated(speakerOn);
        });

        // Set up proximity sensor; the listener is registered in onResume
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        proximityListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Events with a zero timestamp are skipped and do not change the screen.
                if(event.timestamp == 0) {
                    return;
                }
                // Near means the phone is at the ear, so the screen is blanked; far restores it.
                boolean isNear = ProximityUtils.isNear(event);
                setFullscreen(isNear);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
    }

    /**
     * Renderers come first because createPeerConnection needs eglBase for the codecs and capture
     * helper, and the socket is created before the peer connection so the ICE callback finds it.
     */
    private void startCall() {
        if(videoEnabled) {
            initRenderers();
        }
        connectSignaling();
        createPeerConnection();
        if(isCaller) {
            // Ringback plays at volume 50 for 30000 ms, and the timer hangs up at the same 30
            // seconds unless stopRingTone cancels it when the peer responds.
            ringTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 50);
            ringTone.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, 30000);
            ringTimer = new Timer();
            ringTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    stopRingTone();
                    hangUp();
                }
            }, 30000);
        }
    }

    /**
     * Synchronized because it is called from the timer thread, socket callback threads and the UI
     * thread; clearing ringTone keeps a second call from releasing it again.
     */
    private synchronized void stopRingTone() {
        if(ringTimer != null) {
            ringTimer.cancel();
        }
        if(ringTone != null) {
            ringTone.release();
            ringTone = null;
        }
    }

    /**
     * Toggles the FLAG_FULLSCREEN bit and hides or shows the first child of the content view; the
     * video surfaces draw on their own layer, so they are hidden separately. For example near sets
     * the flag and hides content, local and remote view; far clears the bit and shows all three
     * again.
     */
    private void setFullscreen(boolean enabled) {
        Window window = getWindow();
        View decorView = window.getDecorView();
        View contentView = ((ViewGroup)decorView.findViewById(android.R.id.content)).getChildAt(0);
        WindowManager.LayoutParams params = window.getAttributes();
        if (enabled) {
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            contentView.setVisibility(View.INVISIBLE);
            if(this.videoEnabled && localView != null) {
                localView.setVisibility(View.GONE);
            }
            if(this.videoEnabled && remoteView != null) {
                remoteView.setVisibility(View.GONE);
            }
        } else {
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            contentView.setVisibility(View.VISIBLE);
            if(this.videoEnabled && localView != null) {
                localView.setVisibility(View.VISIBLE);
            }
            if(this.videoEnabled && remoteView != null) {
                remoteView.setVisibility(View.VISIBLE);
            }
        }
        window.setAttributes(params);
    }

    /**
     * Shortens long text: a 200-character message becomes its first 130 characters plus "...", 133
     * in all, while 130 characters or fewer come back unchanged.
     */
    private String logMessage(String message) {
        if(message.length() > 130) {
            return message.substring(0, 130) + "...";
        } else {
            return message;
        }
    }

    private void attachRemoteTrack(MediaStreamTrack track) {
        // Only video tracks get a sink; remote audio tracks are left to WebRTC.
        if (track.kind() != null && track.kind().equals(MediaStreamTrack.VIDEO_TRACK_KIND)) {
            VideoTrack videoTrack = (VideoTrack) track;
            // Views may only be touched on the UI thread, so the sink is added there.
            runOnUiThread(() -> {
                try {
                    remoteView.setVisibility(View.VISIBLE);
                    videoTrack.addSink(remoteView);
                } catch (Exception ignore) {
                }
            });
        }
    }

    /**
     * Creates the answer once the remote offer has been set.
     */
    static class RemoteOfferSetObserver extends LoggingSdpObserver {

        /**
         * Held so the callback can reach the activity's createAnswer.
         */
        final CallActivity activity;

        RemoteOfferSetObserver(CallActivity activity, String prefix) {
            super(prefix);
            this.activity = activity;
        }

        @Override
        public void onSetSuccess() {
            // An answer can only be created once the remote offer is in place, which is why it
            // waits for this success.
            super.onSetSuccess();
            // Create answer
            activity.createAnswer();
        }
    }

    /**
     * Starts the call timer once the remote answer has been set.
     */
    static class RemoteAnswerSetObserver extends LoggingSdpObserver {

        final CallActivity activity;

        RemoteAnswerSetObserver(CallActivity activity, String prefix) {
            super(prefix);
            this.activity = activity;
        }

        @Override
        public void onSetSuccess() {
            // The caller's call timer starts once the peer's answer has been applied, on the UI
            // thread where the Chronometer lives.
            super.onSetSuccess();
            // Start timer
            activity.runOnUiThread(() -> {
                activity.callTimer.setBase(SystemClock.elapsedRealtime());
                activity.callTimer.start();
            });
        }
    }

    /**
     * Receives the result of a camera switch started by the camera button.
     */
    static class CameraSwitchListener implements CameraVideoCapturer.CameraSwitchHandler {

        final CallActivity activity;

        CameraSwitchListener(CallActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCameraSwitchDone(boolean isFrontCamera) {
            // Keeps frontCamera in step with the active camera so the local preview is mirrored
            // only for the front one.
            activity.frontCamera = isFrontCamera;
            activity.localView.setMirror(isFrontCamera);
        }

        @Override
        public void onCameraSwitchError(String errorDescription) {
        }
    }

    /**
     * Sets the created answer as local description and sends it to the peer.
     */
    static class AnswerCreatedObserver extends LoggingSdpObserver {

        /**
         * Held to reach the activity's peer connection, socket, room and timer.
         */
        final CallActivity activity;

        AnswerCreatedObserver(CallActivity activity, String prefix) {
            super(prefix);
            this.activity = activity;
        }

        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            // The answer is applied locally and sent as call-offer-answer without waiting for the
            // set to finish; the caller applies it in RemoteAnswerSetObserver.
            super.onCreateSuccess(sessionDescription);
            // Set local description
            activity.peerConnection.setLocalDescription(new LoggingSdpObserver("Set answer local"), sessionDescription);
            try {
                // Send the answer
                JSONObject data = new JSONObject();
                data.putOpt("type", sessionDescription.type.canonicalForm());
                data.putOpt("sdp", sessionDescription.description);
                JSONObject message = new JSONObject();
                message.putOpt("event", "call-offer-answer");
                message.putOpt("room", activity.roomName);
                message.putOpt("data", data);
                activity.logMessage("send call-offer-answer: " + message);
                activity.signaling.emit("client_event", message);
            } catch (Exception ignore) {
            }
            // Start timer
            activity.runOnUiThread(() -> {
                // The callee's timer starts as soon as the answer is created, so both sides start
                // counting at about the same time.
                activity.callTimer.setBase(SystemClock.elapsedRealtime());
                activity.callTimer.start();
            });
        }
    }
}
