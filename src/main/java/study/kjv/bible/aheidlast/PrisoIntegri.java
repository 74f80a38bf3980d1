package study.kjv.bible.aheidlast;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import e5.d_2;
import e5.i_2;

import study.kjv.bible.mirtheating.AppHelper;
import study.kjv.bible.mirtheating.Analytics;

public class PrisoIntegri extends FirebaseMessagingService {
    private final AppHelper bibleHelper = AppHelper.tmelteEighth;
    private final Analytics analytics = Analytics.tmelteEighth;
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

        PushNotifier.tmelteEighth.handlePush(this, title, description, link, extra, bigImg);
    }

    @Override
    public void q(String s) {
        super.q(s);
    }

    public void registerDevice(final Context context) {
        final SharedPreferences prefs = bibleHelper.getPreferences(context);

        // Token Refresh
        FirebaseMessaging.getInstance().getToken().b(new d_2<String>() {
            @Override
            public void a(i_2<String> task) {
                if(!task.o()) {
                    analytics.logEvent(context, "Register FCM", "Fail", task.j().toString());
                    return;
                }
                String regId = task.k();

                int appVersion = bibleHelper.getAppVersion(context);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("registration_id", regId);
                editor.putInt("appVersion", appVersion);
                editor.apply();

                PushRegistrar.tmelteEighth.register(regId, new RegistrationCallback() {
                    @Override
                    public void onRegistered(String response) {
                        analytics.logEvent(context, "Register FCM", "Ok", "Fine");
                    }
                });
            }
        });
    }
}
