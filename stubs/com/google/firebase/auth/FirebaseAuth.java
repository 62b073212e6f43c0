// Stand-in for Firebase Auth: email and password accounts kept in memory, no tokens, no network.
// Tasks complete on the main thread.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    private static final String UID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static FirebaseAuth instance;

    private final Map<String, FirebaseUser> mUsers = new HashMap<>();
    private final Map<String, String> mPasswords = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private FirebaseUser mCurrentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    /**
     * This only clears the current user. Firebase Auth's signOut also notifies its
     * AuthStateListeners, and nothing here ever calls one.
     */
    public void signOut() {
        mCurrentUser = null;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(final String email, final String password) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Empty input fails the task here. Firebase Auth throws IllegalArgumentException
                // from the call itself instead.
                if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
                    // Every failure here is a plain FirebaseException with a fixed message.
                    // Firebase Auth raises FirebaseAuthException subclasses for invalid
                    // credentials, weak passwords and user collisions, which callers can tell
                    // apart by type.
                    source.setException(new FirebaseException("Enter an email address and a password."));
                } else if (!Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
                    source.setException(new FirebaseException("That is not an email address."));
                } else if (password.length() < 6) {
                    source.setException(new FirebaseException("A password needs at least 6 characters."));
                } else if (mUsers.containsKey(key(email))) {
                    source.setException(new FirebaseException("An account with this email address exists already."));
                } else {
                    FirebaseUser user = new FirebaseUser(newUid());
                    mUsers.put(key(email), user);
                    mPasswords.put(key(email), password);
                    mCurrentUser = user;
                    source.setResult(new AuthResult());
                }
            }
        });
        return source.getTask();
    }

    public Task<AuthResult> signInWithEmailAndPassword(final String email, final String password) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(email) || !mUsers.containsKey(key(email))) {
                    source.setException(new FirebaseException("No account has this email address."));
                } else if (!mPasswords.get(key(email)).equals(password)) {
                    source.setException(new FirebaseException("Wrong password for this account."));
                } else {
                    mCurrentUser = mUsers.get(key(email));
                    source.setResult(new AuthResult());
                }
            }
        });
        return source.getTask();
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private String newUid() {
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            uid.append(UID_CHARS.charAt(mRandom.nextInt(UID_CHARS.length())));
        }
        return uid.toString();
    }
}
