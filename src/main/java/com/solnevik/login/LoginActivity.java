/*
 * Runs one login or share action picked by the integer "type" extra, and sends the later activity
 * result to the handler for that same action: 0 is a Facebook login, 1 a Google login, 3 a Google
 * login for a given account id, and 2 shares a photo file to Facebook through ShareUtil.
 */
package com.solnevik.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.solnevik.core.utils.LogUtils;
import com.solnevik.core.utils.ShareUtil;

public class LoginActivity extends Activity {

    /**
     * Kept in a field so that onActivityResult routes to the handler of the action onCreate
     * started; it is read again from the launch intent in each onCreate.
     */
    private int type = 0;

    public static void jump(Activity activity, int loginType) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("type", loginType);
        activity.startActivity(intent);
    }

    public static void jumpGoogle(Activity activity, String id) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("type", 3);
        intent.putExtra("id", id);
        activity.startActivity(intent);
    }

    public static void jumpShare(Activity activity, String filePath) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("type", 2);
        intent.putExtra("path", filePath);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // A missing extra gives 0, a Facebook login; values other than 0 to 3 start nothing.
        type = getIntent().getIntExtra("type", 0);
        LogUtils.d("type:" + type);
        if (type == 0) {
            LoginUtils.loginToFacebook(this);
        } else if (type == 1) {
            LoginUtils.loginToGoogle(this);
        } else if (type == 3) {
            String accountId = getIntent().getStringExtra("id");
            LoginUtils.loginToGoogle(this, accountId);
        } else if (type == 2) {
            String path = getIntent().getStringExtra("path");
            ShareUtil.shareFbPhoto(this, path);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (type == 0)
            LoginUtils.getCallbackManager().onActivityResult(requestCode, resultCode, data);
        else if (type == 1) {
            // Types 1 and 3 share one Google sign-in callback; the account id only matters when
            // the sign-in starts.
            LoginUtils.getGoogleSignInCallback(this, requestCode, resultCode, data);
        } else if (type == 2) {
            ShareUtil.onActivityResult(requestCode, resultCode, data);
        } else if (type == 3) {
            LoginUtils.getGoogleSignInCallback(this, requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
