/*
 * Read-only login answer: every field has a getter but no setter or constructor, so the values are
 * filled from outside and read null, 0 or false until then. userId is a primitive and can never be
 * null.
 */
package hub.mtel.kissmatch.domain;

/**
 * Answer of the login endpoint: the token for later requests, the user's id and the onboarding
 * steps still missing.
 */
public class AccessToken {

    private String accessToken;
    private long userId;
    private boolean newUser;
    private boolean birthDataMissing;
    private boolean profileImageMissing;
    private boolean referralAvailable;

    public String getAccessToken() {
        return accessToken;
    }

    public long getUserId() {
        return userId;
    }

    public boolean isNewUser() {
        return newUser;
    }

    public boolean isBirthDataMissing() {
        return birthDataMissing;
    }

    public boolean isProfileImageMissing() {
        return profileImageMissing;
    }

    public boolean isReferralAvailable() {
        return referralAvailable;
    }
}
