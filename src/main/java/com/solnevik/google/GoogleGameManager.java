/*
 * Connects the game to Google Play Games services for sign-in, leaderboard reads, views and score
 * submits, and saving and loading one named snapshot of game data. One shared instance keeps the
 * last Activity, the current save name, the last bytes handed to a save, and the load and save
 * callbacks. The leaderboard calls do nothing, or fail their callback, until loginGame, saveGame
 * or loadGame has stored an Activity. Saves and loads pass through waitForClosedAndOpen and then
 * processOpenDataOrConflict, which settles conflicts by keeping the newer snapshot and retrying; a
 * save then writes and commits, and a load reads and discards. Outcomes go as JSON strings to
 * UnityPlayerBridge.sendMsg and, when set, to the matching NetCallBack, and picker and conflict
 * results come back through onActivityResult.
 */
package com.solnevik.google;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.GamesClientStatusCodes;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.solnevik.callbcak.NetCallBack;
import com.solnevik.core.Constants;
import com.solnevik.core.UnityPlayerBridge;
import com.solnevik.core.utils.LogUtils;
import com.solnevik.login.LoginUtils;
import com.solnevik.statistics.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached only through getInstance, so every caller shares its fields. A save or load therefore
 * changes the name, bytes and Activity that the next call starts from, and a caller that skips
 * loadGame or saveGame inherits whatever the previous one left.
 */
public class GoogleGameManager {
    private static final String TAG = "GoogleGameManager";
    /**
     * Message names passed to UnityPlayerBridge.sendMsg for save and load outcomes. Their JSON
     * payloads carry Code 200 on success, -1 on failure, and -2 when the snapshots client is
     * missing.
     */
    private static final String SAVE_GAME="saveGame";
    private static final String LOAD_GAME="loadGame";

    public static final int TIME_OUT = 9999;
    private static final int RC_SIGN_IN = 9001;
    /**
     * Request codes for startActivityForResult. onActivityResult branches on RC_LIST_SAVED_GAMES,
     * RC_SELECT_SNAPSHOT, RC_LOAD_SNAPSHOT and RC_SAVE_SNAPSHOT, and resolveSnapshotConflict also
     * feeds the load and save codes back into it.
     */
    private static final int RC_LIST_SAVED_GAMES = 9002;
    private static final int RC_SELECT_SNAPSHOT = 9003;
    private static final int RC_SAVE_SNAPSHOT = 9004;
    private static final int RC_LOAD_SNAPSHOT = 9005;

    /**
     * Static, so one value serves every call. loadGame, saveSnapshot, showSnapshots and
     * onAccountChanged refresh it from the stored Activity, and onDisconnected clears it.
     * loadFromSnapshot, writeSnapshot, resolveSnapshotConflict and waitForClosedAndOpen read
     * whatever it holds at the moment they run.
     */
    private static SnapshotsClient mSnapshotsClient = null;

    /**
     * The last Activity passed to loginGame, saveGame or loadGame. The leaderboard methods return
     * early while it is null, and handleException and the error paths call getString on it.
     */
    private Activity activity;
    /**
     * Limit on conflict-resolution rounds in processSnapshotOpenResult. It is also the retry count
     * onActivityResult assumes when an Intent has no "retrycount" extra.
     */
    final static int MAX_SNAPSHOT_RESOLVE_RETRIES = 5;

    /**
     * Name that waitForClosedAndOpen opens when no metadata with a unique name is given. saveGame
     * and loadGame replace it, as do snapshots chosen or created in onActivityResult, and it
     * persists across calls.
     */
    private String currentSaveName = "snapshotTemp";
    private CountDownTimer mcd;
    private static final int RC_SAVED_GAMES = 9009;
    /**
     * Bytes from the most recent saveSnapshot call. onActivityResult saves them again when the
     * picker asks for a new snapshot or a save result comes back without a conflict id. The field
     * is null until the first save.
     */
    private byte[] data;
    /**
     * Both callbacks stay set until replaced, so every later load or save reports to the last ones
     * given. While a callback is null, only the Unity message is sent.
     */
    private NetCallBack mLoadCallBack;
    private NetCallBack mSaveCallBack;

    /**
     * Private, so the instance built in getInstance is the only one.
     */
    private GoogleGameManager() {
    }

    public void setLoadCallBack(NetCallBack callBack) {
        mLoadCallBack = callBack;
    }

    public void setSaveCallBack(NetCallBack callBack) {
        mSaveCallBack = callBack;
    }

    private static GoogleGameManager instance = null;

    /**
     * Creates the instance on the first call while holding the class lock, so two threads cannot
     * each build one. Every later call returns the same object.
     */
    public static GoogleGameManager getInstance() {
        synchronized (GoogleGameManager.class) {
            if (null == instance) {
                instance = new GoogleGameManager();
            }
        }
        return instance;
    }


    public void loginGame(Activity context) {
        // Stored before sign-in starts, so once login has been called the leaderboard and snapshot
        // methods have an Activity whatever the sign-in outcome; both login paths pass 2 to
        // LoginUtils.
        activity=context;
        GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(activity);
        // The outcome of signIn() decides. Only a successful sign-in reporting authenticated leads
        // to the player lookup; anything else goes to getLoginError with the result or exception
        // text.
        gamesSignInClient.signIn().addOnCompleteListener(
                isAuthenticatedTask -> {
                    boolean isAuthenticated =
                            (isAuthenticatedTask.isSuccessful() &&
                                    isAuthenticatedTask.getResult().isAuthenticated());

                    if (isAuthenticated) {
                        // The player's id, display name and icon URI are sent as "id", "name" and
                        // "picture". A JSON error still reports success with whichever fields were
                        // put; a failed lookup is a login error.
                        PlayGames.getPlayersClient(activity).getCurrentPlayer().addOnCompleteListener(mTask->{
                            if (!mTask.isSuccessful()) {
                                LoginUtils.getLoginError("GoogleGame自动登录获取用户信息失败,请手动登录" + mTask.getException(), 2);
                                return;
                            }
                            LogUtils.e(mTask.getResult().getCurrentPlayerInfo()+"");
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("id", mTask.getResult().getPlayerId());
                                jsonObject.put("name", mTask.getResult().getDisplayName());
                                jsonObject.put("picture", mTask.getResult().getIconImageUri());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            LoginUtils.getLoginSuccess(jsonObject,2);
                            LogUtils.e(jsonObject.toString());
                        });
                    } else {
                        LoginUtils.getLoginError("GoogleGame自动登录获取用户信息失败,请手动登录" +
                                (isAuthenticatedTask.isSuccessful() ? isAuthenticatedTask.getResult().toString()
                                        : String.valueOf(isAuthenticatedTask.getException())), 2);
                    }
                });
    }

    /**
     * 存档
     * @param context 当前环境
     * @param currentSaveName 存档名称
     * @param str 存档数据
     */
    public void saveGame(Activity context, String currentSaveName, String str) {
        activity=context;
        // Sets the name that waitForClosedAndOpen will open, because saveSnapshot is called here
        // with no metadata.
        this.currentSaveName = currentSaveName;
        // Encodes with the platform default charset, which loadFromSnapshot also uses to decode. A
        // null str throws NullPointerException here, before any message is sent.
        saveSnapshot(null, str.getBytes());
    }

    /**
     * 读档
     * @param context 当前环境
     * @param currentSaveName 存档名称
     */
    public void loadGame(Activity context, String currentSaveName) {
        activity=context;
        this.currentSaveName = currentSaveName;
        // The client is fetched here because loadFromSnapshot only checks the stored one and never
        // fetches its own. Without this line, a load before any save or picker call would report
        // Code -2.
        mSnapshotsClient = PlayGames.getSnapshotsClient(activity);
        loadFromSnapshot(null);
    }

    /**
     * Same as the three-argument form with a null callback, so results reach only the Unity
     * message.
     */
    public void loadLeaderBoard(String leaderBoardId, int span) {
        loadLeaderBoard(leaderBoardId, span, null);
    }

    /**
     * Reads the signed-in player's own score and reports it as a PlayerLeaderboardScore message
     * and to mCallBack. Failures after the request is made send an empty message, while a missing
     * Activity fails only the callback.
     */
    public void loadLeaderBoard(String leaderBoardId, int span, NetCallBack mCallBack) {

        // With no stored Activity, the callback gets "null" and Unity gets no message.
        if (activity == null) {
            if (mCallBack != null)
                mCallBack.failed("null");
            return;
        }

        // Any span other than all-time, daily or weekly, such as an unknown value from the game,
        // falls back to all-time.
        if (span != LeaderboardVariant.TIME_SPAN_ALL_TIME &&
                span != LeaderboardVariant.TIME_SPAN_DAILY &&
                span != LeaderboardVariant.TIME_SPAN_WEEKLY) {
            span = LeaderboardVariant.TIME_SPAN_ALL_TIME;
        }

        LeaderboardsClient leaderboardsClient = PlayGames.getLeaderboardsClient(activity);
        // Asks only for the current player's entry, from the public collection.
        leaderboardsClient.loadCurrentPlayerLeaderboardScore(leaderBoardId,
                span,
                LeaderboardVariant.COLLECTION_PUBLIC).addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardScore>>() {
            @Override
            public void onComplete(@NonNull Task<AnnotatedData<LeaderboardScore>> task) {
                try {
                    // getResult() throws for a failed task. The outer catch swallows that, and the
                    // failure listener tells Unity (empty message) and the callback.
                    if (task.getResult() != null) {
                        LeaderboardScore leaderboardScore = task.getResult().get();

                        // When get() yields null (no score), Unity gets the empty message and the
                        // callback "null".
                        if (leaderboardScore != null) {
                            // Rank and score go out in both their display form and their raw form.
                            // Unity and the callback receive the same JSON string.
                            JSONObject object = new JSONObject();
                            try {
                                object.put("DisplayRank", leaderboardScore.getDisplayRank());
                                object.put("DisplayScore", leaderboardScore.getDisplayScore());
                                object.put("Rank", leaderboardScore.getRank());
                                object.put("RawScore", leaderboardScore.getRawScore());
                                object.put("DisplayName", leaderboardScore.getScoreHolderDisplayName());
                                object.put("IconImageUrl", leaderboardScore.getScoreHolderIconImageUrl());

                                LogUtils.d("PlayerLeaderboardScore", object.toString());

                                UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "PlayerLeaderboardScore", object.toString());

                                if (mCallBack != null)
                                    mCallBack.success(object.toString());

                            } catch (JSONException e) {
                                // A put failure still sends an empty message to Unity. The
                                // callback gets the JSON text of whatever fields were put before
                                // the failure.
                                e.printStackTrace();

                                UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "PlayerLeaderboardScore", "");
                                if (mCallBack != null)
                                    mCallBack.failed(object.toString());
                            }

                        } else {
                            UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "PlayerLeaderboardScore", "");
                            if (mCallBack != null)
                                mCallBack.failed("null");
                        }
                    } else {
                        // Reached when the task succeeded but carried a null AnnotatedData.
                        UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "PlayerLeaderboardScore", "");
                        if (mCallBack != null)
                            mCallBack.failed("null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "PlayerLeaderboardScore", "");
                if (mCallBack != null)
                    mCallBack.failed(e.toString());
                // Only logs. The empty details leave just the status code and the exception in the
                // logged text.
                handleException(e, "");
            }
        });
    }

    /**
     * Opens the Play Games screen that lists every leaderboard. Nothing happens while no Activity
     * is stored.
     */
    public void showLeaderBoard() {

        if (activity == null) {
            return;
        }

        LeaderboardsClient leaderboardsClient = PlayGames.getLeaderboardsClient(activity);
        leaderboardsClient.getAllLeaderboardsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        // onActivityResult has no branch for request code 1001, so this class
                        // ignores the screen's result.
                        activity.startActivityForResult(intent, 1001);
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                handleException(e, activity.getString(R.string.leaderboards_exception));
            }
        });
    }

    /**
     * Opens a single leaderboard's screen, using the same span fallback as loadLeaderBoard.
     */
    public void showLeaderBoard(String leaderBoardId, int span) {

        if (activity == null) {
            return;
        }

        if (span != LeaderboardVariant.TIME_SPAN_ALL_TIME &&
                span != LeaderboardVariant.TIME_SPAN_DAILY &&
                span != LeaderboardVariant.TIME_SPAN_WEEKLY) {
            span = LeaderboardVariant.TIME_SPAN_ALL_TIME;
        }

        LeaderboardsClient leaderboardsClient = PlayGames.getLeaderboardsClient(activity);
        leaderboardsClient.getLeaderboardIntent(leaderBoardId,
                span, LeaderboardVariant.COLLECTION_PUBLIC)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        activity.startActivityForResult(intent, 1001);
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                handleException(e, activity.getString(R.string.leaderboards_exception));
            }
        });
    }

    /**
     * Submits without any listener, so neither success nor failure is reported. With no stored
     * Activity, the score is dropped.
     */
    public void submitLeaderBoardScore(String leaderBoardId, long score) {
        if (activity == null) {
            return;
        }

        LeaderboardsClient leaderboardsClient = PlayGames.getLeaderboardsClient(activity);
        leaderboardsClient.submitScore(leaderBoardId, score);
    }


    /**
     * Clearing the shared client makes loadFromSnapshot report Code -2 until loadGame or
     * showSnapshots fetches a new one; saveSnapshot fetches its own.
     */
    private void onDisconnected() {
        LogUtils.d(TAG, "onDisconnected()");
        mSnapshotsClient = null;
    }

    private void onConnected(GoogleSignInAccount googleSignInAccount) {
        LogUtils.d(TAG, "onConnected(): connected to Google APIs");
    }

    private void onAccountChanged() {
        mSnapshotsClient = PlayGames.getSnapshotsClient(activity);
    }

    /**
     * Shows the saved-games picker through SnapshotCoordinator. Its result returns through
     * onActivityResult under RC_LIST_SAVED_GAMES, where picking a save loads it and choosing a new
     * entry saves.
     */
    public void showSnapshots(String title, boolean allowAddButton, boolean allowDelete) {

        // Refreshed here so that the load or save started from the picker's result uses a current
        // client.
        mSnapshotsClient = PlayGames.getSnapshotsClient(activity);
        // The picker lists at most five saves.
        int maxNumberOfSavedGamesToShow = 5;

        SnapshotCoordinator.getInstance()
                .getSelectSnapshotIntent(mSnapshotsClient, title, allowAddButton, allowDelete,
                        maxNumberOfSavedGamesToShow)
                .addOnCompleteListener(new OnCompleteListener<Intent>() {
                    @Override
                    public void onComplete(@NonNull Task<Intent> task) {
                        if (task.isSuccessful()) {
                            Intent intent = task.getResult();
                            activity.startActivityForResult(intent, RC_LIST_SAVED_GAMES);
                        } else {
                            handleException(
                                    task.getException(),
                                    activity.getString(R.string.show_snapshots_error));
                        }
                    }
                });
    }

    /**
     * This class is not an Activity, so this method runs only when the host forwards its own
     * results to it. It also receives the synthetic results built in resolveSnapshotConflict.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked in this branch. The extras alone decide between loading the
        // chosen save and creating a new one.
        if (requestCode == RC_LIST_SAVED_GAMES) {
            if (data != null) {
                if (data.hasExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA)) {
                    SnapshotMetadata snapshotMetadata = data.getParcelableExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA);
                    // The chosen name becomes current, so later saves and loads without metadata
                    // use it as well.
                    currentSaveName = snapshotMetadata.getUniqueName();
                    loadFromSnapshot(snapshotMetadata);
                } else if (data.hasExtra(SnapshotsClient.EXTRA_SNAPSHOT_NEW)) {
                    // The new save gets a name from the current time, e.g. 12345 ms gives
                    // "snapshotTemp-12345". It is filled with the bytes of the last save.
                    String unique = Long.toString(System.currentTimeMillis());
                    currentSaveName = "snapshotTemp-" + unique;
                    saveSnapshot(null, this.data);
                }
            }
        } else if (requestCode == RC_SELECT_SNAPSHOT) {
            LogUtils.d(TAG, "Selected a snapshot!");
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.hasExtra("snapshotmeta")) {
                    SnapshotMetadata snapshotMetadata = data
                            .getParcelableExtra("snapshotmeta");
                    currentSaveName = snapshotMetadata.getUniqueName();
                    LogUtils.d(TAG, "ok - loading " + currentSaveName);
                    loadFromSnapshot(snapshotMetadata);
                } else {
                    LogUtils.w(TAG, "Expected snapshot metadata but found none.");
                }
            }
        } else if (requestCode == RC_LOAD_SNAPSHOT) {
            LogUtils.d(TAG, "Loading a snapshot resultCode = " + resultCode);
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    if (data.hasExtra("snapshotmeta")) {
                        // A missing conflictId means the conflict is already settled, so the
                        // snapshot is simply loaded. Otherwise it goes to resolveSnapshotConflict
                        // with the count carried in the Intent, or MAX_SNAPSHOT_RESOLVE_RETRIES
                        // when that extra is absent.
                        String conflictId = data.getStringExtra("conflictId");
                        int retryCount = data.getIntExtra("retrycount",
                                MAX_SNAPSHOT_RESOLVE_RETRIES);
                        SnapshotMetadata snapshotMetadata = data
                                .getParcelableExtra("snapshotmeta");
                        if (conflictId == null) {
                            loadFromSnapshot(snapshotMetadata);
                        } else {
                            LogUtils.d(TAG, "resolving " + snapshotMetadata);
                            resolveSnapshotConflict(requestCode, conflictId, retryCount, snapshotMetadata);
                        }
                    }
                }
            }
        } else if (requestCode == RC_SAVE_SNAPSHOT) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    if (data.hasExtra("snapshotmeta")) {
                        // Same split as the load branch, except that the settled case saves the
                        // stored bytes again to the given snapshot.
                        String conflictId = data.getStringExtra("conflictId");
                        int retryCount = data.getIntExtra("retrycount",
                                MAX_SNAPSHOT_RESOLVE_RETRIES);
                        SnapshotMetadata snapshotMetadata = data
                                .getParcelableExtra("snapshotmeta");
                        if (conflictId == null) {
                            saveSnapshot(snapshotMetadata, this.data);
                        } else {
                            LogUtils.d(TAG, "resolving " + snapshotMetadata);
                            resolveSnapshotConflict(requestCode, conflictId, retryCount, snapshotMetadata);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the platform's own snapshot picker directly, without going through
     * SnapshotCoordinator, and uses request code RC_SAVED_GAMES.
     */
    private void showSavedGamesUI() {
        SnapshotsClient snapshotsClient = PlayGames.getSnapshotsClient(activity);
        String title = "See My Saves";
        boolean allowAddButton = true;
        boolean allowDelete = true;
        int maxNumberOfSavedGamesToShow = 5;

        Task<Intent> intentTask = snapshotsClient.getSelectSnapshotIntent(
                title, allowAddButton, allowDelete, maxNumberOfSavedGamesToShow);

        intentTask.addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                activity.startActivityForResult(intent, RC_SAVED_GAMES);
            }
        });
    }


    /**
     * Opens the snapshot named by the metadata, or currentSaveName when the metadata is null,
     * resolves any conflict, writes the bytes and commits. Outcomes are reported as SAVE_GAME
     * messages and through mSaveCallBack.
     */
    void saveSnapshot(SnapshotMetadata snapshotMetadata, byte[] data) {
        mSnapshotsClient = PlayGames.getSnapshotsClient(activity);
        // Stored before the client check so that onActivityResult can later save the same bytes
        // again.
        this.data = data;
        if (mSnapshotsClient == null) {
            // Code -2 is sent only when the client lookup returns null. The callback and
            // handleException follow before returning.
            UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, SAVE_GAME, "{\"Code\":-2,\"Msg\":\"google game未登录\"}");
            if (mSaveCallBack != null)
                mSaveCallBack.failed("google game未登录");
            handleException(new NullPointerException(), activity.getString(R.string.write_snapshot_error));
            return;
        }

        waitForClosedAndOpen(snapshotMetadata).addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
            @Override
            public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                SnapshotsClient.DataOrConflict<Snapshot> result = null;
                try {
                    result = task
                            .getResult();
                } catch (
                        Exception e) {
                    e.printStackTrace();
                    // A failed open is reported once, by the failure listener below.
                    return;
                }

                // Starts at 0, because processOpenDataOrConflict counts this open as its first
                // round.
                processOpenDataOrConflict(RC_SAVE_SNAPSHOT, result, 0, new OnSnapshotCompleteListener() {

                    @Override
                    public void onSnapshotComplete(Snapshot snapshot) {
                        // write out the new snapshot
                        if (snapshot == null) {
                            UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, SAVE_GAME, "{\"Code\":-1,\"Msg\":\"存档失败\"}");
                            return;
                        }
                        LogUtils.d(TAG, "Writing data to snapshot: " + snapshot.getMetadata().getUniqueName());

                        // Uses the data argument, which equals the stored field. A save restarted
                        // from onActivityResult therefore writes the same bytes.
                        writeSnapshot(snapshot, data)
                                .addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                                    @Override
                                    public void onComplete(@NonNull Task<SnapshotMetadata> task) {

                                        // Only this branch reports Code 200 and calls success. A
                                        // failed commit reports -1, and the callback gets the
                                        // exception text.
                                        if (task.isSuccessful()) {
                                            // successfully saved
                                            LogUtils.i(TAG, "Snapshot saved!");
                                            UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, SAVE_GAME, "{\"Code\":200,\"Msg\":\"存档成功\"}");
                                            if (mSaveCallBack != null)
                                                mSaveCallBack.success("存档成功");
                                        } else {
                                            UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, SAVE_GAME, "{\"Code\":-1,\"Msg\":\"存档失败\"}");
                                            if (mSaveCallBack != null)
                                                mSaveCallBack.failed(task.getException().toString());
                                            handleException(task.getException(), activity.getString(R.string.write_snapshot_error));
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onSnapshotError(String error) {

                        // Reached when conflict resolution ended without a snapshot or failed.
                        // error is then "null" or the exception text.
                        UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, SAVE_GAME, "{\"Code\":-1,\"Msg\":\"存档失败\"}");
                        if (mSaveCallBack != null)
                            mSaveCallBack.failed(error);

                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, SAVE_GAME, "{\"Code\":-1,\"Msg\":\"存档失败\"}");

                if (mSaveCallBack != null)
                    mSaveCallBack.failed(e.toString());
                handleException(e, activity.getString(R.string.write_snapshot_error));

            }
        });
    }

    /**
     * With no conflict, hands the snapshot straight to the listener and returns it. With a
     * conflict, it returns null at once and reports later through the listener. Example: a first
     * open passes 0, which becomes 1 before processSnapshotOpenResult runs.
     */
    Snapshot processOpenDataOrConflict(int requestCode, SnapshotsClient.DataOrConflict<Snapshot> result, int retryCount, OnSnapshotCompleteListener onSnapshotCompleteListener) {

        retryCount++;
        if (!result.isConflict()) {
            onSnapshotCompleteListener.onSnapshotComplete(result.getData());
            return result.getData();
        }

        LogUtils.i(TAG, "Open resulted in a conflict!");

        try {
            processSnapshotOpenResult(result, retryCount).addOnCompleteListener(new OnCompleteListener<Snapshot>() {
                @Override
                public void onComplete(@NonNull Task<Snapshot> snapshotTask) {
                    try {
                        // A failed resolve makes getResult() throw; the catch below reports it
                        // through onSnapshotError, as a null result is.
                        if (snapshotTask == null || snapshotTask.getResult() == null) {
                            onSnapshotCompleteListener.onSnapshotError("null");
                            return;
                        }
                        onSnapshotCompleteListener.onSnapshotComplete(snapshotTask.getResult());
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.e(TAG, "The conflict that was being resolved doesn't exist");
                        onSnapshotCompleteListener.onSnapshotError(e.toString());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Turns an open result into a task for a single snapshot. A non-conflict result completes at
     * once. A conflict is resolved in favour of one side, and the fresh open result is handled
     * again with the count raised by one.
     */
    private Task<Snapshot> processSnapshotOpenResult(SnapshotsClient.DataOrConflict<Snapshot> result, int retryCount) {
        if (!result.isConflict()) {
            TaskCompletionSource<Snapshot> taskCompletionSource = new TaskCompletionSource<>();
            taskCompletionSource.setResult(result.getData());
            return taskCompletionSource.getTask();
        }

        SnapshotsClient.SnapshotConflict conflict = result.getConflict();
        Snapshot snapshot = conflict.getSnapshot();
        Snapshot conflictSnapshot = conflict.getConflictingSnapshot();
        Snapshot resolveSnapshot = snapshot;
        // Starting from 1, rounds 1 to 4 each call resolveConflict. If the result is still a
        // conflict at round 5, the conflicting snapshot is taken as it is, with no further
        // resolve.
        if (retryCount == MAX_SNAPSHOT_RESOLVE_RETRIES) {
            //达到最大重试次数,选择本地的
            LogUtils.e(TAG, "存档冲突处理失败--使用本地存档");
            TaskCompletionSource<Snapshot> taskCompletionSource = new TaskCompletionSource<>();
            taskCompletionSource.setResult(conflict.getConflictingSnapshot());
            return taskCompletionSource.getTask();
        }
        // Keeps conflict.getSnapshot() unless the conflicting snapshot has a strictly later
        // modification time. Equal times keep the first.
        if (snapshot.getMetadata().getLastModifiedTimestamp() < conflictSnapshot.getMetadata().getLastModifiedTimestamp()) {
            resolveSnapshot = conflictSnapshot;
        }
        return PlayGames.getSnapshotsClient(activity)
                .resolveConflict(conflict.getConflictId(), resolveSnapshot)
                .continueWithTask(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<Snapshot>>() {
                    @Override
                    public Task<Snapshot> then(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {
                        LogUtils.e(TAG, "存档冲突--resolve snapshot conflicts");
                        // task.getResult() throws when resolveConflict failed, which fails the
                        // returned task. Starting from 1, only this branch is reached. A count
                        // already past the limit, such as 6 from a resolveSnapshotConflict
                        // default, ends the chain with a null snapshot.
                        if (retryCount <= MAX_SNAPSHOT_RESOLVE_RETRIES) {
                            return processSnapshotOpenResult(task.getResult(), retryCount + 1);
                        }
                        // There was an error.
                        LogUtils.e(TAG, "Could not resolve snapshot conflicts");
                        TaskCompletionSource<Snapshot> taskCompletionSource = new TaskCompletionSource<>();
                        //重试多次解决问题--依然无法同步数据
                        taskCompletionSource.setResult(null);
                        return taskCompletionSource.getTask();
                    }
                });
    }

    /**
     * Starts SelectSnapshotActivity with the caller's request code and the metadata of each
     * candidate. The conflict id and retry count go under the extra keys that onActivityResult
     * reads back.
     */
    private void selectSnapshotItem(int requestCode, ArrayList<Snapshot> data, String conflictId, int retryCount) {
        ArrayList<SnapshotMetadata> metaDataList = new ArrayList<>(data.size());
        for (Snapshot s : data) {
            // freeze() gives immutable copies that can be put into the Intent as Parcelables.
            metaDataList.add(s.getMetadata().freeze());
        }
        Intent i = new Intent(activity, SelectSnapshotActivity.class);
        i.putParcelableArrayListExtra("snapshotmetaList", metaDataList);
        i.putExtra("conflictId", conflictId);
        i.putExtra("retrycount", retryCount);
        LogUtils.d(TAG, "Starting activity to select snapshot");
        activity.startActivityForResult(i, requestCode);
    }

    /**
     * Replaces the contents with data and stamps a description with the current time. It then
     * commits and closes through SnapshotCoordinator with the shared client, and the returned
     * task's result is the SnapshotMetadata from commitAndClose.
     */
    private Task<SnapshotMetadata> writeSnapshot(Snapshot snapshot, byte[] data) {
        snapshot.getSnapshotContents().writeBytes(data);
        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                .setDescription("Modified data at: " + Calendar.getInstance().getTime())
                .build();
        return SnapshotCoordinator.getInstance().commitAndClose(mSnapshotsClient, snapshot,
                metadataChange);
    }

    /**
     * Reopens the snapshot by its metadata and resolves conflictId with that snapshot's data. When
     * a snapshot results, it replays onActivityResult with the same request code and no conflict
     * id, so the load or save branch then runs for the resolved snapshot.
     */
    private Task<SnapshotsClient.DataOrConflict<Snapshot>> resolveSnapshotConflict(final int requestCode, final String conflictId, final int retryCount, SnapshotMetadata snapshotMetadata) {
        LogUtils.i(TAG, "Resolving conflict retry count = " + retryCount + " conflictid = " + conflictId);
        return waitForClosedAndOpen(snapshotMetadata).continueWithTask(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<SnapshotsClient.DataOrConflict<Snapshot>>>() {
            @Override
            public Task<SnapshotsClient.DataOrConflict<Snapshot>> then(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {
                // getResult() throws if the reopen failed, which fails the returned task. A reopen
                // that is itself a conflict gives null data here.
                Snapshot snapshot = task.getResult().getData();
                return SnapshotCoordinator.getInstance().resolveConflict(mSnapshotsClient, conflictId, snapshot).addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onComplete(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                        if (task.isSuccessful() == false) {
                            handleException(task.getException(), "There was a problem opening a file for resolving the conflict!");
                            return;
                        }

                        // The retry count from the Intent is passed on, so
                        // processOpenDataOrConflict raises it by one from that value.
                        processOpenDataOrConflict(requestCode, task.getResult(), retryCount, new OnSnapshotCompleteListener() {
                            @Override
                            public void onSnapshotComplete(Snapshot snapshot) {
                                LogUtils.d(TAG, "resolved snapshot conflict - snapshot is " + snapshot);
                                if (snapshot != null) {
                                    // The synthetic result carries only "snapshotmeta", so
                                    // onActivityResult takes its branch for a missing conflictId.
                                    Intent intent = new Intent("");
                                    intent.putExtra("snapshotmeta", snapshot.getMetadata().freeze());
                                    onActivityResult(requestCode, Activity.RESULT_OK, intent);
                                }
                            }

                            @Override
                            public void onSnapshotError(String error) {
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Opens by metadata or by currentSaveName and resolves any conflict. It reads the whole
     * contents as a string and sends them as Data with Code 200, then discards and closes the
     * snapshot.
     */
    void loadFromSnapshot(SnapshotMetadata snapshotMetadata) {

        // Checks only the shared client, which loadGame and showSnapshots set; this method never
        // fetches one.
        if (mSnapshotsClient == null) {
            UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, LOAD_GAME, "{\"Code\":-2,\"Msg\":\"google game未登录\"}");
            if (mLoadCallBack != null)
                mLoadCallBack.failed("google game未登录");
            handleException(new NullPointerException(), activity.getString(R.string.write_snapshot_error));
            return;
        }

        waitForClosedAndOpen(snapshotMetadata).addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
            @Override
            public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> result) {
                processOpenDataOrConflict(RC_LOAD_SNAPSHOT, result, 0, new OnSnapshotCompleteListener() {
                    @Override
                    public void onSnapshotComplete(Snapshot snapshot) {
                        if (snapshot == null) {
                            LogUtils.w(TAG,
                                    "Conflict was not resolved automatically, waiting for user to resolve.");

                            // A null here means the open yielded no data. A null from conflict
                            // resolution goes to onSnapshotError instead.
                            UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, LOAD_GAME, "{\"Code\":-1,\"Data\":\"拉取存档失败,存档不存在\"}");
                            if (mLoadCallBack != null)
                                mLoadCallBack.failed("拉取存档失败,存档不存在");
                            return;
                        }
                        try {
                            // Decoded with the platform default charset, which matches saveGame's
                            // encoding. The callback gets the raw string, while Unity gets it
                            // wrapped with Code 200 under Data.
                            String data = new String(snapshot.getSnapshotContents().readFully());
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("Code", 200);
                            jsonObject.put("Data", data);

                            UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, LOAD_GAME, jsonObject.toString());
                            if (mLoadCallBack != null)
                                mLoadCallBack.success(data);

                            LogUtils.i(TAG, "Snapshot loaded:" + jsonObject.toString());
                        } catch (IOException | JSONException e) {
                            // A read or JSON failure still falls through to the discard below, so
                            // the snapshot is closed on both paths.
                            LogUtils.e(TAG, "Error while reading snapshot contents: " + e.getMessage());
                            UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, LOAD_GAME, "{\"Code\":-1,\"Data\":\"拉取存档失败\"}");
                            if (mLoadCallBack != null)
                                mLoadCallBack.failed(e.getMessage());
                        }

                        // Close the snapshot without committing any changes.
                        SnapshotCoordinator.getInstance().discardAndClose(mSnapshotsClient, snapshot)
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        handleException(e, "There was a problem discarding the snapshot!");
                                        LogUtils.e(TAG, "There was a problem discarding the snapshot!" + e.getMessage());
                                    }
                                });
                    }

                    @Override
                    public void onSnapshotError(String error) {
                        // Unity gets the same message as for a null snapshot. The callback gets
                        // "null" or the exception text.
                        UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, LOAD_GAME, "{\"Code\":-1,\"Data\":\"拉取存档失败,存档不存在\"}");
                        if (mLoadCallBack != null)
                            mLoadCallBack.failed(error);
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // The open itself failed. Unity gets Code -1, and the callback gets the exception
                // message.
                LogUtils.e(TAG, "Error while reading snapshot contents: " + e.getMessage());
                UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, LOAD_GAME, "{\"Code\":-1,\"Data\":\"拉取存档失败\"}");
                if (mLoadCallBack != null)
                    mLoadCallBack.failed(e.getMessage());
            }
        });
    }

    /**
     * Waits through SnapshotCoordinator until the chosen name is free, then opens by metadata or
     * by name. Open failures are logged here, and callers still see the failed task.
     */
    private Task<SnapshotsClient.DataOrConflict<Snapshot>> waitForClosedAndOpen(SnapshotMetadata snapshotMetadata) {
        boolean useMetadata = false;
        // Metadata is used only when it has a unique name. Otherwise currentSaveName is opened,
        // e.g. the name set by saveGame when it passes null.
        if (snapshotMetadata != null && snapshotMetadata.getUniqueName() != null) {
            useMetadata = true;
            LogUtils.i(TAG, "Opening snapshot using metadata: " + snapshotMetadata);
        } else {
            LogUtils.i(TAG, "Opening snapshot using currentSaveName: " + currentSaveName);
        }
        // useMetadata is reassigned, so the anonymous classes below cannot capture it. filename
        // and isUseMetadata are the final copies they read.
        final String filename = useMetadata ? snapshotMetadata.getUniqueName() : currentSaveName;
        final boolean isUseMetadata = useMetadata;
        return SnapshotCoordinator.getInstance().waitForClosed(filename).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                handleException(e, "There was a problem waiting for the file to close!");
                LogUtils.e(TAG, "There was a problem waiting for the file to close!" + e.getMessage());
            }
        }).continueWithTask(new Continuation<Result, Task<SnapshotsClient.DataOrConflict<Snapshot>>>() {
            @Override
            public Task<SnapshotsClient.DataOrConflict<Snapshot>> then(@NonNull Task<Result> task) throws Exception {
                Task<SnapshotsClient.DataOrConflict<Snapshot>> thisTask;
                if (isUseMetadata) {
                    // Reads the shared client at this moment, not at the time waitForClosedAndOpen
                    // was called.
                    thisTask = SnapshotCoordinator.getInstance().open(mSnapshotsClient, snapshotMetadata);
                } else {
                    thisTask = SnapshotCoordinator.getInstance().open(mSnapshotsClient, filename, true);
                }
                return thisTask
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                LogUtils.e(TAG, e.getMessage());
                                handleException(e, isUseMetadata ? activity.getString(R.string.error_opening_metadata) :
                                        activity.getString(R.string.error_opening_filename));
                            }
                        });
            }
        });
    }

    /**
     * Only logs. It formats status_exception_error from the details, the status code and the
     * exception, then adds a short line for three snapshot status codes. A non-ApiException keeps
     * status 0, e.g. the NullPointerException from saveSnapshot, so it matches none of them. A
     * stored Activity is needed for getString.
     */
    private void handleException(Exception exception, String details) {
        int status = 0;

        if (exception instanceof ApiException) {
            ApiException apiException = (ApiException) exception;
            status = apiException.getStatusCode();
        }

        String error = activity.getString(R.string.status_exception_error, details,
                status, exception);

        LogUtils.e(TAG, error);

        if (status ==
                GamesClientStatusCodes.SNAPSHOT_NOT_FOUND) {
            LogUtils.i(TAG, "Error: Snapshot not found");
        } else if (status ==
                GamesClientStatusCodes.SNAPSHOT_CONTENTS_UNAVAILABLE) {
            LogUtils.i(TAG, "Error: Snapshot contents unavailable");
        } else if (status ==
                GamesClientStatusCodes.SNAPSHOT_FOLDER_UNAVAILABLE) {
            LogUtils.i(TAG, "Error: Snapshot folder unavailable");
        }
    }

    /**
     * onSnapshotComplete can receive null when an open yields no data. onSnapshotError is passed
     * "null" when conflict resolution ends without a snapshot, or the error when it fails.
     */
    interface OnSnapshotCompleteListener {
        /**
         * Called synchronously inside processOpenDataOrConflict when the open had no conflict, and
         * otherwise from the resolution task's listener.
         */
        void onSnapshotComplete(Snapshot snapshot);

        void onSnapshotError(String error);
    }
}
