/*
 * Calls ApiManager's static entry points against the GameServer that HostTestBase installs.
 * Results are read in three ways: from Unity messages to PottingMobileServices, from Replies
 * callbacks, or from the report bodies that server.reports collects. A Unity reply is fastjson
 * text whose code is 200 on success, and data pulls out its data object after checking that. Calls
 * that need a login are checked both before a login, when they answer LoginStatus 0, and after one
 * restored from storage. Other tests check error codes, the feedback and purchase flows, and how
 * the request sign is built.
 */
package com.solnevik.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.common.ConnectionResult;
import com.solnevik.HostTestBase;
import com.solnevik.core.utils.MD5Util;
import com.solnevik.core.utils.SPUtils;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

public class ApiManagerTest extends HostTestBase {
    /**
     * The Unity object name with its dot, joined to a method name to form an "Object.method" key.
     */
    private static final String API = "PottingMobileServices.";

    private JSONObject login() {
        // Logs in with a fixed Google id, type, name and picture link, then parses the UserLogin
        // reply.
        ApiManager.userLogin("g-42", 1, "Ann", "http://img/a.png");
        return JSON.parseObject(awaitUnity(API + "UserLogin"));
    }

    private JSONObject report(String key, String value) {
        // Reports come in asynchronously, so the test waits until one has the field value and then
        // returns the first match.
        Predicate<JSONObject> matches = r -> value.equals(r.getString(key));
        await(key + " report", () -> server.reports.stream().anyMatch(matches));
        return server.reports.stream().filter(matches).findFirst().get();
    }

    @Test(expected = NullPointerException.class)
    public void initRefusesAnEmptyArgument() {
        // An empty secret makes init throw NullPointerException.
        ApiManager.init(activity, GAME_ID, "", false);
    }

    @Test
    public void playServicesStatusIsReported() {
        // Under Robolectric the availability check answers SERVICE_INVALID.
        assertEquals(ConnectionResult.SERVICE_INVALID, ApiManager.isGooglePlayServicesAvailable());
    }

    @Test
    public void loginSavesTheUserAndReportsIt() {
        JSONObject reply = login();
        assertEquals(200, reply.getIntValue("code"));
        String userId = reply.getJSONObject("data").getString("userid");
        // Login stores the returned userid and tokenid in SPUtils under USER_ID and TOKEN.
        assertEquals(userId, SPUtils.getInstance().getString("USER_ID"));
        assertEquals(reply.getJSONObject("data").getString("tokenid"), SPUtils.getInstance().getString("TOKEN"));

        // Login also sends an app_log report whose first event is "loginin" with the user id, and
        // a second report with a Userid field.
        JSONObject loginReport = report("magic_tag", "app_log").getJSONArray("events").getJSONObject(0);
        assertEquals("loginin", loginReport.getString("event_key"));
        assertEquals(userId, loginReport.getString("event_value"));
        report("Userid", userId);
    }

    @Test
    public void callsNeedingLoginAnswerLoginStatusZeroWithoutOne() {
        // No await is needed below: each refusal reaches Unity before its call returns.
        ApiManager.channelPayOrder(1, "gem");
        ApiManager.userSync("{}", 1);
        ApiManager.userSyncStream("{}", 1);
        ApiManager.userHeartbeat();
        ApiManager.userUploadScore(1, "", "r");
        ApiManager.userGetUserRank("r");
        ApiManager.gameInfoUpload("{}");
        assertEquals(Arrays.asList("0", "0", "0", "0", "0", "0", "0"), messages(API + "LoginStatus"));
        Replies replies = new Replies();
        ApiManager.channelPayOrder(1, "gem", replies);
        // The callback form instead gets failed with the server-independent message text.
        assertEquals("failed 请先登录", replies.got.get(0));
    }

    @Test
    public void loggedInCallsAreDecryptedWithTheToken() {
        login();
        // A restart restores the saved user from storage.
        ApiManager.init(activity, GAME_ID, SECRET, false);
        // server.install follows every init, as in startHost.
        server.install();

        ApiManager.channelPayOrder(2, "gem");
        // data checks code 200 and returns the data object; the server echoes request fields such
        // as goodsid.
        assertEquals("gem", data(awaitUnity(API + "ChannelpayOrder")).getString("goodsid"));
        ApiManager.userSync("{\"lv\":3}", 2);
        assertEquals("{\"lv\":3}", data(awaitUnity(API + "UserSync")).getString("archive"));
        ApiManager.userSyncStream("{\"lv\":1}", 1);
        // Version 1 is sent, and the server answers with version 2.
        assertEquals(2, data(awaitUnity(API + "UserSyncStream")).getIntValue("archiveVersion"));
        ApiManager.userHeartbeat();
        assertEquals(200, JSON.parseObject(awaitUnity(API + "UserHeartbeat")).getIntValue("code"));
        ApiManager.userUploadScore(75, "", "weekly");
        assertEquals(75, data(awaitUnity(API + "UserUploadScore")).getIntValue("score"));
        ApiManager.userGetUserRank("weekly");
        assertEquals(1, data(awaitUnity(API + "UserGetUserRank")).getIntValue("rank"));
        ApiManager.gameInfoUpload("{\"level\":\"7\"}");
        // The JSON {"level":"7"} reaches the server as the form text level=7.
        assertEquals("level=7", data(awaitUnity(API + "GamekeyinfoUpload")).getString("infodata"));
    }

    private static JSONObject data(String message) {
        JSONObject reply = JSON.parseObject(message);
        // The whole reply is the assertion message, so a failure shows what arrived.
        assertEquals(message, 200, reply.getIntValue("code"));
        return reply.getJSONObject("data");
    }

    @Test
    public void signedCallsWithoutLoginReachTheServer() {
        ApiManager.channelPayGetAppVersion("gp");
        assertEquals("gp", data(awaitUnity(API + "ChannelpayGetAppVersion")).getString("channel"));
        ApiManager.configSync("1.0", 3);
        assertEquals(3, data(awaitUnity(API + "ConfigSync")).getIntValue("lastVer"));
        ApiManager.getActivitiesWithChannel("gp", "zh_CN");
        assertEquals("zh_CN", data(awaitUnity(API + "GetActivitiesWithChannel")).getString("language"));
        ApiManager.gameAnoncementsWithChannel("gp", "1.0", "en");
        assertEquals("en", data(awaitUnity(API + "GameAnoncementsWithChannel")).getString("language"));
        ApiManager.Serverinfo();
        assertTrue(data(awaitUnity(API + "Serverinfo")).getLongValue("servertime") > 0);
        ApiManager.redeemConsume("CODE1", "gp");
        assertEquals("CODE1", data(awaitUnity(API + "RedeemConsume")).getString("redeemcode"));
        ApiManager.redeemUserConsume("CODE2", "gp", "device");
        assertEquals("CODE2", data(awaitUnity(API + "RedeemUserConsume")).getString("redeemcode"));
        Replies replies = new Replies();
        // The callback form still sends its reply to Unity as well.
        ApiManager.dedeemConsume("CODE3", replies);
        assertEquals("CODE3", data(awaitUnity(API + "DedeemConsume")).getString("redeemcode"));
        assertTrue(await(replies).startsWith("success "));
    }

    @Test
    public void aFailedAnswerReachesFailed() {
        Replies replies = new Replies();
        ApiManager.redeemConsume("ONCE", "gp");
        awaitUnity(API + "RedeemConsume");
        // The first consume of ONCE succeeded; this second one gets 409.
        ApiManager.redeemConsume("ONCE", "gp", replies);
        // failed receives the server's JSON reply after its "failed " prefix.
        assertEquals(409, JSON.parseObject(await(replies).substring("failed ".length())).getIntValue("code"));
    }

    @Test
    public void aBadSignIsRefused() {
        // A wrong secret gives a sign the server rejects, with code -200.
        ApiManager.init(activity, GAME_ID, "wrongsecret", false);
        server.install();
        Replies replies = new Replies();
        ApiManager.Serverinfo(replies);
        assertEquals(-200, JSON.parseObject(await(replies).substring("failed ".length())).getIntValue("code"));
    }

    @Test
    public void feedbackIsSubmitted() {
        ApiManager.feedbackSubmit("crash", "a@b.c", "log.txt");
        assertEquals(1, data(awaitUnity(API + "feedBackSubmitComplected")).getIntValue("feedbackid"));
        Replies replies = new Replies();
        // Spaces that fastjson drops when it writes the JSON back: the sign covers the text that is sent.
        ApiManager.feedbackAddExtraData("{\"build\": \"12\"}", replies);
        assertTrue(await(replies).startsWith("success "));
    }

    @Test
    public void feedbackWithAnEmptyFieldIsNotSent() {
        // With an empty email the request is not sent; Unity gets a fixed text at once, so no wait
        // is needed.
        ApiManager.feedbackSubmit("crash", "", "log.txt");
        assertEquals(Arrays.asList("用户未填写信息"), messages(API + "feedbackSubmit"));
    }

    @Test
    public void purchaseValidationIsRefusedUnlessTheServerAccepts() {
        // While purchases are not accepted the server answers 402. This overload takes the price
        // as text, then the type, and a null callback.
        ApiManager.googleValidate("tok", "GPA.1", "gem", "0.99", 0, null);
        assertEquals(402, JSON.parseObject(awaitUnity(API + "GoogleValidate")).getIntValue("code"));
        Replies replies = new Replies();
        // The other overload takes the price as a number and reports through the callback.
        ApiManager.googleValidate("tok", "GPA.1", "gem", 0, "", replies);
        assertTrue(await(replies).startsWith("failed "));

        server.setAcceptPurchases(true);
        ApiManager.googleValidate("tok", "GPA.1", "gem", "0.99", 0, null);
        assertEquals(1, data(awaitUnity(API + "GoogleValidate")).getIntValue("orderstate"));
    }

    @Test
    public void aStoredPurchaseIsSentAgain() {
        server.setAcceptPurchases(true);
        // A purchase saved under PurchaseObj: price, currency, type and the Google purchase
        // fields.
        SPUtils.getInstance().put("PurchaseObj", "{\"price\":990000,\"currency\":\"USD\",\"type\":0,"
                + "\"purchaseBean\":{\"orderId\":\"GPA.2\",\"productId\":\"gem\",\"purchaseToken\":\"tok\"}}");
        ApiManager.ReUpPurchaseData();
        // The resend is delayed, so five seconds of looper time are needed before it is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        JSONObject validate = JSON.parseObject(awaitUnity("PottingMobile.Validate"));
        assertEquals("GPA.2", validate.getString("orderId"));
        assertEquals(1, validate.getIntValue("orderstate"));
        // A validated resend clears the stored purchase to an empty string.
        assertEquals("", SPUtils.getInstance().getString("PurchaseObj"));
    }

    @Test
    public void reportsReachTheirServers() {
        // The asserted fixed values are checked only as given.
        ApiManager.CheckParameter("fb1", "ads", "um1", "pg1");
        JSONObject check = report("fb_id", "fb1");
        assertEquals("000000000000", check.getString("google_game_id"));
        assertEquals("00000000000000000000000000000000", check.getString("facebookToken"));

        // The last argument's JSON becomes the event's labels object.
        ApiManager.dataReport("level", "3", "remark", "{\"k\":\"v\"}");
        JSONObject event = report("magic_tag", "app_log").getJSONArray("events").getJSONObject(0);
        assertEquals("v", event.getJSONObject("labels").getString("k"));
    }

    @Test
    public void signIsTheMd5OfTheSortedValues() {
        // false as the first argument gives a list starting with nonce, timestamp and sign. The
        // sign is the MD5 of the values a, b, nonce, timestamp, game id and secret, sorted in
        // natural String order and joined with "&".
        List<String> params = ApiManager.getParamsList(false, "b", "a");
        String nonce = params.get(0);
        String timestamp = params.get(1);
        List<String> values = Arrays.asList("a", "b", nonce, timestamp, GAME_ID, SECRET);
        values.sort(null);
        assertEquals(MD5Util.getMD5String(String.join("&", values)), params.get(2));
        // Pins MD5Util to the standard lowercase hex digest of "a".
        assertEquals("0cc175b9c0f1b6a831c399e269772661", MD5Util.getMD5String("a"));

        JSONObject body = ApiManager.getParamsJsonObject(null, params);
        assertEquals(GAME_ID, body.getString("gameid"));
        // The timestamp travels as text in the list but as a number in the body.
        assertEquals(Integer.valueOf(timestamp), body.getInteger("timestamp"));
    }
}
