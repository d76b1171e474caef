package com.google.android.gms.games.snapshot;

/**
 * Stand-in for Play Games Services v2 (not served; a sign-in service is not rebuilt): an open
 * saved game, its metadata and its contents.
 */
public class Snapshot {
    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;

    public Snapshot(SnapshotMetadata metadata, byte[] contents) {
        this.metadata = metadata;
        this.contents = new SnapshotContents(contents);
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
