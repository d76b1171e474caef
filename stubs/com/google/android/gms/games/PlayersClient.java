package com.google.android.gms.games;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play Games Services v2 (not served; a sign-in service is not rebuilt): the current
 * player is always the one fixed local player.
 */
public class PlayersClient {
    static final Player LOCAL_PLAYER = new Player("local_player", "Local Player",
            Uri.parse("content://com.google.android.gms.games.background/images/local_player"));

    public Task<Player> getCurrentPlayer() {
        return Tasks.forResult(LOCAL_PLAYER);
    }
}
