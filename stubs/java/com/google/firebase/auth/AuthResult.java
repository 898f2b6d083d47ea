package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's AuthResult: the result type of FirebaseAuth.signInAnonymously's task.
 * The app reads none of its members.
 */
public interface AuthResult {
}
