package com.solnevik.login;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.facebook.GraphRequest;
import com.solnevik.core.utils.LogUtils;

public class VideoUploadCallback extends MediaUploadCallback implements GraphRequest.OnProgressCallback {

    private ProgressBar progressBar;

    public VideoUploadCallback(Context context, ProgressBar progressBar) {
        super(context, true);
        this.progressBar = progressBar;
    }

    @Override
    public void onProgress(long current, long max) {
        // Percent of bytes sent, e.g. 512 of 2048 gives 25.
        int percentCompleted = (int) Math.round((double) current / max * 100);
        progressBar.setProgress(percentCompleted);
        LogUtils.e(current + "---" + max);

        // Hides the bar once the sent count reaches the total, on the main thread: the uploader
        // reports progress on its own thread. The completion message still comes from
        // MediaUploadCallback.
        if (current >= max) {
            progressBar.post(() -> progressBar.setVisibility(View.GONE));
        }
    }

}
