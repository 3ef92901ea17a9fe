// Stand-in for com.google.firebase.FirebaseApp (firebase-common, not served): holds the application
// context that the Firebase stand-ins keep their state in. App.onCreate calls initializeApp; each
// call makes a new default app (a test process creates one Application per test).
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Replaces any earlier default app, unlike Firebase, whose initializeApp(Context) returns the
     * existing default app.
     */
    public static FirebaseApp initializeApp(Context context) {
        defaultApp = new FirebaseApp(context);
        return defaultApp;
    }

    public static FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return context;
    }
}
