/*
 * Reads facts about the host app and the device through the PackageManager, ActivityManager and
 * TelephonyManager. Each method falls back to a fixed value: "" or 0 for the version, the package
 * name for the process, and the locale's country when there is no phone data.
 */
package com.solnevik.core.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Facts about the host app. None of these returns null.
 */
public class PackageUtils {

    /**
     * Flags 0 asks only for the basic package info, which already holds both version fields.
     */
    private static PackageInfo packageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static String getVersionName(Context context) {
        try {
            String name = packageInfo(context).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return packageInfo(context).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Finds this process's name by matching its pid among the running processes; with no match, or
     * no list, the package name is returned, which is the main process's name.
     */
    public static String getAppProcessName(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null && manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return context.getPackageName();
    }

    /**
     * The upper-case ISO country code of the SIM, else of the network, else of the locale.
     */
    public static String getCountryZipCode(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = manager == null ? null : manager.getSimCountryIso();
        if (TextUtils.isEmpty(country) && manager != null) {
            country = manager.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        // Telephony gives lower-case codes such as "us"; Locale.ROOT upper-cases them to "US" the
        // same way whatever the default locale is.
        return country.toUpperCase(Locale.ROOT);
    }

    public static String getAppName(Context context) {
        // String.valueOf makes the label a plain String even when loadLabel returns styled text.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
