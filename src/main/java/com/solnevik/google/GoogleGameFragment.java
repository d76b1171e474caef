package com.solnevik.google;

import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Passes activity results to the manager given at construction, or to the app-wide one.
 */
public class GoogleGameFragment extends Fragment {

    private GoogleGameManager googleGameManager;

    /** Used when Android re-creates the fragment with its host activity. */
    public GoogleGameFragment() {
        this(GoogleGameManager.getInstance());
    }

    public GoogleGameFragment(GoogleGameManager googleGameManager) {
        this.googleGameManager = googleGameManager;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The manager handles the result before super does, and must not be null.
        googleGameManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
