// Stand-in for org.webrtc.CapturerObserver (google-webrtc, native, not served; see PeerConnectionFactory).
package org.webrtc;

public interface CapturerObserver {
}
