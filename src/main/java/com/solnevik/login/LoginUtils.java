/*
 * Static helpers for Facebook and Google sign-in and sign-out, Facebook gaming photo and video
 * uploads, and the Facebook friend finder dialog, each reporting its outcome to Unity through
 * UnityPlayerBridge.sendMsg. Every login flow ends in getLoginError or getLoginSuccess, which
 * build a JSON payload, pick the Unity message from an int type (0 Facebook, 1 Google, 2 Google
 * game) and also notify the optional LoginCallBack. Shared static state is the lazily created
 * CallbackManager and the last login ids. Google sign-in is split in two: loginToGoogle starts an
 * activity for result with GOOGLE_SIGN_IN_CODE, and getGoogleSignInCallback must then receive that
 * activity's result to finish the flow.
 */
package com.solnevik.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.gamingservices.FriendFinderDialog;
import com.facebook.gamingservices.GamingImageUploader;
import com.facebook.gamingservices.GamingVideoUploader;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.solnevik.callbcak.LoginCallBack;
import com.solnevik.core.Constants;
import com.solnevik.core.UnityPlayerBridge;
import com.solnevik.core.utils.LogUtils;
import com.solnevik.core.utils.PackageUtils;
import com.solnevik.core.utils.SPUtils;
import com.solnevik.statistics.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

import org.json.JSONException;

public class LoginUtils {
    /**
     * Last id from a successful login of each type, written only by getLoginSuccess; the sign-out
     * methods here never clear them.
     */
    public static String facebookId;
    public static String googleId;
    public static String googleGameId;
    private static final String TAG = "LoginUtils";
    /**
     * One manager shared by getCallbackManager, loginToFacebook and the friend finder; Facebook
     * callbacks registered on it fire only after activity results are forwarded to it, which this
     * class does not do itself.
     */
    private static CallbackManager callbackManager = null;
    /**
     * Request code passed to startActivityForResult by both loginToGoogle overloads and matched in
     * getGoogleSignInCallback, so it must differ from any other request code the activity handles.
     */
    public static final int GOOGLE_SIGN_IN_CODE = 900541;//googler sign in result code

    /**
     * Optional listener, null until set; getLoginError and getLoginSuccess skip it while null.
     */
    private static LoginCallBack mLoginCallBack;

    public static void setLoginCallBack(LoginCallBack loginCallBack) {
        mLoginCallBack = loginCallBack;
    }

    /**
     * 获取CallbackManager用于回调
     *
     * @return
     */
    public static CallbackManager getCallbackManager() {
        // Created on first use and then reused, so every registration lands on the same manager
        // that result forwarding reaches.
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
            return callbackManager;
        } else {
            return callbackManager;
        }
    }

    /**
     * 发布照片
     *
     * @param activity
     * @param imgPath
     */
    public static void uploadPhoto(Activity activity, String imgPath) {
        File image = new File(imgPath);
        Uri imageUri = null;
        // 兼容Android7.0处理方案
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(activity, PackageUtils.getAppProcessName(activity) + ".provider", image);
        } else {
            imageUri = Uri.fromFile(image);
        }
        uploadPhoto(activity, imageUri);
    }

    /**
     * 发布视频
     *
     * @param activity
     * @param videoPath
     */
    public static void uploadVideo(Activity activity, String videoPath) {
        // Same URI conversion as the photo path, then hands off to the Uri overload, which adds a
        // progress bar.
        File video = new File(videoPath);
        Uri videoUri = null;
        // 兼容Android7.0处理方案
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            videoUri = FileProvider.getUriForFile(activity, PackageUtils.getAppProcessName(activity) + ".provider", video);
        } else {
            videoUri = Uri.fromFile(video);
        }
        uploadVideo(activity, videoUri);
    }

    /**
     * 发布照片
     *
     * @param activity
     * @param imageUri 文件的URI
     */
    public static void uploadPhoto(Activity activity, Uri imageUri) {
        // MediaUploadCallback is built with is_video false, so the media id is read from the
        // response's "id" key; if the file can't be opened the exception is only logged and Unity
        // receives no facebookUploadComplete message.
        GamingImageUploader gamingImageUploader = new GamingImageUploader(activity);
        try {
            gamingImageUploader.uploadToMediaLibrary("My Test Image", imageUri, true, new MediaUploadCallback(activity, false));
        } catch (FileNotFoundException e) {
            LogUtils.e(e.toString());
        }
    }

    /**
     * 发布视频
     *
     * @param activity
     * @param videoUri 文件的URI
     */
    public static void uploadVideo(Activity activity, Uri videoUri) {
        GamingVideoUploader gamingVideoUploader = new GamingVideoUploader(activity);
        // The bar is inflated without a parent and attached to the content root;
        // VideoUploadCallback hides it once progress reaches the total, and it is removed only in
        // the failure branch below.
        ProgressBar progressBar = (ProgressBar) activity.getLayoutInflater().inflate(R.layout.solnevik_progressbar, null);
        ViewGroup rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        rootView.addView(progressBar);
        try {
            gamingVideoUploader.uploadToMediaLibrary("My Test Video", videoUri, new VideoUploadCallback(activity, progressBar));
        } catch (FileNotFoundException e) {
            LogUtils.e(e.toString());
            // Reports the exception text under the same message the upload callback uses, so Unity
            // sees "0" on success and an error string otherwise.
            rootView.removeView(progressBar);
            UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "facebookUploadComplete", e.toString());
        }
    }

    /**
     * 展示好友查找框
     *
     * @param activity
     */
    public static void openFriendFinderDeepLink(Activity activity) {
        // The dialog opens only for a current token whose graph domain is "gaming"; otherwise the
        // method returns without sending anything to Unity.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null
                && accessToken.getGraphDomain().equals("gaming")) {
            FriendFinderDialog finderDialog = new FriendFinderDialog(activity);
            // Results reach Unity as "0" when the dialog closes normally, "1" on cancel, or the
            // error text.
            finderDialog.registerCallback(
                    getCallbackManager(),
                    new FacebookCallback<FriendFinderDialog.Result>() {
                        @Override
                        public void onSuccess(FriendFinderDialog.Result gameRequestResult) {
                            LogUtils.e("Player Finder Dialog closed");
                            UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "facebookFriendFinderResult", "0");
                        }

                        @Override
                        public void onCancel() {
                            UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "facebookFriendFinderResult", "1");
                        }

                        @Override
                        public void onError(FacebookException error) {
                            LogUtils.e("GamingServicesFBCallback", error.toString());
                            UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "facebookFriendFinderResult", error.toString());
                        }
                    });
            finderDialog.show();
        }
    }

    /**
     * 退出Facebbook登录并清除权限
     */
    public static void loginOutToFacebook() {
        // With no token or an expired one, Code -1 is sent without any request; otherwise DELETE
        // /me/permissions revokes the app's permissions, reporting Code 200 or the Graph error
        // code. Msg is "onCompleted" in all three cases.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null || accessToken.isExpired()) {
            JSONObject object = new JSONObject();
            object.put("Code", -1);
            object.put("Msg", "onCompleted");
            UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "facebookLoginDeleteResult", object.toJSONString());
        } else {
            new GraphRequest(accessToken, "/me/permissions", null, HttpMethod.DELETE, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse graphResponse) {
                    JSONObject object = new JSONObject();
                    if (graphResponse.getError() == null) {
                        object.put("Code", 200);
                        object.put("Msg", "onCompleted");
                        UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "facebookLoginDeleteResult", object.toJSONString());
                    } else {
                        FacebookRequestError error = graphResponse.getError();
                        object.put("Code", error.getErrorCode());
                        object.put("Msg", "onCompleted");
                        UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "facebookLoginDeleteResult", object.toJSONString());
                        Log.e("GraphRequest", "Error: " + error.getErrorMessage());
                    }

                }
            }).executeAsync();
        }
        // Runs right after executeAsync, before the revoke response arrives; the request already
        // holds the token it was built with, so logging out locally here does not stop it.
        LoginManager.getInstance().logOut();
    }

    /**
     * 登录Facebook
     *
     * @param activity
     */
    public static void loginToFacebook(Activity activity) {

        // Same lazy creation as getCallbackManager, so both share one instance.
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }

        // The callback is registered before logInWithReadPermissions so the login result is
        // delivered to it.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // 登录成功就获取用户信息，不成功就返回错误信息
                if (loginResult != null && loginResult.getAccessToken() != null) {
                    //获取成功加载个人信息
                    GraphRequest graphRequest = GraphRequest.newMeRequest(
                            loginResult.getAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(org.json.JSONObject userInfo, GraphResponse response) {
                                    // Type 0 marks the response as Facebook data. A failed request
                                    // gives no object and is a login error.
                                    if (userInfo == null) {
                                        // response.getError() is concatenated as an object, so the
                                        // message carries its string form, or "null" if there is
                                        // none.
                                        getLoginError("Facebook用户信息获取失败" + response.getError(), 0);
                                    } else {
                                        getLoginSuccess(userInfo, 0);
                                    }
                                    // The activity is finished only after the Graph reply, so it
                                    // stays open while user info loads.
                                    activity.finish();
                                }
                            });
                    // picture comes back as a nested object, which getLoginSuccess unwraps as
                    // picture.data.url; email is absent if the user did not share it, and it then
                    // becomes "".
                    Bundle bundle = new Bundle();
                    bundle.putString("fields", "id,name,email,picture");
                    graphRequest.setParameters(bundle);
                    graphRequest.executeAsync();
                } else {
                    // Unlike the cancel and error paths, this branch does not finish the activity.
                    getLoginError("Facebook用户信息获取失败,loginResult is null", 0);
                }
            }

            @Override
            public void onCancel() {
                LogUtils.d("FacebookLogin", "取消登陆");
                getLoginError("取消获取Facebook用户信息", 0);
                activity.finish();

            }

            @Override
            public void onError(FacebookException e) {
                getLoginError("Facebook用户信息获取失败" + e.getMessage(), 0);
                activity.finish();
            }
        });

        // Only the "email" read permission is requested.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("email"));
    }

    /**
     * 获取登录失败详情
     *
     * @param message
     * @param type
     */
    public static void getLoginError(String message, int type) {
        // Code is always -1 on failure. For example, type 1 sends this JSON as
        // "loginUseGoogleDidComplete" and calls failed(json, "1"); a type outside 0 to 2 sends no
        // Unity message but still reaches the callback.
        org.json.JSONObject json_error = new org.json.JSONObject();
        try {
            json_error.put("Code", -1);
            json_error.put("Msg", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (type == 0) {
            //Facebook登录:
            UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "loginUseFacebookDidComplete", json_error.toString());
        } else if (type == 1) {
            //Google登录
            UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "loginUseGoogleDidComplete", json_error.toString());
        } else if (type == 2) {
            //Google游戏中直接调用登录
            UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "loginGame", json_error.toString());
        }
        if (mLoginCallBack != null) {
            mLoginCallBack.failed(json_error.toString(), String.valueOf(type));
        }
    }

    /**
     * 获取登录成功详情
     *
     * @param userInfo
     * @param type
     */
    public static void getLoginSuccess(org.json.JSONObject userInfo, int type) {

        // Empty defaults, and optString returns "" for missing keys, so absent fields arrive as
        // empty strings. Facebook's /me request never asks for "token", so Token is always "" for
        // type 0.
        String id = "";
        String name = "";
        String email = "";
        String photo = "";
        String token = "";

        try {
            id = userInfo.optString("id");
            name = userInfo.optString("name");
            email = userInfo.optString("email");
            token = userInfo.optString("token");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The photo's location depends on the source: Facebook nests it under picture.data.url,
        // while Google puts it straight under "picture".
        if (type == 0) {
            try {
                org.json.JSONObject object_pic = userInfo.optJSONObject("picture");
                if (object_pic != null) {
                    org.json.JSONObject object_data = object_pic.optJSONObject("data");
                    if (object_data != null) {
                        photo = object_data.optString("url");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (type == 1 || type == 2) {

            try {
                // getString turns the Uri stored by getGoogleSignInCallback or loginGame into its
                // string form.
                // A null photo URL leaves no key, so this throws and photo stays empty.
                photo = userInfo.getString("picture");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        LogUtils.d(
                "LoginActivity",
                "id:"
                        + id
                        + "name:"
                        + name
                        + "email:"
                        + email
                        + "photo:"
                        + photo);
        // 返回结果
        org.json.JSONObject json = new org.json.JSONObject();
        try {
            json.put("UserID", id);
            json.put("UserName", name);
            json.put("UserEmail", email);
            json.put("PictureURL", photo);
            json.put("Token", token);
            json.put("Code", 200);
            // Msg is set only for types 0 and 1, so a type 2 payload carries Code 200 but no Msg.
            if (type == 0) {
                json.put("Msg", "Facebook用户信息获取成功");
            } else if (type == 1) {
                json.put("Msg", "Google用户信息获取成功");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Type 2 also stores the id in SPUtils under "GoogleGameManager", so it persists beyond
        // the static googleGameId field.
        if (type == 0) {
            facebookId = id;
            UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "loginUseFacebookDidComplete", json.toString());
        } else if (type == 1) {
            googleId = id;
            UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "loginUseGoogleDidComplete", json.toString());
        } else if (type == 2) {
            googleGameId = id;
            SPUtils.getInstance().put("GoogleGameManager", id);
            UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "loginGame", json.toString());
        }
        if (mLoginCallBack != null) {
            mLoginCallBack.success(json.toString(), String.valueOf(type));
        }
    }

    /**
     * 登录Google
     *
     * @param activity
     */
    public static void loginToGoogle(Activity activity) {
        // No ID token is requested here, so account.getIdToken() is null; putting null removes the
        // "token" key, and Token ends up as "".
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .build();
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, GOOGLE_SIGN_IN_CODE);
    }

    /**
     * 退出Google
     *
     * @param activity
     */
    public static void loginOutToGoogle(Activity activity) {
        // The client is built with the same options as sign-in; Unity receives "signOut" with
        // "onComplete" whether or not the task succeeded.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .build();
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        LogUtils.d("loginOutToGoogle--");
                        UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "signOut", "onComplete");
                    }
                });
    }

    /**
     * 登录Google并请求ID Token
     *
     * @param activity
     * @param clientID
     */
    public static void loginToGoogle(Activity activity, String clientID) {
        // requestIdToken needs the server's web OAuth client ID; the returned ID token then
        // travels as "token" into the Token field of the Unity payload.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestIdToken(clientID)
                .build();
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, GOOGLE_SIGN_IN_CODE);
    }
    /**
     * 为谷歌获取登录结果
     *
     * @param requestCode
     * @param data
     */
    public static void getGoogleSignInCallback(Activity activity, int requestCode, int resultCode, Intent data) {
        // Results with any other request code are ignored, and the activity is left open.
        if (requestCode == LoginUtils.GOOGLE_SIGN_IN_CODE) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in fails or is cancelled; its status
                // code is logged below.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (account != null) {
                    LogUtils.d(TAG, account.getEmail() + account.getDisplayName() + account.getId() + account.getPhotoUrl());
                    org.json.JSONObject object = new org.json.JSONObject();

                    try {
                        object.put("id", account.getId());
                        object.put("name", account.getDisplayName());
                        object.put("email", account.getEmail());
                        object.put("picture", account.getPhotoUrl());
                        object.put("token", account.getIdToken());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    getLoginSuccess(object, 1);
                } else {
                    getLoginError("Google登录获取用户信息失败", 1);
                }
                // The activity is finished in both the success and the null-account branches, as
                // in the exception branch.
                activity.finish();

            } catch (ApiException e) {
                getLoginError("Google登录获取用户信息失败" + e.getMessage(), 1);
                LogUtils.e(TAG, "signInResult:failed code=" + e.getStatusCode());
                activity.finish();

            }
        }
    }
}
