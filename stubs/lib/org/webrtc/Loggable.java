// Stand-in for org.webrtc.Loggable (google-webrtc, native, not served; see PeerConnectionFactory).
package org.webrtc;

public interface Loggable {

    void onLogMessage(String message, Logging.Severity severity, String tag);
}
