/*
 * Shared string constants: key names for timing and id settings, names for a Unity callback object
 * and platform, event parameter keys, and an ad revenue threshold. Two nested groups hold purchase
 * event names and purchase parameter keys; every field is static final.
 */
package com.solnevik.core;

public class Constants {

    public static final String SDK_VERSION = "1.3.3";

    public final static String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    /**
     * 默认时间参数
     */
    public static final String LOCAL_TIME = "localTime";
    public static final String REFRESH_TIME = "refreshTime";
    public static final String MAX_VALIDATE_TIME = "maxValidateTime";
    public static final String MOPUB_IDS = "mopubIds";

    /**
     * unity内置eventListener回调 方式
     */
    public static final String UNITY_OBJECT = "PottingMobile";
    /**
     * Unlike the camelCase keys above, CHANNEL and the Event and Param names use their own
     * constant name as their value.
     */
    public static final String CHANNEL = "CHANNEL";
    public static final String PLATFORM = "Android";

    /**
     * 事件参数
     */
    public static final String pottingMobSDKVersion = "pottingMobSDKVersion";
    public static final String previous_eventid = "previous_eventid";

    /**
     * Ad revenue total past which Total_Ads_Revenue_001 is sent and the total restarts.
     */
    public static final double adrevenue = 0.01;


    /**
     * Inner classes may declare these fields because each is a compile-time constant, so they are
     * read as Constants.Event.BUY_WITH_COIN without any instance.
     */
    public class Event {

        public static final String SPEND_VIRTUAL_PROPS = "SPEND_VIRTUAL_PROPS";
        public static final String BUY_WITH_MONEY = "BUY_WITH_MONEY";
        public static final String BUY_WITH_COIN = "BUY_WITH_COIN";
    }

    public class Param {

        // 消费
        public static final String PRODUCT_NAME = "PRODUCT_NAME";
        public static final String PRODUCT_NUM = "PRODUCT_NUM";
        public static final String PRODUCT_PRICE = "PRODUCT_PRICE";
        public static final String PAY_CHANNEL = "PAY_CHANNEL";
        public static final String TOTAL_MONEY = "TOTAL_MONEY";
    }
}
