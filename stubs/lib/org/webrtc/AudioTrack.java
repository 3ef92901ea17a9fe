// Stand-in for org.webrtc.AudioTrack (google-webrtc, native, not served; see PeerConnectionFactory).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {

    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }
}
