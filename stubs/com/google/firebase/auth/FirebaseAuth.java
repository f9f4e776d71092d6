package com.google.firebase.auth;

/**
 * Stand-in for Firebase's sign-in service, which is not served here. It offers only what the app
 * calls: the shared instance. The real service is not rebuilt.
 */
public final class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }
}
