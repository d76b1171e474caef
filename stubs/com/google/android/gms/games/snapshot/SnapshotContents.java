package com.google.android.gms.games.snapshot;

import java.io.IOException;

/**
 * Stand-in for Play Games Services v2 (not served; a sign-in service is not rebuilt): the bytes of
 * an open snapshot, held in memory.
 */
public class SnapshotContents {
    private byte[] bytes;

    public SnapshotContents(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] readFully() throws IOException {
        // Never throws in this stub, though the real readFully can fail with an IOException.
        return bytes.clone();
    }

    public boolean writeBytes(byte[] content) {
        bytes = content.clone();
        return true;
    }
}
