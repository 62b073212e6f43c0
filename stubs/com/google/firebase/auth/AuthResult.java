// Stand-in for Firebase Auth's AuthResult: the result type of a sign-in or sign-up task. The app
// reads the signed-in user from FirebaseAuth.getCurrentUser(), so it carries nothing.
package com.google.firebase.auth;

public class AuthResult {

    AuthResult() {
    }
}
