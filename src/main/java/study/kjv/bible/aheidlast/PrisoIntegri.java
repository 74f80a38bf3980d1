/*
 * Messaging service that turns incoming push data into a call on the push notifier. Through
 * registerDevice it also fetches the current messaging token and stores it, with the app version,
 * in the helper's preferences. It then sends the token to the registration server, whose outcome
 * is only logged to analytics.
 */
package study.kjv.bible.aheidlast;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import study.kjv.bible.mirtheating.AppHelper;
import study.kjv.bible.mirtheating.Analytics;

public class PrisoIntegri extends FirebaseMessagingService {
    private final AppHelper bibleHelper = AppHelper.INSTANCE;
    private final Analytics analytics = Analytics.INSTANCE;
    private static PrisoIntegri instance;
    public static PrisoIntegri getInstance() {
        if (instance == null) {
            instance = new PrisoIntegri();
        }
        return instance;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        //get message string:
        String title = message.getData().get("Title") != null ? message.getData().get("Title") : "";
        String description = message.getData().get("Description") != null ? message.getData().get("Description") : "";
        String link = message.getData().get("Link") != null ? message.getData().get("Link") : "";
        String extra = message.getData().get("Extra") != null ? message.getData().get("Extra") : "";
        String bigImg = message.getData().get("BigImg") != null ? message.getData().get("BigImg") : "";

        // Each of the five data keys falls back to an empty string when absent, so handlePush
        // never receives null. The Title value is passed as the notifier's code, which selects the
        // action.
        PushNotifier.tmelteEighth.handlePush(this, title, description, link, extra, bigImg);
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }

    /**
     * The completion listener runs asynchronously, so the stored token and the server call happen
     * after this method returns.
     */
    public void registerDevice(final Context context) {
        final SharedPreferences prefs = bibleHelper.getPreferences(context);

        // Token Refresh
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // On failure the exception text is logged and nothing is stored or sent.
                if(!task.isSuccessful()) {
                    analytics.logEvent(context, "Register FCM", "Fail", task.getException().toString());
                    return;
                }
                String regId = task.getResult();

                int appVersion = bibleHelper.getVersionCode(context);
                SharedPreferences.Editor editor = prefs.edit();
                // The token and current version code are saved before the server call, so they are
                // kept even when registration fails.
                editor.putString("registration_id", regId);
                editor.putInt("appVersion", appVersion);
                editor.apply();

                PushRegistrar.tmelteEighth.register(regId, new RegistrationCallback() {
                    @Override
                    public void onRegistered(String response) {
                        // A null response covers every failure inside the registration task,
                        // including network errors.
                        if (response == null) analytics.logEvent(context, "Register FCM", "Fail", "No response");
                        else analytics.logEvent(context, "Register FCM", "Ok", "Fine");
                    }
                });
            }
        });
    }
}
