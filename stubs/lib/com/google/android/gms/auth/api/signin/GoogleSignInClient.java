// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (play-services-auth, not
// served). Its sign-in intent (action com.google.android.gms.auth.ACCOUNT_PICKER) asks for the
// account picker that this host lacks: a run or test answers it as the picker would, with the
// chosen e-mail in AccountManager.KEY_ACCOUNT_NAME ("authAccount").
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.ACCOUNT_PICKER");
    }

    /**
     * Clears the account at once and returns an already finished task, where Play services signs
     * out asynchronously.
     */
    public Task<Void> signOut() {
        GoogleSignIn.lastAccount = null;
        return Tasks.forResult(null);
    }
}
