/*
 * Manages MoPub banner, interstitial and rewarded-video ads for a Unity game, passing most ad
 * events to Unity through UnityPlayerBridge, to StatisticsManager, and to an optional Java
 * listener. initUnityAdSdk parses a JSON list of ad unit ids and initializes MoPub with the first
 * id it finds. When MoPub reports it is ready, the code registers the rewarded listener, runs
 * autoLoad, and fetches new ids and timings from Firebase Remote Config. All state is static and
 * shared: the three id lists, one round-robin index per format, the banner view, the current
 * interstitial, and a Handler/Runnable pair that polls rewarded videos every repeatTime ms. The
 * load and show methods need mActivity to be set and MoPub to be initialized, and most of them
 * post their work to the main looper.
 */
package com.solnevik.advert;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.MoPubView;
import com.umeng.analytics.MobclickAgent;
import com.solnevik.advert.bean.FireBaseConfigAdsBean;
import com.solnevik.advert.callback.BannerAdListener;
import com.solnevik.advert.callback.InterstitialAdListener;
import com.solnevik.advert.callback.RewardedAdListener;
import com.solnevik.core.Constants;
import com.solnevik.core.UnityPlayerBridge;
import com.solnevik.core.utils.LogUtils;
import com.solnevik.core.utils.SPUtils;
import com.solnevik.statistics.R;
import com.solnevik.statistics.StatisticsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Although it is built as a singleton, almost every member is static; getInstance is needed only
 * to reach the instance methods autoLoad, initFireBase and setBannerAdListener.
 */
public class SolneVikAdManager {

    private static final String TAG = "SolneVikAdManager";
    /**
     * Created lazily by getInstance and never reset.
     */
    private static SolneVikAdManager instance = null;
    //activity
    public static Activity mActivity;
    /**
     * Stays null until initUnityAdSdk or Remote Config supplies a non-empty list, so every reader
     * checks it for null and for emptiness.
     */
    private static List<String> bannerAdUnits;
    //banner的广告View容器
    private static MoPubView moPubView;
    //广告优先显示显示的下标
    private static int bannerIndex = 0;
    /**
     * Optional; each banner callback checks it for null before forwarding, so it can be set or
     * cleared at any time.
     */
    private static BannerAdListener mBannerAdListener;
    /**
     * Same lifecycle as bannerAdUnits: null until a non-empty id list arrives.
     */
    private static List<String> interstitialAdUnits;
    /**
     * Only one interstitial exists at a time; loadInterstitialAd destroys the old object before it
     * builds the next one.
     */
    private static MoPubInterstitial mMoPubInterstitial;
    private static InterstitialAdListener mInterstitialAdListener;
    /**
     * Same lifecycle as the other id lists; the poll, hasRewardedVideo and both rewarded load/show
     * paths all read it.
     */
    private static List<String> rewardedVideoAdUnits;
    /**
     * Read by the global rewarded listener registered in sdkInit when each event fires, so a
     * listener set after init still receives later events.
     */
    private static RewardedAdListener mRewardedAdListener;
    //广告优先显示下标
    private static int interstitialIndex = 0;
    /**
     * Shared by loadRewardedVideoAd and showRewardedVideoAd. Each advances it modulo the list
     * size, and Remote Config resets it to 0 when it replaces the list.
     */
    private static int videoIndex = 0;

    //定时刷新视频广告
    private static Handler mHandler;
    /**
     * The self-reposting poll task. It is non-null together with mHandler only while the poll is
     * active, and stopRewardedVideoPoll clears both.
     */
    private static Runnable runnable;
    /**
     * Once this many ms have passed since localTime, autoLoadRewardedVideoAd reloads every unit,
     * including units that already have a cached video. Remote Config can override it, and a
     * non-positive value falls back to the same 1200000.
     */
    private static long maxValidateTime = 1200000L;//20分钟时间
    /**
     * Starts at class-load time and moves forward each time autoLoadRewardedVideoAd issues a load.
     * It is the reference point for the maxValidateTime check.
     */
    private static long localTime = System.currentTimeMillis();
    /**
     * Delay in ms before loadRewardedVideoAd checks whether its unit has cached; the check only
     * writes a log line.
     */
    private static long overTime = 30000;

    //单例模式获取唯一对象
    public static SolneVikAdManager getInstance() {
        // Locking on the class means concurrent first calls still create only one instance.
        synchronized (SolneVikAdManager.class) {
            if (null == instance)
                instance = new SolneVikAdManager();
        }
        return instance;
    }

    /**
     * Returns a fresh Handler on each call, but all of them share the main looper, so work posted
     * from any thread runs on the UI thread in the order it was posted.
     */
    private static Handler getMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * Entry point, usually called from Unity. jsonAds follows FireBaseConfigAdsBean, which holds
     * banner, interstitial and video id lists. The activity is stored at once; parsing and SDK
     * setup run later on its main looper.
     */
    public static void initUnityAdSdk(Activity context, String jsonAds) {
        if (context == null) {
            LogUtils.e(TAG, "activity 不能为空");
            return;
        }
        mActivity = context;
        // Posting to the activity's main looper puts Firebase setup, parsing and MoPub
        // initialization on the UI thread whatever thread the caller uses.
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Firebase is set up before MoPub so that the getApps checks in sdkInit and
                // autoLoad can find the app.
                FirebaseApp.initializeApp(context);
                //创建一个json解析类
                try {
                    // Gson throws on malformed JSON and returns null on null input; the getter
                    // call on a null bean throws as well. Both cases land in the catch below and
                    // leave the lists as they were.
                    FireBaseConfigAdsBean baseConfigAdsBean = new Gson().fromJson(jsonAds, FireBaseConfigAdsBean.class);
                    // Only a non-empty list replaces the field. An absent or empty list keeps the
                    // previous value, which is null on the first call.
                    if (baseConfigAdsBean.getBannerIds() != null && !baseConfigAdsBean.getBannerIds().isEmpty()) {
                        //banner
                        bannerAdUnits = new ArrayList<>();
                        // The ids are copied into a new list owned by this class, so Remote Config
                        // can later clear and refill it in place.
                        bannerAdUnits.addAll(baseConfigAdsBean.getBannerIds());
                    }
                    if (baseConfigAdsBean.getInterstIds() != null && !baseConfigAdsBean.getInterstIds().isEmpty()) {
                        //interstitial
                        interstitialAdUnits = new ArrayList<>();
                        interstitialAdUnits.addAll(baseConfigAdsBean.getInterstIds());
                    }

                    if (baseConfigAdsBean.getVideoIds() != null && !baseConfigAdsBean.getVideoIds().isEmpty()) {
                        //reward video
                        rewardedVideoAdUnits = new ArrayList<>();
                        rewardedVideoAdUnits.addAll(baseConfigAdsBean.getVideoIds());
                    }
                } catch (Exception e) {
                    // Parsing failures are only logged; initialization continues below with
                    // whatever lists already exist.
                    e.printStackTrace();
                    LogUtils.e(TAG, "广告ID的json字符串错误");
                }
                // The id given to SdkConfiguration is the first banner id, else the first
                // interstitial id, else the first video id. For example, with no banner ids and
                // interstitial ids ["A","B"], MoPub is initialized with "A".
                if (bannerAdUnits != null && !bannerAdUnits.isEmpty()) {
                    sdkInit(context, bannerAdUnits.get(0));
                } else if (interstitialAdUnits != null && !interstitialAdUnits.isEmpty()) {
                    sdkInit(context, interstitialAdUnits.get(0));
                } else if (rewardedVideoAdUnits != null && !rewardedVideoAdUnits.isEmpty()) {
                    sdkInit(context, rewardedVideoAdUnits.get(0));
                } else {
                    // Even with no ids at all, MoPub is still initialized, so the lifecycle
                    // forwarders and isSdkInitialized behave the same way.
                    sdkInit(context, "");
                }
            }
        });
    }

    /**
     * Once MoPub reports it has finished, this registers the single global rewarded-video
     * listener, starts autoLoad, and fetches Remote Config if a Firebase app exists.
     */
    private static void sdkInit(Activity mContext, String adUnitID) {
        if (mContext == null) {
            LogUtils.e(TAG, "activity 不能为空");
            return;
        }
        // MoPub requires an ad unit id to build its configuration, which is why one id was chosen
        // above.
        final SdkConfiguration.Builder configBuilder = new SdkConfiguration.Builder(adUnitID);
        configBuilder.withLogLevel(MoPubLog.LogLevel.DEBUG);
        // Initialization is asynchronous; nothing below runs until MoPub calls
        // onInitializationFinished.
        MoPub.initializeSdk(mContext, configBuilder.build(), new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                LogUtils.e(TAG, "SDK initialized");
                // Checks the Facebook Audience Network state only to write a log line; the result
                // changes nothing else.
                if (AudienceNetworkAds.isInitialized(mContext)) {
                    LogUtils.e(TAG, "FaceBook Ad SDK initialized");
                }
                // A single listener for the whole process, registered again on each sdkInit. Every
                // callback sends to Unity, records a statistics event carrying the unit id as a
                // small JSON object, and then calls mRewardedAdListener if one is set.
                MoPubRewardedVideos.setRewardedVideoListener(new MoPubRewardedVideoListener() {
                    @Override
                    public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
                        UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "onRewardedVideoLoadSuccess", "");
                        StatisticsManager.customEvent("onRewardedVideoLoadSuccess", "{\"adUnitId\":\"" + adUnitId + "\"}");
                        if (mRewardedAdListener != null) {
                            mRewardedAdListener.onRewardedVideoLoadSuccess();
                        }
                    }

                    @Override
                    public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
                        // For this event Unity receives errorCode.name(), while the Java listener
                        // receives errorCode.toString().
                        UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "onRewardedVideoLoadFailure", errorCode.name());
                        StatisticsManager.customEvent("onRewardedVideoLoadFailure", "{\"adUnitId\":\"" + adUnitId + "\"}");
                        if (mRewardedAdListener != null) {
                            mRewardedAdListener.onRewardedVideoLoadFailure(errorCode.toString());
                        }
                    }

                    @Override
                    public void onRewardedVideoStarted(@NonNull String adUnitId) {
                        UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "onRewardedVideoStarted", "");
                        StatisticsManager.customEvent("onRewardedVideoStarted", "{\"adUnitId\":\"" + adUnitId + "\"}");
                        if (mRewardedAdListener != null) {
                            mRewardedAdListener.onRewardedVideoStarted();
                        }
                    }

                    @Override
                    public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
                        UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "onRewardedVideoPlaybackError", errorCode.toString());
                        StatisticsManager.customEvent("onRewardedVideoPlaybackError", "{\"adUnitId\":\"" + adUnitId + "\"}");
                        if (mRewardedAdListener != null) {
                            // A playback error reaches the Java listener as a load failure, while
                            // Unity receives it under its own message name.
                            mRewardedAdListener.onRewardedVideoLoadFailure(errorCode.toString());
                        }
                    }

                    @Override
                    public void onRewardedVideoClicked(@NonNull String adUnitId) {
                        UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "onRewardedVideoClicked", "");
                        StatisticsManager.customEvent("onRewardedVideoClicked", "{\"adUnitId\":\"" + adUnitId + "\"}");
                        if (mRewardedAdListener != null) {
                            mRewardedAdListener.onRewardedVideoClicked();
                        }
                    }

                    @Override
                    public void onRewardedVideoClosed(@NonNull String adUnitId) {
                        //播放结束关闭广告时回调
                        UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "onRewardedVideoClosed", "");
                        StatisticsManager.customEvent("onRewardedVideoClosed", "{\"adUnitId\":\"" + adUnitId + "\"}");
                        if (mRewardedAdListener != null) {
                            mRewardedAdListener.onRewardedVideoClosed();
                        }
                        // The Handler binds to the looper of the thread running this callback.
                        // After 5000 ms it reloads the adUnitId that was just closed.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MoPubRewardedVideos.loadRewardedVideo(adUnitId);
                            }
                        }, 5000);
                    }

                    @Override
                    public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
                        //播放完成调奖
                        UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "onRewardedVideoCompleted", "");
                        // The completed event carries a set of ids, and the whole set is
                        // concatenated into the adUnitId field through its toString.
                        StatisticsManager.customEvent("onRewardedVideoCompleted", "{\"adUnitId\":\"" + adUnitIds + "\"}");
                        if (mRewardedAdListener != null) {
                            mRewardedAdListener.onRewardedVideoCompleted();
                        }
                    }

                });
                // autoLoad runs only from here, after MoPub reports it is ready, because autoLoad
                // returns early while the SDK is uninitialized.
                SolneVikAdManager.getInstance().autoLoad();
                // Together with the opposite check at the start of autoLoad, this runs
                // initFireBase exactly once per init, whichever way getApps answers, as long as
                // the app count does not change in between.
                if (FirebaseApp.getApps(mContext).size() != 0) {
                    SolneVikAdManager.getInstance().initFireBase(mContext);
                }
            }
        });
    }

    /**
     * banner ad
     */
    public static void loadAndShowBannerAd(final boolean isTop) {
        if (mActivity == null) {
            LogUtils.e(TAG, "activity 不能为空");
            return;
        }
        // When the SDK is not ready this branch only logs; the else branch below holds all the
        // work.
        if (!MoPub.isSdkInitialized()) {
            LogUtils.e(TAG, "SDK未初始化");
        } else {
            if (bannerAdUnits == null || bannerAdUnits.isEmpty()) {
                LogUtils.e(TAG, "banner Id不能为空");
                return;
            }
            // The view is created, attached and loaded on the main thread, as Android views
            // require.
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (null == moPubView) {
                        moPubView = new MoPubView(mActivity);
                        // The banner takes the full width and the height of its content, and is
                        // laid over the activity's existing content through addContentView.
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                        if (isTop) {
                            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                        } else {
                            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                        }
                        mActivity.addContentView(moPubView, lp);
                    }
                    // Makes the view visible again after hideBannerAd set it to GONE.
                    moPubView.setVisibility(View.VISIBLE);
                    moPubView.setAdUnitId(bannerAdUnits.get(bannerIndex));
                    moPubView.loadAd();
                    // Round robin: with 3 ids, successive calls load index 0, 1, 2, 0, and so on.
                    // Remote Config resets the index to 0 when it replaces the list.
                    bannerIndex++;
                    if (bannerIndex == bannerAdUnits.size()) {
                        bannerIndex = 0;
                    }

                    // A new listener replaces the old one on every call, so only the latest one
                    // receives callbacks.
                    moPubView.setBannerAdListener(new MoPubView.BannerAdListener() {
                        @Override
                        public void onBannerLoaded(MoPubView banner) {
                            UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "onBannerLoaded", "");
                            StatisticsManager.customEvent("onBannerLoaded", "{\"adUnitId\":\"" + banner.getAdUnitId() + "\"}");
                            if (mBannerAdListener != null) {
                                mBannerAdListener.onBannerLoaded();
                            }
                        }

                        @Override
                        public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                            UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "onBannerFailed", errorCode.toString());
                            StatisticsManager.customEvent("onBannerFailed", "{\"adUnitId\":\"" + banner.getAdUnitId() + "\"}");
                            if (mBannerAdListener != null) {
                                mBannerAdListener.onBannerFailed(errorCode.toString());
                            }
                        }

                        @Override
                        public void onBannerClicked(MoPubView banner) {
                            UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "onBannerClicked", "");
                            StatisticsManager.customEvent("onBannerClicked", "{\"adUnitId\":\"" + banner.getAdUnitId() + "\"}");
                            if (mBannerAdListener != null) {
                                mBannerAdListener.onBannerClicked();
                            }
                        }

                        // Expand and collapse events are ignored and are not forwarded to Unity or
                        // statistics.
                        @Override
                        public void onBannerExpanded(MoPubView banner) {

                        }

                        @Override
                        public void onBannerCollapsed(MoPubView banner) {

                        }
                    });
                }
            });
        }
    }

    /**
     * hide banner ad
     */
    public static void hideBannerAd() {
        // Hiding keeps the view and its loaded ad; the next loadAndShowBannerAd makes it visible
        // again and loads the next unit.
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (moPubView != null) {
                    moPubView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * set banner listener
     */
    public void setBannerAdListener(BannerAdListener bannerAdListener) {
        // This is an instance method, unlike the other listener setters, so callers reach it
        // through getInstance().
        mBannerAdListener = bannerAdListener;
    }


    /**
     * 销毁Banner
     */
    public static void destroyMopubView() {
        // Setting the field to null makes the next loadAndShowBannerAd build and attach a new
        // view, which picks up a new isTop.
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (moPubView != null) {
                    moPubView.destroy();
                    moPubView = null;
                }
            }
        });
    }

    /**
     * Interstitial Ad
     */
    public static void loadInterstitialAd() {
        // Each call builds a new MoPubInterstitial for the next unit in round-robin order and
        // destroys the one it replaces. The call returns silently if the SDK is not initialized or
        // no interstitial ids exist.
        if (mActivity == null) {
            LogUtils.e(TAG, "activity 不能为空");
            return;
        }
        if (!MoPub.isSdkInitialized()) {
            return;
        }
        if (interstitialAdUnits == null || interstitialAdUnits.isEmpty()) {
            return;
        }
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mMoPubInterstitial != null) {
                        mMoPubInterstitial.destroy();
                    }
                    // The same index supplies both the unit id and the keywords. Keywords carry
                    // the id so that each callback can report it through getKeywords.
                    mMoPubInterstitial = new MoPubInterstitial(mActivity, interstitialAdUnits.get(interstitialIndex));
                    mMoPubInterstitial.setKeywords(interstitialAdUnits.get(interstitialIndex));
                    mMoPubInterstitial.load();
                    // The index advances right after load, so the next call, including the one
                    // chained from onInterstitialDismissed, uses the next unit.
                    interstitialIndex++;
                    if (interstitialIndex == interstitialAdUnits.size()) {
                        interstitialIndex = 0;
                    }
                    mMoPubInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                        @Override
                        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                            UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "onInterstitialLoaded", "");
                            StatisticsManager.customEvent("onInterstitialLoaded", "{\"adUnitId\":\"" + interstitial.getKeywords() + "\"}");
                            if (mInterstitialAdListener != null) {
                                mInterstitialAdListener.onInterstitialLoaded();
                            }
                        }

                        @Override
                        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                            UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "onInterstitialFailed", errorCode.toString());
                            StatisticsManager.customEvent("onInterstitialFailed", "{\"adUnitId\":\"" + interstitial.getKeywords() + "\"}");
                            if (mInterstitialAdListener != null) {
                                mInterstitialAdListener.onInterstitialFailed(errorCode.toString());
                            }
                        }

                        @Override
                        public void onInterstitialShown(MoPubInterstitial interstitial) {
                            UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "onInterstitialShown", "");
                            StatisticsManager.customEvent("onInterstitialShown", "{\"adUnitId\":\"" + interstitial.getKeywords() + "\"}");
                            if (mInterstitialAdListener != null) {
                                mInterstitialAdListener.onInterstitialShown();
                            }
                        }

                        @Override
                        public void onInterstitialClicked(MoPubInterstitial interstitial) {
                            UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "onInterstitialClicked", "");
                            StatisticsManager.customEvent("onInterstitialClicked", "{\"adUnitId\":\"" + interstitial.getKeywords() + "\"}");
                            if (mInterstitialAdListener != null) {
                                mInterstitialAdListener.onInterstitialClicked();
                            }
                        }

                        @Override
                        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                            // Dismissal chains into loadInterstitialAd, so an interstitial for the
                            // next unit starts loading after each one is closed.
                            UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "onInterstitialDismissed", "");
                            StatisticsManager.customEvent("onInterstitialDismissed", "{\"adUnitId\":\"" + interstitial.getKeywords() + "\"}");
                            if (mInterstitialAdListener != null) {
                                mInterstitialAdListener.onInterstitialDismissed();
                            }
                            //Load Next Interstitial Ad
                            loadInterstitialAd();
                        }

                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Unity receives the exception message as a failure. The statistics event uses
                    // the current index, which already points to the next unit if the exception
                    // was thrown after the increment.
                    UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "onInterstitialFailed", e.getMessage());
                    StatisticsManager.customEvent("onInterstitialFailed", "{\"adUnitId\":\"" + interstitialAdUnits.get(interstitialIndex) + "\"}");
                }
            }
        });
    }

    /**
     * Shows the interstitial only if it is ready. Otherwise it starts a load but does not show it
     * later, so the caller has to call again after onInterstitialLoaded.
     */
    public static void showInterstitialAd() {
        if (mActivity == null) {
            LogUtils.e(TAG, "activity 不能为空");
            return;
        }
        if (!MoPub.isSdkInitialized()) {
            LogUtils.e(TAG, mActivity.getString(R.string.mopub_sdk_not_init));
            return;
        }
        if (interstitialAdUnits == null || interstitialAdUnits.isEmpty()) {
            LogUtils.e(TAG, mActivity.getString(R.string.no_interstitial));
            return;
        }
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Checked on the main thread, so it sees the same mMoPubInterstitial that the
                // posted load tasks replace.
                if (mMoPubInterstitial != null && mMoPubInterstitial.isReady()) {
                    mMoPubInterstitial.show();
                } else {
                    loadInterstitialAd();
                }
            }
        });
    }

    /**
     * 销毁Interstitital
     */
    public static void destroyInterstitial() {
        // Runs on the main thread after any load tasks already posted. Setting the field to null
        // lets the next show fall through to a fresh load.
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mMoPubInterstitial != null) {
                    mMoPubInterstitial.destroy();
                    mMoPubInterstitial = null;
                }
            }
        });
    }

    /**
     * set Interstitial listener
     */
    public static void setInterstitialAdListener(InterstitialAdListener interstitialAdListener) {
        // Read by each interstitial callback at the moment it fires, so the new listener also
        // applies to an interstitial that is already loading.
        mInterstitialAdListener = interstitialAdListener;
    }

    /**
     * Reward Video Ad
     */
    public static void loadRewardedVideoAd() {
        if (mActivity == null) {
            LogUtils.e(TAG, "activity 不能为空");
            return;
        }
        if (!MoPub.isSdkInitialized()) {
            LogUtils.e(TAG, mActivity.getString(R.string.mopub_sdk_not_init));
            return;
        }
        if (rewardedVideoAdUnits == null || rewardedVideoAdUnits.isEmpty()) {
            LogUtils.e(TAG, mActivity.getString(R.string.no_rewarded_video));
            return;
        }
        // The id is captured before the index advances, so the timeout check below looks at the
        // unit that was actually requested.
        String adUnitId = rewardedVideoAdUnits.get(videoIndex);
        MoPubRewardedVideos.loadRewardedVideo(adUnitId);
        Handler handler = new Handler();
        // After overTime (30000 ms) this only logs if the unit still has no cached video; it does
        // not retry.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!MoPubRewardedVideos.hasRewardedVideo(adUnitId)) {
                    LogUtils.e(TAG, mActivity.getString(R.string.load_rewarded_video_overtime));
                }
            }
        }, overTime);
        videoIndex++;
        if (videoIndex == rewardedVideoAdUnits.size()) {
            videoIndex = 0;
        }
    }

    /**
     * Returns true at the first unit with a cached video. Each uncached unit checked before that
     * point gets a load request. If no unit is cached, every unit is requested and an
     * IsVideoReadyInvoke event is logged with the stored channel.
     */
    public static boolean hasRewardedVideo() {
        if (rewardedVideoAdUnits == null || rewardedVideoAdUnits.isEmpty()) {
            return false;
        } else {
            for (int i = 0; i < rewardedVideoAdUnits.size(); i++) {
                if (MoPubRewardedVideos.hasRewardedVideo(rewardedVideoAdUnits.get(i))) {
                    return true;
                }
                MoPubRewardedVideos.loadRewardedVideo(rewardedVideoAdUnits.get(i));
            }
            // The channel string comes from the app's shared preferences under Constants.CHANNEL.
            String channel = SPUtils.getInstance().getString(Constants.CHANNEL);
            StatisticsManager.myCustomEvent("IsVideoReadyInvoke", "{\"channel\":\"" + channel + "\"}");
            return false;
        }
    }

    /**
     * Starting at videoIndex, checks up to one full pass of the units. It shows the first cached
     * one and moves the index past it; each uncached unit gets a load request and the index also
     * advances. Example: with ids [A,B,C], videoIndex 1 and only A cached, B and C are requested,
     * A is shown, and the index ends at 1.
     */
    public static void showRewardedVideoAd() {
        LogUtils.e("播放视频---------------");
        if (mActivity == null) {
            LogUtils.e(TAG, "activity 不能为空");
            return;
        }
        if (!MoPub.isSdkInitialized()) {
            LogUtils.e(TAG, mActivity.getString(R.string.mopub_sdk_not_init));
            return;
        }
        if (rewardedVideoAdUnits == null || rewardedVideoAdUnits.isEmpty()) {
            LogUtils.e(TAG, mActivity.getString(R.string.no_rewarded_video));
            return;
        }
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < rewardedVideoAdUnits.size(); i++) {
                    // The loop counter only limits the pass to one round; videoIndex is what
                    // selects the unit.
                    if (MoPubRewardedVideos.hasRewardedVideo(rewardedVideoAdUnits.get(videoIndex))) {
                        LogUtils.e("有视频--------------");
                        StatisticsManager.myCustomEvent("IsVideoReady", "{\"AdType\":\"MoPub\"}");
                        MoPubRewardedVideos.showRewardedVideo(rewardedVideoAdUnits.get(videoIndex));
                        LogUtils.e("有视频的时候正常播放---------------");
                        videoIndex++;
                        if (videoIndex == rewardedVideoAdUnits.size()) {
                            videoIndex = 0;
                        }
                        break;
                    } else {
                        LogUtils.e("无视频+++++++++++++++");
                        StatisticsManager.myCustomEvent("NotVideoReady", "{\"AdType\":\"MoPub\"}");
                        MoPubRewardedVideos.loadRewardedVideo(rewardedVideoAdUnits.get(videoIndex));
                        videoIndex++;
                        if (videoIndex == rewardedVideoAdUnits.size()) {
                            videoIndex = 0;
                        }
                    }
                }
            }
        });

    }

    /**
     * set setRewardedAdListener
     */
    public static void setRewardedAdListener(RewardedAdListener rewardedAdListener) {
        // Takes effect at once, because the rewarded listener registered in sdkInit reads this
        // field on every event.
        mRewardedAdListener = rewardedAdListener;
    }

    //FireBase在线参数配置
    private void initFireBase(Activity activity) {
        // Remote Config "mopubIds" uses the same JSON shape as initUnityAdSdk. A non-empty list
        // replaces the current contents in place and restarts its round-robin index, and an absent
        // or empty list keeps the current ids.
        FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull Task<Boolean> task) {
                if (task.isSuccessful()) {
                    // Reads the id JSON stored under Constants.MOPUB_IDS in the freshly activated
                    // config.
                    String mopubIds = FirebaseRemoteConfig.getInstance().getString(Constants.MOPUB_IDS);
                    try {
                        FireBaseConfigAdsBean baseConfigAdsBean = new Gson().fromJson(mopubIds, FireBaseConfigAdsBean.class);
                        // Without "mopubIds" Gson gives null: the ids stay, the times still apply.
                        if (baseConfigAdsBean == null) {
                            baseConfigAdsBean = new FireBaseConfigAdsBean();
                        }
                        // The list is cleared and refilled in place, so it remains the same object
                        // that the other methods read.
                        if (baseConfigAdsBean.getBannerIds() != null && !baseConfigAdsBean.getBannerIds().isEmpty()) {
                            if (bannerAdUnits == null) {
                                bannerAdUnits = new ArrayList<>();
                            }
                            bannerAdUnits.clear();
                            // The index is reset because the new list can be shorter. For example,
                            // index 2 with a new list of size 1 would point past the end.
                            bannerIndex = 0;
                            bannerAdUnits.addAll(baseConfigAdsBean.getBannerIds());
                        }
                        if (baseConfigAdsBean.getInterstIds() != null && !baseConfigAdsBean.getInterstIds().isEmpty()) {
                            if (interstitialAdUnits == null) {
                                interstitialAdUnits = new ArrayList<>();
                            }
                            interstitialAdUnits.clear();
                            interstitialIndex = 0;
                            interstitialAdUnits.addAll(baseConfigAdsBean.getInterstIds());
                        }
                        if (baseConfigAdsBean.getVideoIds() != null && !baseConfigAdsBean.getVideoIds().isEmpty()) {
                            if (rewardedVideoAdUnits == null) {
                                rewardedVideoAdUnits = new ArrayList<>();
                            }
                            rewardedVideoAdUnits.clear();
                            videoIndex = 0;
                            rewardedVideoAdUnits.addAll(baseConfigAdsBean.getVideoIds());
                        }

                        // Remote Config returns 0 for a key it does not have, which falls through
                        // to the 120000 ms default below.
                        repeatTime = FirebaseRemoteConfig.getInstance().getLong(Constants.REFRESH_TIME);

                        if (repeatTime <= 0) {
                            //默认刷新时间120s
                            repeatTime = 120000;
                        }

                        // Same fallback rule as repeatTime: a missing or non-positive value gives
                        // 1200000 ms.
                        maxValidateTime = FirebaseRemoteConfig.getInstance().getLong(Constants.MAX_VALIDATE_TIME);

                        if (maxValidateTime <= 0) {
                            maxValidateTime = 1200000;
                        }


                        //重新启动视频侦测广告线程
                        LogUtils.e(TAG, "FireBase返回的参数：" + repeatTime);
                        // The poll restarts only if it was running, so the new repeatTime takes
                        // effect at once. The restart also runs autoLoad, which loads an
                        // interstitial again.
                        if (stopRewardedVideoPoll()) {
                            autoLoad();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.e(TAG, "FireBase配置异常,请按照相关规则配置！");
                    }
                } else {
                    // On a failed fetch, the ids and timings from initUnityAdSdk and the defaults
                    // stay as they are.
                    LogUtils.e(TAG, "initFireBase onFailure");
                }
            }
        });
    }

    /**
     * Loads one interstitial and starts the rewarded poll. The poll runs autoLoadRewardedVideoAd
     * at once and then every repeatTime ms, reading repeatTime again before each repost.
     */
    private void autoLoad() {
        // Covers the case where sdkInit found no Firebase app and therefore skipped initFireBase.
        if (FirebaseApp.getApps(mActivity).size() == 0) {
            getInstance().initFireBase(mActivity);
        }
        if (mActivity == null) {
            LogUtils.e(TAG, "activity 不能为空");
            return;
        }
        if (!MoPub.isSdkInitialized()) {
            return;
        }
        if (interstitialAdUnits == null || interstitialAdUnits.isEmpty()) {
            LogUtils.e(TAG, mActivity.getString(R.string.no_interstitial));

        } else {
            loadInterstitialAd();
        }
        if (rewardedVideoAdUnits == null || rewardedVideoAdUnits.isEmpty()) {
            LogUtils.e(TAG, mActivity.getString(R.string.no_rewarded_video));
        } else {
            // The Handler binds to the looper of the thread that runs autoLoad, so the poll runs
            // on that thread.
            mHandler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    autoLoadRewardedVideoAd();
                    mHandler.postDelayed(runnable, repeatTime);
                }
            };
            // A delay of 0 runs the first check as soon as the looper reaches it; later runs are
            // spaced by repeatTime.
            mHandler.postDelayed(runnable, 0);
        }

    }

    /**
     * Stops the rewarded-video poll that autoLoad started and releases it. Returns whether it was
     * running.
     */
    private static boolean stopRewardedVideoPoll() {
        // Returns false when no poll was started, for example when there were no video ids at
        // autoLoad time. initFireBase then skips the restart.
        if (mHandler == null || runnable == null) {
            return false;
        }
        // Removing the pending callback before clearing the fields stops the task from being
        // posted again.
        mHandler.removeCallbacks(runnable);
        mHandler = null;
        runnable = null;
        return true;
    }

    /**
     * Poll period in ms, 120000 by default and replaceable through Remote Config. Because the
     * runnable reads it on each repost, a new value also applies from the next cycle.
     */
    private static long repeatTime = 120000;

    /**
     * Requests a load for each unit without a cached video. Once maxValidateTime has passed, it
     * requests every unit. Example: with localTime 0, maxValidateTime 1200000 and a poll at
     * 1300000, isLoad is true, so all units are reloaded and localTime moves to about 1300000.
     */
    private void autoLoadRewardedVideoAd() {
        if (mActivity == null) {
            LogUtils.e(TAG, "activity 不能为空");
            return;
        }
        if (!MoPub.isSdkInitialized()) {
            LogUtils.e(TAG, mActivity.getString(R.string.mopub_sdk_not_init));
            return;
        }
        if (rewardedVideoAdUnits == null || rewardedVideoAdUnits.isEmpty()) {
            LogUtils.e(TAG, mActivity.getString(R.string.no_rewarded_video));
            return;
        }
        LogUtils.e(TAG, "开始自动检查是否存在已经缓存好的视频广告");
        long nowTime = System.currentTimeMillis();
        // isLoad is computed once before the loop, so every unit in a pass gets the same
        // forced-reload decision even though localTime changes inside the loop.
        boolean isLoad = nowTime - localTime > maxValidateTime;
        LogUtils.e(TAG, "开始自动缓存视频广告");
        for (int i = 0; i < rewardedVideoAdUnits.size(); i++) {
            if (!MoPubRewardedVideos.hasRewardedVideo(rewardedVideoAdUnits.get(i)) || isLoad) {
                // Any load, even of a single uncached unit, restarts the maxValidateTime window
                // for the whole list.
                localTime = System.currentTimeMillis();
                MoPubRewardedVideos.loadRewardedVideo(rewardedVideoAdUnits.get(i));
            }
        }
    }

    /**
     * Like the other lifecycle forwarders, this does nothing until initUnityAdSdk has stored the
     * activity.
     */
    public static void onMopubCreate() {
        if (mActivity == null) {
            return;
        }
        MoPub.onCreate(mActivity);
    }

    public static void onMopubStart() {
        if (mActivity == null) {
            return;
        }
        MoPub.onStart(mActivity);
    }

    public static void onMopubResume() {
        if (mActivity == null) {
            return;
        }
        // Resume and pause are also forwarded to Umeng's MobclickAgent for session analytics.
        MoPub.onResume(mActivity);
        MobclickAgent.onResume(mActivity);
    }

    public static void onMopubPause() {
        if (mActivity == null) {
            return;
        }
        MoPub.onPause(mActivity);
        MobclickAgent.onPause(mActivity);
    }

    public static void onMopubStop() {
        if (mActivity == null) {
            return;
        }
        MoPub.onStop(mActivity);
    }

    public static void onMopubRestart() {
        if (mActivity == null) {
            return;
        }
        MoPub.onRestart(mActivity);
    }

    /**
     * Destroys the banner and the interstitial through main-thread posts and stops the
     * rewarded-video poll. mActivity stays set, so the other forwarders keep working after this
     * call.
     */
    public static void onMopubDestroy() {
        if (null != mActivity) {
            MoPub.onDestroy(mActivity);
        }
        stopRewardedVideoPoll();
        destroyMopubView();
        destroyInterstitial();
    }

    public static void onMopubBackPressed() {
        MoPub.onBackPressed(mActivity);
    }

    /**
     * Turns LogUtils output on or off; the log calls in this class go through LogUtils.
     */
    public static void setLogEnable(boolean enable) {
        LogUtils.setLogEnable(enable);
    }
}
