// Stand-in for org.webrtc.RendererCommon (google-webrtc, native, not served; see PeerConnectionFactory).
package org.webrtc;

public class RendererCommon {

    /**
     * This stub declares no callbacks, unlike the real interface, which reports the first rendered
     * frame and frame resolution changes.
     */
    public interface RendererEvents {
    }
}
