/*
 * Holds one album image as a plain mutable bean: an alias, a URL and a flag telling whether the
 * image is the private avatar, each read and written through its own getter and setter.
 */
package hub.mtel.kissmatch.domain;

public class AlbumImage {

    private String alias;
    private boolean privateAvatar;

    private String url;

    public String getAlias() {
        return alias;
    }

    public String getUrl() {
        return url;
    }

    public boolean isPrivateAvatar() {
        return privateAvatar;
    }

    //
    // Setters
    //

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setPrivateAvatar(boolean privateAvatar) {
        this.privateAvatar = privateAvatar;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
