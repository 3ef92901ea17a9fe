// Stand-in for com.google.firebase.auth.FirebaseUser (firebase-auth, not served). A user signed in
// by phone; its ID token is "firebase:" + phone number, which the backend stand-in accepts as the
// password of an "msisdn" grant for that number.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final String phoneNumber;

    FirebaseUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * forceRefresh is ignored: the token is fixed for the number and never expires.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult("firebase:" + phoneNumber));
    }
}
