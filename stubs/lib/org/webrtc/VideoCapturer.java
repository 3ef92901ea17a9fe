// Stand-in for org.webrtc.VideoCapturer (google-webrtc, native, not served; see PeerConnectionFactory).
package org.webrtc;

import android.content.Context;

/**
 * This stub lacks the real interface's changeCaptureFormat method.
 */
public interface VideoCapturer {

    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();

    boolean isScreencast();
}
