package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play Games Services v2 (not served; a sign-in service is not rebuilt): keeps the
 * local player's best (highest) submitted score per leaderboard in memory, for every time span. A
 * span that is not one of LeaderboardVariant's fails, as with the real service.
 */
public class LeaderboardsClient {
    private static final Map<String, Long> SCORES = Collections.synchronizedMap(new HashMap<>());

    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(
            String leaderboardId, int span, int leaderboardCollection) {
        if (span != LeaderboardVariant.TIME_SPAN_DAILY && span != LeaderboardVariant.TIME_SPAN_WEEKLY
                && span != LeaderboardVariant.TIME_SPAN_ALL_TIME) {
            return Tasks.forException(new IllegalArgumentException("Unknown time span " + span));
        }
        Long score = SCORES.get(leaderboardId);
        return Tasks.forResult(new AnnotatedData<>(score == null ? null
                : new LeaderboardScore(score, PlayersClient.LOCAL_PLAYER.getDisplayName())));
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId, int span, int leaderboardCollection) {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES"));
    }

    public void submitScore(String leaderboardId, long score) {
        SCORES.merge(leaderboardId, score, Math::max);
    }
}
