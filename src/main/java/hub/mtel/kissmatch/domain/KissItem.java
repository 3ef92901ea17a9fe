/*
 * Pairs a user with two integer matching scores, one astrological and one kiss-based, as a plain
 * bean. It does not override equals, so instances compare by identity.
 */
package hub.mtel.kissmatch.domain;

public class KissItem {

    private int astroMatching;
    private int kissMatching;

    private User user;

    public int getAstroMatching() {
        return astroMatching;
    }

    public int getKissMatching() {
        return kissMatching;
    }

    public User getUser() {
        return user;
    }

    //
    // Setters
    //

    public void setAstroMatching(int astroMatching) {
        this.astroMatching = astroMatching;
    }

    public void setKissMatching(int kissMatching) {
        this.kissMatching = kissMatching;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
