/*
 * Holds the list of CallServer entries under iceServers; the getter returns the stored list
 * reference itself, not a copy.
 */
package hub.mtel.kissmatch.domain;

import java.util.List;

public class CallConfiguration {

    private List<CallServer> iceServers;

    public List<CallServer> getIceServers() {
        return iceServers;
    }

    public void setIceServers(List<CallServer> iceServers) {
        this.iceServers = iceServers;
    }
}
