/*
 * Static client for a game backend that posts JSON to signed endpoints and forwards results to a
 * Unity receiver object and to optional NetCallBack listeners. init must run first: it stores the
 * activity, the game id and secret, picks the root URL, builds the shared OkHttp client and
 * restores the user id and token that userLogin saved. Each endpoint method checks that state and
 * builds a body. getParamsList and getParamsJsonObject then add nonce, timestamp, gameid and an
 * MD5 sign. post turns every outcome into an OkBean, and getJsonDec decrypts the payload with a
 * password cut from the token and secret.
 */
package com.solnevik.api;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solnevik.api.config.OkBean;
import com.solnevik.api.config.PurchaseBean;
import com.solnevik.api.config.PurchaseObj;
import com.solnevik.api.config.UrlConfig;
import com.solnevik.callbcak.NetCallBack;
import com.solnevik.callbcak.OkNetCallBack;
import com.solnevik.core.Constants;
import com.solnevik.core.UnityPlayerBridge;
import com.solnevik.core.utils.AdvertisingIdClient;
import com.solnevik.core.utils.LogUtils;
import com.solnevik.core.utils.MD5Util;
import com.solnevik.core.utils.PackageUtils;
import com.solnevik.core.utils.PhoneUtils;
import com.solnevik.core.utils.SPUtils;
import com.solnevik.login.LoginUtils;
import com.solnevik.statistics.StatisticsManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.jetbrains.annotations.NotNull;

/**
 * Holds only static state and static methods, so every caller in the process shares one activity,
 * one login and one HTTP client.
 */
public class ApiManager {
    /**
     * Log tag, used only by initAdid's log line.
     */
    private static final String TAG = "ApiManager";
    /**
     * Set by init, or by setContext while still null; used for package name, version and device
     * queries and the AppsFlyer id.
     */
    private static Activity mActivity;
    /**
     * Never sent in a body: it only enters the sorted signature list and supplies the first four
     * or eight characters of getJsonDec's password.
     */
    private static String mGameSecret;
    /**
     * Sent as "gameid" in every signed body and also included in the signature list.
     */
    public static String mGameId;
    /**
     * Restored from SPUtils key "USER_ID" at init and replaced after a successful userLogin; an
     * empty value makes login-gated calls send LoginStatus "0" instead of a request.
     */
    public static String mUserId;
    /**
     * Restored from SPUtils key "TOKEN" and replaced on login; it is signed and sent by
     * login-gated calls, and its first four characters feed getJsonDec's token-mode password.
     */
    private static String mToken;

    /**
     * Receiver name passed to UnityPlayerBridge.sendMsg by every endpoint except ReUpPurchaseData,
     * which uses Constants.UNITY_OBJECT.
     */
    public static final String UNITY_OBJECT = "PottingMobileServices";

    /**
     * Starts as "guest" and becomes "account" after userLogin succeeds; dataReport sends the
     * current value in its context block.
     */
    private static String account_type = "guest";
    /**
     * Empty until initAdid's background thread returns an id, so keyData and dataReport send
     * whatever value is present at the moment they run.
     */
    private static String adid = "";

    /**
     * Plain default client until init replaces it with the configured one; requests made before
     * init get no timeouts or logging from this file.
     */
    private static OkHttpClient client = new OkHttpClient();
    /**
     * Content type for every request body built in post.
     */
    public static final MediaType OKJSON = MediaType.get("application/json; charset=utf-8");


    //初始化
    public static void init(Activity activity, String gameId, String gameSecret, boolean isDebug) {
        // Rejects a missing game id, secret or activity with a NullPointerException before any
        // shared field is touched, so a failed init leaves earlier state in place.
        if (TextUtils.isEmpty(gameId) || TextUtils.isEmpty(gameSecret) || activity == null) {
            throw new NullPointerException("初始化参数有空");
        }
        // Stored before the client is built because post's header step and initAdid both read
        // mActivity.
        mActivity = activity;

        // UrlConfig.URL_ROOT is a static field shared by all endpoint URLs, so the debug flag
        // switches every later signed call; CMS_ROOT and LOG_ROOT are not changed here.
        if (isDebug) {
            UrlConfig.URL_ROOT = "https://test.api.example";
        } else {
            UrlConfig.URL_ROOT = "https://api.example";
        }
        // BODY level makes HttpLogger receive full request and response bodies, including tokens
        // and signs.
        HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor(new HttpLogger());
        logInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Rebuilt on every init call with 15-second connect, read and write timeouts; the logger
        // is a network interceptor, so it sees requests as they go over the wire.
        client = new OkHttpClient().newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .addNetworkInterceptor(logInterceptor)
                .build();


        // The id and secret are assigned only after validation; every endpoint later checks them
        // again and throws if they are empty.
        mGameId = gameId;
        mGameSecret = gameSecret;
        // Reads the values that userLogin's success branch persisted, so an earlier login survives
        // a restart without calling userLogin again.
        mUserId = SPUtils.getInstance().getString("USER_ID");
        mToken = SPUtils.getInstance().getString("TOKEN");

        // Runs last and does not block; adid may still be empty when init returns.
        initAdid();
    }

    //Google Play 服务可用状态
    public static int isGooglePlayServicesAvailable() {
        // Returns the GoogleApiAvailability status code for the stored activity; getContext throws
        // if neither init nor setContext has supplied one. The status is queried twice, once for
        // the log line and once for the return value.
        LogUtils.e("isGooglePlayServicesAvailable--" + GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()));
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
    }


    /**
     * Sends one asynchronous POST and always reports exactly one OkBean to netCallBack on an
     * OkHttp worker thread. Network failure or a non-200 HTTP status gives
     * {"code":-200,"data":<call text>}. Unparseable text gives -200 with the raw body. HTTP 200
     * with body code 200 sets succeed true. Example: HTTP 200 with body {"code":401} yields a bean
     * holding that body with setSucceed never called, so it keeps OkBean's default.
     */
    private static void post(String httpUrl, String json, OkNetCallBack netCallBack) {
        // The JSON string is sent exactly as given; callers have already added the nonce,
        // timestamp and sign fields.
        RequestBody body = RequestBody.create(json, OKJSON);
        // Every request carries the OS release as "ov" and the app version name as "av"; reading
        // "av" goes through mActivity, so post relies on init having run.
        Request request = new Request.Builder()
                .url(httpUrl)
                .post(body)
                .addHeader("ov", Build.VERSION.RELEASE)
                .addHeader("av", PackageUtils.getVersionName(mActivity))
                .build();

        // Uses the shared client, so the timeouts and logging set by init apply to every endpoint.
        Call call = client.newCall(request);
        // enqueue returns at once; callers never see the result synchronously, only through the
        // OkBean callback.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection-level failure: the bean holds the call description under "data"
                // instead of a server payload, so receivers must check "code" before reading
                // "data" as server output.
                OkBean okBean = new OkBean();
                JSONObject json = new JSONObject();
                json.put("code", -200);
                json.put("data", call.toString());
                okBean.setData(json);
                okBean.setSucceed(false);
                netCallBack.OnResult(okBean);
                LogUtils.e(call.toString() + e.getMessage() + "-->" + httpUrl);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is taken as a string before the status is
                // checked and reused by both the parse and the error branch.
                String data = response.body().string();

                // Only HTTP 200 is parsed; any other status, even one carrying a JSON error body,
                // is reported with the call text instead of that body.
                if (response.code() == 200) {
                    JSONObject originalData = null;
                    try {
                        // JSON.parseObject throws on text that is not a JSON object, and the catch
                        // below turns that into a -200 bean carrying the raw text.
                        originalData = JSON.parseObject(data);
                        OkBean okBean = new OkBean();
                        okBean.setData(originalData);
                        // getIntValue yields 0 when "code" is absent, which fails the 200 test
                        // below.
                        int code = originalData.getIntValue("code");
                        // Only an application-level code of 200 marks success; the whole parsed
                        // body is still passed on so failure branches can forward the server's
                        // message.
                        if (code == 200) {
                            okBean.setSucceed(true);
                        }
                        // Called exactly once on this path, whether or not succeed was set.
                        netCallBack.OnResult(okBean);
                    } catch (Exception e) {
                        // Reached when the body is not a JSON object; the raw text is kept in
                        // "data" so the server's reply is not lost.
                        e.printStackTrace();
                        // Same -200 shape as the network-failure case, but "data" holds the
                        // unparsed body instead of the call description.
                        OkBean okBean = new OkBean();
                        JSONObject json = new JSONObject();
                        json.put("code", -200);
                        json.put("data", data);
                        okBean.setData(json);
                        okBean.setSucceed(false);
                        netCallBack.OnResult(okBean);
                        LogUtils.e(call.toString() + "-->" + httpUrl);
                    }

                } else {
                    // Non-200 HTTP status: the response body was already read above but is dropped
                    // here; only the call description is reported.
                    OkBean okBean = new OkBean();
                    JSONObject json = new JSONObject();
                    json.put("code", -200);
                    json.put("data", call.toString());
                    okBean.setData(json);
                    okBean.setSucceed(false);
                    netCallBack.OnResult(okBean);
                    LogUtils.e(call.toString() + "-->" + httpUrl);
                }

            }
        });

    }


    /**
     * Looks up the Google advertising id on a new single-thread executor so init does not wait for
     * it; on any exception adid keeps its previous value, which is empty on first run.
     */
    private static void initAdid() {
        // A new executor is created per call and is not shut down here.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Written from the worker thread and read by keyData and dataReport on other
                    // threads with no synchronization.
                    adid = AdvertisingIdClient.getGoogleAdId(mActivity);
                    LogUtils.e(TAG, "adid:" + adid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Retries delivery of a purchase saved under SPUtils key "PurchaseObj" 5000 ms after the call,
     * through googleValidate's callback variant. On success it clears the record, sends the
     * purchase with the server's orderstate to Unity "Validate" and records the sale only when
     * uploadstate is 0. On failure it logs a custom statistics event and leaves the record for the
     * next call.
     */
    public static void ReUpPurchaseData() {
        // new Handler() binds to the calling thread's Looper, so this method must be called from a
        // thread that has one, normally the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //读取本地数据
                String purchaseString = SPUtils.getInstance().getString("PurchaseObj");
                // The stored string is logged before parsing, so a bad record can be seen in the
                // logs even if parsing fails.
                LogUtils.e("purchaseString", purchaseString);

                // No stored record or no purchase bean means there is nothing to retry, and no
                // request is made.
                PurchaseObj purchaseObj = JSON.parseObject(purchaseString, PurchaseObj.class);
                // Both checks are needed because the token, order id and product id below all come
                // from the bean.
                if (purchaseObj == null || purchaseObj.getPurchaseBean() == null) {
                    return;
                }
                PurchaseBean purchaseBean = purchaseObj.getPurchaseBean();
                // Kept as a long and passed unchanged to StatisticsManager.buyProduct; it is not
                // sent to the server.
                final long price = purchaseObj.getPrice();
                String currency = purchaseObj.getCurrency();

                // Uses the overload that takes a callback and hits UserGoogleValidate; type and
                // actId come from the saved record, not the bean.
                googleValidate(purchaseBean.getPurchaseToken(), purchaseBean.getOrderId(), purchaseBean.getProductId(), purchaseObj.getType(), purchaseObj.getActId(), new NetCallBack() {
                    @Override
                    public void success(String decryptData) {
                        //上传成功
                        SPUtils.getInstance().put("PurchaseObj", "");
                        // A local copy is needed because the captured currency is effectively
                        // final; an empty currency is reported to statistics as "USD".
                        String mCurrency = currency;
                        if (TextUtils.isEmpty(currency)) {
                            mCurrency = "USD";
                        }
                        // decryptData is the inner "data" of the decrypted response, so
                        // uploadstate and orderstate are read straight from it.
                        JSONObject json = JSON.parseObject(decryptData);
                        // Read as an Integer and compared with 0 below, so the server must include
                        // it.
                        Integer uploadstate = json.getInteger("uploadstate");

                        // Converts the bean to a JSON tree with toJSON, serializes it and parses
                        // it back to get a mutable JSONObject, then adds the server's orderstate
                        // before sending to Unity.
                        JSONObject js = JSON.parseObject(JSON.toJSON(purchaseBean).toString());
                        js.put("orderstate", json.getInteger("orderstate"));
                        UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "Validate",
                                js.toJSONString());

                        // Only an uploadstate of 0 triggers buyProduct; any other value sends the
                        // Unity message without a statistics purchase event.
                        if (uploadstate == 0) {
                            StatisticsManager.buyProduct(price,purchaseBean.getProductId(),mCurrency);
                        }

                    }

                    @Override
                    public void failed(String s) {
                        // The record is not cleared here, so the next ReUpPurchaseData call tries
                        // the same purchase again.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("skuid", purchaseBean.getProductId());
                        jsonObject.put("orderid", purchaseBean.getOrderId());
                        jsonObject.put("userid", mUserId);
                        //二次上传仍然失败
                        StatisticsManager.customEvent("youloftpayuploadfail", jsonObject.toJSONString());
                    }
                });
            }
        }, 5000);
    }


    //获取activity
    public static Activity getContext() {
        // Throws instead of returning null, so callers such as isGooglePlayServicesAvailable fail
        // fast before init or setContext.
        if (mActivity == null) {
            throw new NullPointerException("初始化activity为空");
        }
        return mActivity;
    }

    /**
     * Only the first activity sticks; later calls are ignored while one is stored, though init
     * still overwrites it unconditionally.
     */
    public static void setContext(Activity activity) {
        if (mActivity == null) {
            mActivity = activity;
        }
    }


    /**
     * Posts the user id, login ids from LoginUtils, the AppsFlyer UID, a social login id and the
     * advertising id to CMS_ROOT + "/api/KeyData". The body has no nonce or sign. On success the
     * payload is decrypted in token mode, but the result is discarded.
     */
    public static void keyData(String userId) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("Userid", userId);
        jsonObject.put("Googlegameid", LoginUtils.googleGameId);
        jsonObject.put("Googleloginid", LoginUtils.googleId);
        // Read at call time; if AppsFlyer has no id yet, this field is sent with whatever it
        // returns.
        jsonObject.put("Appsflyerid", AppsFlyerLib.getInstance().getAppsFlyerUID(mActivity));
        jsonObject.put("Facebookid", LoginUtils.facebookId);
        // May still be empty if initAdid's thread has not finished.
        jsonObject.put("Googleadid", adid);

        final String json = jsonObject.toJSONString();
        // Uses CMS_ROOT rather than URL_ROOT, so init's debug switch does not change this
        // endpoint.
        post(UrlConfig.CMS_ROOT + "/api/KeyData", json, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean bean) {
                // Failures are dropped silently; no message reaches Unity or any callback.
                if (!bean.isSucceed()) {
                    return;
                }
                // Token mode needs mToken set, which is why userLogin calls keyData only after
                // storing the new token.
                getJsonDec(bean, true);
            }
        });
    }

    /**
     * 渠道支付创建订单
     *
     * @param channel
     * @param goodsid
     */
    public static void channelPayOrder(int channel, String goodsid) {
        // Creates a channel payment order for the logged-in user. Without a stored user id or
        // token it sends LoginStatus "0" to Unity and makes no request. Success sends the
        // decrypted {"code":200,"data":...} to Unity "ChannelpayOrder"; failure sends the raw bean
        // data to the same message name.
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret)) {
            throw new NullPointerException("初始化参数有空");
        }
        // Both user id and token are required because they are sent in the body and included in
        // the signature through isNeedLogin true.
        if (TextUtils.isEmpty(mUserId) || TextUtils.isEmpty(mToken)) {
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "LoginStatus", "0");
            return;
        }

        // The channel is signed as its decimal string while the body carries it as a number. The
        // signature covers values only, so channel 3 is signed as "3" and sent as 3.
        List<String> listParams = getParamsList(true, String.valueOf(channel), goodsid);

        JSONObject jsonObject = new JSONObject();
        // The body keys must hold the same values that were signed; the server can only rebuild
        // the sign from these fields plus its copy of the secret.
        jsonObject.put("channel", channel);
        jsonObject.put("goodsid", goodsid);
        jsonObject.put("userid", mUserId);
        jsonObject.put("token", mToken);

        // getParamsJsonObject adds nonce, timestamp, gameid and sign to this same object before it
        // is serialized.
        final String json = getParamsJsonObject(jsonObject, listParams).toJSONString();
        // Response handling runs on an OkHttp worker thread, as for every post call.
        post(UrlConfig.URL_ROOT + UrlConfig.ChannelpayOrder, json, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean bean) {
                // Success is decrypted with the token-based password; the server must encrypt this
                // payload with the same key.
                if (bean.isSucceed()) {
                    JSONObject successJson = getJsonDec(bean, true);
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "ChannelpayOrder", successJson.toString());
                } else {
                    // On failure the bean's data is the server body or post's -200 wrapper, so the
                    // receiver has to look at "code".
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "ChannelpayOrder", bean.getData().toJSONString());
                }
            }
        });
    }

    /**
     * Decrypts a successful bean's "data" string and wraps the result as
     * {"code":200,"data":<parsed>}. Token mode uses the first four characters of mToken plus the
     * first four of mGameSecret; otherwise the first eight of the secret. Example: token "tk12xy"
     * and secret "gs56789q" give "tk12gs56" in token mode and "gs56789q" otherwise. substring
     * requires at least four token characters and eight secret characters, or it throws.
     */
    @NotNull
    private static JSONObject getJsonDec(OkBean bean, boolean isToken) {
        // Overwritten in both branches; the initial empty value is never used as a password.
        String password = "";
        if (isToken) {
            // Token mode ties decryption to the current login, so a token changed by userLogin
            // changes the key for later responses.
            password = mToken.substring(0, 4) + mGameSecret.substring(0, 4);
        } else {
            // Secret mode serves endpoints that work without a login, such as configSync and
            // Serverinfo.
            password = mGameSecret.substring(0, 8);
        }
        // Expects the server's "data" field to be the encrypted text; the rest of the response
        // body is not used.
        String data = bean.getData().getString("data");
        // The decrypted text is expected to be JSON, since it is parsed next.
        String decryptData = MD5Util.decrypt(password, data);
        JSONObject successJson = new JSONObject();
        successJson.put("code", 200);
        // JSON.parse keeps whatever JSON type the plaintext holds (object, array or scalar) as the
        // value of "data".
        successJson.put("data", JSON.parse(decryptData));
        LogUtils.d(successJson.toString());
        return successJson;
    }


    /**
     * 渠道支付创建订单
     *
     * @param channel
     * @param goodsid
     * @param netCallBack
     */
    public static void channelPayOrder(int channel, String goodsid, NetCallBack netCallBack) {
        // Same order request as the other overload, but results go only to netCallBack and nothing
        // is sent to Unity. A missing login calls failed with a please-log-in message and makes no
        // request. Success passes the decrypted wrapper as JSON text; failure passes the bean
        // data.
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret)) {
            throw new NullPointerException("初始化参数有空");
        }
        // netCallBack may be null; then a missing login is silent apart from the early return.
        if (TextUtils.isEmpty(mUserId) || TextUtils.isEmpty(mToken)) {
            // Unlike the Unity-facing overload, no LoginStatus message is sent here.
            if (netCallBack != null) {
                netCallBack.failed("请先登录");
            }
            return;
        }

        List<String> listParams = getParamsList(true, String.valueOf(channel), goodsid);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("channel", channel);
        jsonObject.put("goodsid", goodsid);
        jsonObject.put("userid", mUserId);
        jsonObject.put("token", mToken);

        final String json = getParamsJsonObject(jsonObject, listParams).toJSONString();


        // The signed body is built exactly as in the other overload, so both reach the same
        // endpoint with the same fields.
        post(UrlConfig.URL_ROOT + UrlConfig.ChannelpayOrder, json, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean bean) {
                // The token-mode decrypt means a token changed between signing and the response
                // would produce the wrong key.
                if (bean.isSucceed()) {
                    JSONObject successJson = getJsonDec(bean, true);
                    LogUtils.d(successJson.toString());
                    if (netCallBack != null) {
                        netCallBack.success(successJson.toJSONString());
                    }
                } else {
                    if (netCallBack != null) {
                        netCallBack.failed(bean.getData().toJSONString());
                    }
                    LogUtils.e(bean.getData().toString());
                }
            }
        });
    }


    /**
     * 获取渠道app版本号
     *
     * @param channel
     */
    public static void channelPayGetAppVersion(String channel) {
        // Unity-only form: delegates with a null callback, so results reach only the
        // "ChannelpayGetAppVersion" message.
        channelPayGetAppVersion(channel, null);
    }

    /**
     * 获取渠道app版本号
     *
     * @param channel
     */
    public static void channelPayGetAppVersion(String channel, NetCallBack netCallBack) {
        // Asks the server for a channel app version without a login; only the channel is signed
        // besides the common values. The response is forwarded as raw JSON without decryption, and
        // the same Unity message name is used on both success and failure, so the receiver must
        // read "code" to tell them apart.
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret)) {
            throw new NullPointerException("初始化参数有空");
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("channel", channel);

        // isNeedLogin false keeps the user id and token out of the signature, matching a body that
        // does not carry them.
        List<String> listParams = getParamsList(false, String.valueOf(channel));

        final String json = getParamsJsonObject(jsonObject, listParams).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.ChannelpayGetAppVersion, json, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean response) {
                // No getJsonDec call here: the payload is passed through as the server sent it.
                if (response.isSucceed()) {
                    if (netCallBack != null) {
                        netCallBack.success(response.getData().toJSONString());
                    }
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "ChannelpayGetAppVersion",
                            response.getData().toJSONString());
                } else {
                    if (netCallBack != null) {
                        netCallBack.failed(response.getData().toJSONString());
                    }
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "ChannelpayGetAppVersion",
                            response.getData().toJSONString());
                }
            }
        });
    }

    /**
     * 配置同步
     *
     * @param appVer
     * @param lastVer
     */
    public static void configSync(String appVer, int lastVer) {
        // Unity-only form of configSync with a null callback.
        configSync(appVer, lastVer, null);
    }

    /**
     * 配置同步
     *
     * @param appVer
     * @param lastVer
     */
    public static void configSync(String appVer, int lastVer, NetCallBack netCallBack) {
        // Fetches configuration for an app version and last known config version; no login is
        // needed. Success is decrypted with the secret-only password and sent both to the callback
        // and to Unity "ConfigSync". Failure sends the raw data to both.
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret)) {
            throw new NullPointerException("初始化参数有空");
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appVer", appVer);
        jsonObject.put("lastVer", lastVer);

        // lastVer is signed as its decimal string and sent as a number, so 12 is signed as "12"
        // and sent as 12.
        List<String> listParams = getParamsList(false, appVer, String.valueOf(lastVer));

        final String json = getParamsJsonObject(jsonObject, listParams).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.ConfigSync, json, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean response) {
                if (response.isSucceed()) {
                    // Secret mode, so this works before userLogin has stored a token.
                    JSONObject successJson = getJsonDec(response, false);
                    if (netCallBack != null) {
                        netCallBack.success(successJson.toJSONString());
                    }
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "ConfigSync", successJson.toString());
                } else {
                    LogUtils.e(response.getData().toString());
                    if (netCallBack != null) {
                        netCallBack.failed(response.getData().toString());
                    }
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "ConfigSync", response.getData().toJSONString());
                }
            }
        });
    }

    /**
     * 领取兑换码
     *
     * @param redeemcode
     */
    public static void dedeemConsume(String redeemcode, NetCallBack netCallBack) {
        // Redeems a code with no channel; it needs no login and decrypts the success payload with
        // the secret-only password. Unity "DedeemConsume" is notified before the optional callback
        // on both paths.
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret)) {
            throw new NullPointerException("初始化参数有空");
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("redeemcode", redeemcode);

        // Only the redeem code is signed, matching the single body field besides the common ones.
        List<String> listParams = getParamsList(false, redeemcode);

        final String json = getParamsJsonObject(jsonObject, listParams).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.DedeemConsume, json, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean response) {
                if (response.isSucceed()) {
                    // A decryption failure here throws inside the OkHttp callback, and neither
                    // Unity nor the callback is told.
                    JSONObject successJson = getJsonDec(response, false);
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "DedeemConsume", successJson.toString());
                    if (netCallBack != null) {
                        netCallBack.success(successJson.toJSONString());
                    }
                } else {
                    LogUtils.d(response.getData().toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "DedeemConsume", response.getData().toString());
                    if (netCallBack != null) {
                        netCallBack.failed(response.getData().toJSONString());
                    }
                }
            }
        });
    }

    /**
     * 登录
     *
     * @param id   登录id
     * @param type 登录类型
     */
    public static void userLogin(String id, int type, String name, String icon) {
        // Unity-only login with a null callback.
        userLogin(id, type, name, icon, null);
    }

    /**
     * 登录
     *
     * @param id   登录id
     * @param type 登录类型
     */
    public static void userLogin(String id, int type, String name, String icon, NetCallBack netCallBack) {
        // Logs in with an external id of the given type. On success it stores the returned userid
        // and tokenid in memory and in SPUtils, marks the account type and sends
        // {"code":200,"data":...} to Unity "UserLogin". It then reports a "loginin" event, posts
        // keyData and finally calls the optional callback. Failure forwards the raw data to Unity
        // and the callback.
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret)) {
            throw new NullPointerException("初始化参数有空");
        }

        // Signed without login because the user id and token are what this call obtains; the id is
        // sent under the body key "markid".
        List<String> listParams = getParamsList(false, String.valueOf(type), id, name, icon);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("markid", id);
        jsonObject.put("type", type);
        jsonObject.put("name", name);
        jsonObject.put("icon", icon);

        final String json = getParamsJsonObject(jsonObject, listParams).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.UserLogin, json, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean bean) {
                // The login payload is not decrypted: "data" is parsed directly as JSON text.
                if (bean.isSucceed()) {
                    // Read as a string and then parsed, so the server must put a JSON object (or
                    // its text) under "data".
                    String data = bean.getData().getString("data");
                    JSONObject dataJson = JSON.parseObject(data);
                    // The new id and token replace the old ones at once, so every later signed or
                    // token-decrypted call uses them.
                    mUserId = dataJson.getString("userid");
                    mToken = dataJson.getString("tokenid");
                    // Persisted so the next init restores the login.
                    SPUtils.getInstance().put("USER_ID", mUserId);
                    SPUtils.getInstance().put("TOKEN", mToken);

                    // Only a successful login changes this; it stays "account" for the rest of the
                    // process.
                    account_type = "account";

                    JSONObject successJson = new JSONObject();
                    successJson.put("code", 200);
                    successJson.put("data", dataJson);
                    LogUtils.d(successJson.toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserLogin", successJson.toString());
                    JSONObject labels = new JSONObject();
                    // Sent with an empty labels object; dataReport reads mUserId, so it runs after
                    // the id is stored.
                    dataReport("loginin", mUserId, "登录", labels);

                    // Runs after mToken is set because keyData's success path decrypts with the
                    // token-based password.
                    keyData(ApiManager.mUserId);

                    if (netCallBack != null) {
                        netCallBack.success(successJson.toJSONString());
                    }
                } else {
                    LogUtils.e(bean.getData().toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserLogin", bean.getData().toJSONString());
                    if (netCallBack != null) {
                        netCallBack.failed(bean.getData().toJSONString());
                    }
                }
            }
        });
    }


    /**
     * 用户数据同步
     *
     * @param archive
     * @param archiveVersion
     */
    public static void userSync(String archive, int archiveVersion) {
        // Unity-only archive sync with a null callback.
        userSync(archive, archiveVersion, null);
    }

    /**
     * 用户数据同步
     *
     * @param archive
     * @param archiveVersion
     */
    public static void userSync(String archive, int archiveVersion, NetCallBack netCallBack) {
        // Uploads a save archive with its version for the logged-in user. Without a login it sends
        // LoginStatus "0" and makes no request. Success is decrypted in token mode and sent to the
        // callback and Unity "UserSync"; failure sends the raw data to both.
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret)) {
            throw new NullPointerException("初始化参数有空");
        }
        if (TextUtils.isEmpty(mUserId) || TextUtils.isEmpty(mToken)) {
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "LoginStatus", "0");
            return;
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("archive", archive);
        jsonObject.put("archiveVersion", archiveVersion);
        jsonObject.put("userid", mUserId);
        jsonObject.put("token", mToken);

        // The whole archive string is one signature value, so a large archive enlarges the MD5
        // input but not the sign.
        List<String> listParams = getParamsList(true, archive, String.valueOf(archiveVersion));

        final String json = getParamsJsonObject(jsonObject, listParams).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.UserSync, json, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean response) {
                if (response.isSucceed()) {
                    // Token mode: the response key depends on the token this request was signed
                    // with.
                    JSONObject successJson = getJsonDec(response, true);
                    LogUtils.d(successJson.toString());
                    if (netCallBack != null) {
                        netCallBack.success(successJson.toString());
                    }
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserSync", successJson.toString());
                } else {
                    LogUtils.d(response.getData().toString());
                    if (netCallBack != null) {
                        netCallBack.failed(response.getData().toString());
                    }
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserSync", response.getData().toJSONString());
                }
            }
        });
    }


    /**
     * 用户数据同步 (unity)
     *
     * @param archive
     * @param archiveVersion
     */
    @Deprecated
    public static void userSyncStream(String archive, int archiveVersion) {

        // Older archive-sync path that builds the signature inline and has no callback overload.
        // It signs archive, version, user id, token, nonce, timestamp, game id and secret, which
        // is the same value set getParamsList(true, ...) would produce. It posts to UserSyncStream
        // and reports to Unity "UserSyncStream".
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret)) {
            throw new NullPointerException("初始化参数有空");
        }
        if (TextUtils.isEmpty(mUserId) || TextUtils.isEmpty(mToken)) {
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "LoginStatus", "0");
            return;
        }

        // Seconds since the epoch cast to int; the nonce below is the millisecond clock read a
        // moment later.
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        // The two clock reads are separate, so nonce divided by 1000 can differ from timestamp
        // when a second boundary passes between them.
        String nonce = String.valueOf(System.currentTimeMillis());


        // Values are collected without keys; sorting below makes the order of these adds
        // irrelevant to the sign.
        List<String> list = new ArrayList<>();
        list.add(archive);
        list.add(String.valueOf(archiveVersion));
        list.add(mUserId);
        list.add(mToken);
        list.add(nonce);
        list.add(String.valueOf(timestamp));
        list.add(mGameId);
        list.add(mGameSecret);
        // Lexicographic String order, so digits sort before letters and "10" sorts before "9".
        Collections.sort(list);
        // The secret is part of the hashed text but is never added to the body below, so the
        // server must hold its own copy to check the sign.
        String signValue = MD5Util.getMD5String(MD5Util.listToString(list, '&'));


        // The body must carry every signed value except the secret, and the sign itself is sent
        // under "sign".
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("archive", archive);
        jsonObject.put("archiveVersion", archiveVersion);
        jsonObject.put("userid", mUserId);
        jsonObject.put("token", mToken);
        jsonObject.put("nonce", nonce);
        jsonObject.put("timestamp", timestamp);
        jsonObject.put("gameid", mGameId);
        jsonObject.put("sign", signValue);

        final String json = jsonObject.toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.UserSyncStream, json, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean response) {
                if (response.isSucceed()) {
                    JSONObject successJson = getJsonDec(response, true);
                    LogUtils.d(successJson.toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserSyncStream", successJson.toString());
                } else {
                    LogUtils.d(response.getData().toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserSyncStream", response.getData().toJSONString());
                }
            }
        });
    }


    /**
     * Unity-only heartbeat with a null callback.
     */
    public static void userHeartbeat() {
        userHeartbeat(null);
    }

    /**
     * 心跳包
     */
    public static void userHeartbeat(NetCallBack netCallBack) {
        // Sends a signed keep-alive for the logged-in user. Only the common values plus user id
        // and token are signed. The response is forwarded undecrypted to the callback and Unity
        // "UserHeartbeat" on both paths, so "code" tells them apart.
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret)) {
            throw new NullPointerException("初始化参数有空");
        }
        if (TextUtils.isEmpty(mUserId) || TextUtils.isEmpty(mToken)) {
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "LoginStatus", "0");
            return;
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("userid", mUserId);
        jsonObject.put("token", mToken);

        // No endpoint-specific parameters; isNeedLogin true adds the user id and token, which are
        // also in the body.
        List<String> listParams = getParamsList(true);

        final String json = getParamsJsonObject(jsonObject, listParams).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.UserHeartbeat, json, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean response) {
                // The raw server body is forwarded on success, not a decrypted wrapper.
                if (response.isSucceed()) {
                    if (netCallBack != null) {
                        netCallBack.success(response.getData().toString());
                    }
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserHeartbeat", response.getData().toString());
                } else {
                    if (netCallBack != null) {
                        netCallBack.failed(response.getData().toString());
                    }
                    LogUtils.d(response.getData().toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserHeartbeat", response.getData().toJSONString());
                }
            }
        });

    }

    /**
     * 用户上传分数
     *
     * @param score
     * @param info
     * @param rankingid
     */
    public static void userUploadScore(int score, String info, String rankingid) {
        // Unity-only score upload with a null callback.
        userUploadScore(score, info, rankingid, null);
    }

    /**
     * 用户上传分数
     *
     * @param score
     * @param info
     * @param rankingid
     */
    public static void userUploadScore(int score, String info, String rankingid, NetCallBack netCallBack) {
        // Uploads a score with extra info to a ranking for the logged-in user. Without a login it
        // sends LoginStatus "0" and returns. Responses are forwarded undecrypted to the callback
        // and Unity "UserUploadScore".
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret)) {
            throw new NullPointerException("初始化参数有空");
        }
        if (TextUtils.isEmpty(mUserId) || TextUtils.isEmpty(mToken)) {
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "LoginStatus", "0");
            return;
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("score", score);
        jsonObject.put("info", info);
        jsonObject.put("rankingid", rankingid);
        jsonObject.put("userid", mUserId);
        jsonObject.put("token", mToken);

        // The score is signed as its decimal string while the body holds it as a number.
        List<String> listParams = getParamsList(true, String.valueOf(score), info, rankingid);

        final String json = getParamsJsonObject(jsonObject, listParams).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.UserUploadScore, json, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean response) {
                // No decryption: success forwards the server body exactly as post parsed it.
                if (response.isSucceed()) {
                    if (netCallBack != null) {
                        netCallBack.success(response.getData().toJSONString());
                    }
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserUploadScore", response.getData().toJSONString());
                } else {
                    if (netCallBack != null) {
                        netCallBack.failed(response.getData().toJSONString());
                    }
                    LogUtils.d(response.getData().toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserUploadScore", response.getData().toJSONString());
                }
            }
        });
    }


    /**
     * 用户获取排名
     *
     * @param rankingid
     */
    public static void userGetUserRank(String rankingid) {
        // Unity-only rank query with a null callback.
        userGetUserRank(rankingid, null);
    }

    /**
     * 用户获取排名
     *
     * @param rankingid
     */
    public static void userGetUserRank(String rankingid, NetCallBack netCallBack) {
        // Queries the logged-in user's rank on a ranking. Without a login it sends LoginStatus "0"
        // and returns. Success is decrypted in token mode and sent to the callback and Unity
        // "UserGetUserRank"; failure sends the raw data.
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret)) {
            throw new NullPointerException("初始化参数有空");
        }
        if (TextUtils.isEmpty(mUserId) || TextUtils.isEmpty(mToken)) {
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "LoginStatus", "0");
            return;
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("rankingid", rankingid);
        jsonObject.put("userid", mUserId);
        jsonObject.put("token", mToken);

        // Only the ranking id is signed besides the common and login values.
        List<String> listParams = getParamsList(true, rankingid);

        final String json = getParamsJsonObject(jsonObject, listParams).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.UserGetUserRank, json, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean response) {
                if (response.isSucceed()) {

                    // The decrypted wrapper is built fresh, so the original bean's data is
                    // untouched for logging.
                    JSONObject successJson = getJsonDec(response, true);
                    LogUtils.d(successJson.toString());

                    if (netCallBack != null) {
                        netCallBack.success(successJson.toString());
                    }

                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserGetUserRank", successJson.toString());
                } else {
                    LogUtils.e(response.getData().toString());

                    if (netCallBack != null) {
                        netCallBack.failed(response.getData().toString());
                    }

                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "UserGetUserRank",
                            response.getData().toJSONString());
                }
            }
        });
    }


    /**
     * 游戏问题反馈
     *
     * @param msg          内容
     * @param contact      联系方式
     * @param documentInfo file数据
     */
    public static void feedbackSubmit(String msg, String contact, String documentInfo) {
        // Unity-only feedback submission with a null callback.
        feedbackSubmit(msg, contact, documentInfo, null);
    }

    /**
     * 游戏问题反馈
     *
     * @param msg          内容
     * @param contact      联系方式
     * @param documentInfo file数据
     */
    public static void feedbackSubmit(String msg, String contact, String documentInfo, NetCallBack netCallBack) {
        // Missing init does not throw here; it sends a not-initialized text to Unity
        // "feedbackSubmit" and returns. Missing message, contact or attachment text sends a
        // not-filled-in text to the same message. Results go to Unity "feedBackSubmitComplected"
        // and the optional callback, undecrypted.
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret)) {
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "feedbackSubmit", "未初始化API");
            LogUtils.e("未初始化API");
            return;
        }
        // All three user inputs must be non-empty; an empty attachment string is rejected as well.
        if (TextUtils.isEmpty(msg) || TextUtils.isEmpty(contact)
                || TextUtils.isEmpty(documentInfo)) {
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "feedbackSubmit", "用户未填写信息");
            LogUtils.e("反馈信息不完整");
            return;
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("msg", msg);
        jsonObject.put("contact", contact);
        jsonObject.put("documentinfo", documentInfo);
        // The app version sent here is the version code as a string, unlike post's "av" header,
        // which carries the version name.
        jsonObject.put("appVer", String.valueOf(PackageUtils.getVersionCode(mActivity)));
        // Brand and model are joined without a separator, unlike dataReport, which puts a space
        // between them.
        jsonObject.put("device", Build.BRAND + Build.MODEL);
        jsonObject.put("countryCode", PackageUtils.getCountryZipCode(mActivity));

        // Falls back from the backend user id to the AppsFlyer UID and then to "", so the signed
        // list never receives a null id.
        String mId = mUserId;
        if (TextUtils.isEmpty(mUserId)) {
            mId = AppsFlyerLib.getInstance().getAppsFlyerUID(mActivity);
        }
        if (TextUtils.isEmpty(mId)) {
            mId = "";
        }
        jsonObject.put("clientuserid", mId);

        // Recomputes the version code, device string and country code rather than reading them
        // from the body; both calls must return the same values for the sign to match the body.
        List<String> listParams = getParamsList(false, msg, contact, documentInfo,
                String.valueOf(PackageUtils.getVersionCode(mActivity)),
                Build.BRAND + Build.MODEL, PackageUtils.getCountryZipCode(mActivity),
                mId);

        final String json = getParamsJsonObject(jsonObject, listParams).toJSONString();
        post(UrlConfig.URL_ROOT + UrlConfig.feedback, json, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean response) {
                if (response.isSucceed()) {
                    // Success and failure use the same Unity message name, so the receiver tells
                    // them apart by "code".
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "feedBackSubmitComplected", response.getData().toString());
                    if (netCallBack != null) {
                        netCallBack.success(response.getData().toString());
                    }
                } else {
                    LogUtils.e(response.getData().toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "feedBackSubmitComplected", response.getData().toJSONString());
                    if (netCallBack != null) {
                        netCallBack.failed(response.getData().toJSONString());
                    }
                }
            }
        });

    }

    /**
     * Sends extra feedback content with the same user-id fallback as feedbackSubmit, reporting
     * only to the callback. Missing init sends a not-initialized text to Unity "feedbackSubmit"
     * and returns without a request. The response is not decrypted.
     */
    public static void feedbackAddExtraData(String contact, NetCallBack netCallBack) {
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret)) {
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "feedbackSubmit", "未初始化API");
            LogUtils.e("未初始化API");
            return;
        }

        // The contact text must be a JSON object; it is parsed and reserialized so that the signed
        // value and the sent value are the same string.
        String content = JSON.parseObject(contact).toJSONString();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("content", content);

        // The same fallback chain as feedbackSubmit: backend user id, then AppsFlyer UID, then "".
        String mId = mUserId;
        if (TextUtils.isEmpty(mUserId)) {
            mId = AppsFlyerLib.getInstance().getAppsFlyerUID(mActivity);
        }
        if (TextUtils.isEmpty(mId)) {
            mId = "";
        }
        jsonObject.put("clientuserid", mId);

        // Content and the resolved client id are signed in addition to the common values.
        List<String> listParams = getParamsList(false, content, mId);

        final String json = getParamsJsonObject(jsonObject, listParams).toJSONString();
        post(UrlConfig.URL_ROOT + UrlConfig.FeedbackAddExtraData, json, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean response) {
                // No Unity message on either path; a null callback makes this call
                // fire-and-forget.
                if (response.isSucceed()) {
                    if (netCallBack != null) {
                        netCallBack.success(response.getData().toString());
                    }

                } else {
                    LogUtils.e(response.getData().toString());
                    if (netCallBack != null) {
                        netCallBack.failed(response.getData().toJSONString());
                    }
                }
            }
        });

    }


    /**
     * 活动中心
     *
     * @param channel  channelList
     * @param language 语言tag（zh_CN）
     */
    public static void getActivitiesWithChannel(String channel, String language) {
        // Unity-only activity list request with a null callback.
        getActivitiesWithChannel(channel, language, null);
    }

    /**
     * 活动中心
     *
     * @param channel  channelList
     * @param language 语言tag（zh_CN）
     */
    public static void getActivitiesWithChannel(String channel, String language, NetCallBack netCallBack) {
        // Fetches activities for a channel and language without a login. Success is decrypted with
        // the secret-only password and sent to the callback and Unity "GetActivitiesWithChannel";
        // failure sends the raw data to both.
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret)) {
            throw new NullPointerException("初始化参数有空");
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("channel", channel);
        jsonObject.put("language", language);

        // Channel and language are both signed and both sent, keeping the body and the sign in
        // agreement.
        List<String> listParams = getParamsList(false, channel, language);

        final String json = getParamsJsonObject(jsonObject, listParams).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.getActivitiesWithChannel, json, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean response) {
                if (response.isSucceed()) {
                    // Secret mode, so this can run before any login.
                    JSONObject successJson = getJsonDec(response, false);
                    LogUtils.d(successJson.toString());
                    if (netCallBack != null) {
                        netCallBack.success(successJson.toJSONString());
                    }
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "GetActivitiesWithChannel", successJson.toString());
                } else {
                    LogUtils.d(response.getData().toString());
                    if (netCallBack != null) {
                        netCallBack.failed(response.getData().toJSONString());
                    }
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "GetActivitiesWithChannel", response.getData().toJSONString());
                }
            }
        });

    }


    /**
     * 官网公告
     *
     * @param channel  channelList
     * @param language 获取区分语言的tag（zh_CN）
     * @param version  版本号
     */
    public static void gameAnoncementsWithChannel(String channel, String version, String language) {
        // Unity-only announcement request with a null callback; note the parameter order channel,
        // version, language.
        gameAnoncementsWithChannel(channel, version, language, null);
    }

    /**
     * 官网公告
     *
     * @param channel  channelList
     * @param language 获取区分语言的tag（zh_CN）
     * @param version  版本号
     */
    public static void gameAnoncementsWithChannel(String channel, String version, String language, NetCallBack netCallBack) {
        // Fetches announcements for a channel, version and language without a login. Success is
        // decrypted in secret mode and sent to the callback and Unity
        // "GameAnoncementsWithChannel"; failure sends the raw data to both.
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret)) {
            throw new NullPointerException("初始化参数有空");
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("channel", channel);
        jsonObject.put("language", language);
        jsonObject.put("version", version);

        // Sorting inside getParamsList makes the order of these arguments irrelevant to the sign.
        List<String> listParams = getParamsList(false, channel, version, language);

        final String json = getParamsJsonObject(jsonObject, listParams).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.gameAnoncementsWithChannel, json, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean response) {
                if (response.isSucceed()) {
                    JSONObject successJson = getJsonDec(response, false);
                    LogUtils.d(successJson.toString());
                    if (netCallBack != null) {
                        netCallBack.success(successJson.toJSONString());
                    }
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "GameAnoncementsWithChannel", successJson.toString());
                } else {
                    LogUtils.d(response.getData().toString());
                    if (netCallBack != null) {
                        netCallBack.failed(response.getData().toJSONString());
                    }
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "GameAnoncementsWithChannel", response.getData().toJSONString());
                }
            }
        });

    }


    /**
     * 用户兑换Code
     *
     * @param redeemcode
     * @param channel    区分渠道
     */
    public static void redeemConsume(String redeemcode, String channel) {
        // Unity-only channel redeem with a null callback.
        redeemConsume(redeemcode, channel, null);
    }

    /**
     * 用户兑换Code
     *
     * @param redeemcode
     * @param channel    区分渠道
     */
    public static void redeemConsume(String redeemcode, String channel, NetCallBack netCallBack) {
        // Redeems a code for a channel without a login. Success is decrypted in secret mode and
        // sent to the callback and Unity "RedeemConsume"; failure sends the raw data to both.
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret)) {
            throw new NullPointerException("初始化参数有空");
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("channel", channel);
        jsonObject.put("redeemcode", redeemcode);

        // Channel and code are the only endpoint values signed.
        List<String> listParams = getParamsList(false, channel, redeemcode);

        final String json = getParamsJsonObject(jsonObject, listParams).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.RedeemConsume, json, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean response) {
                if (response.isSucceed()) {
                    JSONObject successJson = getJsonDec(response, false);
                    LogUtils.d(successJson.toString());
                    if (netCallBack != null) {
                        netCallBack.success(successJson.toJSONString());
                    }
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "RedeemConsume", successJson.toString());
                } else {
                    LogUtils.d(response.getData().toString());
                    if (netCallBack != null) {
                        netCallBack.failed(response.getData().toJSONString());
                    }
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "RedeemConsume", response.getData().toJSONString());
                }
            }
        });
    }

    /**
     * 用户兑换Code
     *
     * @param redeemcode
     * @param channel    区分渠道
     * @param guid       device ID（无数据就传空“”）
     */
    public static void redeemUserConsume(String redeemcode, String channel, String guid) {
        // Unity-only device-bound redeem with a null callback.
        redeemUserConsume(redeemcode, channel, guid, null);
    }

    /**
     * 用户兑换Code
     *
     * @param redeemcode
     * @param channel    区分渠道
     * @param guid       device ID（无数据就传空“”）
     */
    public static void redeemUserConsume(String redeemcode, String channel, String guid, NetCallBack netCallBack) {
        // Redeems a code for a channel and a device id sent as "clientid", without a login.
        // Success is decrypted in secret mode and sent to the callback and Unity
        // "RedeemUserConsume"; failure sends the raw data.
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret)) {
            throw new NullPointerException("初始化参数有空");
        }

        JSONObject jsonObject = new JSONObject();
        // The guid goes out under the key "clientid", while the signature list uses the same
        // value.
        jsonObject.put("clientid", guid);
        jsonObject.put("channel", channel);
        jsonObject.put("redeemcode", redeemcode);

        // The guid is signed as given, so callers pass "" when they have no device id.
        List<String> listParams = getParamsList(false, channel, guid, redeemcode);
        final String json = getParamsJsonObject(jsonObject, listParams).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.RedeemUserConsume, json, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean response) {
                if (response.isSucceed()) {
                    JSONObject successJson = getJsonDec(response, false);
                    LogUtils.d(successJson.toString());
                    if (netCallBack != null) {
                        netCallBack.success(successJson.toJSONString());
                    }
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "RedeemUserConsume", successJson.toString());
                } else {
                    LogUtils.d(response.getData().toString());
                    if (netCallBack != null) {
                        netCallBack.failed(response.getData().toJSONString());
                    }
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "RedeemUserConsume", response.getData().toJSONString());
                }
            }
        });
    }


    /**
     * 谷歌发货
     *
     * @param payToken
     * @param gporderId
     * @param sku
     * @param price
     */
    public static void googleValidate(String payToken, String gporderId, String sku, String price, int skuType, String actId) {
        // Validates a Play purchase on the GoogleValidate endpoint with the price as a string.
        // Results go only to Unity "GoogleValidate", with secret-mode decryption on success and
        // raw data on failure. It has no callback, unlike the overload that ReUpPurchaseData uses.
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret)) {
            throw new NullPointerException("初始化参数有空");
        }

        // Only actId is defaulted here; the other string arguments are signed and sent as given.
        if (actId == null) actId = "";
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("paytoken", payToken);
        jsonObject.put("gporderid", gporderId);
        // The package name is read from the activity for both the body and the signature list, so
        // the two values match.
        jsonObject.put("packagename", mActivity.getPackageName());
        jsonObject.put("sku", sku);
        jsonObject.put("price", price);
        jsonObject.put("skutype", skuType);
        jsonObject.put("actid", actId);


        // Seven values are signed; skuType goes in as its decimal string while the body keeps the
        // int.
        List<String> listParams = getParamsList(false, payToken, gporderId, mActivity.getPackageName(), sku, price, String.valueOf(skuType), actId);

        final String json = getParamsJsonObject(jsonObject, listParams).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.GoogleValidate, json, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean response) {
                // Decrypted in secret mode, so no login is required for this validation.
                if (response.isSucceed()) {
                    JSONObject successJson = getJsonDec(response, false);
                    LogUtils.d(successJson.toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "GoogleValidate", successJson.toString());
                } else {
                    LogUtils.d(response.getData().toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "GoogleValidate", response.getData().toJSONString());
                }
            }
        });
    }

    /**
     * Reports the app's configuration ids to CMS_ROOT + "/api/CheckParameter": the caller's ids
     * plus three manifest meta-data values read here. The body is not signed, and the result is
     * only logged. It still throws if init has not stored an id and secret.
     */
    public static void CheckParameter(String fb_id, String ad_ids, String umeng_id, String pangleId) {
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret)) {
            throw new NullPointerException("初始化参数有空");
        }

        String admobId = "";
        String gameId = "";
        String facebookToken = "";
        // Each of the three values stays "" if the package lookup throws NameNotFoundException.
        try {
            ApplicationInfo appInfo = mActivity.getPackageManager()
                    .getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
            // Meta-data keys are read as strings; a key that is missing from the manifest gives
            // null for that field.
            gameId = appInfo.metaData.getString("com.google.android.gms.games.APP_ID");
            admobId = appInfo.metaData.getString("com.google.android.gms.ads.APPLICATION_ID");
            facebookToken = appInfo.metaData.getString("com.facebook.sdk.ClientToken");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Sent with its own "Gameid" key and no nonce, timestamp or sign.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("Gameid", mGameId);
        jsonObject.put("package_name", PackageUtils.getAppProcessName(mActivity));
        jsonObject.put("fb_id", fb_id);
        jsonObject.put("facebookToken", facebookToken);
        jsonObject.put("admob_id", admobId);
        jsonObject.put("google_game_id", gameId);
        jsonObject.put("ad_ids", ad_ids);
        jsonObject.put("umeng_id", umeng_id);
        jsonObject.put("pangleId", pangleId);
        // A fixed SDK version string, the same one dataReport sends.
        jsonObject.put("sdk_version", "2.8.0");

        final String json = jsonObject.toJSONString();

        // Uses CMS_ROOT like keyData, so init's debug flag does not redirect it.
        post(UrlConfig.CMS_ROOT + "/api/CheckParameter", json, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean response) {
                LogUtils.d(response.getData().toString());
            }
        });
    }


    /**
     * 获取服务器信息
     */
    public static void Serverinfo() {
        // Unity-only server info request with a null callback.
        Serverinfo(null);
    }

    /**
     * 获取服务器信息
     */
    public static void Serverinfo(NetCallBack netCallBack) {
        // Requests server information with an empty body that carries only nonce, timestamp,
        // gameid and sign. Success is decrypted in secret mode and sent to the callback and Unity
        // "Serverinfo"; failure sends the raw data to both.
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret)) {
            throw new NullPointerException("初始化参数有空");
        }

        JSONObject jsonObject = new JSONObject();

        // With no parameters and no login, the sign covers just nonce, timestamp, game id and
        // secret.
        List<String> listParams = getParamsList(false);
        final String json = getParamsJsonObject(jsonObject, listParams).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.Serverinfo, json, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean response) {
                if (response.isSucceed()) {
                    JSONObject successJson = getJsonDec(response, false);
                    LogUtils.d(successJson.toString());
                    if (netCallBack != null) {
                        netCallBack.success(successJson.toString());
                    }
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "Serverinfo", successJson.toString());
                } else {
                    LogUtils.d(response.getData().toString());
                    if (netCallBack != null) {
                        netCallBack.failed(response.getData().toJSONString());
                    }
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "Serverinfo", response.getData().toJSONString());
                }
            }
        });
    }


    /**
     * 谷歌发货
     *
     * @param payToken
     * @param gporderId
     * @param sku
     * @param skuType
     * @param actId
     */
    public static void googleValidate(String payToken, String gporderId, String sku, int skuType, String actId, NetCallBack netCallBack) {
        // Callback form of purchase validation on UserGoogleValidate, used by ReUpPurchaseData. It
        // normalizes empty inputs to "", adds a client user id with the AppsFlyer fallback and the
        // sku type, and signs all of them. Success passes only the inner "data" of the decrypted
        // wrapper to netCallBack; failure passes the raw data. The callback is used without a null
        // check, so callers must supply one.
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret)) {
            throw new NullPointerException("初始化参数有空");
        }

        // Normalizing to "" keeps null out of the signature list and makes the body carry the same
        // value that was signed.
        if (TextUtils.isEmpty(payToken)) payToken = "";
        if (TextUtils.isEmpty(gporderId)) gporderId = "";
        if (TextUtils.isEmpty(sku)) sku = "";
        if (TextUtils.isEmpty(actId)) actId = "";

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("paytoken", payToken);
        jsonObject.put("gporderid", gporderId);
        jsonObject.put("packagename", mActivity.getPackageName());
        jsonObject.put("sku", sku);
        jsonObject.put("actid", actId);

        // Same fallback as the feedback methods, so a purchase made before login is tied to the
        // AppsFlyer UID.
        String mId = mUserId;
        if (TextUtils.isEmpty(mUserId)) {
            mId = AppsFlyerLib.getInstance().getAppsFlyerUID(mActivity);
        }
        if (TextUtils.isEmpty(mId)) {
            mId = "";
        }
        jsonObject.put("clientuserid", mId);
        jsonObject.put("skutype", skuType);

        // Unlike the other overload, there is no price, and the resolved client id is signed in
        // its place.
        List<String> listParams = getParamsList(false, payToken, gporderId, mActivity.getPackageName(), sku,
                mId, String.valueOf(skuType), actId);

        final String json = getParamsJsonObject(jsonObject, listParams).toJSONString();

        // Posts to a different endpoint from the other googleValidate overload.
        post(UrlConfig.URL_ROOT + UrlConfig.UserGoogleValidate, json, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean response) {
                if (response.isSucceed()) {
                    JSONObject successJson = getJsonDec(response, false);
                    // getString on the wrapper returns the decrypted value as JSON text;
                    // ReUpPurchaseData parses it again to read uploadstate and orderstate.
                    String decryptData = successJson.getString("data");
                    // Neither branch sends anything to Unity; the caller decides what to report.
                    netCallBack.success(decryptData);
                } else {
                    LogUtils.e(response.getData().toString());
                    netCallBack.failed(response.getData().toJSONString());
                }
            }
        });
    }

    /**
     * Serializes the labels object and hands it to the string overload, which parses it back;
     * labels must not be null.
     */
    public static void dataReport(String key, String value, String remark, JSONObject labels) {
        dataReport(key, value, remark, labels.toString());
    }


    /**
     * Sends one analytics event to LOG_ROOT + datareport. It wraps the key, value, remark and
     * labels in a one-element "events" array and adds a "context" block of device, app and user
     * fields. It also adds magic_tag "app_log" and the AppsFlyer conversion data when present. The
     * body is not signed and the result is only logged.
     */
    public static void dataReport(String key, String value, String remark, String labels) {
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret)) {
            throw new NullPointerException("初始化参数有空");
        }

        JSONObject jsonObject = new JSONObject();

        JSONObject events = new JSONObject();
        events.put("event_key", key);
        events.put("event_value", value);
        events.put("event_value_remark", remark);
        // labels must be JSON object text; the parsed object is nested, not sent as a string.
        JSONObject labelsJson = JSON.parseObject(labels);
        events.put("labels", labelsJson);

        // The server format takes a list of events even though this method always sends exactly
        // one.
        JSONArray jsonArray = new JSONArray();
        jsonArray.add(events);

        // Every field is read at call time, so user_id, google_ad_id and account_type reflect the
        // login and ad-id state at the moment of the report.
        JSONObject context = new JSONObject();
        // device_id and android_id below are filled from the same PhoneUtils.getANDROID call.
        context.put("device_id", PhoneUtils.getANDROID(mActivity));
        context.put("region", PhoneUtils.getCountry(mActivity));
        context.put("access", PhoneUtils.getNetworkState(mActivity));
        context.put("os_version", Build.VERSION.RELEASE);
        context.put("device_model", Build.BRAND + " " + Build.MODEL);
        context.put("resolution", PhoneUtils.getResolution(mActivity));
        context.put("timezone", PhoneUtils.getTimeZone());
        context.put("timezone_name", TimeZone.getDefault().getID());
        context.put("carrier", PhoneUtils.getSimOperatorByMnc());
        context.put("sdk_version", "2.8.0");
        context.put("display_name", PackageUtils.getAppName(mActivity));
        context.put("sdk_type", "lg_sdk");
        context.put("mac_path", PhoneUtils.getMacFromHardware(mActivity));
        // The channel comes from SPUtils under Constants.CHANNEL; this class never writes that
        // key.
        context.put("channel", SPUtils.getInstance().getString(Constants.CHANNEL));
        context.put("account_type", account_type);
        context.put("language", PhoneUtils.getLanguage(mActivity));
        context.put("os", "Android");
        // openud_id and imei are always sent as empty strings.
        context.put("openud_id", "");
        context.put("package", PackageUtils.getAppProcessName(mActivity));
        context.put("app_version", PackageUtils.getVersionName(mActivity));
        context.put("imei", "");
        // Still empty if initAdid has not finished when the first event is sent, such as an event
        // reported right after init.
        context.put("google_ad_id", adid);
        context.put("af_id", AppsFlyerLib.getInstance().getAppsFlyerUID(mActivity));
        context.put("android_id", PhoneUtils.getANDROID(mActivity));
        context.put("user_id", mUserId);
        context.put("game_id",mGameId);

        jsonObject.put("events", jsonArray);
        jsonObject.put("context", context);
        jsonObject.put("magic_tag", "app_log");

        // StatisticsManager.conversionData is parsed only when non-empty; otherwise an empty
        // object keeps the af_data key present in every report.
        JSONObject af_data;

        if (TextUtils.isEmpty(StatisticsManager.conversionData)) {
            af_data = new JSONObject();
        } else {
            af_data = JSON.parseObject(StatisticsManager.conversionData);
        }

        jsonObject.put("af_data", af_data);
        // LOG_ROOT is not changed by init's debug flag.
        post(UrlConfig.LOG_ROOT + UrlConfig.datareport, jsonObject.toJSONString(), new OkNetCallBack() {
            @Override
            public void OnResult(OkBean response) {
                LogUtils.d(response.getData().toString());
            }
        });
    }

    /**
     * Uploads game key info for the logged-in user. It turns a JSON object of string pairs into a
     * key=value&key=value string, signs that string with login values and posts it. Success is
     * decrypted in secret mode even though the call is login-gated, and results go only to Unity
     * "GamekeyinfoUpload". Only mGameId is checked, but signing still reads the secret.
     */
    public static void gameInfoUpload(String values) {
        // Unlike the other endpoints, an empty secret does not stop the call here.
        if (TextUtils.isEmpty(mGameId)) {
            throw new NullPointerException("初始化参数有空");
        }

        // Without a stored user id or token it sends LoginStatus "0" and makes no request.
        if (TextUtils.isEmpty(mUserId) || TextUtils.isEmpty(mToken)) {
            UnityPlayerBridge.sendMsg(UNITY_OBJECT, "LoginStatus", "0");
            return;
        }
        // Stays null for empty input, which leads to an empty infodata string.
        Map<String, String> map = null;
        if (!TextUtils.isEmpty(values)) {
            // Gson parses the text into a map whose values must be strings.
            map = new Gson().fromJson(values, new TypeToken<Map<String, String>>() {
            }.getType());
        }

        // Example: {"lv":"3","gold":"20"} becomes "lv=3&gold=20", in the map's iteration order.
        StringBuffer infodata = new StringBuffer();
        if (map != null && map.size() > 0) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                System.out.println("key = " + entry.getKey() + ", value = " + entry.getValue());
                infodata.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
            }
            // Drops the trailing '&' left by the loop; this runs only when at least one pair was
            // appended, so the buffer is never empty here.
            infodata.deleteCharAt(infodata.length() - 1);
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("infodata", infodata.toString());
        jsonObject.put("userid", mUserId);
        jsonObject.put("token", mToken);

        // The joined string is the only endpoint value signed, so the server must rebuild it with
        // the same order and separators.
        List<String> listParams = getParamsList(true, infodata.toString());

        final String json = getParamsJsonObject(jsonObject, listParams).toJSONString();

        post(UrlConfig.URL_ROOT + UrlConfig.GamekeyinfoUpload, json, new OkNetCallBack() {
            @Override
            public void OnResult(OkBean response) {
                if (response.isSucceed()) {
                    // Secret mode, unlike the other login-gated calls that decrypt with the token.
                    JSONObject successJson = getJsonDec(response, false);
                    LogUtils.d(successJson.toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "GamekeyinfoUpload", successJson.toString());
                } else {
                    LogUtils.e(response.getData().toString());
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT, "GamekeyinfoUpload",
                            response.getData().toJSONString());
                }
            }
        });
    }

    /**
     * Returns [nonce, timestamp, sign] for a request. The sign is the MD5 of the given values,
     * plus user id and token when isNeedLogin is true, plus nonce, timestamp, game id and secret,
     * sorted and joined with '&'. Example without login: params "5","g1", nonce "1000123",
     * timestamp "1000", game id "7", secret "k9" sort to "1000&1000123&5&7&g1&k9" before hashing.
     * Sorting compares every entry, so no value may be null.
     */
    public static List<String> getParamsList(boolean isNeedLogin, String... params) {
        // Whole seconds as an int; getParamsJsonObject later converts it back to a number for the
        // body.
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        // The nonce is the millisecond clock as text, read separately from the timestamp, so two
        // calls in the same millisecond get the same nonce.
        String nonce = String.valueOf(System.currentTimeMillis());

        // Copied into a new ArrayList because the fixed-size list from Arrays.asList cannot grow
        // with the values added below.
        List<String> list = new ArrayList<>(Arrays.asList(params));

        // The login values must match the "userid" and "token" the caller puts in the body, or the
        // server's sign check fails.
        if (isNeedLogin) {
            list.add(mUserId);
            list.add(mToken);
        }
        // Nonce and timestamp are both hashed and returned, so the body and the sign share the
        // same pair.
        list.add(nonce);
        list.add(String.valueOf(timestamp));
        list.add(mGameId);
        list.add(mGameSecret);
        // Only values are hashed, not keys, so any call order of the params gives the same sign
        // for the same set of values.
        Collections.sort(list);
        // The separator is passed to MD5Util.listToString, and the result is hashed with
        // MD5Util.getMD5String.
        String signValue = MD5Util.getMD5String(MD5Util.listToString(list, '&'));

        // Index order is a contract: getParamsJsonObject reads nonce at 0, timestamp at 1 and sign
        // at 2.
        List<String> listParams = new ArrayList<>();
        listParams.add(nonce);
        listParams.add(String.valueOf(timestamp));
        listParams.add(signValue);
        return listParams;
    }

    /**
     * Adds the common fields to the caller's body and returns the same object, or a new one when
     * null is passed. It expects the three-element list from getParamsList, in that order.
     */
    public static JSONObject getParamsJsonObject(JSONObject jsonObject, List<String> listParams) {
        // With a null body only the common fields are sent, which fits only a signature made from
        // no endpoint parameters.
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }
        jsonObject.put("nonce", listParams.get(0));
        // The timestamp was signed as text but is sent as a number; Integer.valueOf throws if the
        // list's second entry is not a decimal integer.
        jsonObject.put("timestamp", Integer.valueOf(listParams.get(1)));
        jsonObject.put("gameid", mGameId);
        jsonObject.put("sign", listParams.get(2));

        return jsonObject;
    }


}
