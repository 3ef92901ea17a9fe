// Stand-in for org.webrtc.VideoDecoderFactory (google-webrtc, native, not served; see PeerConnectionFactory).
package org.webrtc;

/**
 * This stub declares no methods, while the real interface creates decoders and lists supported
 * codecs.
 */
public interface VideoDecoderFactory {
}
