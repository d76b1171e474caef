/*
 * Passes each snapshot call straight to the SnapshotsClient given. Only the two close methods
 * leave a trace: they record their task under the snapshot's unique name. A caller opening a file
 * can first chain on waitForClosed, so the open does not race a commit or discard still running
 * for that file. One shared instance holds the record for the whole process.
 */
package com.solnevik.google;

import android.content.Intent;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Passes every snapshot operation on to the given SnapshotsClient and remembers the latest close
 * of each snapshot file, so that a new open of the file can first wait for that close to finish.
 */
public class SnapshotCoordinator {
    private static final SnapshotCoordinator INSTANCE = new SnapshotCoordinator();

    /** The latest commitAndClose or discardAndClose task of each file, by unique name. */
    private final Map<String, Task<?>> closes = Collections.synchronizedMap(new HashMap<>());

    private SnapshotCoordinator() {
    }

    public static SnapshotCoordinator getInstance() {
        return INSTANCE;
    }

    /**
     * Succeeds with a success status once no close of the file is pending, whether that close
     * succeeded or not.
     */
    public Task<Result> waitForClosed(String filename) {
        Task<?> close = closes.get(filename);
        // No recorded close, or a close that has already finished, means the file is free right
        // away.
        if (close == null || close.isComplete()) {
            return Tasks.forResult(Status.RESULT_SUCCESS);
        }
        // continueWith runs whether the close succeeded or failed and maps both to success, so a
        // failed close never blocks later opens.
        return close.continueWith(task -> Status.RESULT_SUCCESS);
    }

    public Task<SnapshotsClient.DataOrConflict<Snapshot>> open(SnapshotsClient client, String filename,
                                                               boolean createIfNotFound) {
        // Opens are not recorded; only closes are waited on.
        return client.open(filename, createIfNotFound);
    }

    public Task<SnapshotsClient.DataOrConflict<Snapshot>> open(SnapshotsClient client,
                                                               SnapshotMetadata metadata) {
        return client.open(metadata);
    }

    public Task<SnapshotMetadata> commitAndClose(SnapshotsClient client, Snapshot snapshot,
                                                 SnapshotMetadataChange change) {
        return closing(snapshot, client.commitAndClose(snapshot, change));
    }

    public Task<Void> discardAndClose(SnapshotsClient client, Snapshot snapshot) {
        return closing(snapshot, client.discardAndClose(snapshot));
    }

    public Task<SnapshotsClient.DataOrConflict<Snapshot>> resolveConflict(SnapshotsClient client,
                                                                          String conflictId,
                                                                          Snapshot snapshot) {
        return client.resolveConflict(conflictId, snapshot);
    }

    public Task<Intent> getSelectSnapshotIntent(SnapshotsClient client, String title,
                                                boolean allowAddButton, boolean allowDelete,
                                                int maxSnapshots) {
        return client.getSelectSnapshotIntent(title, allowAddButton, allowDelete, maxSnapshots);
    }

    private <T> Task<T> closing(Snapshot snapshot, Task<T> close) {
        // A later close of the same file replaces the earlier entry, so waitForClosed always waits
        // on the newest close.
        closes.put(snapshot.getMetadata().getUniqueName(), close);
        return close;
    }
}
