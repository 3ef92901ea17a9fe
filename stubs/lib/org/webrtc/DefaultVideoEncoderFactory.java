// Stand-in for org.webrtc.DefaultVideoEncoderFactory (google-webrtc, native, not served; see PeerConnectionFactory).
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
