package com.google.android.gms.games;

import android.net.Uri;

/**
 * Stand-in for Play Games Services v2 (not served; a sign-in service is not rebuilt): a player's
 * id, display name and icon.
 */
public class Player {
    private final String playerId;
    private final String displayName;
    private final Uri iconImageUri;

    public Player(String playerId, String displayName, Uri iconImageUri) {
        this.playerId = playerId;
        this.displayName = displayName;
        this.iconImageUri = iconImageUri;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getIconImageUri() {
        return iconImageUri;
    }

    /** The real API returns a CurrentPlayerInfo; the stand-in has none. */
    public Object getCurrentPlayerInfo() {
        return null;
    }
}
