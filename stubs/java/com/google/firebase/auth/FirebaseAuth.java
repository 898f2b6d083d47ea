/*
 * getInstance here needs no initialized FirebaseApp; Firebase's throws when the default app is
 * missing.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Firebase Auth's FirebaseAuth (com.google.firebase:firebase-auth is not served here),
 * with only the members the app calls. Anonymous sign-in always succeeds at once: the returned task
 * is already complete, and afterwards getCurrentUser returns the signed-in user.
 */
public class FirebaseAuth {

    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public Task<AuthResult> signInAnonymously() {
        currentUser = new FirebaseUser();
        return Tasks.forResult(new AuthResult() {
        });
    }

    /**
     * Null until signInAnonymously has run.
     */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }
}
