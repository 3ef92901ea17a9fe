// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (play-services-auth, not
// served). Its server auth code is "google:" + e-mail, which the backend stand-in maps to that user.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getServerAuthCode() {
        return "google:" + email;
    }
}
