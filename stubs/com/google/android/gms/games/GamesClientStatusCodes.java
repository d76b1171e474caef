package com.google.android.gms.games;

/**
 * Stand-in for Play Games Services v2 (not served; a sign-in service is not rebuilt): the status
 * codes of failed snapshot tasks.
 */
public final class GamesClientStatusCodes {
    public static final int SNAPSHOT_NOT_FOUND = 26570;
    public static final int SNAPSHOT_CONTENTS_UNAVAILABLE = 26572;
    public static final int SNAPSHOT_FOLDER_UNAVAILABLE = 26575;
    public static final int SNAPSHOT_CONFLICT_MISSING = 26576;

    private GamesClientStatusCodes() {
    }
}
