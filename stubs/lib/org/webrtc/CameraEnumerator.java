// Stand-in for org.webrtc.CameraEnumerator (google-webrtc, native, not served; see PeerConnectionFactory).
package org.webrtc;

public interface CameraEnumerator {

    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
