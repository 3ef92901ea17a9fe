// Stand-in for org.webrtc.DefaultVideoDecoderFactory (google-webrtc, native, not served; see PeerConnectionFactory).
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
