package com.solnevik.api.config;

/**
 * The API's server roots and paths. ApiManager.init sets URL_ROOT; all three roots may be pointed
 * elsewhere, e.g. at a local server.
 */
public class UrlConfig {

    /**
     * Not final, so init or a test can redirect every request; code that builds URLs must read the
     * root when it sends, not copy it early.
     */
    public static String URL_ROOT = "https://api.example";
    public static String CMS_ROOT = "https://cms.example";
    public static String LOG_ROOT = "https://log.example";

    /**
     * Each path starts with a slash and each root has none at its end, so plain concatenation
     * joins them; paths must match the server's spelling exactly.
     */
    public static final String ChannelpayOrder = "/api/channelpay/order";
    public static final String ChannelpayGetAppVersion = "/api/channelpay/getappversion";
    public static final String ConfigSync = "/api/config/sync";
    public static final String DedeemConsume = "/api/redeem/dedeemconsume";
    public static final String RedeemConsume = "/api/redeem/consume";
    public static final String RedeemUserConsume = "/api/redeem/userconsume";
    public static final String UserLogin = "/api/user/login";
    public static final String UserSync = "/api/user/sync";
    public static final String UserSyncStream = "/api/user/syncstream";
    public static final String UserHeartbeat = "/api/user/heartbeat";
    public static final String UserUploadScore = "/api/user/uploadscore";
    public static final String UserGetUserRank = "/api/user/getuserrank";
    public static final String UserGoogleValidate = "/api/user/googlevalidate";
    public static final String GoogleValidate = "/api/pay/googlevalidate";
    public static final String feedback = "/api/feedback/submit";
    public static final String FeedbackAddExtraData = "/api/feedback/addextradata";
    public static final String getActivitiesWithChannel = "/api/activities/withchannel";
    public static final String gameAnoncementsWithChannel = "/api/anoncements/withchannel";
    public static final String Serverinfo = "/api/server/info";
    public static final String GamekeyinfoUpload = "/api/gamekeyinfo/upload";
    public static final String datareport = "/api/datareport";
}
