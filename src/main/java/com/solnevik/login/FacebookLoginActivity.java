/*
 * Starts the Facebook login from LoginUtils when created, and passes each activity result to the
 * callback manager that LoginUtils provides.
 */
package com.solnevik.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

public class FacebookLoginActivity extends Activity {

    public static void jump(Activity activity) {
        Intent intent = new Intent(activity, FacebookLoginActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        LoginUtils.loginToFacebook(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

            // Every result goes to the callback manager, whatever its request code, before super
            // is called.
            LoginUtils.getCallbackManager().onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }
}
