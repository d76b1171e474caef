/*
 * Collects device facts for the data reports, each as plain text: ids, locale, network type,
 * screen size, time zone, SIM operator and MAC address. Most methods read from the Context passed
 * in. getSimOperatorByMnc instead finds the application through SPUtils, so it needs a running
 * application.
 */
package com.solnevik.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Facts about the device for the data reports.
 */
public class PhoneUtils {

    public static String getANDROID(Context context) {
        // Returns the value exactly as Settings.Secure holds it, with no fallback.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getCountry(Context context) {
        // Uses the first of the configured locales, the one the UI is shown in; the country is ""
        // when that locale names only a language.
        return context.getResources().getConfiguration().getLocales().get(0).getCountry();
    }

    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    /**
     * "WIFI", "MOBILE", "OTHER" or "NONE".
     */
    public static String getNetworkState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        // The type is checked only after isConnected, so a known but disconnected Wi-Fi network
        // reports NONE.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? "MOBILE" : "OTHER";
    }

    public static String getResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width then height in pixels for the current orientation, e.g. 1080*2340 in portrait.
        return metrics.widthPixels + "*" + metrics.heightPixels;
    }

    /**
     * The offset from GMT, e.g. "GMT+08:00".
     */
    public static String getTimeZone() {
        TimeZone zone = TimeZone.getDefault();
        // Passing whether daylight time is in effect now picks the summer or winter short name for
        // the same zone.
        return zone.getDisplayName(zone.inDaylightTime(new java.util.Date()), TimeZone.SHORT, Locale.ROOT);
    }

    /**
     * The SIM operator as MCC+MNC, e.g. "46000", or "" without a SIM.
     */
    public static String getSimOperatorByMnc() {
        TelephonyManager manager = (TelephonyManager) SPUtils.application().getSystemService(Context.TELEPHONY_SERVICE);
        String operator = manager == null ? null : manager.getSimOperator();
        // A missing service or a null operator gives "", so callers never get null.
        return operator == null ? "" : operator;
    }

    /**
     * The wlan0 MAC address; Android 6 and later hide it, and then "02:00:00:00:00:00" comes back.
     */
    public static String getMacFromHardware(Context context) {
        try {
            // Walks every interface but uses only one named wlan0 that has a hardware address; the
            // first such interface wins.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                if (!"wlan0".equalsIgnoreCase(nif.getName()) || mac == null) {
                    continue;
                }
                StringBuilder builder = new StringBuilder();
                for (byte b : mac) {
                    // Each byte becomes two upper-case hex digits and a colon, e.g. 0x1A gives
                    // "1A:"; the trailing colon is cut off below.
                    builder.append(String.format("%02X:", b));
                }
                // Math.max covers an empty address, where there is no trailing colon to drop.
                return builder.substring(0, Math.max(0, builder.length() - 1));
            }
        } catch (Exception e) {
            // A failed lookup is logged, and the fixed address below is returned.
            LogUtils.e("PhoneUtils", e.toString());
        }
        return "02:00:00:00:00:00";
    }
}
