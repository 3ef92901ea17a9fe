/*
 * Observer of WebRTC session-description steps that only logs: successes at debug level and
 * failures at warning level under the "rtc" tag. Each line starts with the label given at
 * construction, so observers of one connection can be told apart. It acts on no result itself.
 */
package rtc;

import android.util.Log;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * SdpObserver that logs each outcome under its label. Subclasses override the steps they go on
 * from and call super.
 */
public class LoggingSdpObserver implements SdpObserver {

    private final String label;

    public LoggingSdpObserver(String label) {
        this.label = label;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        Log.d("rtc", label + ": created " + sessionDescription.type);
    }

    @Override
    public void onSetSuccess() {
        Log.d("rtc", label + ": set");
    }

    @Override
    public void onCreateFailure(String error) {
        Log.w("rtc", label + ": create failed: " + error);
    }

    @Override
    public void onSetFailure(String error) {
        Log.w("rtc", label + ": set failed: " + error);
    }
}
