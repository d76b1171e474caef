/*
 * Robolectric tests of the login, share, upload and friend-finder paths: each test drives
 * LoginUtils or LoginActivity from the host activity, plays back the answer of the Facebook or
 * Google SDK activity through ShadowActivity.receiveResult, and checks the JSON that Unity
 * receives and the entries the LoginCallBack records. Setup swaps the Facebook SDK's executor for
 * a list, so background SDK work is queued and runs only where a test runs it by hand. Teardown
 * restores the executor and clears the access token, the callback, the private callbackManager and
 * the stored ids, because LoginUtils keeps all of these in static state that every test shares.
 */
package com.solnevik.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.CallbackManagerImpl.RequestCodeOffset;
import com.facebook.login.LoginClient;
import com.facebook.share.internal.ShareContentValidation;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.solnevik.HostTestBase;
import com.solnevik.callbcak.LoginCallBack;
import com.solnevik.core.utils.SPUtils;
import com.solnevik.statistics.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class LoginTest extends HostTestBase {
    /**
     * Prefix joined to each Unity receiver name that the tests look up with awaitUnity and
     * messages.
     */
    private static final String U = "PottingMobile.";
    /** Work the Facebook SDK hands its executor (settings, Graph calls, uploads): kept, never run. */
    private final List<Runnable> facebookWork = new ArrayList<>();
    /**
     * One entry per LoginCallBack call, in call order, shaped "success <type> <json>" or "failed
     * <type> <json>", so tests can pick entries by index and compare the first nine characters to
     * check the outcome and type.
     */
    private final List<String> callBack = new ArrayList<>();
    private Executor facebookExecutor;

    @Before
    public void startFacebook() {
        // The executor is kept so resetLogin can restore it; otherwise later tests would keep
        // queuing SDK work into a list that nobody runs.
        facebookExecutor = FacebookSdk.getExecutor();
        // Replaced before sdkInitialize, so any work the initialization hands off also lands in
        // facebookWork instead of running.
        FacebookSdk.setExecutor(facebookWork::add);
        // The Facebook part of StatisticsManager.initStatistics at game start; app id and client token from the manifest.
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        LoginUtils.setLoginCallBack(new LoginCallBack() {
            @Override
            public void success(String json, String type) {
                callBack.add("success " + type + " " + json);
            }

            @Override
            public void failed(String json, String type) {
                callBack.add("failed " + type + " " + json);
            }
        });
    }

    @After
    public void resetLogin() throws Exception {
        FacebookSdk.setExecutor(facebookExecutor);
        AccessToken.setCurrentAccessToken(null);
        LoginUtils.setLoginCallBack(null);
        // callbackManager is private and static, so it is nulled reflectively; the next test then
        // starts without the CallbackManager an earlier test registered.
        Field manager = LoginUtils.class.getDeclaredField("callbackManager");
        manager.setAccessible(true);
        manager.set(null, null);
        LoginUtils.facebookId = LoginUtils.googleId = LoginUtils.googleGameId = null;
    }

    /** Starts the activity Unity's call asked for, as Android would. */
    private <T extends Activity> T open(Class<T> type) {
        // getNextStartedActivity consumes the queued intent, so each open matches exactly one
        // jump; if nothing was started, asked is null and the test fails at getComponent.
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), asked.getComponent().getClassName());
        // setup runs create, start and resume with the same intent, so the activity's onCreate
        // issues its SDK request, which startedForResult then picks up.
        return Robolectric.buildActivity(type, asked).setup().get();
    }

    /**
     * Consumes the next startActivityForResult call, checks its target class and request code, and
     * returns the intent so the caller can replay a result against it.
     */
    private static Intent startedForResult(Activity from, Class<?> target, int code) {
        ShadowActivity.IntentForResult sent = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(target.getName(), sent.intent.getComponent().getClassName());
        assertEquals(code, sent.requestCode);
        return sent.intent;
    }

    /** Runs the SDK's own activity on the request and hands its result back. */
    private static void answer(Class<? extends Activity> sdkActivity, Activity from, Intent request) {
        // The SDK activity runs on the very request intent; the result code and data it set are
        // read back from its shadow and delivered to the onActivityResult of from.
        Activity sdk = Robolectric.buildActivity(sdkActivity, request).setup().get();
        shadowOf(from).receiveResult(request, shadowOf(sdk).getResultCode(), shadowOf(sdk).getResultIntent());
    }

    private void cancelFacebookLogin(Activity host) {
        Intent login = startedForResult(host, FacebookActivity.class, RequestCodeOffset.Login.toRequestCode());
        // The request sits in the Facebook SDK's LoginFragment bundle, and its permissions show
        // what LoginUtils asked for.
        LoginClient.Request request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        assertTrue(request.getPermissions().contains("email"));
        // A cancel arrives as RESULT_CANCELED with no data, as it does when the user backs out of
        // the login.
        shadowOf(host).receiveResult(login, Activity.RESULT_CANCELED, null);
        // A cancel reaches Unity as Code -1, and the host activity closes itself afterwards.
        assertEquals(-1, JSON.parseObject(awaitUnity(U + "loginUseFacebookDidComplete")).getIntValue("Code"));
        assertTrue(host.isFinishing());
    }

    @Test
    public void facebookLoginAsksForEmailAndReportsACancel() {
        // The second argument picks the provider: 0 leads to FacebookActivity here, and 1 leads to
        // SignInHubActivity in the Google test.
        LoginActivity.jump(activity, 0);
        cancelFacebookLogin(open(LoginActivity.class));
        FacebookLoginActivity.jump(activity);
        cancelFacebookLogin(open(FacebookLoginActivity.class));
    }

    @Test
    public void aFacebookLoginWhoseProfileRequestFailsIsAnError() {
        LoginActivity.jump(activity, 0);
        LoginActivity host = open(LoginActivity.class);
        Intent login = startedForResult(host, FacebookActivity.class, RequestCodeOffset.Login.toRequestCode());
        LoginClient.Request request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The queue length is recorded first, so the loop below runs only the work that this login
        // adds.
        int queued = facebookWork.size();
        shadowOf(host).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra(
                "com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, new AccessToken("tok",
                FacebookSdk.getApplicationId(), "u1", Arrays.asList("email"), null, null, null, null, null, null, "facebook"))));
        // The profile request goes out on Facebook's executor; it fails here.
        for (int i = queued; i < facebookWork.size(); i++) {
            facebookWork.get(i).run();
        }
        // The failed profile request is reported on the same receiver as a cancel, with the same
        // Code -1.
        JSONObject reply = JSON.parseObject(awaitUnity(U + "loginUseFacebookDidComplete"));
        assertEquals(-1, reply.getIntValue("Code"));
        assertTrue(host.isFinishing());
    }

    @Test
    public void googleLoginReportsTheAccountOrTheSignInHubsFailure() throws Exception {
        LoginActivity.jump(activity, 1);
        LoginActivity login = open(LoginActivity.class);
        Intent signIn = startedForResult(login, SignInHubActivity.class, LoginUtils.GOOGLE_SIGN_IN_CODE);
        // play-services-auth 20.7 has no public constructor: the account comes from its stored JSON form.
        GoogleSignInAccount account = GoogleSignInAccount.zab("{id:'g1',tokenId:'idt',email:'a@b.c',displayName:'Ann',"
                + "photoUrl:'http://p/a.png',expirationTime:9999999999,obfuscatedIdentifier:'x',grantedScopes:[]}");
        // The account is placed under the extra key "googleSignInAccount", which is where the
        // sign-in hub puts its result.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        JSONObject reply = JSON.parseObject(awaitUnity(U + "loginUseGoogleDidComplete"));
        // The reply maps id to UserID, displayName to UserName, email to UserEmail, photoUrl to
        // PictureURL and tokenId to Token, with Code 200.
        assertEquals(JSON.parseObject("{UserID:'g1',UserName:'Ann',UserEmail:'a@b.c',PictureURL:'http://p/a.png',"
                + "Token:'idt',Code:200,Msg:'Google用户信息获取成功'}"), reply);
        assertEquals("g1", LoginUtils.googleId);
        // Only the prefix is compared: type 1 marks a Google success, and the JSON after it is
        // left unchecked.
        assertEquals("success 1", callBack.get(0).substring(0, 9));
        assertTrue(login.isFinishing());

        // With the server's client id the ID token is asked for; without Play services the hub answers 12500.
        LoginActivity.jumpGoogle(activity, "client-1");
        login = open(LoginActivity.class);
        signIn = startedForResult(login, SignInHubActivity.class, LoginUtils.GOOGLE_SIGN_IN_CODE);
        GoogleSignInOptions asked = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().requestIdToken("client-1").build();
        // The hub receives a SignInConfiguration equal to one built from DEFAULT_SIGN_IN with
        // requestEmail and requestIdToken("client-1"), so any change to the requested options
        // fails this check.
        assertEquals(new SignInConfiguration(activity.getPackageName(), asked),
                signIn.getBundleExtra("config").getParcelable("config"));
        answer(SignInHubActivity.class, login, signIn);
        // The status code 12500 follows the fixed message text, then a colon, a space and nothing
        // else.
        assertEquals("{\"Code\":-1,\"Msg\":\"Google登录获取用户信息失败12500: \"}", awaitUnity(U + "loginUseGoogleDidComplete"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void logoutsAnswerUnity() {
        // Logging out of Facebook without a token answers Code -1 and starts no activity.
        LoginUtils.loginOutToFacebook();
        assertEquals(-1, JSON.parseObject(awaitUnity(U + "facebookLoginDeleteResult")).getIntValue("Code"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        LoginUtils.loginOutToGoogle(activity);
        assertEquals("onComplete", awaitUnity(U + "signOut"));
    }

    @Test
    public void photoShareReportsTheShareDialogsAnswer() throws Exception {
        File png = new File(activity.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 4x4 PNG written to app storage gives jumpShare a real file path to load.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LoginActivity.jumpShare(activity, png.getPath());
        LoginActivity share = open(LoginActivity.class);
        // The share dialog is started with the Share request-code offset, not the Login one.
        Intent dialog = startedForResult(share, FacebookActivity.class, RequestCodeOffset.Share.toRequestCode());
        // Without the Facebook app a photo cannot be shown, so FacebookActivity returns that error.
        answer(FacebookActivity.class, share, dialog);
        // Only the start of the error text is compared.
        assertTrue(awaitUnity(U + "facebookShareResult").startsWith("Unable to show the provided content"));
        assertTrue(share.isFinishing());
        // With the Facebook app, its share takes the bitmap through the FacebookContentProvider that the manifest declares.
        ShareContentValidation.validateForNativeShare(new SharePhotoContent.Builder()
                .addPhoto(new SharePhoto.Builder().setBitmap(BitmapFactory.decodeFile(png.getPath())).build()).build());
    }

    @Test
    public void uploadsOfAFileGoThroughTheFileProviderToFacebook() throws Exception {
        File media = new File(activity.getFilesDir(), "clip.mp4");
        // 4096 zero bytes are enough, because the content is never decoded before the request
        // fails.
        Files.write(media.toPath(), new byte[4096]);
        int queued = facebookWork.size();
        LoginUtils.uploadPhoto(activity, media.getPath());
        LoginUtils.uploadVideo(activity, media.getPath());
        // Each upload queues exactly one task on Facebook's executor, and neither task has run
        // yet.
        assertEquals(queued + 2, facebookWork.size());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The upload adds a determinate progress bar as the last child of the content view.
        ProgressBar bar = (ProgressBar) content.getChildAt(content.getChildCount() - 1);
        assertFalse(bar.isIndeterminate());
        // No upload result reaches Unity until queued work runs.
        assertEquals(Collections.emptyList(), messages(U + "facebookUploadComplete"));
        // The video uploader reads the file and sends; Facebook's request fails here and Unity hears its error.
        facebookWork.get(queued + 1).run();
        assertTrue(awaitUnity(U + "facebookUploadComplete").contains("errorMessage"));
    }

    @Test
    public void friendFinderOpensForAGamingTokenOnly() {
        // Neither the absent token nor the "facebook" domain token starts anything, so no result
        // request is queued.
        LoginUtils.openFriendFinderDeepLink(activity);
        AccessToken.setCurrentAccessToken(token("facebook"));
        LoginUtils.openFriendFinderDeepLink(activity);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        AccessToken.setCurrentAccessToken(token("gaming"));
        LoginUtils.openFriendFinderDeepLink(activity);
        ShadowActivity.IntentForResult finder = shadowOf(activity).getNextStartedActivityForResult();
        // Only a token whose graph domain is "gaming" opens the friend-finder link, using the
        // GamingFriendFinder request code.
        assertEquals(Uri.parse("https://fb.gg/me/friendfinder/000000000000000"), finder.intent.getData());
        assertEquals(RequestCodeOffset.GamingFriendFinder.toRequestCode(), finder.requestCode);
        // The game's activity hands its results to the shared CallbackManager.
        LoginUtils.getCallbackManager().onActivityResult(finder.requestCode, Activity.RESULT_OK, new Intent());
        assertEquals(Arrays.asList("0"), messages(U + "facebookFriendFinderResult"));
    }

    /**
     * Tokens built here differ only in graph domain; the permissions are null.
     */
    private static AccessToken token(String graphDomain) {
        return new AccessToken("tok", FacebookSdk.getApplicationId(), "u1", null, null, null, null, null, null, null, graphDomain);
    }

    @Test
    public void loginSuccessReadsEachTypesFields() throws Exception {
        // Type 0 is Facebook: PictureURL is read from picture.data.url, and the id is kept in
        // LoginUtils.facebookId.
        LoginUtils.getLoginSuccess(new org.json.JSONObject("{id:'f1',picture:{data:{url:'http://p/f.png'}}}"), 0);
        JSONObject facebook = JSON.parseObject(awaitUnity(U + "loginUseFacebookDidComplete"));
        assertEquals("http://p/f.png", facebook.getString("PictureURL"));
        assertEquals("f1", LoginUtils.facebookId);

        // Type 2 reports fields that are missing as empty strings, stores the id in SPUtils under
        // "GoogleGameManager" and in googleGameId, and sends its JSON to loginGame.
        LoginUtils.getLoginSuccess(new org.json.JSONObject("{id:'p7',name:'Cy'}"), 2);
        assertEquals(JSON.parseObject("{UserID:'p7',UserName:'Cy',UserEmail:'',PictureURL:'',Token:'',Code:200}"),
                JSON.parseObject(awaitUnity(U + "loginGame")));
        assertEquals("p7", SPUtils.getInstance().getString("GoogleGameManager"));
        assertEquals("p7", LoginUtils.googleGameId);
        // Index 1, because the Facebook success earlier in this test was recorded first.
        assertEquals("success 2", callBack.get(1).substring(0, 9));
    }

    @Test
    public void loginErrorsGoToTheTypesMessageAndTheTypeToTheCallback() {
        // Errors send {"Code":-1,"Msg":<text>} to the receiver for their type.
        LoginUtils.getLoginError("no", 2);
        assertEquals("{\"Code\":-1,\"Msg\":\"no\"}", awaitUnity(U + "loginGame"));
        int sent = unity.size();
        // Type 5 sends nothing to Unity, but the callback still gets the failure with its type.
        LoginUtils.getLoginError("no", 5);
        assertEquals(sent, unity.size());
        assertEquals(Arrays.asList("failed 2 {\"Code\":-1,\"Msg\":\"no\"}", "failed 5 {\"Code\":-1,\"Msg\":\"no\"}"), callBack);
    }

    @Test
    public void videoProgressFillsTheBarAndHidesItAtTheEnd() throws Exception {
        ProgressBar bar = (ProgressBar) activity.getLayoutInflater().inflate(R.layout.solnevik_progressbar, null);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(bar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a frame lays the bar out
        VideoUploadCallback progress = new VideoUploadCallback(activity, bar);
        // 512 of 2048 bytes is 25%, and the bar stays visible.
        progress.onProgress(512, 2048);
        assertEquals(25, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Facebook's uploader reports progress on its own thread.
        Executors.newSingleThreadExecutor().submit(() -> progress.onProgress(2048, 2048)).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, bar.getProgress());
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void uploadResultsReportZeroWithTheMediaIdOrTheError() throws Exception {
        org.json.JSONObject ids = new org.json.JSONObject("{id:'p1',video_id:'v1'}");
        // MediaUploadCallback reports the "id" field and VideoUploadCallback reports "video_id",
        // each in a toast.
        new MediaUploadCallback(activity, false).onCompleted(new GraphResponse(new GraphRequest(), null, "", ids));
        assertEquals("Upload Complete. Media ID: p1", ShadowToast.getTextOfLatestToast());
        new VideoUploadCallback(activity, null).onCompleted(new GraphResponse(new GraphRequest(), null, "", ids));
        assertEquals("Upload Complete. Media ID: v1", ShadowToast.getTextOfLatestToast());
        // A failed response sends error.toString() to Unity, while each success sends "0".
        FacebookRequestError error = new FacebookRequestError(190, "OAuthException", "Invalid token");
        new MediaUploadCallback(activity, false).onCompleted(new GraphResponse(new GraphRequest(), null, error));
        assertEquals(Arrays.asList("0", "0", error.toString()), messages(U + "facebookUploadComplete"));
    }
}
