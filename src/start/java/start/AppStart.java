// The start: launches the app's launcher activity under Robolectric and follows its own flow (splash, intro, home),
// doing only the host's part: lifecycle, install-time permissions, the device's data directory. Screens: target/screens/.
package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import server.AppServer;
import study.kjv.bible.Device;
import study.kjv.bible.MannerAfrai;

/**
 * The qualifiers give a 360x640 dp screen at xhdpi (2x), so the decor view and each PNG are
 * 720x1280 px; native graphics makes draw produce real pixels.
 */
@RunWith(Device.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    /**
     * The output folder comes from the "screens" system property, falling back to a path relative
     * to the working directory.
     */
    private final File screens = new File(System.getProperty("screens", "../screens"));
    /**
     * Counts screenshots across the run, so files sort in the order screens appeared.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so the app's permission checks pass without any prompt.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.WAKE_LOCK, Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.VIBRATE);
        screens.mkdirs();
        // The local server must be running before the launcher activity starts, and the finally
        // block stops it even when the assertion fails.
        AppServer server = AppServer.start(18080);
        try {
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            ActivityController<?> current = launch(intent);
            int taps = 0;
            // Each pass advances the main looper by 200 ms, so 600 passes allow about 120 s of app
            // time to reach the home screen.
            for (int i = 0; i < 600 && !(current.get() instanceof MannerAfrai); i++) {
                run(200);
                // Robolectric does not start activities by itself; the started intent is taken
                // from the queue and launched here.
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                    // The previous activity pauses before the next one resumes and stops after it,
                    // matching Android's order; it is destroyed only if it called finish.
                    ActivityController<?> previous = current;
                    previous.pause();
                    current = launch(next);
                    previous.stop();
                    if (previous.get().isFinishing()) previous.destroy();
                    // Each new screen gets a fresh allowance of taps.
                    taps = 0;
                } else if (next != null) {
                    System.out.println("(started outside the app: " + next + ")");
                } else if (i % 10 == 9 && taps < 20 && tap(current.get())) {
                    taps++;
                }
            }
            org.junit.Assert.assertTrue("home not reached", current.get() instanceof MannerAfrai);
            // Tearing down the home activity releases it before the server stops.
            current.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }

    private ActivityController<?> launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start, resume and visible, so the view is laid out before the
        // capture.
        ActivityController<?> c = Robolectric.buildActivity(type, intent).setup();
        // 3000 ms means 30 steps of 100 ms looper time, letting the screen settle before it is
        // captured.
        run(3000);
        screen(c.get());
        return c;
    }

    /** Lets time pass on the main thread while the app's background threads and the server work. */
    private static void run(int millis) throws InterruptedException {
        // Each 100 ms of looper time costs 20 ms of real sleep, so background threads and the
        // server get wall time to answer posted work.
        for (int t = 0; t < millis; t += 100) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** As a person would: taps the screen's button (the intro's next/finish). */
    private static boolean tap(Activity a) {
        // getIdentifier returns 0 when the app has no "button" id, so screens without one are
        // skipped.
        int id = a.getResources().getIdentifier("button", "id", a.getPackageName());
        View b = id == 0 ? null : a.findViewById(id);
        // Hidden or disabled buttons are left alone, as a person could not press them.
        if (b == null || !b.isShown() || !b.isEnabled()) return false;
        System.out.println("tap: " + (b instanceof TextView ? ((TextView) b).getText() : "button"));
        return b.performClick();
    }

    private void screen(Activity a) throws Exception {
        View root = a.getWindow().getDecorView();
        ActionBar bar = a instanceof AppCompatActivity ? ((AppCompatActivity) a).getSupportActionBar() : null;
        // The support action bar's title is preferred; the activity title is the fallback.
        CharSequence title = bar != null && bar.getTitle() != null ? bar.getTitle() : a.getTitle();
        System.out.println("== screen " + ++shot + ": " + a.getClass().getSimpleName() + ", title: " + title);
        texts(root);
        // A view not laid out has zero width, and creating a zero-sized bitmap would throw, so
        // only the texts are logged.
        if (root.getWidth() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The counter is incremented before this, so the first file is named like
        // "1-ClassName.png".
        File file = new File(screens, shot + "-" + a.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getCanonicalPath());
    }

    private static void texts(View v) {
        // Views that are hidden or fully off screen are skipped along with all their children.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        // Children are visited depth-first in drawing order, so texts print top-down as laid out.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i));
        }
    }
}
