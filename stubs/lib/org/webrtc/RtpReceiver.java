// Stand-in for org.webrtc.RtpReceiver (google-webrtc, native, not served; see PeerConnectionFactory).
package org.webrtc;

public class RtpReceiver {

    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
