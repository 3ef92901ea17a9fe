// Stand-in for org.webrtc.VideoSource (google-webrtc, native, not served; see PeerConnectionFactory).
package org.webrtc;

public class VideoSource {

    /**
     * The observer here is empty and not tied to this source, while the real source's observer
     * passes captured frames into it.
     */
    private final CapturerObserver capturerObserver = new CapturerObserver() {
    };

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }
}
