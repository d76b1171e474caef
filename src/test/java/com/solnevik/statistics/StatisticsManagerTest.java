/*
 * Robolectric tests of StatisticsManager. Setup clears the recorded Firebase events and runs
 * initStatistics with test values. Each test then calls the manager's static event, level,
 * purchase or ad-revenue methods and checks what was logged to Firebase through the
 * RecordingFirebaseAnalytics shadow, what SPUtils stored, what Unity received and what reached the
 * test server. Several checks rely on the stored key previous_eventid, which each event leaves
 * behind for the event that follows it.
 */
package com.solnevik.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solnevik.HostTestBase;
import com.solnevik.core.utils.SPUtils;
import com.umeng.commonsdk.UMConfigure;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The Firebase analytics package is instrumented, so this shadow replaces logEvent and no event
 * leaves the process.
 */
@Config(shadows = StatisticsManagerTest.RecordingFirebaseAnalytics.class,
        instrumentedPackages = "com.google.firebase.analytics")
public class StatisticsManagerTest extends HostTestBase {

    /**
     * Keeps each Firebase event as its name and a copy of its bundle.
     */
    @Implements(FirebaseAnalytics.class)
    public static class RecordingFirebaseAnalytics {
        /**
         * Static, so the record outlives each instance; names and bundles grow together, and index
         * i in both holds the same event. initStatistics clears both before each test.
         */
        static final List<String> names = new ArrayList<>();
        static final List<Bundle> bundles = new ArrayList<>();

        @Implementation
        protected void logEvent(String name, Bundle params) {
            names.add(name);
            // A copy is stored, so later changes to the caller's bundle cannot alter what was
            // recorded.
            bundles.add(new Bundle(params));
        }
    }

    private static Bundle last(String name) {
        // lastIndexOf picks the most recent event with that name; a failed check prints every
        // recorded name.
        int i = RecordingFirebaseAnalytics.names.lastIndexOf(name);
        assertTrue(name + " in " + RecordingFirebaseAnalytics.names, i >= 0);
        return RecordingFirebaseAnalytics.bundles.get(i);
    }

    @Before
    public void initStatistics() {
        RecordingFirebaseAnalytics.names.clear();
        RecordingFirebaseAnalytics.bundles.clear();
        // Runs once per test; the app id, dev key, Umeng key and final argument are test values.
        StatisticsManager.initStatistics(activity.getApplication(), "000000000000000", "devkey", "umeng1", "gp");
    }

    /**
     * The listener is found by scanning the AppsFlyerLib instance's declared fields for one of
     * that type; the first match is returned.
     */
    private static AppsFlyerConversionListener conversionListener() throws Exception {
        Object appsFlyer = AppsFlyerLib.getInstance();
        for (Field field : appsFlyer.getClass().getDeclaredFields()) {
            if (field.getType() == AppsFlyerConversionListener.class) {
                field.setAccessible(true);
                return (AppsFlyerConversionListener) field.get(appsFlyer);
            }
        }
        throw new AssertionError("no conversion listener registered");
    }

    /** AppsFlyer starts once per process, as in the game: this test gets a sandbox of its own. */
    @Test
    @Config(instrumentedPackages = "com.appsflyer")
    public void initStartsTheSdksStoresTheVersionAndTheConversionSetsTheChannel() throws Exception {
        assertTrue(FacebookSdk.isInitialized());
        assertTrue(UMConfigure.getInitStatus());
        // Version code and name are stored as strings during init.
        assertEquals("133", SPUtils.getInstance().getString("version_code"));
        assertEquals("1.3.3", SPUtils.getInstance().getString("version_name"));

        Map<String, Object> conversion = new HashMap<>();
        conversion.put("media_source", "fb_ads");
        // media_source becomes the stored CHANNEL, the data is forwarded to Unity as JSON, a
        // Firebase "channel" event is logged, and the server gets a report carrying the channel in
        // both af_data and context.
        conversionListener().onConversionDataSuccess(conversion);
        assertEquals("fb_ads", SPUtils.getInstance().getString("CHANNEL"));
        assertEquals("fb_ads", JSON.parseObject(awaitUnity("PottingMobile.ConversionData")).getString("media_source"));
        assertEquals("fb_ads", last("channel").getString("channel"));
        await("conversion report", () -> server.reports.stream().anyMatch(r ->
                "fb_ads".equals(r.getJSONObject("af_data").getString("media_source"))
                        && "fb_ads".equals(r.getJSONObject("context").getString("channel"))));

        // Installed from Play, the game comes to the foreground: AppsFlyer, started with the dev key,
        // sends its launch and hands its conversion answer (a failure here) to the SDK's listener.
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), "com.android.vending", "com.android.vending");
        // Setting up any activity brings the app to the foreground, which makes AppsFlyer send its
        // launch.
        Robolectric.buildActivity(Activity.class).setup();
        // previous_eventid reads "conversionDataError" only after the failure answer has been
        // handled and logged as an event.
        await("AppsFlyer's conversion answer", () -> "conversionDataError".equals(SPUtils.getInstance().getString("previous_eventid")));
    }

    @Test
    public void aConversionWithoutMediaSourceIsOrganic() throws Exception {
        // With no media_source, CHANNEL and the "channel" event get the fixed organic value.
        conversionListener().onConversionDataSuccess(new HashMap<>());
        assertEquals("自然安装", SPUtils.getInstance().getString("CHANNEL"));
        assertEquals("自然安装", last("channel").getString("channel"));
    }

    @Test
    public void eventsCarryTheCommonParamsAndThePreviousEvent() {
        // The given JSON keys are copied into the bundle, but platform is always overwritten with
        // "Android"; the SDK version and versionName are added.
        StatisticsManager.customEvent("first", "{\"k\":\"v\",\"platform\":\"ios\"}");
        // An empty JSON string still yields an event, and it carries the previous event's name.
        StatisticsManager.customEventFirebase("second", "");
        Bundle first = last("first");
        assertEquals("v", first.getString("k"));
        assertEquals("Android", first.getString("platform"));
        assertEquals("2.8.0", first.getString("pottingMobSDKVersion"));
        assertEquals("1.3.3", first.getString("versionName"));
        assertEquals("first", last("second").getString("previous_eventid"));

        StatisticsManager.customEventFacebook("third", "{}");
        StatisticsManager.customEventAf("fourth", "{}");
        StatisticsManager.customEventUm("fifth", "{}");
        // The Facebook, AppsFlyer and Umeng variants also update previous_eventid, so after these
        // three calls it holds "fifth".
        assertEquals("fifth", SPUtils.getInstance().getString("previous_eventid"));
        StatisticsManager.myCustomEvent("sixth", "{}");
        // myCustomEvent carries previous_eventid but no clientuserid.
        assertEquals("fifth", last("sixth").getString("previous_eventid"));
        assertNull(last("sixth").getString("clientuserid"));
    }

    @Test
    public void badEventJsonIsSentAsDataError() {
        // Text that is not a JSON object, whether "{bad" or the array "[1]", is sent whole under
        // "Dataerror"; myCustomEvent uses "DataError" and still adds platform when the text is
        // empty.
        StatisticsManager.customEvent("c1", "{bad");
        assertEquals("{bad", last("c1").getString("Dataerror"));
        StatisticsManager.customEventFirebase("c2", "[1]");
        assertEquals("[1]", last("c2").getString("Dataerror"));
        StatisticsManager.myCustomEvent("c3", "{bad");
        assertEquals("{bad", last("c3").getString("DataError"));
        StatisticsManager.myCustomEvent("c5", "");
        assertEquals("Android", last("c5").getString("platform"));
        // This call only has to finish without throwing.
        StatisticsManager.faceBookLogEvent("c4", 1.0, "{bad");
    }

    @Test
    public void gameEventsReachFirebase() {
        StatisticsManager.startLevel("L1");
        StatisticsManager.finishLevel("L1");
        StatisticsManager.failLevel("L2");
        StatisticsManager.buy("sword", 2, 1.5);
        StatisticsManager.pay(0.99, 100, 3);
        StatisticsManager.pay(0.99, "sword", 1, 100, 3);
        StatisticsManager.use("potion", 1, 2.0);
        StatisticsManager.bonus(50, 7);
        StatisticsManager.bonus("shield", 1, 3.0, 8);
        StatisticsManager.logUm_plus_game_useEvent("potion", 1, 2.0);
        // Seven events come out of ten calls: failLevel logs LEVEL_END with SUCCESS 0, use logs
        // SPEND_VIRTUAL_PROPS, and the pay overloads and logUm_plus_game_useEvent add no Firebase
        // event.
        assertEquals(Arrays.asList(FirebaseAnalytics.Event.LEVEL_START, FirebaseAnalytics.Event.LEVEL_END,
                FirebaseAnalytics.Event.LEVEL_END, FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY,
                "SPEND_VIRTUAL_PROPS", FirebaseAnalytics.Event.EARN_VIRTUAL_CURRENCY,
                FirebaseAnalytics.Event.EARN_VIRTUAL_CURRENCY), RecordingFirebaseAnalytics.names);
        assertEquals(0, RecordingFirebaseAnalytics.bundles.get(2).getInt(FirebaseAnalytics.Param.SUCCESS));
        // The trailing logUm_plus_game_useEvent leaves previous_eventid at the value the last
        // bonus set.
        assertEquals("um_plus_game_bonus", SPUtils.getInstance().getString("previous_eventid"));
        assertEquals("um_plus_game_use", last("SPEND_VIRTUAL_PROPS").getString("previous_eventid"));
    }

    @Test
    public void buyProductReportsSeventyPercentOfThePrice() {
        // 4990000 micros is 4.99 EUR, and 70% of that is 3.493.
        StatisticsManager.buyProduct(4990000L, "gem", "EUR");
        assertEquals(3.493, last(FirebaseAnalytics.Event.PURCHASE).getDouble(FirebaseAnalytics.Param.VALUE), 1e-9);
        assertEquals("EUR", last(FirebaseAnalytics.Event.PURCHASE).getString(FirebaseAnalytics.Param.CURRENCY));
        // The double overload takes the price directly: 9.99 × 0.7 = 6.993, the same value the
        // server's payed report shows.
        StatisticsManager.buyProduct(9.99, "gem");
        assertEquals(6.993, last(FirebaseAnalytics.Event.PURCHASE).getDouble(FirebaseAnalytics.Param.VALUE), 1e-9);
        assertEquals(6.993, payedReport().getJSONObject("labels").getDoubleValue("money"), 1e-9);
    }

    private JSONObject payedReport() {
        // A report matches when its first event has event_key "payed"; the first such report is
        // returned.
        Predicate<JSONObject> payed = r -> r.getJSONArray("events") != null
                && "payed".equals(r.getJSONArray("events").getJSONObject(0).getString("event_key"));
        await("payed report", () -> server.reports.stream().anyMatch(payed));
        return server.reports.stream().filter(payed).findFirst().get().getJSONArray("events").getJSONObject(0);
    }

    private static final String PURCHASE = "{\"orderId\":\"GPA.7\",\"productId\":\"gem\",\"purchaseToken\":\"tok7\"}";

    @Test
    public void aRefusedPurchaseStaysStored() {
        // The server refuses by default, so the purchase stays stored under PurchaseObj, with type
        // 0 for "inapp".
        StatisticsManager.validateAndTrackInAppPurchase("key", "sig", PURCHASE, 4990000L, "USD", "inapp", "");
        JSONObject stored = JSON.parseObject(SPUtils.getInstance().getString("PurchaseObj"));
        assertEquals("GPA.7", stored.getJSONObject("purchaseBean").getString("orderId"));
        assertEquals(0, stored.getIntValue("type"));
        // The payed report carries the whole price, 4990000 / 1,000,000 = 4.99, without the 70%
        // cut.
        assertEquals(4.99, payedReport().getJSONObject("labels").getDoubleValue("money"), 1e-9);
        await("the failure event", () -> RecordingFirebaseAnalytics.names.contains("youloftpayuploadfail"));
        assertEquals("gem", last("youloftpayuploadfail").getString("skuid"));
        // A refusal sends nothing to PottingMobile.Validate; a failure event naming the SKU is
        // logged instead.
        assertTrue(messages("PottingMobile.Validate").isEmpty());
    }

    @Test
    public void anAcceptedPurchaseIsTrackedOnce() {
        // Once accepted, Unity gets orderstate 1, PurchaseObj is cleared to "", and a PURCHASE
        // event is logged; the empty currency comes out as USD.
        server.setAcceptPurchases(true);
        StatisticsManager.validateAndTrackInAppPurchase("key", "sig", PURCHASE, 4990000L, "", "subs", "a1");
        assertEquals(1, JSON.parseObject(awaitUnity("PottingMobile.Validate")).getIntValue("orderstate"));
        assertEquals("", SPUtils.getInstance().getString("PurchaseObj"));
        await("the purchase", () -> RecordingFirebaseAnalytics.names.contains(FirebaseAnalytics.Event.PURCHASE));
        assertEquals("USD", last(FirebaseAnalytics.Event.PURCHASE).getString(FirebaseAnalytics.Param.CURRENCY));

        RecordingFirebaseAnalytics.names.clear();
        // Validating the same order again still answers Unity but logs no second PURCHASE event.
        StatisticsManager.validateAndTrackInAppPurchase("key", "sig", PURCHASE, 4990000L, "", "subs", "a1");
        awaitUnity("PottingMobile.Validate");
        assertFalse(RecordingFirebaseAnalytics.names.contains(FirebaseAnalytics.Event.PURCHASE));
        // The overload with an activity and a price string is only required not to throw.
        StatisticsManager.validateAndTrackInAppPurchase(activity, "key", "sig", PURCHASE, "4.99", "USD", null);
    }

    @Test
    public void adRevenueIsTotalledUntilItPassesTheThreshold() {
        Bundle bundle = new Bundle();
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, 0.004);
        // 0.004 alone is logged as Total_Ads_Revenue and kept in SPUtils as a float.
        StatisticsManager.fireBaseCustomEvent("ad_impression", bundle);
        assertEquals(0.004, last("Total_Ads_Revenue").getDouble(FirebaseAnalytics.Param.VALUE), 1e-9);
        assertEquals(0.004f, SPUtils.getInstance().getFloat("Total_Ads_Revenue"), 1e-6);

        Bundle second = new Bundle();
        second.putDouble(FirebaseAnalytics.Param.VALUE, 0.007);
        // The impression is still logged with its own value; the running total 0.004 + 0.007 =
        // 0.011 is logged as Total_Ads_Revenue_001 and the stored total goes back to 0.
        StatisticsManager.fireBaseCustomEvent("ad_impression", second);
        assertEquals(0.007, last("ad_impression").getDouble(FirebaseAnalytics.Param.VALUE), 1e-9);
        // The tolerance is 1e-6 because the total is kept as a float.
        assertEquals(0.011, last("Total_Ads_Revenue_001").getDouble(FirebaseAnalytics.Param.VALUE), 1e-6);
        assertEquals(0f, SPUtils.getInstance().getFloat("Total_Ads_Revenue"), 0);
    }
}
