// Stand-in for org.webrtc.audio.JavaAudioDeviceModule (google-webrtc, native, not served; see
// org.webrtc.PeerConnectionFactory). This host has no audio device to set up.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {

    private JavaAudioDeviceModule() {
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    @Override
    public void release() {
    }

    public static class Builder {
        /**
         * Both hardware flags are ignored here, while the real builder uses them to turn the
         * device's echo canceler and noise suppressor on or off.
         */
        public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) {
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule();
        }
    }
}
