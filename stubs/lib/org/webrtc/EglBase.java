// Stand-in for org.webrtc.EglBase (google-webrtc, native, not served; see PeerConnectionFactory).
package org.webrtc;

public class EglBase {

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }

    public interface Context {
    }
}
