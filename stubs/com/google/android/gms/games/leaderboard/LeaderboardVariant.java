package com.google.android.gms.games.leaderboard;

/**
 * Stand-in for Play Games Services v2 (not served; a sign-in service is not rebuilt): the time
 * spans and collection used to pick a leaderboard's scores, with the real API's values.
 */
public final class LeaderboardVariant {
    public static final int TIME_SPAN_DAILY = 0;
    public static final int TIME_SPAN_WEEKLY = 1;
    public static final int TIME_SPAN_ALL_TIME = 2;
    public static final int COLLECTION_PUBLIC = 0;

    private LeaderboardVariant() {
    }
}
