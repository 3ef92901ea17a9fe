// Stand-in for org.webrtc.VideoTrack (google-webrtc, native, not served; see PeerConnectionFactory).
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {

    VideoTrack(String id) {
        super(id, VIDEO_TRACK_KIND);
    }

    /**
     * This stub attaches nothing, while the real track starts delivering frames to the sink.
     */
    public void addSink(VideoSink sink) {
    }
}
