package com.google.android.gms.games;

/**
 * Stand-in for Play Games Services v2 (not served; a sign-in service is not rebuilt): whether the
 * player is signed in.
 */
public class AuthenticationResult {
    private final boolean authenticated;

    public AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    @Override
    public String toString() {
        return "AuthenticationResult{authenticated=" + authenticated + "}";
    }
}
