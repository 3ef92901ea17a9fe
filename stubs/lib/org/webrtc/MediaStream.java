// Stand-in for org.webrtc.MediaStream (google-webrtc, native, not served; see PeerConnectionFactory).
package org.webrtc;

/** The stream a remote track belongs to; the stand-in passes none. */
public class MediaStream {
}
