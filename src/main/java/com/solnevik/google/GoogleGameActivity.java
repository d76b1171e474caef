/*
 * Runs one GoogleGameManager operation inside a short-lived activity, chosen by the integer "type"
 * extra: 0 logs in, 1 saves, 2 loads, and -1 reports TIME_OUT and closes. The static helpers build
 * the launching intent. onCreate fetches the shared manager through getInstance and calls the
 * matching method with this activity. onActivityResult hands every result back to that same
 * manager.
 */
package com.solnevik.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class GoogleGameActivity extends Activity {
    private GoogleGameManager googleGameManager;

    public static void loginGame(Activity activity, GoogleGameManager googleGameManager) {
        Intent intent = new Intent(activity, GoogleGameActivity.class);
        intent.putExtra("type", 0);
        activity.startActivity(intent);
    }

    public static void finishActivity(Activity activity, GoogleGameManager googleGameManager) {
        Intent intent = new Intent(activity, GoogleGameActivity.class);
        intent.putExtra("type", -1);
        // With CLEAR_TOP, activities stacked above an existing instance of this activity are
        // removed before the intent is delivered to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    public static void saveGame(Activity activity, GoogleGameManager googleGameManager, String saveName, String data) {
        Intent intent = new Intent(activity, GoogleGameActivity.class);
        intent.putExtra("type", 1);
        intent.putExtra("saveName", saveName);
        intent.putExtra("gameData", data);
        activity.startActivity(intent);
    }

    public static void loadGame(Activity activity, GoogleGameManager googleGameManager, String saveName) {
        Intent intent = new Intent(activity, GoogleGameActivity.class);
        intent.putExtra("type", 2);
        intent.putExtra("saveName", saveName);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        googleGameManager = GoogleGameManager.getInstance();
        // Without a shared manager, no operation is dispatched.
        if (googleGameManager == null) {
            return;
        }
        // A missing "type" extra defaults to 0, so a bare intent starts a login.
        int type = getIntent().getIntExtra("type", 0);
        if (type == 0) {
            googleGameManager.loginGame(this);
        } else if (type == 1) {
            Intent intent = getIntent();
            String gameData = intent.getStringExtra("gameData");
            String saveName = intent.getStringExtra("saveName");
            googleGameManager.saveGame(this, saveName, gameData);
        } else if (type == 2) {
            String saveName = getIntent().getStringExtra("saveName");
            googleGameManager.loadGame(this, saveName);
        }else if (type == -1){
            // Sends request and result code TIME_OUT with null data to the manager, then closes
            // this activity.
            if (googleGameManager!=null)
              googleGameManager.onActivityResult(GoogleGameManager.TIME_OUT, GoogleGameManager.TIME_OUT, null);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The field stays null when getInstance returned null in onCreate; otherwise results reach
        // the manager with their codes and data unchanged.
        if (googleGameManager!=null)
           googleGameManager.onActivityResult(requestCode, resultCode, data);
    }
}
