/*
 * Drives the static ad manager through MoPub and Firebase inside the Robolectric host. init passes
 * a JSON object of banner, interstitial and rewarded unit id lists and waits until MoPub says it
 * is initialised. Each test then checks which unit was used, which PottingMobile messages Unity
 * got and which listener callbacks fired. The manager's state lives in static fields, so forgetAds
 * resets them by reflection after every test and clears MoPub's pending rewarded loads, so that no
 * test starts partway through a rotation or behind a pending load. Some tests swap in Robolectric
 * shadows for MoPub's rewarded loads or for Remote Config, to record or steer what the manager
 * gets.
 */
package com.solnevik.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mopub.common.MediationSettings;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.MoPubView;
import com.solnevik.HostTestBase;
import com.solnevik.advert.callback.BannerAdListener;
import com.solnevik.advert.callback.InterstitialAdListener;
import com.solnevik.advert.callback.RewardedAdListener;
import com.solnevik.core.utils.SPUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SolneVikAdManagerTest extends HostTestBase {
    /**
     * Three banner, two interstitial and two rewarded ids; these counts decide where each rotation
     * wraps around.
     */
    private static final String UNITS = "{\"bannerIds\":[\"b1\",\"b2\",\"b3\"],\"interstIds\":[\"i1\",\"i2\"],"
            + "\"videoIds\":[\"v1\",\"v2\"]}";
    /**
     * Names of the callbacks that every proxy listener received. Tests only check them with
     * contains, so their order is not checked.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    /**
     * A listener that notes each callback's name.
     */
    private <T> T listener(Class<T> type) {
        // A dynamic proxy implements any listener interface without a class for each type.
        // Returning null suits void callbacks.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            heard.add(method.getName());
            return null;
        }));
    }

    /**
     * A null owner works here because every field read this way is static.
     */
    private static Object field(String name) throws Exception {
        return field(SolneVikAdManager.class, null, name);
    }

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * The manager keeps everything in static fields; each test starts from a fresh process state.
     */
    @After
    public void forgetAds() throws Exception {
        // Destroy runs before the fields are cleared, so views and loaded ads are released through
        // the manager while it still holds them.
        SolneVikAdManager.onMopubDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        for (Field field : SolneVikAdManager.class.getDeclaredFields()) {
            field.setAccessible(true);
            // Index fields go back to 0, so the next test's rotation starts at the first unit.
            // Unit lists, listeners, mHandler and runnable become null. moPubView and
            // mMoPubInterstitial match none of these names; onMopubDestroy above leaves them null,
            // as lifecycleIsForwardedAndLoggingSwitches checks.
            if (field.getName().endsWith("Index")) {
                field.set(null, 0);
            } else if (field.getName().endsWith("AdUnits") || field.getName().endsWith("Listener")
                    || field.getName().equals("mHandler") || field.getName().equals("runnable")) {
                field.set(null, null);
            }
        }
        // MoPub skips a rewarded load while one for the unit is pending: its pending loads go too.
        Object rewarded = field(MoPubRewardedVideoManager.class, null, "sInstance");
        // A null instance means nothing to clear.
        if (rewarded != null) {
            Object loaders = field(MoPubRewardedVideoManager.class, rewarded, "rewardedAdsLoaders");
            // Looked up on the loaders object's own class and made accessible, then called
            // reflectively.
            Method clear = loaders.getClass().getDeclaredMethod("clearMapping");
            clear.setAccessible(true);
            clear.invoke(loaders);
        }
    }

    private void init(String units) {
        SolneVikAdManager.initUnityAdSdk(activity, units);
        // MoPub finishes initialising asynchronously, hence the poll. The idle afterwards runs
        // whatever init posted to the main looper.
        await("MoPub", MoPub::isSdkInitialized);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns whatever moPubView holds after the show and one idle.
     */
    private MoPubView showBanner(boolean isTop) {
        SolneVikAdManager.loadAndShowBannerAd(isTop);
        shadowOf(Looper.getMainLooper()).idle();
        return currentBanner();
    }

    /**
     * Turns the checked reflection exception into an AssertionError so the helper can be called
     * inside assertions and lambdas.
     */
    private static MoPubView currentBanner() {
        try {
            return (MoPubView) field("moPubView");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void initReadsTheUnitIdsAndPreloads() {
        init(UNITS);
        // init also sets up Firebase, which shows as a non-empty app list.
        assertFalse(FirebaseApp.getApps(activity).isEmpty());
        // MoPub's ad server is not reachable here: the preloads end in the SDK's own failures.
        awaitUnity("PottingMobile.onInterstitialFailed");
        awaitUnity("PottingMobile.onRewardedVideoLoadFailure");
    }

    @Test
    public void badOrEmptyUnitJsonKeepsTheIds() throws Exception {
        init(UNITS);
        init("{bad");
        init("{\"bannerIds\":[],\"videoIds\":null}");
        // Neither unparsable JSON nor an empty or null list replaced the lists from the first
        // init.
        assertEquals(List.of("b1", "b2", "b3"), field("bannerAdUnits"));
        assertEquals(List.of("v1", "v2"), field("rewardedVideoAdUnits"));
    }

    @Test
    public void bannersGoRoundRobin() {
        init(UNITS);
        SolneVikAdManager.getInstance().setBannerAdListener(listener(BannerAdListener.class));
        StringBuilder units = new StringBuilder();
        // Four shows over three banner units give b1, b2, b3 and then b1 again, so the index wraps
        // after the last unit.
        for (int i = 0; i < 4; i++) {
            units.append(showBanner(true).getAdUnitId());
        }
        assertEquals("b1b2b3b1", units.toString());
        MoPubView banner = currentBanner();
        // isTop true gives a banner centred horizontally at the top of its FrameLayout; false,
        // further down, gives the bottom.
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        awaitUnity("PottingMobile.onBannerFailed");
        // Unity and the listener are both told of the failure; the listener may hear it later,
        // hence a second wait.
        await("listener", () -> heard.contains("onBannerFailed"));

        SolneVikAdManager.hideBannerAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
        SolneVikAdManager.destroyMopubView();
        shadowOf(Looper.getMainLooper()).idle();
        // destroyMopubView clears the field, so the next show below builds a new view.
        assertNull(currentBanner());
        MoPubView bottom = showBanner(false);
        assertNotSame(banner, bottom);
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, ((FrameLayout.LayoutParams) bottom.getLayoutParams()).gravity);
    }

    @Test
    public void interstitialsLoadAndShowOnlyWhenReady() throws Exception {
        init(UNITS);
        SolneVikAdManager.setInterstitialAdListener(listener(InterstitialAdListener.class));
        // The first failure comes from init's preload. The second comes from the show, which finds
        // nothing loaded and loads again.
        awaitUnity("PottingMobile.onInterstitialFailed");
        SolneVikAdManager.showInterstitialAd();
        awaitUnity("PottingMobile.onInterstitialFailed");
        assertTrue(heard.contains("onInterstitialFailed"));
        // The manager writes the unit id into the interstitial's keywords; that is how the test
        // reads that the second unit, i2, was loaded.
        assertEquals("i2", ((com.mopub.mobileads.MoPubInterstitial) field("mMoPubInterstitial")).getKeywords());
        SolneVikAdManager.destroyInterstitial();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(field("mMoPubInterstitial"));
    }

    @Test
    public void rewardedVideosLoadShowAndReload() throws Exception {
        init(UNITS);
        SolneVikAdManager.setRewardedAdListener(listener(RewardedAdListener.class));
        awaitUnity("PottingMobile.onRewardedVideoLoadFailure");
        SolneVikAdManager.loadRewardedVideoAd();
        // Read directly after the explicit load, before any further looper run.
        assertEquals(1, field("videoIndex"));
        await("listener", () -> heard.contains("onRewardedVideoLoadFailure"));

        assertFalse(SolneVikAdManager.hasRewardedVideo());
        // hasRewardedVideo records this event id as the previous event in SPUtils.
        assertEquals("IsVideoReadyInvoke", SPUtils.getInstance().getString("previous_eventid"));
        // With no video cached, the show asks every unit to load and ends where it began.
        SolneVikAdManager.showRewardedVideoAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, field("videoIndex"));

        // The poll reloads every unit without a cached video once its interval has passed.
        int failures = messages("PottingMobile.onRewardedVideoLoadFailure").size();
        // Moves the looper's clock two minutes ahead, so the delayed poll runs without real
        // waiting. The await then sees a failure count that has grown because of the reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        await("the reload", () -> messages("PottingMobile.onRewardedVideoLoadFailure").size() > failures);
    }

    /**
     * Keeps the unit of each rewarded load that the SDK asks MoPub for, and sends none.
     */
    @Implements(MoPubRewardedVideos.class)
    public static class RecordingRewardedVideos {
        /**
         * Static and shared by every test that uses the shadow, so the test clears it before it
         * counts.
         */
        static final List<String> loads = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void loadRewardedVideo(String adUnitId, MediationSettings... settings) {
            loads.add(adUnitId);
        }
    }

    @Test
    @Config(shadows = RecordingRewardedVideos.class, instrumentedPackages = "com.mopub.mobileads")
    public void aClosedRewardedVideoReloadsItsOwnUnit() throws Exception {
        init(UNITS);
        // Cleared after init so the preload's loads are not counted; only the reload after the
        // close remains.
        RecordingRewardedVideos.loads.clear();
        // MoPub hands the close of v2 to the SDK's listener; five seconds later v2 loads again.
        Object manager = field(MoPubRewardedVideoManager.class, null, "sInstance");
        ((MoPubRewardedVideoListener) field(MoPubRewardedVideoManager.class, manager, "mVideoListener")).onRewardedVideoClosed("v2");
        // Exactly five seconds runs the delayed reload. A list holding only v2 shows that v1 was
        // not reloaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of("v2"), RecordingRewardedVideos.loads);
    }

    /**
     * Remote Config whose fetch succeeds with the values a test puts.
     */
    @Implements(FirebaseRemoteConfig.class)
    public static class RemoteConfig {
        /**
         * Missing keys give "" from getString and, through the "0" default, 0 from getLong.
         */
        static final Map<String, String> values = new HashMap<>();

        @Implementation
        protected Task<Boolean> fetchAndActivate() {
            // An already completed task, so the fetch's completion listener runs without any
            // network.
            return Tasks.forResult(true);
        }

        @Implementation
        protected String getString(String key) {
            return values.getOrDefault(key, "");
        }

        @Implementation
        protected long getLong(String key) {
            return Long.parseLong(values.getOrDefault(key, "0"));
        }
    }

    @Test
    @Config(shadows = RemoteConfig.class, instrumentedPackages = "com.google.firebase.remoteconfig")
    public void remoteConfigIdsReplaceAListFromItsFirstUnit() throws Exception {
        RemoteConfig.values.put("mopubIds", "{\"interstIds\":[\"r1\"]}");
        // The preload takes i1, then Remote Config's shorter list arrives.
        init(UNITS);
        // A one-id list makes it plain that Remote Config replaced the interstitial list and did
        // not merge into it.
        assertEquals(List.of("r1"), field("interstitialAdUnits"));
        SolneVikAdManager.loadInterstitialAd();
        shadowOf(Looper.getMainLooper()).idle();
        // The next load takes r1, so the rotation now runs over the Remote Config list.
        assertEquals("r1", ((com.mopub.mobileads.MoPubInterstitial) field("mMoPubInterstitial")).getKeywords());
    }

    @Test
    public void lifecycleIsForwardedAndLoggingSwitches() throws Exception {
        init(UNITS);
        // Each call is passed on to MoPub; the test only needs them not to throw, and checks that
        // destroy releases the banner and the interstitial.
        SolneVikAdManager.onMopubCreate();
        SolneVikAdManager.onMopubStart();
        SolneVikAdManager.onMopubResume();
        SolneVikAdManager.onMopubPause();
        SolneVikAdManager.onMopubStop();
        SolneVikAdManager.onMopubRestart();
        SolneVikAdManager.onMopubBackPressed();
        showBanner(true);
        SolneVikAdManager.onMopubDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(currentBanner());
        assertNull(field("mMoPubInterstitial"));

        // setLogEnable decides whether calls such as hasRewardedVideo log under the PottingAndroid
        // tag. ShadowLog is cleared first so only this call's logs are counted.
        SolneVikAdManager.setLogEnable(true);
        ShadowLog.clear();
        SolneVikAdManager.hasRewardedVideo();
        assertFalse(ShadowLog.getLogsForTag("PottingAndroid").isEmpty());
        SolneVikAdManager.setLogEnable(false);
        ShadowLog.clear();
        SolneVikAdManager.hasRewardedVideo();
        assertTrue(ShadowLog.getLogsForTag("PottingAndroid").isEmpty());
    }
}
