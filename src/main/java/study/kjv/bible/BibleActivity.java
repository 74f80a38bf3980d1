/*
 * Base activity that opens the shared Bible database on creation and marks the app active on start
 * and resume through the shared helper. A stored boolean decides whether the database is first
 * prepared or only reopened. The same flag is copied into the application's static field.
 */
package study.kjv.bible;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import app.bible.data.BibleDatabase;
import study.kjv.bible.mirtheating.AppHelper;
import study.kjv.bible.mirtheating.Analytics;

public class BibleActivity extends AppCompatActivity {
    private static BibleActivity instance;
    public final AppHelper bibleHelper = AppHelper.INSTANCE;
    public final Analytics analytics = Analytics.INSTANCE;
    public BibleDatabase session;
    public boolean databaseReady;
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
        // initSession loads prefs itself when they are still null, so calling it before the
        // assignment on the next line works.
        initSession(this);
        prefs = getPreferences(this);
        appContext = this;
    }

    public BibleDatabase initSession(Context activityContext) {
        if (prefs == null) prefs = getPreferences(activityContext);

        databaseReady = prefs.getBoolean("rjhadcFifth", false);
        // Mirrors the flag into the application-wide static so other code can read it without
        // going through preferences.
        ChewethAnothe.databaseReady = databaseReady;

        session = BibleDatabase.getInstance(activityContext.getApplicationContext());

        // When the flag is false the database is prepared; otherwise it is only reopened, and only
        // if it is currently closed.
        if (!databaseReady) {
            session.prepareDatabase();
        } else {
            if (session != null && !session.isOpen())
                session.openDatabase();
        }

        return session;
    }

    public SharedPreferences getPreferences(Context activityContext) {
        return bibleHelper.getPreferences(activityContext.getApplicationContext());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Turning this static off stops all later app-open ads for the rest of the process,
        // because the application checks it on every activity start and every foreground event.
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
