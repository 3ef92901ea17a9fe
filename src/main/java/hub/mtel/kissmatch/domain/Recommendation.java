/*
 * Pairs a user with astrological and kiss matching scores, and defines equality and hashing by the
 * user alone.
 */
package hub.mtel.kissmatch.domain;

public class Recommendation {

    private int astroMatching;
    private int kissMatching;

    private User user;

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        final Recommendation that = (Recommendation) o;

        // Scores are ignored here, so two recommendations for equal users are equal and collapse
        // to one entry in a HashSet. Two recommendations with null users are also equal, matching
        // the hashCode of 0.
        return user != null ? user.equals(that.user) : that.user == null;

    }

    public int getAstroMatching() {
        return astroMatching;
    }

    public int getKissMatching() {
        return kissMatching;
    }

    public User getUser() {
        return user;
    }

    @Override
    public int hashCode() {
        return user != null ? user.hashCode() : 0;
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
