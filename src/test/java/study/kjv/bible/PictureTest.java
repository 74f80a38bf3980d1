/*
 * Exercises the BeeroTreasu verse-picture screen: random and daily verses, downloaded backgrounds,
 * "New background", sharing as JPEG, the ad chain, and the picture opened after a phone call.
 * readyDatabase, also used by NotifyTest, prepares the bundled database and waits for a readiness
 * flag. It then runs one SQL statement directly on the database file, so each test controls which
 * verses the bless table holds. open sets up the activity and drains the main looper, and daily
 * builds the extras of the daily path. Flags such as ExtraData, natives, isPurchased and fromCall
 * are read and written through AppHelper's preferences between steps.
 */
package study.kjv.bible;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import app.bible.data.BibleDatabase;
import study.kjv.bible.castethgladnes.BeeroTreasu;
import study.kjv.bible.mirtheating.AppHelper;

@RunWith(Device.class)
public class PictureTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences BeeroTreasu reads and writes its flags in; the phone-state tests also use
     * the default preferences for pref_caller.
     */
    private final SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(app);

    /**
     * Each round drains the main looper and sleeps 20 ms until rjhadcFifth becomes true. After 500
     * rounds it goes on without failing, so a database that is not ready shows up later as an SQL
     * or assertion error. The statement then runs on its own read-write connection, which is
     * closed before returning.
     */
    static void readyDatabase(Application app, String sql) throws InterruptedException {
        BibleDatabase.getInstance(app).prepareDatabase();
        SharedPreferences p = AppHelper.INSTANCE.getPreferences(app);
        for (int i = 0; i < 500 && !p.getBoolean("rjhadcFifth", false); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase("data/data/study.kjv.bible/databases/bible.db", null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql);
        db.close();
    }

    /**
     * setup() takes the activity through create, start, resume and visible; the idle afterwards
     * runs whatever the screen posted during setup.
     */
    private BeeroTreasu open(Intent intent) {
        BeeroTreasu a = Robolectric.buildActivity(BeeroTreasu.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return a;
    }

    private static String text(BeeroTreasu a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Extras as the daily path passes them: John 11:35, book id 43 with 21 chapters, and a bundled
     * background that tests may override through imgBg.
     */
    private Intent daily() {
        return new Intent(app, BeeroTreasu.class).putExtra("from", "daily").putExtra("v_text", "Jesus wept.")
                .putExtra("b_name", "John").putExtra("b_id", 43).putExtra("c_number", 11).putExtra("v_number", 35)
                .putExtra("ChapQuant", 21).putExtra("imgBg", R.drawable.verse_bg_2);
    }

    // The verse picture: random (a bless-table verse) and daily (the menu's extras) on a downloaded background, boxes
    // drawn where the text is, "New background" with the new verse's chapter count; a toolbar request is cleared; an empty verse table opens it empty.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsRandomAndDailyVerse() throws Exception {
        readyDatabase(app, "DELETE FROM bless WHERE id > 1");
        // A pending toolbar request; opening the screen must consume it and leave an empty string.
        prefs.edit().putString("ExtraData", "Daily").apply();
        BeeroTreasu random = open(new Intent(app, BeeroTreasu.class));
        assertEquals("", prefs.getString("ExtraData", null));
        assertEquals("\"In the beginning God created the heaven and the earth.\"", text(random, R.id.onestsTenth));
        assertEquals("Genesis 1:1", text(random, R.id.mnebucTaken));
        // Writes an 8×8 JPEG as img_7.nomedia, the file the screen must load when imgBg is -7, so
        // the daily picture below gets a BitmapDrawable background.
        try (FileOutputStream out = app.openFileOutput("img_7.nomedia", Context.MODE_PRIVATE)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        BeeroTreasu day = open(daily().putExtra("imgBg", -7));
        assertEquals("\"Jesus wept.\"", text(day, R.id.onestsTenth));
        assertEquals("John 11:35", text(day, R.id.mnebucTaken));
        assertTrue(day.findViewById(R.id.rdroveArrayed).getBackground() instanceof BitmapDrawable);
        TextView boxed = day.findViewById(R.id.onestsTenth);
        assertEquals(0, boxed.getTotalPaddingLeft() + boxed.getTotalPaddingTop());

        // Adds a second verse row; after New background the screen must show Revelation 21:4, and
        // the reader intent must carry that book's 22 chapters.
        readyDatabase(app, "INSERT INTO bless (book, chapter, verse, sent) VALUES (660, 21, 4, 0)");
        random.findViewById(R.id.xcoursesWords).performClick();
        assertEquals("Revelation 21:4", text(random, R.id.mnebucTaken));
        // Tapping the verse text opens the reader; ChapQuant must follow the newly shown verse
        // (22), not the 50 of the verse first shown.
        random.findViewById(R.id.onestsTenth).performClick();
        Intent reader = shadowOf(app).getNextStartedActivity();
        assertEquals(21, reader.getIntExtra("Chap", 0));
        assertEquals(22, reader.getIntExtra("ChapQuant", 0));

        // With bless emptied the screen must still open rather than finish.
        readyDatabase(app, "DELETE FROM bless");
        assertFalse(open(new Intent(app, BeeroTreasu.class)).isFinishing());
    }

    // Share to any app: a JPEG of the picture through the FileProvider.
    @Test
    public void sharesPictureAsJpeg() throws Exception {
        // Registers one activity that accepts ACTION_SEND for image/jpeg in the default category,
        // so the share has a target that resolves.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/jpeg");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.share", "com.example.share.Send"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.example.share", "com.example.share.Send"), filter);
        BeeroTreasu a = open(daily());
        assertTrue(a.findViewById(R.id.gfaultListen).performClick());
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must come from the app's FileProvider authority; decoding it through the
        // content resolver proves a readable image was written.
        assertEquals("content://study.kjv.bible.fileprovider", uri.getScheme() + "://" + uri.getAuthority());
        assertNotNull(BitmapFactory.decodeStream(app.getContentResolver().openInputStream(uri)));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("John 11:35\nJesus wept."));
    }

    // Ad chain: every stand-in fails with no fill, so the chain ends in the web banner.
    @Test
    public void adChainEndsInWebBanner() {
        // Each provider value is tried with nat set to 1, and every run must end with the banner
        // WebView loading the local banner page. A missing WebView becomes null, so the failure
        // message names the provider instead of throwing.
        for (int provider : new int[]{0, 1, 4}) {
            prefs.edit().putInt("natives", provider).putInt("nat", 1).apply();
            BeeroTreasu a = open(daily());
            shadowOf(getMainLooper()).idle();
            WebView web = a.findViewById(R.id.thardenEarthqu);
            assertEquals("provider " + provider, "http://localhost:18080/a/study.kjv.bible.banner.html", web == null ? null : shadowOf(web).getLastLoadedUrl());
        }
        // Once isPurchased is true, the banner WebView must still exist but load nothing.
        prefs.edit().putBoolean("isPurchased", true).apply();
        assertNull(shadowOf((WebView) open(daily()).findViewById(R.id.thardenEarthqu)).getLastLoadedUrl());
    }

    /**
     * Each state goes out as its own broadcast with the looper drained in between, so the receiver
     * sees the states in order, one at a time.
     */
    private void phone(String... states) {
        for (String state : states) {
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
            shadowOf(getMainLooper()).idle();
        }
    }

    // Post-call rule: no verse on an idle state without a call, with pref_caller off, or without the overlay / phone permission.
    @Test
    public void callEndNeedsCallSwitchAndPermissions() {
        SharedPreferences d = android.preference.PreferenceManager.getDefaultSharedPreferences(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        // Idle with no ringing before it is not a call end and must start nothing.
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        d.edit().putBoolean("pref_caller", false).apply();
        phone(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE);
        d.edit().putBoolean("pref_caller", true).apply();
        ShadowSettings.setCanDrawOverlays(false);
        phone(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        phone(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE);
        // getNextStartedActivity returns the oldest start not yet consumed, so a null here shows
        // that none of the four cases above started anything.
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With the permission, the overlay grant and pref_caller all in place, ringing then idle
        // must start the picture.
        phone(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE);
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    // Post-call verse: ringing then idle opens the picture from the database, whose chapter opens with the book's chapter count; leaving it clears the call state.
    @Test
    public void callEndOpensVerseFromDatabase() throws Exception {
        readyDatabase(app, "DELETE FROM bless WHERE id > 1");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_caller", true).apply();
        // Ringing then off-hook is a call in progress; the verse waits for the idle that ends it.
        phone(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertNull(shadowOf(app).getNextStartedActivity());
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BeeroTreasu.class.getName(), started.getComponent().getClassName());
        assertEquals("call", started.getStringExtra("from"));
        // fromCall marks that the picture came from a call; leaving the screen must clear it.
        assertTrue(prefs.getBoolean("fromCall", false));
        ActivityController<BeeroTreasu> c = Robolectric.buildActivity(BeeroTreasu.class, started).setup();
        shadowOf(getMainLooper()).idle();
        assertEquals("Genesis 1:1", text(c.get(), R.id.mnebucTaken));
        c.get().findViewById(R.id.onestsTenth).performClick();
        // The verse taken from the database, Genesis 1:1, must pass its book's chapter count of 50
        // to the reader.
        assertEquals(50, shadowOf(app).getNextStartedActivity().getIntExtra("ChapQuant", 0));
        c.get().onBackPressed();
        assertFalse(prefs.getBoolean("fromCall", true));
        assertTrue(c.get().isFinishing());
    }
}
