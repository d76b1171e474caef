/*
 * Sends each analytics call from the game to several tracking services: AppsFlyer, Firebase
 * Analytics, the Facebook app-events logger and, in customEventUm, Umeng. initStatistics must run
 * first, because it creates the Firebase and Facebook handles held in static fields. Until then
 * the Firebase and Facebook helpers only log an error or return, and most public methods return
 * early while ApiManager has no context. Public methods either parse a JSON string or take typed
 * values, add shared keys from getCommonParams or getCommonBundle, and then log to each service in
 * turn. Shared state lives in SPUtils: the attributed channel, the app version, the previous event
 * name and a running ad-revenue total.
 */
package com.solnevik.statistics;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.adrevenue.AppsFlyerAdRevenue;
import com.solnevik.core.Constants;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solnevik.api.ApiManager;
import com.solnevik.api.config.PurchaseBean;
import com.solnevik.api.config.PurchaseObj;
import com.solnevik.callbcak.NetCallBack;
import com.solnevik.core.UnityPlayerBridge;
import com.solnevik.core.utils.LogUtils;
import com.solnevik.core.utils.PackageUtils;
import com.solnevik.core.utils.SPUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

/**
 * All working members are static; the singleton only gives callers an object to hold and carries
 * no state of its own.
 */
public class StatisticsManager {

    /**
     * Created lazily by getInstance; being volatile and created under the class lock means threads
     * see a single instance.
     */
    private static volatile StatisticsManager instance = null;
    private static final String TAG = "PottingAndroid";
    /**
     * Set by initStatistics and null before it; every Firebase helper checks it before logging.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Per-process flag so the conversion-failure event goes to AppsFlyer at most once; it is not
     * persisted, so a new process may send it again.
     */
    private static boolean isUp = false;
    /**
     * Created only when initStatistics gets a non-empty Facebook id; while it is null, Facebook
     * events are skipped, with an error log only in faceBookLogEvent and faceBookCustomEvent.
     */
    private static AppEventsLogger appEventsLogger;
    /**
     * Latest AppsFlyer conversion map serialized with Gson; it stays empty until the first
     * successful conversion callback and is replaced on each later one.
     */
    public static String conversionData = "";
    /**
     * In-memory copy of the running ad-revenue total computed in fireBaseCustomEvent(String,
     * Bundle); the value that survives restarts is the float stored in SPUtils.
     */
    private static double Total_Ads_Revenue = 0;

    /**
     * Takes the class lock on every call, not only the first, so the null check and the creation
     * cannot interleave between threads.
     */
    public static StatisticsManager getInstance() {
        synchronized (StatisticsManager.class) {
            if (null == instance) {
                instance = new StatisticsManager();
            }
        }
        return instance;
    }


    /**
     * Must run with the Application before the event methods. It sets up Facebook (optional),
     * Firebase, AppsFlyer ad revenue, AppsFlyer attribution and Umeng, then stores the version
     * code and name in SPUtils for the common parameters. An empty faceBookStatisticsId leaves
     * appEventsLogger null, so Facebook logging is skipped everywhere.
     */
    public static void initStatistics(Application application, String faceBookStatisticsId, String AF_DEV_KEY, String UmengId, String UmengChannel) {
        LogUtils.d(TAG, "faceBookStatisticsId:" + faceBookStatisticsId);
        // The id is set on FacebookSdk before sdkInitialize so the SDK starts with it; activateApp
        // and then newLogger produce the logger used by all Facebook helpers.
        if (!TextUtils.isEmpty(faceBookStatisticsId)) {
            FacebookSdk.setApplicationId(faceBookStatisticsId);
            FacebookSdk.sdkInitialize(application);
            AppEventsLogger.activateApp(application);
            appEventsLogger = AppEventsLogger.newLogger(application);
            LogUtils.i(TAG, faceBookStatisticsId);
        }
            // Firebase is set up unconditionally, unlike Facebook.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(application);



        // get the conversion data
        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
            // Runs when AppsFlyer delivers install attribution. The channel is written to SPUtils
            // before the events below are logged, so their channel key already carries the new
            // value; a missing media_source stores a fixed organic-install label instead. The same
            // map then goes out as a channel event, an AppsFlyer event, a message to the Unity
            // object, the conversionData field and a server report.
            @Override
            public void onConversionDataSuccess(Map<String, Object> map) {
                for (String attrName : map.keySet()) {
                    LogUtils.d(TAG, "onInstallConversionDataLoaded: " + attrName + " = " + map.get(attrName));
                }
                if (map.get("media_source") != null) {
                    SPUtils.getInstance().put(Constants.CHANNEL, map.get("media_source").toString());
                } else {
                    SPUtils.getInstance().put(Constants.CHANNEL, "自然安装");
                }
                // If media_source is missing, this string holds the text null, but myCustomEvent
                // overwrites its channel key with the stored SPUtils value, so the event carries
                // the fallback label.
                myCustomEvent("channel", "{\"channel\":\"" + map.get("media_source") + "\"}");
                customEventAf("conversionData", new Gson().toJson(map));
                LogUtils.d("conversionData", new Gson().toJson(map));
                UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "ConversionData", new Gson().toJson(map));
                conversionData = new Gson().toJson(map);
                ApiManager.dataReport("conversionData", "", "", "");
            }

            @Override
            public void onConversionDataFail(String s) {
                LogUtils.d(TAG, s);
                // report the failure only once
                if (!isUp) {
                    customEventAf("conversionDataError", s);
                    isUp = true;
                }
            }

            // Deep-link attribution is only logged and forwarded through myCustomEvent; it does
            // not change the stored channel.
            @Override
            public void onAppOpenAttribution(Map<String, String> map) {
                for (String attrName : map.keySet()) {
                    LogUtils.d(TAG, "onAppOpenAttribution: " + attrName + " = " + map.get(attrName));
                }
                myCustomEvent("onAppOpenAttributionData", new Gson().toJson(map));

            }

            @Override
            public void onAttributionFailure(String s) {
                // Attribution failures are only written to the local log and send no event.
                LogUtils.d(TAG, "onAttributionFailure" + s);

            }
        };

        AppsFlyerAdRevenue.Builder afRevenueBuilder = new AppsFlyerAdRevenue.Builder(application);

        // The ad-revenue module is set up inside a try, so a failure there cannot stop the
        // attribution SDK setup that follows.
        try {
            AppsFlyerAdRevenue.initialize(afRevenueBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The conversion listener is given to init before start, so attribution callbacks are
        // routed to it from the first session.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionDataListener, application);
        AppsFlyerLib.getInstance().start(application);
        // Umeng is set up with the phone device type; its events are sent only through
        // customEventUm.
        UMConfigure.init(application, UmengId, UmengChannel, UMConfigure.DEVICE_TYPE_PHONE, "");

        // Logs only whether the key was supplied, never the key itself.
        LogUtils.i(TAG, TextUtils.isEmpty(AF_DEV_KEY) ? "AF_DEV_KEY empty" : "AF_DEV_KEY set");

        // Stored as strings because getCommonParams and getCommonBundle read them back with
        // getString and an empty default; on a first launch, events logged before this line carry
        // empty version fields.
        SPUtils.getInstance().put("version_code", String.valueOf(PackageUtils.getVersionCode(application)));
        SPUtils.getInstance().put("version_name", PackageUtils.getVersionName(application));
        LogUtils.d(TAG, PackageUtils.getVersionName(application) + "");
        LogUtils.d(TAG, PackageUtils.getVersionCode(application) + "");
    }

    /**
     * 自定义事件埋点
     *
     * @param eventName   事件名称
     * @param eventValues 事件参数key-value
     */
    public static void myCustomEvent(String eventName, String eventValues) {
        // Unlike the other custom-event methods, this one has no empty-name check. It adds only
        // channel, platform and SDK version, not the previous event id, user id or version keys.
        // The JSON is parsed twice: an Object map for AppsFlyer and a String map for the Firebase
        // and Facebook helpers, which copy entries with putString.
        if (ApiManager.getContext() == null) return;

        Map<String, Object> maps = new HashMap<>();
        Map<String, String> umMaps = new HashMap<>();
        try {
            // Gson turns JSON numbers in an Object map into Double, so {"level":3} reaches
            // AppsFlyer as 3.0.
            maps = new Gson().fromJson(eventValues, new TypeToken<Map<String, Object>>() {
            }.getType());
            umMaps = new Gson().fromJson(eventValues, new TypeToken<Map<String, String>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            // On bad JSON the raw string is kept under DataError in whichever map each variable
            // holds: the parsed map if that parse succeeded, otherwise the empty map created
            // above.
            maps.put("DataError", eventValues);
            umMaps.put("DataError", eventValues);
        }
        // Gson returns null for empty input, which then sends only the keys below.
        if (maps == null) {
            maps = new HashMap<>();
        }
        if (umMaps == null) {
            umMaps = new HashMap<>();
        }

        // These puts run after parsing, so a caller key named channel or platform is replaced by
        // the stored values.
        maps.put("channel", SPUtils.getInstance().getString(Constants.CHANNEL));
        maps.put("platform", Constants.PLATFORM);// --- Unity 平台，Android为 Android,iOS 为 ios
        maps.put(Constants.pottingMobSDKVersion, "2.8.0");
        umMaps.put("channel", SPUtils.getInstance().getString(Constants.CHANNEL));
        umMaps.put("platform", Constants.PLATFORM);// --- Unity 平台，Android为 Android,iOS 为 ios
        umMaps.put(Constants.pottingMobSDKVersion, "2.8.0");

        // The event goes to AppsFlyer, Firebase and Facebook in that order. Its name is then saved
        // as the previous event id, which the next event's common parameters carry.
        AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), eventName, maps);
        fireBaseCustomEvent(eventName, umMaps);
        faceBookCustomEvent(eventName, umMaps);
        savePreviousEventId(eventName);
        LogUtils.i(TAG, "eventName:" + eventName + "  eventValues:" + eventValues);
    }


    /**
     * 自定义事件埋点
     *
     * @param eventName   事件名称
     * @param eventValues 事件参数key-value
     */
    public static void customEvent(String eventName, String eventValues) {
        if (ApiManager.getContext() == null) return;
        // An empty eventValues skips parsing, so the event goes out with the common parameters
        // only.
        if (TextUtils.isEmpty(eventName)) return;
        Map<String, String> umMaps = new HashMap<>();
        Map<String, Object> maps = new HashMap<>();

        if (!TextUtils.isEmpty(eventValues)) {
            try {
                umMaps = new Gson().fromJson(eventValues, new TypeToken<Map<String, String>>() {
                }.getType());
                maps = new Gson().fromJson(eventValues, new TypeToken<Map<String, Object>>() {
                }.getType());
            } catch (Exception e) {
                // A parse failure keeps the raw text under the key Dataerror; note the spelling
                // differs from the DataError key used by myCustomEvent.
                e.printStackTrace();
                maps.put("Dataerror", eventValues);
                if (umMaps == null) {
                    umMaps = new HashMap<>();
                }
                umMaps.put("Dataerror", eventValues);
            }
        }
        if (umMaps == null) {
            umMaps = new HashMap<>();
        }
        // Common parameters are merged last, so they win over caller keys with the same name.
        // Example: eventValues {"channel":"x"} is sent with the channel from SPUtils instead of x.
        umMaps.putAll(getCommonParams());
        if (maps == null) {
            maps = new HashMap<>();
        }
        maps.putAll(getCommonParams());
        // getCommonParams read the previous event id before savePreviousEventId runs below. So if
        // A is logged and then B, B carries A's name as its previous id.
        AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), eventName, maps);
        fireBaseCustomEvent(eventName, umMaps);
        faceBookCustomEvent(eventName, umMaps);

        savePreviousEventId(eventName);
        LogUtils.i(TAG, "eventName:" + eventName + "  eventValues:" + eventValues);
    }

    public static void faceBookLogEvent(String eventName, double valueToSum, String eventValues) {
        // Sends to Facebook only, with valueToSum as the event's numeric value. Unlike most entry
        // points it does not check ApiManager's context, and its shared keys come from
        // getCommonBundle, which has no clientuserid key.
        Map<String, String> maps = new HashMap<>();
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(eventValues)) {
            try {
                maps = new Gson().fromJson(eventValues, new TypeToken<Map<String, String>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
                maps.put("Dataerror", eventValues);
            }
        }
        for (Map.Entry<String, String> entry : maps.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        bundle.putAll(getCommonBundle());
        // The bundle is fully built before this check; without a logger the event is dropped with
        // an error log.
        if (appEventsLogger == null) {
            LogUtils.e(TAG, "appEventsLogger不能为空");
            return;
        }
        appEventsLogger.logEvent(eventName, valueToSum, bundle);
    }

    /**
     * 自定义事件埋点 到谷歌Firebase
     *
     * @param eventName   事件名称
     * @param eventValues 事件参数key-value
     */
    public static void customEventFirebase(String eventName, String eventValues) {
        // Firebase-only form of customEvent with the same parsing, Dataerror fallback and common
        // parameters; it still updates the previous event id.
        if (ApiManager.getContext() == null) return;
        if (TextUtils.isEmpty(eventName)) return;
        Map<String, String> umMaps = new HashMap<>();
        if (!TextUtils.isEmpty(eventValues)) {
            try {
                umMaps = new Gson().fromJson(eventValues, new TypeToken<Map<String, String>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
                if (umMaps == null) {
                    umMaps = new HashMap<>();
                }
                umMaps.put("Dataerror", eventValues);
            }
        }
        if (umMaps == null) {
            umMaps = new HashMap<>();
        }
        umMaps.putAll(getCommonParams());
        fireBaseCustomEvent(eventName, umMaps);
        savePreviousEventId(eventName);
        LogUtils.i(TAG, "eventName:" + eventName + "  eventValues:" + eventValues);
    }

    /**
     * 自定义事件埋点 到Facebook
     *
     * @param eventName   事件名称
     * @param eventValues 事件参数key-value
     */
    public static void customEventFacebook(String eventName, String eventValues) {
        // Facebook-only counterpart of customEventFirebase with the same parsing and merging
        // rules.
        if (ApiManager.getContext() == null) return;
        if (TextUtils.isEmpty(eventName)) return;
        Map<String, String> umMaps = new HashMap<>();
        if (!TextUtils.isEmpty(eventValues)) {
            try {
                umMaps = new Gson().fromJson(eventValues, new TypeToken<Map<String, String>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
                if (umMaps == null) {
                    umMaps = new HashMap<>();
                }
                umMaps.put("Dataerror", eventValues);
            }
        }
        if (umMaps == null) {
            umMaps = new HashMap<>();
        }
        umMaps.putAll(getCommonParams());
        faceBookCustomEvent(eventName, umMaps);
        savePreviousEventId(eventName);
        LogUtils.i(TAG, "eventName:" + eventName + "  eventValues:" + eventValues);
    }


    /**
     * 自定义 af 事件埋点
     *
     * @param eventName   事件名称
     * @param eventValues 事件参数key-value
     */
    public static void customEventAf(String eventName, String eventValues) {
        // AppsFlyer-only form using an Object map, so JSON numbers reach AppsFlyer as Double
        // values rather than strings.
        if (ApiManager.getContext() == null) return;
        if (TextUtils.isEmpty(eventName)) return;
        Map<String, Object> maps = new HashMap<>();
        if (!TextUtils.isEmpty(eventValues)) {
            try {
                maps = new Gson().fromJson(eventValues, new TypeToken<Map<String, Object>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
                maps.put("Dataerror", eventValues);
            }
        }
        if (maps == null) {
            maps = new HashMap<>();
        }
        maps.putAll(getCommonParams());
        AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), eventName, maps);
        savePreviousEventId(eventName);
        LogUtils.i(TAG, "eventName:" + eventName + "  eventValues:" + eventValues);
    }

    /**
     * 自定义 yun -事件埋点
     *
     * @param eventName   事件名称
     * @param eventValues 事件参数key-value
     */
    public static void customEventUm(String eventName, String eventValues) {
        // Umeng-only form; it is the one path in this class that calls MobclickAgent, and it
        // passes ApiManager's context directly rather than its application context.
        if (ApiManager.getContext() == null) return;
        if (TextUtils.isEmpty(eventName)) return;
        Map<String, String> umMaps = new HashMap<>();
        if (!TextUtils.isEmpty(eventValues)) {
            try {
                umMaps = new Gson().fromJson(eventValues, new TypeToken<Map<String, String>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
                if (umMaps == null) {
                    umMaps = new HashMap<>();
                }
                umMaps.put("Dataerror", eventValues);
            }
        }
        if (umMaps == null) {
            umMaps = new HashMap<>();
        }
        umMaps.putAll(getCommonParams());
        MobclickAgent.onEvent(ApiManager.getContext(), eventName, umMaps);
        savePreviousEventId(eventName);
        LogUtils.i(TAG, "eventName:" + eventName + "  eventValues:" + eventValues);
    }

    /**
     * 关卡开始事件
     *
     * @param level 关卡名称
     */
    public static void startLevel(String level) {
        // Logs the level start to AppsFlyer, then to Firebase as LEVEL_START, then to Facebook.
        // The previous id is saved right after the AppsFlyer call. As a result, the Firebase and
        // Facebook bundles built later carry um_plus_game_startlevel itself as the previous id,
        // while the AppsFlyer map carries the event before it.
        if (ApiManager.getContext() == null) return;
        Map<String, String> umMaps = new HashMap<>();
        umMaps.put("game_level", level);
        umMaps.putAll(getCommonParams());

        Map<String, Object> maps = new HashMap<>();
        maps.put("game_level", level);
        maps.putAll(getCommonParams());
        // The try covers only the AppsFlyer call and the id save; Firebase and Facebook logging
        // below still runs if they throw.
        try {
            AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), "um_plus_game_startlevel", maps);
            savePreviousEventId("um_plus_game_startlevel");
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.i(TAG, "startLevel:" + level);
        setFireBaseLevelStart(level);
        logUm_plus_game_startlevelEvent(level);
    }

    /**
     * 关卡结束事件，通过
     *
     * @param level 关卡名称
     */
    public static void finishLevel(String level) {
        // Same three-way flow as startLevel, except Facebook is logged before Firebase. Firebase
        // LEVEL_END gets success 1 here, while failLevel sends 0.
        if (ApiManager.getContext() == null) return;
        Map<String, Object> maps = new HashMap<>();
        maps.put("game_level", level);
        maps.putAll(getCommonParams());
        try {
            AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), "um_plus_game_finishlevel", maps);
            savePreviousEventId("um_plus_game_finishlevel");
            LogUtils.i(TAG, "finishLevel:" + level);
        } catch (Exception e) {
            e.printStackTrace();
        }
        logUm_plus_game_finishlevelEvent(level);
        setFireBaseLevelEnd(level, 1);
    }

    /**
     * 关卡结束事件，失败
     *
     * @param level 关卡名称
     */
    public static void failLevel(String level) {
        // Mirrors finishLevel, with the event um_plus_game_faillevel and success 0 on LEVEL_END.
        if (ApiManager.getContext() == null) return;

        Map<String, Object> maps = new HashMap<>();
        maps.put("game_level", level);
        maps.putAll(getCommonParams());

        try {
            AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), "um_plus_game_faillevel", maps);
            savePreviousEventId("um_plus_game_faillevel");
            LogUtils.i(TAG, "failLevel:" + level);
        } catch (Exception e) {
            e.printStackTrace();
        }
        logUm_plus_game_faillevelEvent(level);
        setFireBaseLevelEnd(level, 0);
    }

    /**
     * 购买道具
     *
     * @param item   道具名称
     * @param number 道具数量
     * @param price  道具单价
     */
    public static void buy(String item, int number, double price) {
        if (ApiManager.getContext() == null) return;

        // AppsFlyer gets the counts as strings (number 3 and price 1.5 become "3" and "1.5"),
        // while the Facebook and Firebase helpers receive them as int and double.
        Map<String, Object> maps = new HashMap<>();
        maps.put("game_item", item);
        maps.put("game_amount", String.valueOf(number));
        maps.put("game_price", String.valueOf(price));
        maps.putAll(getCommonParams());

        try {
            AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), "um_plus_game_pay", maps);
            savePreviousEventId("um_plus_game_pay");
            LogUtils.i(TAG, "buy" + maps.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Facebook gets um_plus_game_pay with item fields, and Firebase records the purchase as
        // spending virtual currency.
        logUm_plus_game_payEvent(item, number, price);
        fireBaseBuy(item, number, price);//谷歌 spendcoin，消耗了某种类型的货币

    }

    /**
     * 购买虚拟道具，注意：同一笔订单，不要统计多次
     *
     * @param money       现金
     * @param coin        游戏币
     * @param paySourceId 充值渠道,统计每种渠道的充值量。
     */
    public static void pay(double money, double coin, int paySourceId) {
        // Sends the top-up to AppsFlyer and Facebook only, with no Firebase event. Each call logs
        // a new event, so calling it twice for one order counts it twice.
        if (ApiManager.getContext() == null) return;
        Map<String, Object> maps = new HashMap<>();
        maps.put("game_cash", String.valueOf(money));// 现金金额
        maps.put("game_source", String.valueOf(paySourceId));// 渠道
        maps.put("game_coin", String.valueOf(coin));// 游戏币
        maps.putAll(getCommonParams());
        try {
            AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), "um_plus_game_pay", maps);
            savePreviousEventId("um_plus_game_pay");
            LogUtils.i(TAG, "pay" + maps.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        logUm_plus_game_payEvent(money, paySourceId, coin);
    }

    /**
     * 付费接口
     *
     * @param money           现金
     * @param item            道具
     * @param number          道具数量
     * @param price           游戏币
     * @param paySourceId 充值渠道
     */
    public static void pay(double money, String item, int number, double price, int paySourceId) {
        // This overload logs to AppsFlyer only, and the price argument goes under game_coin.
        if (ApiManager.getContext() == null) return;
        Map<String, Object> maps = new HashMap<>();
        maps.put("game_cash", String.valueOf(money));// 现金金额
        maps.put("game_source", String.valueOf(paySourceId));// 渠道
        maps.put("game_item", item);
        maps.put("game_amount", String.valueOf(number));
        maps.put("game_coin", String.valueOf(price));// 游戏币
        maps.putAll(getCommonParams());
        try {
            AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), "um_plus_game_pay", maps);
            savePreviousEventId("um_plus_game_pay");
            LogUtils.i(TAG, "pay" + maps.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param price     额度（微单位）
     * @param ProductId 商品ID
     * @param currency  币种
     */
    public static void buyProduct(long price, String ProductId, final String currency) {
        // price is in micro units; it is scaled to 70 percent and divided by one million before
        // logging. Example: 1000000 becomes 700000.0 and then 0.7. Building the BigDecimal from
        // the double's string form keeps the division exact, and toPlainString avoids exponent
        // notation.
        if (ApiManager.getContext() == null) return;
        BigDecimal finalAmount = new BigDecimal(String.valueOf(price * 0.7)).divide(new BigDecimal("1000000"));//Send price
        String p = finalAmount.toPlainString();

        Map<String, Object> maps = new HashMap<>();
        maps.put("af_revenue", p);// 额度
        maps.put("af_currency", currency);// 币种
        maps.put("af_content_type", ProductId);
        maps.putAll(getCommonParams());
        try {
            AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), "af_purchase", maps);
            // The stored previous id is buyProduct, not the logged name af_purchase, so the next
            // event reports buyProduct as its predecessor.
            savePreviousEventId("buyProduct");
            LogUtils.i(TAG, "pay" + maps.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.i(TAG, "eventName:af_purchase  eventValues:" + maps);
        // Facebook and Firebase receive the same scaled amount as a double.
        logUm_plus_game_payEvent(finalAmount.doubleValue(), currency);
        fireBasePay(finalAmount.doubleValue(), currency);
    }


    /**
     * @param realPrice  原始额度
     * @param ProductId  商品ID
     */
    public static void buyProduct(double realPrice, String ProductId) {
        // Here realPrice is already in currency units and is always sent as USD; for example, 10
        // gives about 7. The double itself, not a string, goes under af_revenue, and a server
        // report follows the analytics calls.
        if (ApiManager.getContext() == null) return;
        double price = realPrice * 0.7;//Send price

        Map<String, Object> maps = new HashMap<>();
        maps.put("af_revenue", price);// 额度
        maps.put("af_currency", "USD");// 币种
        maps.put("af_content_type", ProductId);
        maps.putAll(getCommonParams());
        try {
            AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), "af_purchase", maps);
            savePreviousEventId("buyProduct");
            LogUtils.i(TAG, "pay" + maps.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.i(TAG, "eventName:af_purchase  eventValues:" + maps);
        logUm_plus_game_payEvent(price, "USD");
        fireBasePay(price, "USD");
        JSONObject money = new JSONObject();
        money.put("money", price);
        money.put("currency", "USD");

        // This report carries the scaled price, while validateAndTrackInAppPurchase reports the
        // full price.
        ApiManager.dataReport("payed", ProductId, "内购", money);
    }

    /**
     * 校验Google订单
     *
     * @param publicKey
     * @param signature
     * @param purchaseData
     * @param price        额度
     * @param currency     币种
     */
    public static void validateAndTrackInAppPurchase(String publicKey, String signature, final String purchaseData, final long price, final String currency, String skuType, String actId) {
        // purchaseData is the store's purchase JSON, parsed into PurchaseBean; a null result ends
        // the call before anything is stored or sent. skuType inapp maps to 0, subs maps to 1 and
        // anything else to -1.
        Log.e(TAG, "validateAndTrackInAppPurchasecurrency=" + currency);
        final PurchaseBean bean = JSONObject.parseObject(purchaseData, PurchaseBean.class);
        if (bean == null) return;
        int type = -1;
        if (TextUtils.equals("inapp", skuType)) {
            type = 0;
        }
        if (TextUtils.equals("subs", skuType)) {
            type = 1;
        }

        PurchaseObj purchaseObj = new PurchaseObj();
        purchaseObj.setPublicKey(publicKey);
        purchaseObj.setSignature(signature);
        purchaseObj.setPurchaseData(purchaseData);
        purchaseObj.setPrice(price);
        purchaseObj.setCurrency(currency);
        purchaseObj.setPurchaseBean(bean);
        purchaseObj.setType(type);
        purchaseObj.setActId(actId);
        // The full request is saved under PurchaseObj before the network call and cleared only in
        // the success callback, so a failed or interrupted validation leaves it in SPUtils.
        SPUtils.getInstance().put("PurchaseObj", JSONObject.toJSON(purchaseObj).toString());
        ApiManager.googleValidate(bean.getPurchaseToken(), bean.getOrderId(), bean.getProductId(), type, actId, new NetCallBack() {
            @Override
            public void success(String decryptData) {
                SPUtils.getInstance().put("PurchaseObj", "");
                String mCurrency = currency;
                if (TextUtils.isEmpty(currency)) {
                    mCurrency = "USD";
                }
                JSONObject json = JSON.parseObject(decryptData);
                Integer uploadstate = json.getInteger("uploadstate");
                JSONObject js = JSON.parseObject(purchaseData);
                js.put("orderstate", json.getInteger("orderstate"));
                UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "Validate", js.toJSONString());
                if (uploadstate == 0) {
                    buyProduct(price, bean.getProductId(), mCurrency);
                }
            }

            @Override
            public void failed(String s) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("skuid", bean.getProductId());
                jsonObject.put("orderid", bean.getOrderId());
                jsonObject.put("userid", ApiManager.mUserId);
                customEvent("youloftpayuploadfail", jsonObject.toJSONString());
            }
        });
        // This report runs right after the request starts, without waiting for the callback, and
        // uses the full micro price divided by one million; for example, 1990000 becomes 1.99.
        JSONObject money = new JSONObject();
        BigDecimal finalAmount = new BigDecimal(String.valueOf(price)).divide(new BigDecimal("1000000"));//Send price
        money.put("money", finalAmount);
        money.put("currency", currency);

        ApiManager.dataReport("payed", bean.getProductId(), "内购", money);
    }

    /**
     * 校验Google订单
     *
     * @param context
     * @param publicKey
     * @param signature
     * @param purchaseData
     * @param price                 额度
     * @param currency              币种
     * @param additionalParameters
     */
    public static void validateAndTrackInAppPurchase(Context context, String publicKey, String signature, String purchaseData, String price, final String currency, HashMap<String, String> additionalParameters) {
        // AppsFlyer validates and logs the purchase itself; the listener registered next only
        // writes log lines for success or failure.
        AppsFlyerLib.getInstance().validateAndLogInAppPurchase(context, publicKey, signature, purchaseData, price, currency, additionalParameters);
        AppsFlyerLib.getInstance().registerValidatorListener(context, new AppsFlyerInAppPurchaseValidatorListener() {
            @Override
            public void onValidateInApp() {
                LogUtils.d(TAG, "Purchase validated successfully");

            }

            @Override
            public void onValidateInAppFailure(String error) {
                LogUtils.d(TAG, "onValidateInAppFailure called: " + error);

            }
        });
    }


    /**
     * 使用道具、购买道具中，玩家使用了某种道具，或者作为道具购买了某个物品，都需要进行“使用道具”或者“购买道具”的行为进行统计
     *
     * @param item   道具类型
     * @param number 道具数目
     * @param price  道具单价
     */
    public static void use(String item, int number, double price) {
        if (ApiManager.getContext() == null) return;

        // Same pattern as buy but logs um_plus_game_use; on the Firebase side it uses the custom
        // event name Constants.Event.SPEND_VIRTUAL_PROPS.
        Map<String, Object> maps = new HashMap<>();
        maps.put("game_item", item);// 道具类型
        maps.put("game_amount", String.valueOf(number));//道具数目
        maps.put("game_price", String.valueOf(price));//道具单价
        maps.putAll(getCommonParams());
        try {
            AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), "um_plus_game_use", maps);
            savePreviousEventId("um_plus_game_use");
            LogUtils.i(TAG, "use" + maps.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        logUm_plus_game_useEvent(item, number, price);
        fireBaseUse(item, number, price);
    }


    /**
     * 游戏奖励，玩家获取的游戏币数量。
     *
     * @param coin    获取的游戏币数量
     * @param trigger 奖励的触发点
     */
    public static void bonus(double coin, int trigger) {
        if (ApiManager.getContext() == null) return;

        // trigger goes to AppsFlyer as a string, to Facebook as an int, and to Firebase as an int
        // under the VIRTUAL_CURRENCY_NAME key.
        Map<String, Object> maps = new HashMap<>();
        maps.put("game_source", String.valueOf(trigger));// 奖励的触发点
        maps.put("game_coin", String.valueOf(coin));//获取的游戏币数量
        maps.putAll(getCommonParams());

        try {
            AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), "um_plus_game_bonus", maps);
            savePreviousEventId("um_plus_game_bonus");
            LogUtils.i(TAG, "bonus" + maps.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        logUm_plus_game_bonusEvent(coin, trigger);
        setFireBaseEarnVirtualMoney(coin, trigger);
    }

    /**
     * 游戏奖励，玩家获取道具类型。
     *
     * @param item   获取的道具类型
     * @param num    获取道具的数量
     * @param price  获取道具的单价
     * @param trigger 奖励的触发点
     */
    public static void bonus(String item, int num, double price, int trigger) {
        if (ApiManager.getContext() == null) return;
        // Item reward: AppsFlyer gets all four fields as strings, while Facebook and Firebase get
        // typed values, with Firebase using EARN_VIRTUAL_CURRENCY.
        Map<String, Object> maps = new HashMap<>();
        maps.put("game_item", item);
        maps.put("game_amount", String.valueOf(num));
        maps.put("game_price", String.valueOf(price));
        maps.put("game_source", String.valueOf(trigger));
        maps.putAll(getCommonParams());

        try {
            AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), "um_plus_game_bonus", maps);
            savePreviousEventId("um_plus_game_bonus");
            LogUtils.i(TAG, "bonus" + maps.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        logUm_plus_game_bonusEvent(item, num, price, trigger);
        setFireBaseEarnVirtualProduct(item, num, price, trigger);
    }


    /**
     * 更新玩家等级，谷歌使用，可忽略
     *
     * @param playerLevel 等级
     */
    private static void setFireBasePlayerLevel(int playerLevel) {
        Bundle bundle = new Bundle();
        bundle.putString("level", String.valueOf(playerLevel)); //用户等级
        bundle.putAll(getCommonBundle());

        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle);
    }

    /**
     * 登录,谷歌Firebase
     */
    private static void onFireBasePlayerSignIn(String loginSource, String userId) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD, loginSource);
        bundle.putString("userId", userId);
        bundle.putAll(getCommonBundle());

        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
    }

    /**
     * 关卡开始 ，注意，在程序中间同一个时刻只能有一个startLevel在开启。
     *
     * @param level
     */
    private static void setFireBaseLevelStart(String level) {
        // Like the other Firebase helpers, this adds the common keys first and drops the bundle
        // with an error log if Firebase was never set up.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.LEVEL_NAME, level);
        bundle.putAll(getCommonBundle());

        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    /**
     * 关卡结束，注意，在程序中间同一个时刻只能有一个finishLevel在开启。
     *
     * @param level      关卡编号
     * @param success    是否通过，1为通过，0为失败
     */
    private static void setFireBaseLevelEnd(String level, int success) {
        // success is an int flag: 1 from finishLevel and 0 from failLevel.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.LEVEL_NAME, level);
        bundle.putInt(FirebaseAnalytics.Param.SUCCESS, success);
        bundle.putAll(getCommonBundle());

        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_END, bundle);
    }

    //    Virtual_currency_name
    private static void setFireBaseEarnVirtualMoney(double coin, int trigger) {
        // The reward trigger is stored as an int under the currency-name key, and the coin amount
        // under VALUE.
        Bundle bundle = new Bundle();
        bundle.putInt(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, trigger);  //触发点
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, coin); //奖励的游戏币数量
        bundle.putAll(getCommonBundle());

        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.EARN_VIRTUAL_CURRENCY, bundle);
    }

    /**
     * 奖励道具
     *
     * @param item   道具
     * @param num    数量
     * @param price  价格
     * @param trigger
     */
    private static void setFireBaseEarnVirtualProduct(String item, int num, double price, int trigger) {
        // Same Firebase event as setFireBaseEarnVirtualMoney, with item, quantity and price added.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item); //道具
        bundle.putInt(FirebaseAnalytics.Param.QUANTITY, num);//数量
        bundle.putDouble(FirebaseAnalytics.Param.PRICE, price);
        bundle.putInt(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, trigger);
        bundle.putAll(getCommonBundle());

        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.EARN_VIRTUAL_CURRENCY, bundle);
    }


    /**
     * 购买道具
     *
     * @param item   道具
     * @param number 数量
     * @param price  价格
     */
    private static void fireBaseBuy(String item, int number, double price) {
        // Logs an item purchase from buy as SPEND_VIRTUAL_CURRENCY, with quantity as int and price
        // as double.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item);
        bundle.putInt(FirebaseAnalytics.Param.QUANTITY, number);
        bundle.putDouble(FirebaseAnalytics.Param.PRICE, price);
        bundle.putAll(getCommonBundle());
        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, bundle);
    }

    /**
     * 支付
     *
     * @param price    金额
     * @param currency 币种
     */
    private static void fireBasePay(double price, String currency) {
        // The amount goes under VALUE and the currency code under CURRENCY.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.COUPON, "");  //优惠券
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency); //货币
        try {
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, price);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        bundle.putAll(getCommonBundle());
        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);

    }

    /**
     * 购买商品
     *
     * @param productId
     * @param currency
     * @param type
     * @param price
     */
    private static void fireBaseBuy(String productId, String currency, String type, String price) {
        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("af_revenue", price); // 额度
        bundle.putString("af_currency", currency);
        bundle.putString("af_content_type", type);
        bundle.putString("af_content_id", productId);
        bundle.putAll(getCommonBundle());

        mFirebaseAnalytics.logEvent("af_purchase", bundle);
    }

    /**
     * 使用道具
     *
     * @param item   道具
     * @param number 数量
     * @param price  价格
     */
    private static void fireBaseUse(String item, int number, double price) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item);
        bundle.putInt(FirebaseAnalytics.Param.QUANTITY, number);
        bundle.putDouble(FirebaseAnalytics.Param.PRICE, price);
        bundle.putAll(getCommonBundle());
        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }
        mFirebaseAnalytics.logEvent(Constants.Event.SPEND_VIRTUAL_PROPS, bundle);
    }

    /**
     * 自定义事件埋点
     *
     * @param eventName 事件名称
     * @param maps      事件参数key-value
     */
    private static void fireBaseCustomEvent(String eventName, Map<String, String> maps) {
        // Copies each map entry into the bundle as a string and adds the common keys; the caller's
        // map is not changed.
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : maps.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        bundle.putAll(getCommonBundle());
        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * 自定义事件埋点，并累计广告收益
     *
     * @param eventName 事件名称
     * @param bundle    事件参数key-value
     */
    public static void fireBaseCustomEvent(String eventName, Bundle bundle) {

        // Logs the caller's ad event, then keeps a running total of its VALUE across calls in
        // SPUtils.
        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }

        mFirebaseAnalytics.logEvent(eventName, bundle);

        // A bundle without VALUE reads as 0.0, so the total stays the same. Example: a stored 0.5
        // plus a VALUE of 0.25 gives 0.75, which is logged as Total_Ads_Revenue and stored.
        double value = bundle.getDouble(FirebaseAnalytics.Param.VALUE);
        float savedTotal = SPUtils.getInstance().getFloat("Total_Ads_Revenue");


        Total_Ads_Revenue = value + savedTotal;
        // This overwrites VALUE in the caller's bundle, so after the call it holds the running
        // total rather than the single event's value.
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, Total_Ads_Revenue);
        mFirebaseAnalytics.logEvent("Total_Ads_Revenue", bundle);

        // Once the total passes Constants.adrevenue, the threshold event is logged with the same
        // bundle and the total restarts from 0, so each threshold event marks one crossing.
        if (Total_Ads_Revenue > Constants.adrevenue) {
            mFirebaseAnalytics.logEvent("Total_Ads_Revenue_001", bundle);
            Total_Ads_Revenue = 0;
        }
        // The total is saved as a float, so only float precision carries over between calls.
        SPUtils.getInstance().put("Total_Ads_Revenue", (float) Total_Ads_Revenue);
    }

    private static void logUm_plus_game_startlevelEvent(String levelId) {
        // The Facebook level and reward helpers return silently when the logger is null, unlike
        // faceBookCustomEvent, which logs an error.
        if (appEventsLogger == null) {
            return;
        }

        Bundle params = new Bundle();
        params.putString("game_level", levelId);
        params.putAll(getCommonBundle());
        appEventsLogger.logEvent("um_plus_game_startlevel", params);
    }

    private static void logUm_plus_game_finishlevelEvent(String levelId) {
        if (appEventsLogger == null) {
            return;
        }

        Bundle params = new Bundle();
        params.putString("game_level", levelId);
        params.putAll(getCommonBundle());
        appEventsLogger.logEvent("um_plus_game_finishlevel", params);
    }

    private static void logUm_plus_game_faillevelEvent(String levelId) {
        if (appEventsLogger == null) {
            return;
        }

        Bundle params = new Bundle();
        params.putString("game_level", levelId);
        params.putAll(getCommonBundle());
        appEventsLogger.logEvent("um_plus_game_faillevel", params);
    }

    /**
     * Typed Facebook payload for buy: amount as int and price as double, where AppsFlyer got
     * strings for the same event.
     */
    private static void logUm_plus_game_payEvent(String item, int number, double price) {
        if (appEventsLogger == null) {
            return;
        }

        Bundle params = new Bundle();
        params.putString("game_item", item);
        params.putInt("game_amount", number);
        params.putDouble("game_price", price);
        params.putAll(getCommonBundle());
        appEventsLogger.logEvent("um_plus_game_pay", params);
    }

    /**
     * Top-up form of um_plus_game_pay with cash, source and coin fields, used by pay.
     */
    private static void logUm_plus_game_payEvent(double money, int paySourceId, double coin) {
        if (appEventsLogger == null) {
            return;
        }

        Bundle params = new Bundle();
        params.putDouble("game_cash", money);
        params.putInt("game_source", paySourceId);
        params.putDouble("game_coin", coin);
        params.putAll(getCommonBundle());
        appEventsLogger.logEvent("um_plus_game_pay", params);
    }


    private static void logUm_plus_game_payEvent(double price, String currencyType) {
        if (appEventsLogger == null) {
            return;
        }
        try {
            // new BigDecimal(double) keeps the exact binary value of price. Currency.getInstance
            // throws for a null currency or one that is not a valid ISO 4217 code; that exception
            // is caught, and the purchase is then not logged.
            BigDecimal bd = new BigDecimal(price);
            Bundle bundle = new Bundle();
            bundle.putAll(getCommonBundle());
            appEventsLogger.logPurchase(bd, Currency.getInstance(currencyType), bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void logUm_plus_game_buyEvent(String productId, String currencyType, String afContentType, String price) {
        if (appEventsLogger == null) {
            return;
        }

        Bundle params = new Bundle();
        params.putString("af_revenue", price);
        params.putString("af_currency", currencyType);
        params.putString("af_content_type", afContentType);
        params.putString("af_content_id", productId);
        params.putAll(getCommonBundle());
        appEventsLogger.logEvent("af_purchase", params);
    }

    /**
     * Public, unlike the other Facebook helpers, and called from use.
     */
    public static void logUm_plus_game_useEvent(String item, int amount, double price) {
        if (appEventsLogger == null) {
            return;
        }

        Bundle params = new Bundle();
        params.putString("game_item", item);
        params.putInt("game_amount", amount);
        params.putDouble("game_price", price);
        params.putAll(getCommonBundle());
        appEventsLogger.logEvent("um_plus_game_use", params);
    }

    /**
     * Coin reward for Facebook, with the trigger sent as an int source.
     */
    private static void logUm_plus_game_bonusEvent(double coin, int source) {
        if (appEventsLogger == null) {
            return;
        }

        Bundle params = new Bundle();
        params.putDouble("game_coin", coin);
        params.putInt("game_source", source);
        params.putAll(getCommonBundle());
        appEventsLogger.logEvent("um_plus_game_bonus", params);
    }

    private static void logUm_plus_game_bonusEvent(String item, int number, double price, int source) {
        if (appEventsLogger == null) {
            return;
        }

        Bundle params = new Bundle();
        params.putString("game_item", item);
        params.putInt("game_amount", number);
        params.putDouble("game_price", price);
        params.putInt("game_source", source);
        params.putAll(getCommonBundle());
        appEventsLogger.logEvent("um_plus_game_bonus", params);
    }

    private static void faceBookCustomEvent(String eventName, Map<String, String> maps) {
        // Shared by the custom-event methods; every bundle value is a string.
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : maps.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        bundle.putAll(getCommonBundle());
        if (appEventsLogger == null) {
            LogUtils.e(TAG, "appEventsLogger不能为空");
            return;
        }
        appEventsLogger.logEvent(eventName, bundle);
    }


    //暂存前一个事件Id
    private static void savePreviousEventId(String eventId) {
        // Keeps a single stored id that each call overwrites; getCommonParams and getCommonBundle
        // read it to tag the next event.
        SPUtils.getInstance().put(Constants.previous_eventid, eventId);
    }

    //读取前一个事件Id
    private static String getPreviousEventId() {
        return SPUtils.getInstance().getString(Constants.previous_eventid);
    }

    //事件公共参数
    private static Map<String, String> getCommonParams() {
        // Builds a fresh map on each call, so callers can merge into it without touching shared
        // state. The channel and version fields come from SPUtils, as written by the conversion
        // listener and initStatistics.
        Map<String, String> params = new HashMap<>();
        params.put(Constants.previous_eventid, getPreviousEventId());
        params.put("channel", SPUtils.getInstance().getString(Constants.CHANNEL));
        params.put("platform", Constants.PLATFORM);
        params.put(Constants.pottingMobSDKVersion, "2.8.0");

        String userId = ApiManager.mUserId;
        // Without a user id from ApiManager, the AppsFlyer UID of this install is sent as
        // clientuserid.
        if (TextUtils.isEmpty(userId)) {
            userId = AppsFlyerLib.getInstance().getAppsFlyerUID(ApiManager.getContext());
        }
        params.put("clientuserid", userId);
        params.put("versionName", SPUtils.getInstance().getString("version_name", ""));
        params.put("versionCode", SPUtils.getInstance().getString("version_code", ""));
        LogUtils.d("PreviousEventID", getPreviousEventId());
        return params;
    }

    private static Bundle getCommonBundle() {
        // Bundle form of getCommonParams without clientuserid, used by the Firebase and Facebook
        // helpers.
        Bundle params = new Bundle();
        params.putString(Constants.previous_eventid, getPreviousEventId());
        params.putString("channel", SPUtils.getInstance().getString(Constants.CHANNEL));
        params.putString("platform", Constants.PLATFORM);
        params.putString(Constants.pottingMobSDKVersion, "2.8.0");
        params.putString("versionName", SPUtils.getInstance().getString("version_name", ""));
        params.putString("versionCode", SPUtils.getInstance().getString("version_code", ""));
        return params;
    }
}
