package com.google.android.gms.games;

import android.net.Uri;

/**
 * Stand-in for Play Games Services v2 (not served; a sign-in service is not rebuilt): a player's
 * id and display name. The player has no icon.
 */
public class Player {
    private final String playerId;
    private final String displayName;

    public Player(String playerId, String displayName) {
        this.playerId = playerId;
        this.displayName = displayName;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getIconImageUri() {
        return null;
    }

    /** The real API returns a CurrentPlayerInfo; the stand-in has none. */
    public Object getCurrentPlayerInfo() {
        return null;
    }
}
