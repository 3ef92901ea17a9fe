/*
 * Read-only entry for one ICE server: a list of URLs that share the username and credential held
 * beside them.
 */
package hub.mtel.kissmatch.domain;

import java.util.List;

/**
 * One ICE server of the call configuration.
 */
public class CallServer {

    private List<String> urls;
    private String username;
    private String credential;

    public List<String> getUrls() {
        return urls;
    }

    public String getUsername() {
        return username;
    }

    public String getCredential() {
        return credential;
    }
}
