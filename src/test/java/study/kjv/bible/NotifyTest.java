/*
 * Drives the app's notification paths under Robolectric and checks what they post or start. The
 * paths are the TimesDthpk alarm receiver, the ReportGathere foreground service whose remote-view
 * toolbar starts PeridKvuni, and push bundles handled by the PrisoIntegri service. The alarm and
 * toolbar tests first call PictureTest.readyDatabase so the bless table keeps only its row with id
 * 1, which the assertions expect to be Genesis 1:1. State passes between steps through shared
 * preferences, the shadow application's queues of started services and activities, and
 * notifications that a later push replaces under the same id, so the order of steps inside each
 * test matters.
 */
package study.kjv.bible;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import study.kjv.bible.aheidlast.PrisoIntegri;
import study.kjv.bible.castethgladnes.BeeroTreasu;
import study.kjv.bible.castethgladnes.MembersGardens;
import study.kjv.bible.common.SettingsActivity;
import study.kjv.bible.activities.FavoritesActivity;
import study.kjv.bible.activities.NotesActivity;
import study.kjv.bible.mirtheating.AppHelper;
import study.kjv.bible.mirtheating.PeridKvuni;
import study.kjv.bible.mirtheating.ReportGathere;
import study.kjv.bible.oicymhinde.TimesDthpk;

@RunWith(Device.class)
public class NotifyTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the system notification service; each path's notification is looked up by the id
     * it posts under, and the lookup gives null when nothing was posted.
     */
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Builds the extras the push service reads (Title, Description, Link, Extra, BigImg) and runs
     * one start command on a fresh PrisoIntegri. It then drains the main looper so work the
     * service posted has run before the caller asserts. Description and BigImg are fixed, so the
     * tests vary only the title, link and extra.
     */
    private void push(String title, String link, String extra) {
        Bundle data = new Bundle();
        data.putString("Title", title);
        data.putString("Description", "<b>Grace</b> to you");
        data.putString("Link", link);
        data.putString("Extra", extra);
        data.putString("BigImg", "");
        Robolectric.buildService(PrisoIntegri.class, new Intent().putExtras(data)).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
    }

    // Alarm receiver: posts the verse of the day, whose tap opens the daily picture.
    @Test
    public void alarmPostsDailyVerse() throws Exception {
        // Leaves at most the row with id 1, so the verse the receiver picks is fixed; the title,
        // text and chapter count asserted below all depend on it.
        PictureTest.readyDatabase(app, "DELETE FROM bless WHERE id > 1");
        new TimesDthpk().onReceive(app, new Intent(app, TimesDthpk.class));
        // The receiver's notification is read under 227071, while push notifications are read
        // under 227070, so the two paths never replace each other here.
        Notification n = notifications.getNotification(227071);
        assertEquals("Genesis 1:1", n.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent unwraps the PendingIntent, so the activity a tap would start and its
        // extras can be checked without tapping.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(BeeroTreasu.class.getName(), open.getComponent().getClassName());
        assertEquals("daily", open.getStringExtra("from"));
        assertEquals("In the beginning God created the heaven and the earth.", open.getStringExtra("v_text"));
        assertEquals(1, open.getIntExtra("c_number", 0));
        // ChapQuant carries the chapter count of the verse's book, 50 for Genesis, along with the
        // chapter number.
        assertEquals(50, open.getIntExtra("ChapQuant", 0));
    }

    // Toolbar notification: each shortcut starts PeridKvuni, which opens its screen; swiping the app away stops it.
    @Test
    public void toolbarShortcutsOpenScreens() throws Exception {
        PictureTest.readyDatabase(app, "DELETE FROM bless WHERE id > 1");
        // create() alone runs onCreate, which must already have started the foreground
        // notification; its RemoteViews are inflated into a throwaway FrameLayout so the shortcuts
        // can be clicked like ordinary views.
        ReportGathere service = Robolectric.buildService(ReportGathere.class).create().get();
        View bar = shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        // ids and screens are parallel arrays: the shortcut at index i must lead to screens[i].
        // Indexes 3 and 4 both reach BeeroTreasu, and only index 3 carries from=daily.
        int[] ids = {R.id.jegsbiRqo, R.id.wkeepingMoabi, R.id.kcorreCiwna, R.id.ryouAbsal, R.id.fgoodneTnibe, R.id.fzqednHolier};
        Class<?>[] screens = {MannerAfrai.class, FavoritesActivity.class, NotesActivity.class, BeeroTreasu.class, BeeroTreasu.class, SettingsActivity.class};
        // With splash 0, PeridKvuni goes straight to each target screen; splash 1, set after the
        // loop, routes through MembersGardens instead.
        AppHelper.INSTANCE.getPreferences(app).edit().putInt("splash", 0).apply();
        for (int i = 0; i < ids.length; i++) {
            // Cleared every round so that getNextStartedService returns the intent from this click
            // and not one left over from an earlier shortcut.
            shadowOf(app).clearStartedServices();
            assertTrue(bar.findViewById(ids[i]).performClick());
            Intent tap = shadowOf(app).getNextStartedService();
            // The click only starts PeridKvuni; running handleIntent by hand is what turns the
            // action into an activity start.
            Robolectric.buildIntentService(PeridKvuni.class, tap).create().handleIntent();
            Intent screen = shadowOf(app).getNextStartedActivity();
            // The shortcut's action is the failure message, so a mismatch names which shortcut
            // went wrong.
            assertEquals(tap.getAction(), screens[i].getName(), screen.getComponent().getClassName());
            // A start from a service context needs FLAG_ACTIVITY_NEW_TASK, because there is no
            // calling activity task to join.
            assertTrue((screen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            assertEquals(i == 3 ? "daily" : null, screen.getStringExtra("from"));
        }
        // onTaskRemoved is what the system calls when the app is swiped away; the service must
        // stop itself there.
        service.onTaskRemoved(null);
        assertTrue(shadowOf(service).isStoppedBySelf());
        AppHelper.INSTANCE.getPreferences(app).edit().putInt("splash", 1).apply();
        // With splash 1 the Notes action is not opened directly: MembersGardens starts instead and
        // receives the original action in its Action extra.
        Robolectric.buildIntentService(PeridKvuni.class, new Intent(app, PeridKvuni.class).setAction("Notes")).create().handleIntent();
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(MembersGardens.class.getName(), splash.getComponent().getClassName());
        assertEquals("Notes", splash.getStringExtra("Action"));
    }

    // Push messages: plain notification when Extra is set (a link's tap intent immutable), WEB opens the link in a new task, URI goes through openUri.
    @Test
    public void pushNotifiesAndOpensLinks() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("verTime", "8:00").apply();
        // With an empty Extra nothing is posted under 227070; the same title with Extra "1" then
        // posts it.
        push("Hello", "", "");
        assertNull(notifications.getNotification(227070));
        push("Hello", "", "1");
        assertEquals("Hello", notifications.getNotification(227070).extras.getString(Notification.EXTRA_TITLE));
        // A link push reuses id 227070 and replaces the earlier notification, so the immutability
        // check reads the newest one.
        push("Hello", "https://example.com/news", "1");
        assertTrue(shadowOf(notifications.getNotification(227070).contentIntent).isImmutable());
        // WEB is a command title: it opens Link as a view intent, but only while AppHelper marks
        // the app active, so this first try starts nothing.
        push("WEB", "https://example.com/page", "");
        assertNull(shadowOf(app).getNextStartedActivity());
        AppHelper.INSTANCE.setActive(app, true);
        push("WEB", "https://example.com/page", "");
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.com/page", web.getDataString());
        assertTrue((web.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The intent: URI is parsed into an intent whose package and https data come from the
        // URI's fragment.
        push("URI", "intent://example.com/x#Intent;scheme=https;package=com.android.chrome;end", "");
        Intent uri = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.chrome", uri.getPackage());
        assertEquals("https://example.com/x", uri.getDataString());
    }

    // Push ALA reschedules the daily alarm from verTime / verFreq; FOR re-initialises (the location for ads).
    @Test
    public void pushReschedulesAlarmAndReinitialises() {
        // The ALA command reads these two default preferences; with verFreq "week" the repeat
        // interval must be 7 × INTERVAL_DAY.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("verTime", "7:05").putString("verFreq", "week").apply();
        push("ALA", "", "");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // peekNextScheduledAlarm gives the soonest alarm, and its PendingIntent must target
        // TimesDthpk, the receiver tested above.
        assertEquals(7 * AlarmManager.INTERVAL_DAY, shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());
        assertEquals(TimesDthpk.class.getName(), shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        // The FOR command needs both the coarse location grant and a network last-known fix to
        // store a location. lastLocation is reset to null first, so a non-null value afterwards
        // proves this push set it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(31.77);
        here.setLongitude(35.21);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        ChewethAnothe.lastLocation = null;
        push("FOR", "", "");
        assertNotNull(ChewethAnothe.lastLocation);
        assertEquals(31.77, ChewethAnothe.lastLocation.getLatitude(), 0.001);
    }
}
