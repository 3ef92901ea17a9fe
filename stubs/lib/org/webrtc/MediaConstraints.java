// Stand-in for org.webrtc.MediaConstraints (google-webrtc, native, not served; see PeerConnectionFactory).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {

    /**
     * WebRTC's class also has an optional list; this stub keeps only mandatory pairs.
     */
    public final List<KeyValuePair> mandatory = new ArrayList<>();

    boolean isTrue(String key) {
        for (KeyValuePair pair : mandatory) {
            if (pair.getKey().equals(key) && "true".equals(pair.getValue())) return true;
        }
        return false;
    }

    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }
}
