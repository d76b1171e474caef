package com.google.android.gms.games;

import android.app.Activity;

/**
 * Stand-in for Play Games Services v2 (not served; a sign-in service is not rebuilt): hands out
 * the clients. They keep their state in static fields, so every client sees the same player, saves
 * and scores.
 */
public final class PlayGames {

    private PlayGames() {
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        // The activity argument is ignored in this stub, while the real PlayGames binds each
        // client it returns to that activity.
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient();
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity) {
        return new SnapshotsClient();
    }
}
