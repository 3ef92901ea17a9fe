/*
 * Only onIceCandidate gets an empty body here; being abstract, each subclass must still implement
 * every other Observer callback.
 */
package rtc;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;

/**
 * PeerConnection.Observer with empty callbacks; the screens override the ones they act on.
 */
public abstract class PeerObserver implements PeerConnection.Observer {

    @Override
    public void onIceCandidate(IceCandidate candidate) {
    }
}
