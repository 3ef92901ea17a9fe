/*
 * Signs a user in by phone number with Firebase Auth, then trades the Firebase ID token for the
 * app's own access token. The start button sends a code to the number that the country picker has
 * checked. verificationCallbacks stores the verification ID and resend token and switches the
 * screen to code entry. A typed code, or a credential the callbacks complete on their own, goes
 * through signInWithCredential to loginWithServer. onStart skips all of this when Firebase already
 * has a signed-in user.
 */
package hub.mtel.kissmatch;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.firebase.FirebaseTooManyRequestsException;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class PhoneLoginActivity extends RoutingActivity {

    private ViewSwitcher codeSwitcher;
    private CountryCodePicker countryPicker;
    private EditText phoneInput, codeInput;
    private FirebaseAuth firebaseAuth;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks;
    private PhoneAuthProvider.ForceResendingToken resendToken;
    /**
     * Set by onCodeSent and used when the typed code is verified; resendToken is stored next to
     * it.
     */
    private String verificationId;

    private void loginWithServer(final FirebaseUser user) {
        // getIdToken(false) reuses a cached token unless it has expired; the dialog is dismissed
        // before either outcome is handled.
        user.getIdToken(false).addOnCompleteListener(task -> {
            dismissProgressDialog();
            if (task.isSuccessful()) {
                App.getInstance().logEvent("Log in with Phone Number");

                // Sends the phone number and ID token with grant type "msisdn" and scope "read
                // write".
                performLogin(App.getApi().getAccessToken(user.getPhoneNumber(), task.getResult().getToken(), "msisdn", "read write"));
            } else Toast.makeText(PhoneLoginActivity.this,  R.string.error_server_title, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Requests a new code with a 60-second timeout, passing the token from the last onCodeSent so
     * the code goes again to the same number.
     */
    private void resendCode(String phoneNumber, PhoneAuthProvider.ForceResendingToken resendToken) {
        showProgressDialog();
        PhoneAuthOptions phoneVerificationOptions = PhoneAuthOptions.newBuilder(firebaseAuth).setPhoneNumber(phoneNumber).setTimeout(60L, TimeUnit.SECONDS)
            .setActivity(this).setCallbacks(verificationCallbacks).setForceResendingToken(resendToken).build();
        PhoneAuthProvider.verifyPhoneNumber(phoneVerificationOptions);
    }

    private void signInWithCredential(PhoneAuthCredential credential) {
        // On success the dialog stays up until loginWithServer finishes; on failure an invalid
        // code is marked on the code field and the dialog is dismissed.
        firebaseAuth.signInWithCredential(credential).addOnCompleteListener(this, task -> {
            if (task.isSuccessful()) {
                FirebaseUser user = task.getResult().getUser();
                if (user != null) {
                    loginWithServer(user);
                }
            }
            else {
                task.getException();
                if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) codeInput.setError("Invalid code.");
                dismissProgressDialog();
            }
        });
    }

    private void sendVerificationCode(String number) {
        showProgressDialog();
        // The first request uses a two-minute timeout, longer than the 60 seconds used on resend.
        PhoneAuthOptions phoneVerificationOptions = PhoneAuthOptions.newBuilder(firebaseAuth).setPhoneNumber(number).setTimeout(2L, TimeUnit.MINUTES)
            .setActivity(this).setCallbacks(verificationCallbacks).build();
        PhoneAuthProvider.verifyPhoneNumber(phoneVerificationOptions);
    }

    private void verifyCode(String verificationId, String code) {
        showProgressDialog();
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
        signInWithCredential(credential);
    }

    @Override public void onBackPressed() {
        // The dialog is dismissed first so it is not left showing as the activity closes.
        dismissProgressDialog();
        super.onBackPressed();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_login);
        setupToolbarRes(R.id.toolbar_default, R.string.login_title);

        codeSwitcher = findViewById(R.id.phone_login_switcher);
        countryPicker = findViewById(R.id.phone_login_country_picker);
        phoneInput = findViewById(R.id.phone_login_number_input);
        codeInput = findViewById(R.id.phone_login_code_input);

        countryPicker.registerPhoneNumberTextView(phoneInput);

        findViewById(R.id.phone_login_start).setOnClickListener(v -> {
            // The picker is tied to phoneInput, and only a number it accepts is sent, in full form
            // with a leading plus.
            boolean valid = countryPicker.isValid();
            if (!valid) {
                phoneInput.setError(getString(R.string.phone_login_invalid_number));
                return;
            }

            sendVerificationCode(countryPicker.getFullNumberWithPlus());
        });

        findViewById(R.id.phone_login_verify).setOnClickListener(v -> {
            String code = codeInput.getText().toString();
            if (TextUtils.isEmpty(code)) {
                codeInput.setError(getString(R.string.phone_login_code_required));
                return;
            }

            verifyCode(verificationId, code);
        });

        findViewById(R.id.phone_login_resend).setOnClickListener(v ->
            resendCode(countryPicker.getFullNumberWithPlus(), resendToken));

        firebaseAuth = FirebaseAuth.getInstance();
        verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override public void onCodeSent(String sentVerificationId, PhoneAuthProvider.ForceResendingToken token) {
                verificationId = sentVerificationId;
                resendToken = token;

                // Switching only from child 0 means a resend, which calls onCodeSent again, leaves
                // the code entry screen in place.
                if (codeSwitcher.getDisplayedChild() == 0) codeSwitcher.showNext();
                dismissProgressDialog();
            }
            // Runs when the code is verified without the user typing it, so sign-in goes ahead
            // with that credential.
            @Override public void onVerificationCompleted(PhoneAuthCredential credential) {
                Objects.toString(credential);
                showProgressDialog();
                signInWithCredential(credential);
            }
            @Override public void onVerificationFailed(com.google.firebase.FirebaseException e) {
                // An invalid number marks the number field and a quota error shows a snackbar; in
                // every case the dialog is dismissed.
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    phoneInput.setError(getString(R.string.phone_login_invalid_number));
                }
                else if (e instanceof FirebaseTooManyRequestsException) {
                    Snackbar.make(findViewById(android.R.id.content), R.string.phone_login_quota_exceeded, Snackbar.LENGTH_LONG).show();
                }

                dismissProgressDialog();
            }
        };
    }

    @Override public void onStart() {
        super.onStart();
        FirebaseUser user = firebaseAuth.getCurrentUser();
        if (user != null) loginWithServer(user);
    }
}
