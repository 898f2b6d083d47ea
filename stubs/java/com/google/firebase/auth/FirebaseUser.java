package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's FirebaseUser: the user FirebaseAuth.getCurrentUser returns after
 * sign-in. The app reads none of its members.
 */
public class FirebaseUser {
}
