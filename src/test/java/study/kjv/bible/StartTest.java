/*
 * Runs the app's start-up path under Robolectric: the launcher's splash activity, the intro
 * slides, remote settings, background picture downloads, device registration, app-event logging
 * and the install-referrer client. Splash runs go through splash(), which launches MembersGardens
 * with the launch intent, waits with until() while real threads and the main looper advance, takes
 * the next started activity and destroys the splash. Network tests start AppServer on port 18080
 * and stop it in finally. Results are read from the server's request counts and registration file,
 * from the BiblePreferences store, from files in the app's files dir and from Facebook SDK
 * app-event lines in ShadowLog, which device() turns on before each test.
 */
package study.kjv.bible;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import server.AppServer;
import study.kjv.bible.activities.IntroActivity;
import study.kjv.bible.castethgladnes.MembersGardens;

@RunWith(Device.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The store that start-up code writes remote settings, the purchase flag and installRef into.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);

    /**
     * Grants the network permissions the start-up code needs and turns on Facebook SDK debug
     * logging of app events, which puts the Created app event lines that event() searches into the
     * log.
     */
    @Before
    public void device() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
    }

    /**
     * The SDK's debug switch is static, so it is turned off again after each test.
     */
    @After
    public void quiet() {
        FacebookSdk.setIsDebugEnabled(false);
    }

    /**
     * Waits for done with a bound: each round sleeps 20 ms of real time for background threads,
     * then advances the main looper by 100 ms. After 500 rounds, about 10 s of real time and 50 s
     * of looper time, it returns without failing, so a timeout shows up as a later failed assert.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private ActivityController<MembersGardens> launch() {
        // Uses the package's launch intent, so the activity starts with the same intent a launcher
        // tap would give it.
        return Robolectric.buildActivity(MembersGardens.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    }

    /** Runs the splash as the launcher starts it, until it starts the next screen (and done holds). */
    private Intent splash(BooleanSupplier done) throws InterruptedException {
        ActivityController<MembersGardens> c = launch();
        // One-element array so the lambda can store the intent; once one is found it is kept, and
        // only done is polled after that.
        Intent[] next = new Intent[1];
        until(() -> (next[0] != null || (next[0] = shadowOf(app).getNextStartedActivity()) != null) && done.getAsBoolean());
        // The splash is taken down in full, so a later splash() in the same test starts from a new
        // activity.
        c.pause().stop().destroy();
        // Null when nothing was started before the wait ran out, so callers then fail on
        // getComponent.
        return next[0];
    }

    /**
     * Returns the first app-event log line for this event name, or null. The name is matched as a
     * prefix inside the quoted _eventName value, so event("") matches any app event at all.
     */
    private static String event(String name) {
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) {
            if (l.msg != null && l.msg.startsWith("Created app event") && l.msg.contains("\"_eventName\":\"" + name)) return l.msg;
        }
        return null;
    }

    /**
     * Drains started activities until one targets the class; intents before it are consumed and
     * lost, and null means none matched.
     */
    private Intent started(Class<?> type) {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        }
        return null;
    }

    /**
     * Lines of the server's registrations file, read by splashRegistersDevice as one JSON body per
     * line; a read failure, such as a missing file, counts as no lines.
     */
    private static List<String> lines(AppServer server) {
        try {
            return Files.readAllLines(server.registrations);
        } catch (IOException e) {
            return List.of();
        }
    }

    private File file(String name) {
        return new File(app.getFilesDir(), name);
    }

    // start: intro on the first runs, home once the intro was shown twice; coming to the foreground asks for the app-open ad
    @Test
    public void splashOpensIntroThenHome() throws Exception {
        // The first run also waits until the Admob event is logged; its Splash value records a
        // no-fill error.
        assertEquals(IntroActivity.class.getName(), splash(() -> event("Admob") != null).getComponent().getClassName());
        assertTrue(event("Admob").contains("\"Splash\":\"Error: No fill.\""));
        // The second run, with the state left by the first still stored in this test, goes to the
        // intro again; the third goes home with Ref set to Splash.
        assertEquals(IntroActivity.class.getName(), splash(() -> true).getComponent().getClassName());
        Intent home = splash(() -> true);
        assertEquals(MannerAfrai.class.getName(), home.getComponent().getClassName());
        assertEquals("Splash", home.getStringExtra("Ref"));
    }

    // start: a splash paused before it moves on (a call, a dialog) moves on once it is back
    @Test
    public void splashMovesOnAfterPause() throws Exception {
        // Pausing and resuming straight after setup, before the splash has moved on, must not stop
        // it from starting the intro.
        ActivityController<MembersGardens> c = launch();
        c.pause().resume();
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(IntroActivity.class.getName(), next[0].getComponent().getClassName());
        c.pause().stop().destroy();
    }

    // intro on a device without the vendor's security screen: the start-in-background slide's button, its icon and a swipe past it open nothing
    @Test
    public void introBackgroundSlideWithoutVendorScreen() {
        // The intent sets the three permission extras and the vendor extra; with them the
        // start-in-background slide must be present, or slide stays null below and the click
        // throws.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, new Intent(app, IntroActivity.class).putExtra("Perm_Location", true)
                .putExtra("Perm_State", true).putExtra("Perm_Overlay", true).putExtra("Is_Xiaomi", true)).setup().get();
        // With checkActivities on, starting an intent that no installed activity resolves throws
        // ActivityNotFoundException instead of being recorded, so these clicks would throw if the
        // slide started the vendor screen unhandled.
        shadowOf(app).checkActivities(true);
        Button next = intro.findViewById(R.id.button);
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View slide = null;
        // Finds the slide by its title text; requireView throws for any fragment without a view,
        // so every fragment here must have one.
        for (Fragment f : intro.getSupportFragmentManager().getFragments()) {
            if (app.getString(R.string.start_in_background_title).contentEquals(((TextView) f.requireView().findViewById(R.id.title)).getText())) slide = f.requireView();
        }
        slide.findViewById(R.id.action_button).performClick();
        slide.findViewById(R.id.icon).performClick();
        // A further tap moves past the slide; the button then reads Start, and the
        // start-in-background switch is still off, whether stored false or absent.
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Start", next.getText().toString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_perm_startinbg", false));
    }

    // intro slides to home
    @Test
    public void introButtonLeadsThroughSlidesToHome() throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, new Intent(app, IntroActivity.class)).setup().get();
        Button button = intro.findViewById(R.id.button);
        // Four taps move through the slides without starting the home screen; started() drains the
        // queue each time.
        for (int i = 0; i < 4; i++) {
            button.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(started(MannerAfrai.class));
        }
        assertEquals("Start", button.getText().toString());
        // The fifth tap, on Start, opens home with Ref naming the intro as the caller.
        button.performClick();
        assertEquals("IntroActivity", started(MannerAfrai.class).getStringExtra("Ref"));
    }

    // remote settings applied from the server
    @Test
    public void splashAppliesRemoteSettings() throws Exception {
        // Seeded true so the test can see the server's answer clear it.
        prefs.edit().putBoolean("isPurchased", true).apply();
        AppServer server = AppServer.start(18080);
        try {
            // Waits until the state key has been written, as a sign that the remote settings were
            // applied.
            splash(() -> prefs.contains("state"));
            assertEquals(1, server.count("POST /study.kjv.bible.json"));
        } finally {
            // Stopped in finally so the fixed port is free for the next test even when an assert
            // fails.
            server.stop();
        }
        // Each listed key must hold 1 after the server's settings; the assert message names the
        // key that differs.
        for (String key : new String[]{"store", "video", "find", "state", "splash", "natives", "toolbar", "other_inter"}) {
            assertEquals(key, 1, prefs.getInt(key, -1));
        }
        assertFalse(prefs.getBoolean("isPurchased", true));
    }

    // remote settings rules: a missing key stops the reading, an unknown "run" leaves the purchase flag
    @Test
    public void remoteSettingsParsing() throws Exception {
        MembersGardens splash = launch().get();
        // A run value of 2 leaves the purchase flag off, while natives 4 is still stored.
        splash.applyRemoteConfig("{\"run\":\"2\",\"natives\":4}");
        assertFalse(prefs.getBoolean("isPurchased", false));
        assertEquals(4, prefs.getInt("natives", -1));
        // With run 1 the flag turns on and natives and find are stored, but nat, state, store and
        // splash stay unset though present, which the test reads as parsing having stopped at a
        // key this JSON lacks.
        splash.applyRemoteConfig("{\"run\":\"1\",\"natives\":3,\"inters\":0,\"exits\":0,\"find\":0,\"nat\":2,\"state\":0,\"store\":0,\"splash\":0}");
        assertTrue(prefs.getBoolean("isPurchased", false));
        assertEquals(3, prefs.getInt("natives", -1));
        assertEquals(0, prefs.getInt("find", -1));
        assertFalse(prefs.contains("nat") || prefs.contains("state") || prefs.contains("store") || prefs.contains("splash"));
    }

    // background pictures: at most two per run, the rest on a later run
    @Test
    public void splashDownloadsPictures() throws Exception {
        AppServer server = AppServer.start(18080);
        try {
            // The first run must leave marker files for the first two pictures after one POST to
            // the picture endpoint, and must not fetch the third.
            splash(() -> file("img_1.nomedia").exists() && file("img_2.nomedia").exists());
            assertEquals(1, server.count("POST /push/img/"));
            assertEquals(0, server.count("GET /push/img/img_3.jpg"));
            assertFalse(file("img_3.nomedia").exists());
            // The second run fetches the third picture, non-empty, while img_1 has still been
            // requested only once, since the counts cover both runs on the same server.
            splash(() -> file("img_3.nomedia").exists());
            assertTrue(file("img_3.nomedia").length() > 0);
            assertEquals(1, server.count("GET /push/img/img_1.jpg"));
        } finally {
            server.stop();
        }
    }

    // device registration reaching the server
    @Test
    public void splashRegistersDevice() throws Exception {
        // Seeded referrer that the registration body must carry as ref.
        prefs.edit().putString("installRef", "utm_source=kjv").apply();
        AppServer server = AppServer.start(18080);
        try {
            // Lines already in the file are counted first, so the wait ends on a new registration
            // and the last line is taken as it.
            int before = lines(server).size();
            splash(() -> lines(server).size() > before);
            List<String> lines = lines(server);
            JSONObject sent = new JSONObject(lines.get(lines.size() - 1));
            // The sent gcm_regid must equal the token kept in Firebase messaging's own preferences
            // file.
            assertEquals(app.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE).getString("token", null), sent.getString("gcm_regid"));
            assertEquals("study.kjv.bible", sent.getString("package"));
            assertEquals("utm_source=kjv", sent.getString("ref"));
        } finally {
            server.stop();
        }
    }

    // analytics: events reach the loggers, none from a debuggable build
    @Test
    public void analyticsLogsEventsUnlessDebuggable() throws Exception {
        // With no server running, reading remote settings fails and a Json event records a Read
        // error.
        splash(() -> event("Json") != null);
        assertTrue(event("Json").contains("\"Read\":\"Error"));
        MembersGardens splash = launch().get();
        // Text that is not JSON makes applyRemoteConfig log a Parse json event.
        splash.applyRemoteConfig("x");
        assertNotNull(event("Parse json"));
        // Once the app is marked debuggable and the log is cleared, the same bad input must log no
        // app event of any name, since event("") matches all of them.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        try {
            ShadowLog.clear();
            splash.applyRemoteConfig("x");
            assertNull(event(""));
        } finally {
            // The flag is set on the app's ApplicationInfo, so it is cleared in finally.
            app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        }
    }

    // install referrer: no error logged on a start, a failing connection is caught
    @Test
    public void referrerFailureIsCaught() throws Exception {
        // Without the store package installed, a start logs no Referer event.
        launch();
        assertNull(event("Referer"));
        // Installs a store package and registers the referrer service under the bind action by
        // which it is resolved.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 90000000;
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // The bound binder throws from queryLocalInterface, the first call a generated AIDL
        // asInterface makes on a binder, so the connection fails inside the client.
        shadowOf(app).setComponentNameAndServiceForBindService(service, new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                throw new IllegalStateException("store gone");
            }
        });
        // onServiceConnected then runs synchronously inside bindService, so the failure happens
        // during the launch.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        launch();
        // The launch completes and logs a Referer event whose Error value is No, so the failure
        // was caught.
        assertTrue(event("Referer").contains("\"Error\":\"No\""));
    }
}
