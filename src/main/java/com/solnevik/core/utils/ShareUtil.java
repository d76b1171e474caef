/*
 * Shares one image file to Facebook and reports the outcome to Unity. shareFbPhoto builds the
 * content from the file, registers the dialog's callback on the callback manager shared with
 * LoginUtils, and shows the dialog. The outcome only arrives when the activity forwards its result
 * through onActivityResult; without that forwarding, no message reaches Unity and the activity
 * stays open.
 */
package com.solnevik.core.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.solnevik.core.Constants;
import com.solnevik.core.UnityPlayerBridge;
import com.solnevik.login.LoginUtils;

/**
 * Shares a photo through Facebook's share dialog. Unity's "facebookShareResult" gets "0" when the
 * share is done, "1" when it is cancelled, and the error text otherwise; the host activity is then
 * finished.
 */
public class ShareUtil {

    public static void shareFbPhoto(Activity activity, String path) {
        // decodeFile gives null for a missing or unreadable file, so the path must point to an
        // image the app can read.
        SharePhoto photo = new SharePhoto.Builder().setBitmap(BitmapFactory.decodeFile(path)).build();
        SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
        ShareDialog shareDialog = new ShareDialog(activity);
        // The share registers on the same callback manager as login, so one onActivityResult
        // forward serves both.
        shareDialog.registerCallback(LoginUtils.getCallbackManager(), new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "facebookShareResult", "0");
                // Every outcome finishes the activity passed in, so it should be one opened just
                // for the share.
                activity.finish();
            }

            @Override
            public void onCancel() {
                UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "facebookShareResult", "1");
                activity.finish();
            }

            @Override
            public void onError(FacebookException error) {
                LogUtils.e("ShareUtil", error.toString());
                // The error's own text is the message, so Unity treats anything other than "0" or
                // "1" as a failure description.
                UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "facebookShareResult", error.toString());
                activity.finish();
            }
        });
        shareDialog.show(content);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        LoginUtils.getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }
}
