package com.google.android.gms.games.leaderboard;

/**
 * Stand-in for Play Games Services v2 (not served; a sign-in service is not rebuilt): the local
 * player's score, always ranked first since no one else plays.
 */
public class LeaderboardScore {
    private final long rawScore;
    private final String holderName;

    public LeaderboardScore(long rawScore, String holderName) {
        this.rawScore = rawScore;
        this.holderName = holderName;
    }

    public String getDisplayRank() {
        return "1";
    }

    public String getDisplayScore() {
        // The raw number as plain digits, without the formatting the real service applies from the
        // leaderboard's score format.
        return String.valueOf(rawScore);
    }

    public long getRank() {
        return 1;
    }

    public long getRawScore() {
        return rawScore;
    }

    public String getScoreHolderDisplayName() {
        return holderName;
    }

    /** The local player has no icon, so this is null. */
    public String getScoreHolderIconImageUrl() {
        return null;
    }
}
