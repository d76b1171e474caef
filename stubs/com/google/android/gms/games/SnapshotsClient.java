package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play Games Services v2 (not served; a sign-in service is not rebuilt): saved games
 * kept in memory for the whole process. Each open hands out a copy; commitAndClose writes it back.
 * A conflict exists only after {@link #addConflict} and lasts until it is resolved.
 */
public class SnapshotsClient {
    public static final String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";
    public static final String EXTRA_SNAPSHOT_NEW = "com.google.android.gms.games.SNAPSHOT_NEW";

    private static final Map<String, Snapshot> STORE = new HashMap<>();
    /** Conflicting versions by conflict id, which is "conflict:" and the snapshot name. */
    private static final Map<String, Snapshot> CONFLICTS = new HashMap<>();

    /**
     * Test hook: registers another version of the named snapshot, so that opening it reports a
     * conflict between the stored version and this one until resolveConflict is called.
     */
    public static void addConflict(String name, byte[] contents, long lastModifiedTimestamp) {
        synchronized (STORE) {
            CONFLICTS.put("conflict:" + name, new Snapshot(
                    new SnapshotMetadata(name, "conflicting version", lastModifiedTimestamp), contents));
        }
    }

    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound) {
        synchronized (STORE) {
            Snapshot stored = STORE.get(fileName);
            if (stored == null && !createIfNotFound) {
                return Tasks.forException(
                        new ApiException(new Status(GamesClientStatusCodes.SNAPSHOT_NOT_FOUND)));
            }
            if (stored == null) {
                stored = new Snapshot(
                        new SnapshotMetadata(fileName, null, System.currentTimeMillis()), new byte[0]);
                STORE.put(fileName, stored);
            }
            String conflictId = "conflict:" + fileName;
            Snapshot other = CONFLICTS.get(conflictId);
            return Tasks.forResult(other == null ? new DataOrConflict<>(copy(stored), null)
                    : new DataOrConflict<>(null,
                            new SnapshotConflict(conflictId, copy(stored), copy(other))));
        }
    }

    public Task<DataOrConflict<Snapshot>> open(SnapshotMetadata metadata) {
        return open(metadata.getUniqueName(), false);
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        SnapshotMetadata old = snapshot.getMetadata();
        SnapshotMetadata metadata = new SnapshotMetadata(old.getUniqueName(),
                change.getDescription() != null ? change.getDescription() : old.getDescription(),
                System.currentTimeMillis());
        synchronized (STORE) {
            STORE.put(metadata.getUniqueName(), copy(snapshot, metadata));
        }
        return Tasks.forResult(metadata);
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        // Does nothing here: the copy handed out by open is simply dropped and the stored version
        // stays as it was, so no resources are released because none are held.
        return Tasks.forResult(null);
    }

    /** Stores the chosen version as the snapshot's current one, then opens it again. */
    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        Snapshot chosen = copy(snapshot);
        String name;
        synchronized (STORE) {
            Snapshot other = CONFLICTS.remove(conflictId);
            if (other == null) {
                return Tasks.forException(new ApiException(
                        new Status(GamesClientStatusCodes.SNAPSHOT_CONFLICT_MISSING)));
            }
            name = other.getMetadata().getUniqueName();
            STORE.put(name, chosen);
        }
        return open(name, false);
    }

    /**
     * The intent of the saved-games screen; it carries up to maxSnapshots stored metadata as
     * "snapshotmetaList". The screen answers with EXTRA_SNAPSHOT_METADATA or EXTRA_SNAPSHOT_NEW.
     */
    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton,
                                                boolean allowDelete, int maxSnapshots) {
        // No screen is shown, so title, allowAddButton and allowDelete are ignored; any negative
        // maxSnapshots means no limit, and the metadata come in the HashMap's iteration order.
        ArrayList<SnapshotMetadata> list = new ArrayList<>();
        synchronized (STORE) {
            for (Snapshot s : STORE.values()) {
                if (maxSnapshots < 0 || list.size() < maxSnapshots) {
                    list.add(s.getMetadata());
                }
            }
        }
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT")
                .putParcelableArrayListExtra("snapshotmetaList", list));
    }

    private static Snapshot copy(Snapshot snapshot) {
        return copy(snapshot, snapshot.getMetadata());
    }

    private static Snapshot copy(Snapshot snapshot, SnapshotMetadata metadata) {
        try {
            return new Snapshot(metadata, snapshot.getSnapshotContents().readFully());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The opened snapshot, or the conflict that has to be resolved first. */
    public static class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    /** The stored version (getSnapshot) and another version of the same snapshot. */
    public static class SnapshotConflict {
        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public String getConflictId() {
            return conflictId;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }
}
