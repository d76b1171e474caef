package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play Games Services v2 (not served; a sign-in service is not rebuilt): the one
 * local player is always signed in.
 */
public class GamesSignInClient {

    public Task<AuthenticationResult> signIn() {
        // Unlike the real client, signIn shows no sign-in flow and never fails here.
        return isAuthenticated();
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(true));
    }
}
