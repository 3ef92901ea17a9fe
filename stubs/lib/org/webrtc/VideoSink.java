// Stand-in for org.webrtc.VideoSink (google-webrtc, native, not served; see PeerConnectionFactory).
package org.webrtc;

/**
 * This stub declares no onFrame callback, unlike the real interface, through which sinks receive
 * frames.
 */
public interface VideoSink {
}
