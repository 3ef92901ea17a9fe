// Stand-in for org.webrtc.Camera1Enumerator (google-webrtc, native, not served; see PeerConnectionFactory).
package org.webrtc;

import android.content.Context;

/** Two camera devices stand in for the host's missing ones: one front, one back. */
public class Camera1Enumerator implements CameraEnumerator {

    private static final String[] DEVICES = {"Camera 0, Facing front, Orientation 270", "Camera 1, Facing back, Orientation 90"};

    /**
     * captureToTexture is ignored.
     */
    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        return DEVICES.clone();
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return deviceName.contains("Facing front");
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // The capturer never opens a camera or delivers frames: initialize, startCapture and
        // stopCapture do nothing.
        return new CameraVideoCapturer() {
            private String device = deviceName;

            @Override
            public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
            }

            @Override
            public void startCapture(int width, int height, int framerate) {
            }

            @Override
            public void stopCapture() {
            }

            @Override
            public void dispose() {
            }

            @Override
            public boolean isScreencast() {
                return false;
            }

            @Override
            public void switchCamera(CameraSwitchHandler handler) {
                device = DEVICES[DEVICES[0].equals(device) ? 1 : 0];
                if (handler != null) handler.onCameraSwitchDone(isFrontFacing(device));
            }
        };
    }
}
