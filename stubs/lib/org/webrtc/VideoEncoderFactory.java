// Stand-in for org.webrtc.VideoEncoderFactory (google-webrtc, native, not served; see PeerConnectionFactory).
package org.webrtc;

/**
 * This stub declares no methods, while the real interface creates encoders and lists supported
 * codecs.
 */
public interface VideoEncoderFactory {
}
