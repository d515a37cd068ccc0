// Stand-in for Play services' ActivityRecognitionResult: reads the detected activity from the extras of the intent the host sends to the PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;

public class ActivityRecognitionResult {
    /** int: the DetectedActivity type found */
    public static final String EXTRA_ACTIVITY_TYPE = "com.google.android.gms.location.EXTRA_ACTIVITY_TYPE";

    private final DetectedActivity mostProbableActivity;

    private ActivityRecognitionResult(DetectedActivity mostProbableActivity) {
        this.mostProbableActivity = mostProbableActivity;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_ACTIVITY_TYPE);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return hasResult(intent)
                ? new ActivityRecognitionResult(new DetectedActivity(intent.getIntExtra(EXTRA_ACTIVITY_TYPE, DetectedActivity.UNKNOWN)))
                : null;
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }
}
