// Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth, not served). A credential is
// checked against the code that PhoneAuthProvider sent; the signed-in phone number is kept in the
// app's SharedPreferences, as the real one keeps its user across restarts.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

public class FirebaseAuth {

    private final SharedPreferences prefs;

    private FirebaseAuth(FirebaseApp app) {
        prefs = app.getApplicationContext().getSharedPreferences("firebase_auth", Context.MODE_PRIVATE);
    }

    public static FirebaseAuth getInstance() {
        // Makes a new object on each call, unlike Firebase's one per app; all of them share state
        // through the same SharedPreferences file.
        return new FirebaseAuth(FirebaseApp.getInstance());
    }

    public FirebaseUser getCurrentUser() {
        String phone = prefs.getString("phoneNumber", null);
        return phone == null ? null : new FirebaseUser(phone);
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String phone = PhoneAuthProvider.checkCode(credential.verificationId, credential.smsCode);
        if (phone == null) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                    "The SMS verification code is invalid."));
        }
        prefs.edit().putString("phoneNumber", phone).apply();
        FirebaseUser user = new FirebaseUser(phone);
        return Tasks.forResult(() -> user);
    }
}
