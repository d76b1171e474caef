/*
 * Asks the Play in-app review API for review information and, once that request succeeds, launches
 * the review flow over the given activity.
 */
package com.solnevik.google;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class GoogleReviewManager {

    public static void launchReview(Activity context){
        ReviewManager manager = ReviewManagerFactory.create(context);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();

                // The flow needs the ReviewInfo from the successful request; a failed request ends
                // here with no flow shown and no error raised.
                Task<Void> flow = manager.launchReviewFlow(context, reviewInfo);
                flow.addOnCompleteListener(task1 -> {
                    if (task1.isSuccessful()){

                    }
                });
            }
        });
    }

}
