// Stand-in for org.webrtc.PeerConnection (google-webrtc, native, not served; see
// PeerConnectionFactory). Offers and answers are SDP text with one m-section per kind (audio, video)
// that a local track or an offerToReceive constraint asks for, each with its direction and the
// msid of the local track it sends. Callbacks come on one "signaling thread", as in the real
// engine: after setLocalDescription the observer gets two host ICE candidates per m-section, and
// once both descriptions are set it gets onAddTrack for each track the remote side sends.
package org.webrtc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * No media ever flows: tracks carry no audio or video, the host candidates are loopback addresses,
 * and nothing connects.
 */
public class PeerConnection {

    private static final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });
    private static final String[] KINDS = {MediaStreamTrack.AUDIO_TRACK_KIND, MediaStreamTrack.VIDEO_TRACK_KIND};

    private final Observer observer;
    private final List<MediaStreamTrack> localTracks = new CopyOnWriteArrayList<>();
    private final String streamId = UUID.randomUUID().toString();
    private final Set<String> addedRemoteMids = new HashSet<>();
    private final Random random = new Random();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private volatile boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /**
     * Returns nothing and takes no stream ids, where the real addTrack returns the RtpSender it
     * made.
     */
    public void addTrack(MediaStreamTrack track) {
        localTracks.add(track);
    }

    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        StringBuilder sdp = header();
        int index = 0;
        for (String kind : KINDS) {
            MediaStreamTrack track = localTrack(kind);
            String receive = "offerToReceive" + Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
            if (track != null || constraints.isTrue(receive)) {
                section(sdp, kind, String.valueOf(index++), track != null ? "sendrecv" : "recvonly", track);
            }
        }
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, sdp.toString());
        post(() -> sdpObserver.onCreateSuccess(offer));
    }

    public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            post(() -> sdpObserver.onCreateFailure("CreateAnswer called without a remote offer."));
            return;
        }
        StringBuilder sdp = header();
        for (String[] remote : sections(remoteDescription)) {
            MediaStreamTrack track = localTrack(remote[0]);
            boolean send = track != null && (remote[2].equals("sendrecv") || remote[2].equals("recvonly"));
            boolean receive = remote[2].equals("sendrecv") || remote[2].equals("sendonly");
            String direction = send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
            section(sdp, remote[0], remote[1], direction, send ? track : null);
        }
        SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString());
        post(() -> sdpObserver.onCreateSuccess(answer));
    }

    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        post(sdpObserver::onSetSuccess);
        List<String[]> sections = sections(sdp);
        for (int i = 0; i < sections.size(); i++) {
            String mid = sections.get(i)[1];
            int index = i;
            int port = 49152 + random.nextInt(16000);
            post(() -> observer.onIceCandidate(new IceCandidate(mid, index,
                    "candidate:" + (2 * index + 1) + " 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0")));
            post(() -> observer.onIceCandidate(new IceCandidate(mid, index,
                    "candidate:" + (2 * index + 2) + " 1 tcp 1518280447 127.0.0.1 9 typ host tcptype active generation 0")));
        }
        addRemoteTracks();
    }

    /**
     * Always succeeds, even for text that is not SDP, where the real engine reports a parse error
     * through onSetFailure.
     */
    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        post(sdpObserver::onSetSuccess);
        addRemoteTracks();
    }

    /**
     * Only checks that an m-section with the candidate's index exists; the real engine parses the
     * candidate and adds it to the ICE agent.
     */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        return !closed && remoteDescription != null && candidate.sdpMLineIndex < sections(remoteDescription).size();
    }

    public void close() {
        closed = true;
    }

    /**
     * Only closes, where the real dispose also frees the native connection.
     */
    public void dispose() {
        close();
    }

    private void addRemoteTracks() {
        if (localDescription == null || remoteDescription == null) return;
        for (String[] section : sections(remoteDescription)) {
            boolean sends = section[2].equals("sendrecv") || section[2].equals("sendonly");
            if (sends && section[3] != null && addedRemoteMids.add(section[1])) {
                MediaStreamTrack track = section[0].equals(MediaStreamTrack.VIDEO_TRACK_KIND)
                        ? new VideoTrack(section[3]) : new AudioTrack(section[3]);
                post(() -> observer.onAddTrack(new RtpReceiver(track), new MediaStream[0]));
            }
        }
    }

    private MediaStreamTrack localTrack(String kind) {
        for (MediaStreamTrack track : localTracks) {
            if (track.kind().equals(kind)) return track;
        }
        return null;
    }

    private StringBuilder header() {
        return new StringBuilder("v=0\r\no=- " + Math.abs(random.nextLong()) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    }

    private void section(StringBuilder sdp, String kind, String mid, String direction, MediaStreamTrack track) {
        boolean audio = kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND);
        sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(audio ? 111 : 96).append("\r\n")
                .append("c=IN IP4 0.0.0.0\r\n")
                .append("a=mid:").append(mid).append("\r\n")
                .append("a=").append(direction).append("\r\n");
        if (track != null) sdp.append("a=msid:").append(streamId).append(' ').append(track.id()).append("\r\n");
        sdp.append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
    }

    /** Each m-section as {kind, mid, direction, msid track id or null}. */
    private static List<String[]> sections(SessionDescription sdp) {
        List<String[]> sections = new ArrayList<>();
        String[] current = null;
        for (String line : sdp.description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                current = new String[] {line.substring(2, line.indexOf(' ')), String.valueOf(sections.size()), "sendrecv", null};
                sections.add(current);
            } else if (current != null && line.startsWith("a=mid:")) {
                current[1] = line.substring(6);
            } else if (current != null && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                current[2] = line.substring(2);
            } else if (current != null && line.startsWith("a=msid:")) {
                current[3] = line.substring(line.indexOf(' ') + 1);
            }
        }
        return sections;
    }

    private void post(Runnable callback) {
        signalingThread.execute(() -> {
            if (!closed) callback.run();
        });
    }

    /**
     * Only candidates and added tracks are reported; the real observer also gets signaling, ICE
     * connection and gathering state changes.
     */
    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    public static class IceServer {

        private IceServer() {
        }

        /**
         * The URIs, user name and password are ignored, where the real builder keeps them for ICE.
         */
        public static Builder builder(String uri) {
            return new Builder();
        }

        public static Builder builder(List<String> urls) {
            return new Builder();
        }

        public static class Builder {
            public Builder setUsername(String username) {
                return this;
            }

            public Builder setPassword(String password) {
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }
}
