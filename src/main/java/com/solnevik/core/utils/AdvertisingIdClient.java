/*
 * Wraps Play services' advertising id lookup; any failure, such as missing Play services, reaches
 * the caller as an exception.
 */
package com.solnevik.core.utils;

import android.content.Context;

/**
 * The Google advertising id, read through Play services. Blocks; call it off the main thread.
 */
public class AdvertisingIdClient {

    public static String getGoogleAdId(Context context) throws Exception {
        return com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
    }
}
