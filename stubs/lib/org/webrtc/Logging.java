// Stand-in for org.webrtc.Logging (google-webrtc, native, not served; see PeerConnectionFactory).
package org.webrtc;

public class Logging {

    public enum Severity { LS_WARNING }
}
