// Stand-in for org.webrtc.CameraVideoCapturer (google-webrtc, native, not served; see PeerConnectionFactory).
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {

    void switchCamera(CameraSwitchHandler switchEventsHandler);

    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }
}
