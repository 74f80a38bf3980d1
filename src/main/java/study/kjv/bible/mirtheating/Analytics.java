/*
 * Sends app events to Firebase Analytics and to the Facebook app-events logger, each only after
 * its init method has run. logEvent also needs the user's analytics setting in AppHelper, while
 * logScreen needs only Firebase.
 */
package study.kjv.bible.mirtheating;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

public enum Analytics {
    INSTANCE;

    private FirebaseAnalytics firebaseAnalytics;
    private static AppEventsLogger facebookLogger;

    public void logEvent(Context context, String category, String action, String label) {
        if (AppHelper.INSTANCE.isAnalyticsEnabled(context)) {
            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString("Action", action);
                bundle.putString("Label", label);
                // Firebase gets the category as the event name with spaces turned into
                // underscores, so "Facebook Ads" becomes "Facebook_Ads", plus Action and Label
                // parameters.
                firebaseAnalytics.logEvent(category.replaceAll(" ", "_"), bundle);
            }
            if (facebookLogger != null) {
                Bundle bundle = new Bundle();
                // Facebook gets the category unchanged, with one parameter keyed by the action
                // itself.
                bundle.putString(action, label);
                facebookLogger.logEvent(category, bundle);
            }
        }
    }

    public void initFacebook(Context context) {
        facebookLogger = AppEventsLogger.newLogger(context);
    }

    public void initFirebase(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void logScreen(Activity activity, String name) {

        if (firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("screen_name", name);
            bundle.putString("screen_class", activity.getLocalClassName());
            firebaseAnalytics.logEvent("screen_view", bundle);
        }
    }
}
