// Stand-in for org.webrtc.AudioSource (google-webrtc, native, not served; see PeerConnectionFactory).
package org.webrtc;

public class AudioSource {

    AudioSource() {
    }
}
