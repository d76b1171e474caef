package com.google.android.gms.games.snapshot;

/**
 * Stand-in for Play Games Services v2 (not served; a sign-in service is not rebuilt): the metadata
 * a commit writes. Only the description is kept.
 */
public class SnapshotMetadataChange {
    private final String description;

    private SnapshotMetadataChange(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public static final class Builder {
        private String description;

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(description);
        }
    }
}
