package study.kjv.bible;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.bible.data.d_2;
import study.kjv.bible.mirtheating.AppHelper;
import study.kjv.bible.mirtheating.Analytics;

public class BibleActivity extends e.b_2 {
    private static BibleActivity instance;
    public final AppHelper bibleHelper = AppHelper.tmelteEighth;
    public final Analytics analytics = Analytics.tmelteEighth;
    public d_2 session;
    public boolean sessionActive;
    public SharedPreferences prefs;
    public Context appContext;

    public static synchronized BibleActivity getInstance() {
        if (instance == null) {
            instance = new BibleActivity();
        }
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSession(this);
        prefs = getPreferences(this);
        appContext = this;
    }

    public d_2 initSession(Context activityContext) {
        if (prefs == null) prefs = getPreferences(activityContext);

        sessionActive = prefs.getBoolean("rjhadcFifth", false);
        ChewethAnothe.adsPaused = sessionActive;

        session = d_2.X(activityContext.getApplicationContext());

        if (!sessionActive) {
            session.i0();
        } else {
            if (session != null && !session.A())
                session.K();
        }

        return session;
    }

    public SharedPreferences getPreferences(Context activityContext) {
        return bibleHelper.getPreferences(activityContext.getApplicationContext());
    }

    @Override
    protected void onPause() {
        super.onPause();
        ChewethAnothe.splashEnabled = false;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();
        bibleHelper.setActive(getApplicationContext(), true);
    }
    @Override
    protected void onStart() {
        super.onStart();
        bibleHelper.setActive(getApplicationContext(), true);
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
}
