// Stand-in for com.google.firebase.auth.PhoneAuthProvider (firebase-auth, not served). This host
// sends no SMS: verifyPhoneNumber issues a verification id and a random 6-digit one-time code, and
// lastCodeSentTo(phone) is where a run or test reads that code, as a phone reads its SMS (the one
// member the real API does not have). A code is good once, for its own verification id.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PhoneAuthProvider {

    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, String[]> pending = new ConcurrentHashMap<>();
    private static final Map<String, String> lastCodes = new ConcurrentHashMap<>();

    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        Handler main = new Handler(Looper.getMainLooper());
        String phone = options.phoneNumber;
        // Checks only the form locally: a plus, a digit 1 to 9, then 6 to 14 digits, e.g.
        // +12015550123 passes and 2015550123 fails.
        if (phone == null || !phone.matches("\\+[1-9][0-9]{6,14}")) {
            main.post(() -> options.callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                    "The format of the phone number provided is incorrect.")));
            return;
        }
        String verificationId = UUID.randomUUID().toString();
        String code = String.format("%06d", random.nextInt(1000000));
        pending.put(verificationId, new String[] {phone, code});
        lastCodes.put(phone, code);
        // onVerificationCompleted is never called by this stub, as it has no instant verification
        // or SMS auto-retrieval.
        main.post(() -> options.callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    /** Test hook: the last one-time code sent to this phone number (E.164), or null. */
    public static String lastCodeSentTo(String phoneNumber) {
        return lastCodes.get(phoneNumber);
    }

    /** Returns the phone number when the code is the one sent for this verification id. */
    static String checkCode(String verificationId, String code) {
        String[] sent = verificationId == null ? null : pending.get(verificationId);
        if (sent == null || !sent[1].equals(code)) {
            return null;
        }
        pending.remove(verificationId);
        return sent[0];
    }

    public static class ForceResendingToken {
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);
    }
}
