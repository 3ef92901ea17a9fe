// Stand-in for org.webrtc.audio.AudioDeviceModule (google-webrtc, native, not served; see
// org.webrtc.PeerConnectionFactory).
package org.webrtc.audio;

/**
 * This stub has only release, while the real interface also gives the native module pointer and
 * mute setters.
 */
public interface AudioDeviceModule {

    void release();
}
