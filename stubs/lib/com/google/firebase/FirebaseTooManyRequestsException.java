// Stand-in for com.google.firebase.FirebaseTooManyRequestsException (firebase-common, not served).
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {
}
