// Stand-in for org.webrtc.SurfaceTextureHelper (google-webrtc, native, not served; see PeerConnectionFactory).
package org.webrtc;

public class SurfaceTextureHelper {

    private SurfaceTextureHelper() {
    }

    /**
     * This stub starts no thread and creates no surface texture, as the real helper does.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
