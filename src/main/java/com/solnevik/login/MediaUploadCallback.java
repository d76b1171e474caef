/*
 * Completion callback for Facebook gaming media uploads. On error it sends the error text to Unity
 * as facebookUploadComplete; on success it toasts the new media id and sends "0".
 * VideoUploadCallback reuses it with is_video true.
 */
package com.solnevik.login;

import android.content.Context;
import android.widget.Toast;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.solnevik.core.Constants;
import com.solnevik.core.UnityPlayerBridge;
import com.solnevik.core.utils.LogUtils;

import org.json.JSONObject;

public class MediaUploadCallback implements GraphRequest.Callback {

    /**
     * Selects the response key for the media id: "video_id" for videos, "id" for images.
     */
    private boolean is_video;
    private Context context;

    private static final String TAG = "MediaUploadCallback";

    public MediaUploadCallback(Context context, boolean is_video) {
        this.is_video = is_video;
        this.context = context;
    }

    @Override
    public void onCompleted(GraphResponse graphResponse) {
        if (graphResponse.getError() != null) {
            LogUtils.e(TAG, "Media Upload Failed: " + graphResponse.getError().toString());
            UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "facebookUploadComplete", graphResponse.getError().toString());
        } else {
            JSONObject graphObject = graphResponse.getJSONObject();
            // optString yields "" if the key is missing, so the toast then shows an empty id.
            String mediaID = graphObject.optString(is_video ? "video_id" : "id");
            String toastText = "Upload Complete. Media ID: " + mediaID;
            Toast toast = Toast.makeText(this.context, toastText, Toast.LENGTH_SHORT);
            toast.show();
            UnityPlayerBridge.sendMsg(Constants.UNITY_OBJECT, "facebookUploadComplete", "0");
        }
    }
}
