/*
 * Shows one row per save game passed in and returns the one the user taps. The caller supplies the
 * list plus a conflict id and retry count. Those two are handed back unchanged with the pick, so
 * the caller can go on resolving the same conflict.
 */
package com.solnevik.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.games.snapshot.SnapshotMetadata;

import java.util.ArrayList;

/**
 * Lists the snapshot metadata passed as "snapshotmetaList". Picking one returns RESULT_OK with it
 * as "snapshotmeta", plus the "conflictId" and "retrycount" this screen was started with.
 */
public class SelectSnapshotActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<SnapshotMetadata> list = getIntent().getParcelableArrayListExtra("snapshotmetaList");
        // A missing list shows an empty screen instead of failing.
        if (list == null) {
            list = new ArrayList<>();
        }
        ArrayList<String> labels = new ArrayList<>();
        for (SnapshotMetadata metadata : list) {
            // Rows read unique name, colon, description, in the list's order, so the tapped
            // position picks the matching metadata.
            labels.add(metadata.getUniqueName() + ": " + metadata.getDescription());
        }
        final ArrayList<SnapshotMetadata> items = list;
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent result = new Intent();
            result.putExtra("snapshotmeta", items.get(position));
            result.putExtra("conflictId", getIntent().getStringExtra("conflictId"));
            // When the screen was started without a count, MAX_SNAPSHOT_RESOLVE_RETRIES is
            // returned in its place.
            result.putExtra("retrycount", getIntent().getIntExtra("retrycount",
                    GoogleGameManager.MAX_SNAPSHOT_RESOLVE_RETRIES));
            setResult(RESULT_OK, result);
            // Backing out without a pick leaves the Activity default, RESULT_CANCELED with no
            // data.
            finish();
        });
        setContentView(listView);
    }
}
