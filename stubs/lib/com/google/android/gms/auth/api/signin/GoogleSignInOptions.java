// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptions (play-services-auth, not
// served). The stand-in account always carries the e-mail and a server auth code.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder {

        /**
         * The given options and every request below are ignored; build() always yields empty
         * options, which nothing in this stub reads.
         */
        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestEmail() {
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
