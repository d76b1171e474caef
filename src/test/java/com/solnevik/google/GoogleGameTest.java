/*
 * Exercises Google Play Games sign-in, saved games and leaderboards through GoogleGameManager and
 * GoogleGameActivity. A static GoogleGameActivity call only starts an intent from the host
 * activity; launch builds the requested activity from that intent, and the work follows. Replies
 * go to Unity as JSON with Code, Data or Msg under PottingMobile, and save and load results also
 * go to the manager's callbacks. The SnapshotsClient here keeps saves for the whole process and
 * lets a test add conflicting versions. Shadows replace sign-in or player lookup when a test needs
 * a slow sign-in or a failed lookup.
 */
package com.solnevik.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.solnevik.HostTestBase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleGameTest extends HostTestBase {
    private static final String PM = "PottingMobile.";
    /**
     * One instance shared by every test, so resetManager clears its callbacks.
     */
    private final GoogleGameManager manager = GoogleGameManager.getInstance();

    @After
    public void resetManager() {
        // Without this, a later test's results would also go to an earlier test's Replies.
        manager.setSaveCallBack(null);
        manager.setLoadCallBack(null);
    }

    /** Starts the GoogleGameActivity that the static call asked for, as Android would. */
    private GoogleGameActivity launch() {
        // Takes the intent the static call started; launch must follow exactly one such call.
        Intent i = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(GoogleGameActivity.class, i).setup().get();
    }

    private JSONObject login() {
        GoogleGameActivity.loginGame(activity, manager);
        launch();
        return JSON.parseObject(awaitUnity(PM + "loginGame"));
    }

    private GoogleGameActivity save(String name, String data) {
        GoogleGameActivity.saveGame(activity, manager, name, data);
        GoogleGameActivity game = launch();
        // Game replies use "Code" with a capital C, unlike ApiManager's "code".
        assertEquals(200, JSON.parseObject(awaitUnity(PM + "saveGame")).getIntValue("Code"));
        return game;
    }

    private String load(String name) {
        GoogleGameActivity.loadGame(activity, manager, name);
        launch();
        JSONObject reply = JSON.parseObject(awaitUnity(PM + "loadGame"));
        assertEquals(reply.toString(), 200, reply.getIntValue("Code"));
        return reply.getString("Data");
    }

    private static String read(Snapshot snapshot) {
        try {
            // Bytes become text with the default charset.
            return new String(snapshot.getSnapshotContents().readFully());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void loginGameSendsThePlayer() {
        JSONObject reply = login();
        assertEquals(200, reply.getIntValue("Code"));
        // The player fields come from the Games client as it runs under Robolectric.
        assertEquals("local_player", reply.getString("UserID"));
        assertEquals("Local Player", reply.getString("UserName"));
        assertEquals("content://com.google.android.gms.games.background/images/local_player", reply.getString("PictureURL"));
    }

    @Test
    public void aSavedGameLoadsBackWithItsData() {
        Replies saved = new Replies();
        Replies loaded = new Replies();
        manager.setSaveCallBack(saved);
        manager.setLoadCallBack(loaded);
        save("slot-roundtrip", "{\"coins\":5}");
        // The save callback gets a fixed success text; the load callback gets the saved data
        // itself.
        assertEquals("success 存档成功", await(saved));
        assertEquals("{\"coins\":5}", load("slot-roundtrip"));
        assertEquals("success {\"coins\":5}", await(loaded));
    }

    @Test
    public void anUnknownNameLoadsAsAnEmptySave() {
        // The open creates missing saves, so Unity never hears "存档不存在" for a new name.
        assertEquals("", load("slot-never-saved"));
    }

    @Test
    public void aLoadWithoutASnapshotsClientAnswersMinus2() throws Exception {
        login();
        // With the static client cleared, loadFromSnapshot answers as not signed in: Code -2 to
        // Unity and failed with that message.
        Field client = GoogleGameManager.class.getDeclaredField("mSnapshotsClient");
        client.setAccessible(true);
        client.set(null, null);
        Replies loaded = new Replies();
        manager.setLoadCallBack(loaded);
        manager.loadFromSnapshot(null);
        assertEquals(-2, JSON.parseObject(awaitUnity(PM + "loadGame")).getIntValue("Code"));
        assertEquals("failed google game未登录", await(loaded));
    }

    @Test
    public void aSubmittedScoreLoadsEvenForAnOutOfRangeSpanAndNoScoreFails() {
        login();
        manager.submitLeaderBoardScore("lb-load", 1234);
        Replies replies = new Replies();
        // 99 is not one of the time spans, yet the submitted score still comes back, both to Unity
        // and to success.
        manager.loadLeaderBoard("lb-load", 99, replies);
        String score = awaitUnity(PM + "PlayerLeaderboardScore");
        assertEquals(1234, JSON.parseObject(score).getLongValue("RawScore"));
        assertEquals("success " + score, await(replies));
        Replies none = new Replies();
        manager.loadLeaderBoard("lb-no-score", LeaderboardVariant.TIME_SPAN_DAILY, none);
        // With no score, Unity gets an empty string and failed gets "null".
        assertEquals("", awaitUnity(PM + "PlayerLeaderboardScore"));
        assertEquals("failed null", await(none));
    }

    @Test
    public void aSaveWhoseOpenFailsIsReportedOnce() {
        login();
        Replies saved = new Replies();
        manager.setSaveCallBack(saved);
        // The saved-games screen picked a save that no longer exists.
        manager.onActivityResult(9004, Activity.RESULT_OK,
                new Intent().putExtra("snapshotmeta", new SnapshotMetadata("slot-deleted", null, 0)));
        // Request code 9004 with RESULT_OK and metadata for a missing save makes the open fail,
        // with Code -1.
        assertEquals(-1, JSON.parseObject(awaitUnity(PM + "saveGame")).getIntValue("Code"));
        // Running any remaining tasks before counting catches a second report of the same failure.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, messages(PM + "saveGame").size());
        assertEquals(1, saved.got.size());
    }

    /** Sign-in that completes a moment after it is asked for; until then nobody is signed in. */
    @Implements(GamesSignInClient.class)
    public static class SlowSignIn {
        /**
         * isAuthenticated answers from this flag, so it says signed out until the posted task
         * runs. It is static and never reset.
         */
        static volatile boolean signedIn;

        @Implementation
        protected Task<AuthenticationResult> signIn() {
            TaskCompletionSource<AuthenticationResult> done = new TaskCompletionSource<>();
            // Posting to the main looper holds the completion back until the looper is idled, as
            // await does.
            new Handler(Looper.getMainLooper()).post(() -> {
                signedIn = true;
                done.setResult(new AuthenticationResult(true));
            });
            return done.getTask();
        }

        @Implementation
        protected Task<AuthenticationResult> isAuthenticated() {
            return Tasks.forResult(new AuthenticationResult(signedIn));
        }
    }

    @Implements(PlayersClient.class)
    public static class OfflinePlayers {
        @Implementation
        protected Task<Player> getCurrentPlayer() {
            // A failed lookup makes login answer Code -1, with a Msg that ends in the exception's
            // text.
            return Tasks.forException(new IOException("network down"));
        }
    }

    @Test
    @Config(shadows = {SlowSignIn.class, OfflinePlayers.class}, instrumentedPackages = "com.google.android.gms.games")
    public void loginGameWaitsForTheSignInAndReportsAFailedPlayerLookup() {
        JSONObject reply = login();
        assertEquals(-1, reply.getIntValue("Code"));
        assertTrue(reply.getString("Msg"), reply.getString("Msg").endsWith("java.io.IOException: network down"));
    }

    @Test
    public void showLeaderBoardOpensTheBoardsForResult() {
        // A save first, so a GoogleGameActivity exists for the board screens to start from.
        GoogleGameActivity game = save("slot-lb", "x");
        manager.showLeaderBoard();
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult all = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", all.intent.getAction());
        // 1001 is the request code for all boards.
        assertEquals(1001, all.requestCode);
        // One board with a weekly span uses the scores action instead.
        manager.showLeaderBoard("lb-show", LeaderboardVariant.TIME_SPAN_WEEKLY);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES",
                shadowOf(game).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void aSaveChosenOnTheSavedGamesScreenLoads() {
        GoogleGameActivity game = save("slot-picked", "picked");
        manager.showSnapshots("Saves", true, true);
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        // 9002 is the request code of the saved-games screen.
        assertEquals(9002, screen.requestCode);
        // Returning RESULT_OK with a save's metadata makes the manager load that save.
        shadowOf(game).receiveResult(screen.intent, Activity.RESULT_OK, new Intent().putExtra(
                SnapshotsClient.EXTRA_SNAPSHOT_METADATA, new SnapshotMetadata("slot-picked", null, 0)));
        JSONObject reply = JSON.parseObject(awaitUnity(PM + "loadGame"));
        assertEquals(200, reply.getIntValue("Code"));
        assertEquals("picked", reply.getString("Data"));
    }

    @Test
    public void theFragmentPassesANewSaveRequestOn() throws Exception {
        save("slot-before-new", "level 3");
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        // Added under the tag "games" so it can be found again after the host is re-created.
        controller.get().getSupportFragmentManager().beginTransaction().add(new GoogleGameFragment(manager), "games").commitNow();
        // A configuration change re-creates the host, and Android re-creates the fragment in it.
        FragmentActivity host = controller.recreate().get();
        Fragment fragment = host.getSupportFragmentManager().findFragmentByTag("games");
        Intent screen = new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT");
        fragment.startActivityForResult(screen, 9002);
        // EXTRA_SNAPSHOT_NEW set to true asks for a new save, and the re-created fragment still
        // passes it to the manager.
        shadowOf(host).receiveResult(screen, Activity.RESULT_OK,
                new Intent().putExtra(SnapshotsClient.EXTRA_SNAPSHOT_NEW, true));
        assertEquals(200, JSON.parseObject(awaitUnity(PM + "saveGame")).getIntValue("Code"));
        // The last saved data went to a new "snapshotTemp-<millis>" save.
        List<String> fresh = new ArrayList<>();
        SnapshotsClient client = new SnapshotsClient();
        // The select intent's snapshotmetaList lists every save; only the ones named snapshotTemp-
        // are new.
        for (SnapshotMetadata m : client.getSelectSnapshotIntent("", false, false, -1).getResult()
                .<SnapshotMetadata>getParcelableArrayListExtra("snapshotmetaList")) {
            if (m.getUniqueName().startsWith("snapshotTemp-")) {
                fresh.add(read(client.open(m.getUniqueName(), false).getResult().getData()));
            }
        }
        assertEquals(Arrays.asList("level 3"), fresh);
    }

    @Test
    public void finishActivityClosesTheGamesActivity() {
        GoogleGameActivity.finishActivity(activity, manager);
        // The launched activity finishes itself in its setup.
        assertTrue(launch().isFinishing());
    }

    @Test
    public void theNewerVersionWinsAConflict() {
        save("slot-conflict", "mine");
        // The third argument orders versions: Long.MAX_VALUE is newer than any save, so "theirs"
        // wins the load.
        SnapshotsClient.addConflict("slot-conflict", "theirs".getBytes(), Long.MAX_VALUE);
        assertEquals("theirs", load("slot-conflict"));
        // A conflict at 1 is older, so the earlier winner stays.
        SnapshotsClient.addConflict("slot-conflict", "older".getBytes(), 1);
        assertEquals("theirs", load("slot-conflict"));
    }

    @Test
    public void resolvingStopsAtTheRetryLimit() {
        List<String> got = new CopyOnWriteArrayList<>();
        // Keeps each result's contents, or "error" and the name for a failure.
        GoogleGameManager.OnSnapshotCompleteListener listener = new GoogleGameManager.OnSnapshotCompleteListener() {
            public void onSnapshotComplete(Snapshot snapshot) {
                got.add(read(snapshot));
            }

            public void onSnapshotError(String unique) {
                got.add("error " + unique);
            }
        };
        SnapshotsClient client = new SnapshotsClient();
        // Opening with true first makes the save exist, so the conflict has a base.
        client.open("slot-retry", true);
        SnapshotsClient.addConflict("slot-retry", "theirs".getBytes(), Long.MAX_VALUE);
        // Entered at 4 the count reaches 5: the conflicting version is taken and nothing is resolved.
        manager.processOpenDataOrConflict(9005, client.open("slot-retry", false).getResult(), 4, listener);
        // The listener runs asynchronously, hence a wait for exactly one result.
        await("the count-5 result", () -> got.size() == 1);
        assertEquals("theirs", got.get(0));
        // Still in conflict afterwards: this path resolved nothing.
        assertTrue(client.open("slot-retry", false).getResult().isConflict());
        // Entered at 5 (onActivityResult's default): one resolve, then null.
        manager.processOpenDataOrConflict(9005, client.open("slot-retry", false).getResult(), 5, listener);
        await("the count-6 result", () -> got.size() == 2);
        assertEquals("error null", got.get(1));
        // The single resolve left "theirs" as the data, even though the listener got a null
        // snapshot.
        assertEquals("theirs", read(client.open("slot-retry", false).getResult().getData()));
    }

    @Test
    public void selectSnapshotActivityReturnsThePick() {
        ArrayList<SnapshotMetadata> saves = new ArrayList<>(Arrays.asList(
                new SnapshotMetadata("pick-a", "A", 1), new SnapshotMetadata("pick-b", "B", 2)));
        // conflictId and retrycount go in with the list and come back unchanged with the pick.
        Intent start = new Intent(activity, SelectSnapshotActivity.class)
                .putParcelableArrayListExtra("snapshotmetaList", saves)
                .putExtra("conflictId", "conflict:pick-b").putExtra("retrycount", 3);
        SelectSnapshotActivity select = Robolectric.buildActivity(SelectSnapshotActivity.class, start).setup().get();
        // The activity's only content view is the list.
        ListView list = (ListView) ((ViewGroup) select.findViewById(android.R.id.content)).getChildAt(0);
        // Position 1 is the second entry, pick-b.
        list.performItemClick(null, 1, 1);
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        Intent result = shadowOf(select).getResultIntent();
        assertEquals("pick-b", result.<SnapshotMetadata>getParcelableExtra("snapshotmeta").getUniqueName());
        assertEquals("conflict:pick-b", result.getStringExtra("conflictId"));
        assertEquals(3, result.getIntExtra("retrycount", -1));
    }

    @Test
    public void launchReviewWithoutPlayStartsAndSendsNothing() {
        // Without Play this starts no activity and sends nothing to PottingMobile.
        GoogleReviewManager.launchReview(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(unity.toString(), unity.stream().noneMatch(line -> line.startsWith(PM)));
    }
}
