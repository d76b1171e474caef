/*
 * Each test wraps System.out so that every println(String) line starting with "UnitySendMessage "
 * is also kept, without that prefix, in the shared unity list. It then builds one Robolectric
 * activity, creates a GameServer for the fixed game id and secret, calls ApiManager.init and then
 * server.install, in that order. After the test the server stops and the original stream is put
 * back. Tests move the paused main looper forward through await, which polls a condition every ten
 * milliseconds for at most ten seconds. awaitUnity hands out each Object.method's messages in
 * arrival order, one per call, and Replies gathers NetCallBack results so await can poll them too.
 */
package com.solnevik;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.solnevik.api.ApiManager;
import com.solnevik.callbcak.NetCallBack;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;

/**
 * Plays the Unity host as the game does: one activity, ApiManager.init, the stand-in game server,
 * and the UnitySendMessage lines that the UnityPlayer stand-in prints, as "Object.method message".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    protected static final String GAME_ID = "game1";
    protected static final String SECRET = "secret1234";

    protected Activity activity;
    protected GameServer server;
    /**
     * A copy-on-write list, so messages can iterate over it while println calls from any thread
     * are still adding lines.
     */
    protected final List<String> unity = new CopyOnWriteArrayList<>();
    /**
     * Counts, per Object.method, how many messages awaitUnity has already returned. JUnit makes a
     * new instance for each test, so every test starts with empty counts.
     */
    private final Map<String, Integer> taken = new HashMap<>();
    private PrintStream out;

    @Before
    public void startHost() throws Exception {
        // Kept so stopHost can restore it; the wrapper also forwards every line here, so the
        // output still shows.
        out = System.out;
        // Only println(String) is overridden, so a message printed through another print or
        // println overload is not captured. Autoflush is on.
        System.setOut(new PrintStream(out, true) {
            @Override
            public void println(String line) {
                if (line != null && line.startsWith("UnitySendMessage ")) {
                    unity.add(line.substring("UnitySendMessage ".length()));
                }
                super.println(line);
            }
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = new GameServer(GAME_ID, SECRET);
        ApiManager.init(activity, GAME_ID, SECRET, false);
        server.install();
    }

    @After
    public void stopHost() {
        server.stop();
        System.setOut(out);
    }

    /**
     * Runs the main looper until Unity has got a message for "Object.method" that no earlier call
     * returned, and returns the message's text.
     */
    protected String awaitUnity(String objectMethod) {
        // merge returns the new count, so subtracting one gives this call's index: the first call
        // for a key waits for message 0, the second for message 1, and so on. The same message is
        // therefore never returned twice.
        int seen = taken.merge(objectMethod, 1, Integer::sum) - 1;
        // The failure text includes every captured line, to show what did arrive.
        await(objectMethod + " in " + unity, () -> messages(objectMethod).size() > seen);
        return messages(objectMethod).get(seen);
    }

    protected List<String> messages(String objectMethod) {
        List<String> hits = new CopyOnWriteArrayList<>();
        for (String line : unity) {
            if (line.startsWith(objectMethod + " ")) {
                hits.add(line.substring(objectMethod.length() + 1));
            }
        }
        return hits;
    }

    /**
     * Runs the main looper until the condition holds.
     */
    protected void await(String what, BooleanSupplier condition) {
        // Wall-clock limit; fail throws an AssertionError, which ends the loop.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Runs the tasks already due on the paused main looper; the sleep after it gives other
            // threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure instead of a lost wake-up.
            throw new AssertionError(e);
        }
    }

    /**
     * A NetCallBack that keeps what it got as "success data" or "failed message".
     */
    public static class Replies implements NetCallBack {
        public final List<String> got = new CopyOnWriteArrayList<>();

        @Override
        public void success(String data) {
            got.add("success " + data);
        }

        @Override
        public void failed(String message) {
            got.add("failed " + message);
        }
    }

    /**
     * Returns only the first reply; any later ones stay in got.
     */
    protected String await(Replies replies) {
        await("a callback", () -> !replies.got.isEmpty());
        return replies.got.get(0);
    }
}
