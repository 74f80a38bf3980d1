/*
 * A single enum instance gathers app-wide helpers that other screens call with a Context. Most
 * state lives in two stores: the private "BiblePreferences" file (remote switches, purchase, ids,
 * last chapters) and the default preferences behind the settings screen (toolbar switch, verse
 * alarm). Other classes write values that these methods read, such as marks, background ids and
 * the last chapter. Marks are stored as codes (index + 2), and backgrounds as ids, where a
 * positive id is a bundled drawable and a negative id is a downloaded file.
 */
package study.kjv.bible.mirtheating;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import app.bible.data.BibleDatabase;
import pub.devrel.easypermissions.PermissionRequest;
import study.kjv.bible.ChewethAnothe;
import study.kjv.bible.MannerAfrai;
import study.kjv.bible.R;
import study.kjv.bible.activities.ChapterActivity;
import study.kjv.bible.activities.WebPageActivity;
import study.kjv.bible.castethgladnes.MembersGardens;

/**
 * The app's central helper: preferences and app state, window and text helpers, ads, sharing,
 * backgrounds, the verse of the day, links and the device values sent to the server.
 */
public enum AppHelper {
    /**
     * The only instance; callers use AppHelper.INSTANCE.
     */
    INSTANCE;

    /** Mark colours; the code stored in versiculos.mark is the index + 2 (0 = unmarked). */
    private static final String[] MARKS = {"SoftGray", "SoftBlue", "SoftPink", "SoftSkyblue",
            "SoftMarineblue", "SoftYellow", "SoftOrange", "SoftViolet", "SoftGreen", "SoftBrown"};
    /**
     * Indexed by the style number in showMessage. The order follows MARKS.
     */
    private static final int[] COLORS = {0xFFE0E0E0, 0xFFBBDEFB, 0xFFF8BBD0, 0xFFB3E5FC,
            0xFF9FA8DA, 0xFFFFF59D, 0xFFFFCC80, 0xFFD1C4E9, 0xFFC8E6C9, 0xFFD7CCC8};
    /** Apps reported by getSocialValue 1..5: fb, tw, ig, wa, ch. */
    private static final String[] SOCIAL = {"com.facebook.katana", "com.twitter.android",
            "com.instagram.android", "com.whatsapp", "com.android.chrome"};
    /**
     * A single shared generator for randomInt and getRandomBackground.
     */
    private final Random random = new Random();

    /** Vendor autostart screens; callers start the first one that resolves. */
    public Intent[] autostartIntents = intents(
            "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity",
            "com.letv.android.letvsafe/com.letv.android.letvsafe.AutobootManageActivity",
            "com.huawei.systemmanager/com.huawei.systemmanager.optimize.process.ProtectActivity",
            "com.coloros.safecenter/com.coloros.safecenter.permission.startup.StartupAppListActivity",
            "com.oppo.safe/com.oppo.safe.permission.startup.StartupAppListActivity",
            "com.iqoo.secure/com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
            "com.vivo.permissionmanager/com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
            "com.asus.mobilemanager/com.asus.mobilemanager.MainActivity");

    private static Intent[] intents(String... components) {
        Intent[] result = new Intent[components.length];
        for (int i = 0; i < components.length; i++) {
            // Each string is "package/class". unflattenFromString splits it into the component the
            // intent targets.
            result[i] = new Intent().setComponent(ComponentName.unflattenFromString(components[i]));
        }
        return result;
    }

    // Preferences and app state

    public SharedPreferences getPreferences(Context context) {
        // A private store that holds remote switches, purchase state and ids. It is separate from
        // the settings screen's values in defaults().
        return context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
    }

    private SharedPreferences defaults(Context context) {
        // Holds the settings screen's keys, such as "pref_toolbar" and the verse time and
        // frequency.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void initialize(Context context) {
        Analytics.INSTANCE.initFirebase(context);
        Analytics.INSTANCE.initFacebook(context);
        // A smallest width of 600dp or more counts as a tablet.
        ChewethAnothe.isTablet = context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
        ChewethAnothe.isDebugBuild = isDebuggable(context);
        // The ad requests carry the last known location when the location permission is held.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // This can be null when the network provider has no fix yet.
            ChewethAnothe.lastLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
    }

    /** A splash started by the launcher on top of a running task only closes itself. */
    public boolean shouldFinish(Activity activity) {
        Intent intent = activity.getIntent();
        // True only when the launcher's MAIN intent lands on top of an existing task. Opening the
        // app from the icon while it runs in the background then closes the new screen instead of
        // stacking a second one.
        return !activity.isTaskRoot() && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && Intent.ACTION_MAIN.equals(intent.getAction());
    }

    public boolean shouldInitialize(Activity activity) {
        return !shouldFinish(activity);
    }

    public void initServices(Context context) {
        // The toolbar starts only if the user turned it on and the stored "toolbar" value is not
        // 0.
        if (isToolbarEnabled(context) && !isToolbarRestricted(context)) {
            startToolbar(context);
        }
    }

    public void runStartupTasks(Context context) {
        initServices(context);
    }

    public void setActive(Context context, boolean active) {
        // The flag that canOpenLink reads.
        getPreferences(context).edit().putBoolean("appActive", active).apply();
    }

    /** The splash lost its pending navigation while stopped, so it moves on to home now. */
    public void handleResume(Activity activity, String screen) {
        // Resets the stopped marker first, so the next stop starts from a clean state.
        ChewethAnothe.splashStopped = 0;
        if (!activity.isFinishing()) {
            launchMainActivity(activity, screen);
            // Finishing after the launch keeps Back from returning to this screen.
            activity.finish();
        }
    }

    public boolean isPurchased(Context context) {
        return getPreferences(context).getBoolean("isPurchased", false);
    }

    /** Toolbar taps go through the splash (and its app-open ad) while that ad is switched on. */
    public boolean isPurchaseScreenEnabled(Context context) {
        // The default comes from a string resource parsed as an int; a stored "splash" value
        // overrides it.
        return getPreferences(context).getInt("splash", Integer.parseInt(context.getString(R.string.aspoilsPalenes))) == 1;
    }

    public boolean isAnalyticsEnabled(Context context) {
        return !isDebuggable(context);
    }

    public String getLastChapter(Context context, String bookName) {
        // Returns null for a book never opened. ChapterActivity.moveTo writes the chapter as a
        // string under the same key.
        return getPreferences(context).getString("last" + bookName, null);
    }

    public void setFromCall(Context context, boolean fromCall) {
        getPreferences(context).edit().putBoolean("fromCall", fromCall).apply();
    }

    // Toolbar notification

    public void startToolbar(Context context) {
        // The switch is set first, so isToolbarEnabled already reads true while the service
        // starts.
        setToolbarEnabled(context, true);
        Intent intent = new Intent(context, ReportGathere.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O, a background start needs startForegroundService, and the service
            // must then enter the foreground.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public boolean isToolbarEnabled(Context context) {
        return defaults(context).getBoolean("pref_toolbar", false);
    }

    public void setToolbarEnabled(Context context, boolean enabled) {
        defaults(context).edit().putBoolean("pref_toolbar", enabled).apply();
    }

    public void setToolbarServiceRunning(Context context, boolean running) {
        getPreferences(context).edit().putBoolean("toolbarRunning", running).apply();
    }

    public boolean isToolbarRestricted(Context context) {
        // Restricted when the stored "toolbar" value is 0. The resource default applies until a
        // value is stored.
        return getPreferences(context).getInt("toolbar", Integer.parseInt(context.getString(R.string.gtirzaImmedi))) == 0;
    }

    // Window, font and views

    public void styleWindow(Context context, Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The navigation bar takes the status bar's colour; this needs Lollipop or later.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(window.getStatusBarColor());
        }
    }

    public void applyFontScale(Context context, Configuration configuration, float scale) {
        // scaledDensity is also updated, so sp text sizes follow. For example, scale 1.2 at
        // density 2.0 gives scaledDensity 2.4.
        configuration.fontScale = scale;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        metrics.scaledDensity = scale * metrics.density;
        context.getResources().updateConfiguration(configuration, metrics);
    }

    public int dpToPx(Context context, int dp) {
        // For example, 16dp at density 2.625 is 42px after rounding.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public int pxToDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public int getAppPadding(Context context) {
        return dpToPx(context, 16);
    }

    /** Long verses get a smaller size than the level chosen for the space. */
    public float getVerseTextSize(int level, String text) {
        // For example, level 20 stays 20 up to 150 characters, drops to 18 up to 300, and drops to
        // 16 above that.
        return text.length() > 300 ? level - 4 : text.length() > 150 ? level - 2 : level;
    }

    public void disableFor(final View view, int millis) {
        view.setEnabled(false);
        // The view is enabled again after the delay, which blocks repeated taps meanwhile.
        view.postDelayed(() -> view.setEnabled(true), millis);
    }

    /** The visible row of a list position (header included), or null when it is off screen. */
    public View findRowView(int position, ListView list) {
        // For example, position 10 with first visible 7 is child 3. getChildAt returns null when
        // the index is outside the visible children.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    public void animateHighlight(Context context, final View view, int fromColor, int toColor, int millis, int delay) {
        if (view == null) return;
        // ArgbEvaluator blends each colour channel separately, so the fade passes through mixed
        // colours.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.setDuration(millis);
        animator.setStartDelay(delay);
        animator.addUpdateListener(a -> view.setBackgroundColor((Integer) a.getAnimatedValue()));
        animator.start();
    }

    public int getMarkCode(String name) {
        // For example, "SoftGray" gives 2 and "SoftBrown" gives 11. An unknown name gives 1,
        // because indexOf returns -1.
        return Arrays.asList(MARKS).indexOf(name) + 2;
    }

    public String getMarkColor(int code) {
        // For example, code 3 gives "SoftBlue". Codes outside 2..11, such as 0 or 1, fall back to
        // "SoftGray".
        return code >= 2 && code < MARKS.length + 2 ? MARKS[code - 2] : MARKS[0];
    }

    /** The mark colour resource of that name (SoftGray when unknown), in the context's day or night variant. */
    public int resolveColor(Context context, String name) {
        // Looks the colour resource up by name at run time, so an unknown name falls back to
        // SoftGray.
        int id = context.getResources().getIdentifier(Arrays.asList(MARKS).contains(name) ? name : MARKS[0], "color", context.getPackageName());
        return ContextCompat.getColor(context, id);
    }

    public String formatDate(String date) {
        try {
            // Parses the stored "yyyy-MM-dd HH:mm:ss" text and formats it as a medium date with a
            // short time in the device locale.
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                    .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(date));
        } catch (ParseException e) {
            // Text that does not parse is shown unchanged.
            return date;
        }
    }

    /** A two-letter region code becomes its country name; other text is capitalised. */
    public String toDisplayName(String text) {
        // An empty string is returned as it is. Longer text only gets its first letter
        // capitalised; for example, "abc" becomes "Abc".
        if (text.length() == 2) return new Locale("", text).getDisplayCountry();
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    // Dialogs and messages

    /** Style 0 is plain; other styles tint the text with a mark colour. */
    public void showMessage(Context context, View root, String text, String length, int style) {
        Snackbar bar = Snackbar.make(root, text, "LONG".equals(length) ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);
        // For example, style 3 uses COLORS[3]. The modulo keeps larger styles inside the array.
        if (style > 0) bar.setTextColor(COLORS[style % COLORS.length]);
        bar.show();
    }

    /** A yes/no prompt; yes stores 1 under key (the prompt's gate) and runs the action. */
    private Dialog prompt(final Context context, int title, int text, int yes, final String key, final Runnable action) {
        return new AlertDialog.Builder(context, R.style.popupRationaleStyle)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(yes, (dialog, which) -> {
                    // Only the positive button writes the key. "Later" writes nothing, so the
                    // caller's gate can ask again.
                    getPreferences(context).edit().putInt(key, 1).apply();
                    action.run();
                })
                .setNegativeButton(R.string.lbl_later, null)
                .show();
    }

    public Dialog showRateDialog(final Context context, Activity activity) {
        // The dialog is built on the activity's window. The plain context is kept only for the
        // store link.
        return prompt(activity, R.string.lbl_rate, R.string.rate_message, R.string.lbl_rate_now,
                "rateMeNow", () -> openRateUs(context));
    }

    public Dialog showRateDialog(final Context context, String kind) {
        // Uses a different gate key, "rateMeCall", so it is tracked apart from "rateMeNow".
        return prompt(context, R.string.lbl_rate, R.string.rate_message, R.string.lbl_rate_now,
                "rateMeCall", () -> openRateUs(context));
    }

    public Dialog showToolDialog(final Context context, String kind) {
        // Returns null when the stored "tool_prompt" value is 0, so callers must handle a missing
        // dialog.
        if (getPreferences(context).getInt("tool_prompt", 1) == 0) return null;
        return prompt(context, R.string.tool_title, R.string.tool_message, R.string.lbl_enable,
                "rateMeTool", () -> startToolbar(context));
    }

    public void openRateUs(Context context) {
        try {
            // Tries the store app's market: link first, and falls back to the web store page when
            // no app handles it.
            openUrl(context, "market://details?id=" + context.getPackageName());
        } catch (ActivityNotFoundException e) {
            openUrl(context, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        }
    }

    // Network and ads

    public boolean isOnline(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // False when there is no active network.
        return info != null && info.isConnected();
    }

    /** Loads the AdMob interstitial when the remote "inters" switch allows it. */
    public void preloadAds(Context context) {
        String unit = context.getString(R.string.jknowestSixsco);
        // Loads only if the app is not purchased, "inters" is not 0, an ad unit is set, and no ad
        // is held yet, so repeated calls do not start a second load.
        if (!isPurchased(context) && getPreferences(context).getInt("inters", 1) != 0
                && !unit.equals("") && AdmobInterstitial.INSTANCE.ad == null) {
            AdmobInterstitial.INSTANCE.loadAd(context, unit);
        }
    }

    /** Loads the Facebook (exit) interstitial when the remote "exits" switch allows it. */
    public void preloadNativeAds(Context context) {
        // Follows the same rules as preloadAds, with the "exits" switch and the Facebook ad.
        if (!isPurchased(context) && getPreferences(context).getInt("exits", 1) != 0
                && FacebookInterstitial.INSTANCE.ad == null) {
            FacebookInterstitial.INSTANCE.loadAd(context);
        }
    }

    public boolean shouldSkipAd(Context context) {
        // Any non-empty reason, or a purchase, skips ads.
        return isPurchased(context) || !getPreferences(context).getString("skipAd", "").equals("");
    }

    public void setSkipAdReason(Context context, String reason) {
        getPreferences(context).edit().putString("skipAd", reason).apply();
    }

    /** First source of the banner chain: 0/1 Facebook native, 2 AdMob native, 3 web, 4 AdMob banner. */
    public int getAdProvider(Context context) {
        // Returns 2 (AdMob native) until a value is stored.
        return getPreferences(context).getInt("natives", 2);
    }

    /** 1 loads the AdMob native ad; other values use the AdMob banner. */
    public int getAdmobNativeMode(Context context) {
        return getPreferences(context).getInt("nat", 1);
    }

    public void populateNativeAdView(NativeAd ad, NativeAdView view, boolean withIcon) {
        TextView headline = view.findViewById(R.id.ad_headline);
        TextView body = view.findViewById(R.id.ad_body);
        TextView action = view.findViewById(R.id.ad_call_to_action);
        ImageView icon = view.findViewById(R.id.ad_icon);
        headline.setText(ad.getHeadline());
        body.setText(ad.getBody());
        action.setText(ad.getCallToAction());
        // The asset views are registered before setNativeAd, so the SDK can track impressions and
        // clicks on them.
        view.setHeadlineView(headline);
        view.setBodyView(body);
        view.setCallToActionView(action);
        if (icon != null) {
            if (withIcon && ad.getIcon() != null) {
                icon.setImageDrawable(ad.getIcon().getDrawable());
                view.setIconView(icon);
            } else {
                // The icon view is hidden when icons are not wanted or the ad has none.
                icon.setVisibility(View.GONE);
            }
        }
        view.setNativeAd(ad);
    }

    // Sharing and installed apps

    /** "WA" bolds the reference, "Other" adds the app link, "FB" is reference and text. */
    public String buildShareText(Context context, String kind, String book, String chapter, String verse, String text) {
        // For example, book "Genesis", chapter "1", verse "3" gives the reference "Genesis 1:3".
        // The "WA" form wraps it as "*Genesis 1:3*".
        String reference = book + " " + chapter + ":" + verse;
        if ("WA".equals(kind)) return "*" + reference + "*\n" + text;
        if ("FB".equals(kind)) return reference + "\n" + text;
        return reference + "\n" + text + "\n\nhttps://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    public boolean isPackageInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent; that case
            // returns false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isWhatsAppAvailable(Context context) {
        return isPackageInstalled(context, SOCIAL[3]);
    }

    public boolean isFacebookAvailable(Context context) {
        // The lite variant also counts.
        return isPackageInstalled(context, SOCIAL[0]) || isPackageInstalled(context, "com.facebook.lite");
    }

    public boolean isInstagramAvailable(Context context) {
        return isPackageInstalled(context, SOCIAL[2]);
    }

    public Bitmap captureView(View view) {
        // The view must already be laid out, because createBitmap fails on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Writes cache/shared/<tag><suffix>.jpg and returns its content Uri, or null on failure. */
    public Uri saveShareImage(Context context, Bitmap bitmap, boolean exclude, String reference, String text,
                              String tag, String suffix, boolean overwrite) {
        File dir = new File(context.getCacheDir(), "shared");
        File file = new File(dir, tag + suffix + ".jpg");
        // If overwrite is false and the file exists, the cached image is reused without writing.
        if (overwrite || !file.exists()) {
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                return null;
            }
        }
        // The authority must match the FileProvider declared for the app, or getUriForFile throws.
        return FileProvider.getUriForFile(context, "study.kjv.bible.fileprovider", file);
    }

    // Backgrounds: ids > 0 are bundled drawables, ids < 0 the downloaded files img_<-id>.nomedia.

    public int getRandomBackground(Context context) {
        // There are three bundled backgrounds, plus one entry for each downloaded image file.
        ArrayList<Integer> ids = new ArrayList<>(Arrays.asList(R.drawable.verse_bg_1, R.drawable.verse_bg_2, R.drawable.verse_bg_3));
        String[] files = context.getFilesDir().list();
        if (files != null) {
            for (String name : files) {
                // At most 9 digits keeps parseInt inside the int range.
                if (name.matches("img_\\d{1,9}\\.nomedia")) {
                    // For example, "img_12.nomedia" cuts out "12" (between "img_" and ".nomedia")
                    // and adds the id -12.
                    ids.add(-Integer.parseInt(name.substring(4, name.length() - 8)));
                }
            }
        }
        return ids.get(randomInt(0, ids.size() - 1));
    }

    public Drawable getBackgroundDrawable(Context context, int id) {
        if (id < 0) {
            // For example, id -12 reads "img_12.nomedia". If decoding fails, the line below falls
            // back to verse_bg_1.
            Bitmap bitmap = BitmapFactory.decodeFile(context.getFileStreamPath("img_" + -id + ".nomedia").getPath());
            if (bitmap != null) return new BitmapDrawable(context.getResources(), bitmap);
        }
        return ContextCompat.getDrawable(context, id > 0 ? id : R.drawable.verse_bg_1);
    }

    /** A bundled drawable of that name exists. */
    public boolean hasImage(Context context, String name) {
        // getIdentifier returns 0 when no resource has that name.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName()) != 0;
    }

    /** A private file of that name exists. */
    public boolean fileExists(Context context, String name) {
        return context.getFileStreamPath(name).exists();
    }

    public int randomInt(int min, int max) {
        // Both ends are included; for example, randomInt(0, 3) calls nextInt(4) and gives 0 to 3.
        return min + random.nextInt(max - min + 1);
    }

    // Verse of the day and its alarm

    /** Empty, or: chapter count, text, book id, book name, verse, chapter, book number, background. */
    public ArrayList<String> getDailyVerse(Context context) {
        BibleDatabase database = BibleDatabase.getInstance(context.getApplicationContext());
        // Opens the database first if it is closed, so the queries below can run.
        if (!database.isOpen()) database.openDatabase();
        ArrayList<String> blessing = database.getBlessing();
        ArrayList<String> verse = new ArrayList<>();
        // Fewer than 5 fields gives an empty list.
        if (blessing.size() >= 5) {
            int bookId = Integer.parseInt(blessing.get(1));
            // Reorders the blessing fields (0 verse, 1 book id, 2 chapter, 3 book name, 4 text)
            // into the order the javadoc lists, and adds the chapter count, book number and a
            // random background.
            Collections.addAll(verse, String.valueOf(database.getChapterCount(bookId)), blessing.get(4), blessing.get(1),
                    blessing.get(3), blessing.get(0), blessing.get(2), String.valueOf(database.getBookNumberById(bookId)),
                    String.valueOf(getRandomBackground(context)));
        }
        return verse;
    }

    public String getDefaultVerseTime() {
        return "8:00";
    }

    /**
     * Stores time and frequency, then sets (daily or weekly) or cancels the alarm aimed at the
     * receiver named by target, relative to the package.
     */
    public void scheduleAlarm(int requestCode, String time, Context context, String frequency, String target, int type, String timeKey) {
        // The time and frequency are stored before the receiver lookup, so they are kept even if
        // the lookup fails.
        defaults(context).edit().putString(timeKey, time).putString("verFreq", frequency).apply();
        Intent intent;
        try {
            // target is a class name relative to the package, such as "sub.Receiver". A missing
            // class sets no alarm.
            intent = new Intent(context, Class.forName(context.getPackageName() + "." + target));
        } catch (ClassNotFoundException e) {
            return;
        }
        // The same request code and intent give the same PendingIntent, so cancel removes the
        // alarm set last time.
        PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pending);
        // "never" only cancels the alarm.
        if ("never".equals(frequency)) return;
        String[] parts = time.split(":");
        Calendar start = Calendar.getInstance();
        // For example, "8:00" sets 08:00:00 today.
        start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        start.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        start.set(Calendar.SECOND, 0);
        // A time already past today moves to tomorrow, so the first alarm is never in the past.
        if (start.getTimeInMillis() <= System.currentTimeMillis()) start.add(Calendar.DAY_OF_MONTH, 1);
        // An inexact alarm lets the system shift the firing time. "week" repeats every 7 days; any
        // other value repeats daily.
        manager.setInexactRepeating(type, start.getTimeInMillis(),
                "week".equals(frequency) ? 7 * AlarmManager.INTERVAL_DAY : AlarmManager.INTERVAL_DAY, pending);
    }

    // Screens, features and links

    private void start(Context context, Intent intent) {
        // Starting from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Store ("str") and video ("vid") pages, on unless the server turns them off. */
    public boolean isFeatureEnabled(Context context, String key) {
        // "str" reads the "store" switch; any other key reads "video".
        return getPreferences(context).getInt("str".equals(key) ? "store" : "video", 1) != 0;
    }

    public void openFeature(Context context, String key) {
        start(context, new Intent(context, WebPageActivity.class).putExtra("whoUrl", key));
    }

    public void openChapter(Context context, String bookName, int chapter, int bookId, int verse, int chapQuant, int daily) {
        // The extras use the keys that ChapterActivity.onCreate reads.
        start(context, new Intent(context, ChapterActivity.class).putExtra("Book", bookId).putExtra("Chap", chapter)
                .putExtra("Ver", verse).putExtra("ChapQuant", chapQuant).putExtra("BookName", bookName).putExtra("Daily", daily));
    }

    public void launchMainActivity(Context context, String reference) {
        start(context, new Intent(context, MannerAfrai.class).putExtra("Ref", reference));
    }

    public void openUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens a link or an intent: URI. */
    public void openUri(Context context, String uri) {
        try {
            // parseUri accepts "intent:" URIs as well as plain links. Text it cannot parse is
            // opened as a plain URL.
            start(context, Intent.parseUri(uri, 0));
        } catch (URISyntaxException e) {
            openUrl(context, uri);
        }
    }

    /** Pushed links open only while the app is in use. */
    public boolean canOpenLink(Context context) {
        return getPreferences(context).getBoolean("appActive", false);
    }

    /** The shortcut state the server asks for (remote "shortcut"). */
    public int getShortcutState(Context context) {
        return getPreferences(context).getInt("shortcut", 0);
    }

    public boolean canCreateShortcut(Context context) {
        return ShortcutManagerCompat.isRequestPinShortcutSupported(context);
    }

    public void createShortcut(Context context) {
        int state = getShortcutState(context);
        // State 0 asks for no shortcut, but the state is still stored under "ShorcutInstalled".
        if (state != 0) {
            ShortcutManagerCompat.requestPinShortcut(context, new ShortcutInfoCompat.Builder(context, "bible")
                    .setShortLabel(context.getString(R.string.app_name))
                    .setIcon(IconCompat.createWithResource(context, R.drawable.ic_launcher))
                    .setIntent(new Intent(context, MembersGardens.class).setAction(Intent.ACTION_MAIN))
                    .build(), null);
        }
        getPreferences(context).edit().putInt("ShorcutInstalled", state).apply();
    }

    // Device and install values for the server

    private PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // An empty PackageInfo gives versionCode 0 and a null versionName.
            return new PackageInfo();
        }
    }

    public int getVersionCode(Context context) {
        return packageInfo(context).versionCode;
    }

    public String getVersionName(Context context) {
        return packageInfo(context).versionName;
    }

    public String getAppName() {
        return ChewethAnothe.getAppContext().getString(R.string.app_name);
    }

    /** The Android release the app runs on. */
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getCountry(Context context) {
        // Comes from the default locale, not the network, and can be empty.
        return Locale.getDefault().getCountry();
    }

    public String getUserId(Context context) {
        SharedPreferences preferences = getPreferences(context);
        String id = preferences.getString("userId", null);
        // The id is created on first call and stored, so later calls return the same value.
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("userId", id).apply();
        }
        return id;
    }

    public boolean isDebuggable(Context context) {
        // True when the app's flags include FLAG_DEBUGGABLE.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public boolean isEmulator(Context context) {
        // Matches common emulator fingerprint, model and hardware strings.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu");
    }

    /** 1 when app n (1 fb, 2 tw, 3 ig, 4 wa, 5 ch) is installed, else 0. */
    public int getSocialValue(int app, Context context) {
        // app counts from 1; for example, 4 checks SOCIAL[3].
        return isPackageInstalled(context, SOCIAL[app - 1]) ? 1 : 0;
    }

    public String getInstallSource(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        // Apps with no recorded installer get "unknown".
        return installer == null ? "unknown" : installer;
    }

    public String buildRequestData(Context context) {
        // Builds the JSON text by concatenation: package, version code, default locale and user
        // id.
        return "{\"package\":\"" + context.getPackageName() + "\",\"version\":" + getVersionCode(context)
                + ",\"locale\":\"" + Locale.getDefault() + "\",\"uid\":\"" + getUserId(context) + "\"}";
    }

    public String getRequestKey() {
        return encodeRequest(buildRequestData(ChewethAnothe.getAppContext()));
    }

    public boolean shouldFetchReferrer(Context context) {
        // True until an "installRef" value has been stored.
        return !getPreferences(context).contains("installRef");
    }

    // Permissions

    public boolean isXiaomiDevice() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public boolean hasChinesePermission(Context context) {
        return getPreferences(context).getInt("chinesePermission", 0) == 1;
    }

    public boolean hasXiaomiPermission(Context context) {
        return getPreferences(context).getInt("xiaomiPermission", 0) == 1;
    }

    public boolean needsOverlayPermission(Context context) {
        // Only Android M and later have the overlay permission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context);
    }

    /** True when granted; otherwise opens the overlay settings for a result in the fragment. */
    public boolean requestOverlayPermission(Context context, Fragment fragment) {
        if (!needsOverlayPermission(context)) return true;
        // The fragment receives the result with request code 5469 once the user leaves the
        // settings screen.
        fragment.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName())), 5469);
        return false;
    }

    public PermissionRequest buildPermissionRequest(Context context, Fragment fragment, int code, String permission) {
        // The rationale dialog uses the same popup style as the prompts.
        return new PermissionRequest.Builder(fragment, code, permission).setTheme(R.style.popupRationaleStyle).build();
    }

    // Text transforms: the stored text is plain, so each hands its text back as it is.

    public String decrypt(String text, String key) {
        return text;
    }

    public String encode(String text) {
        return text;
    }

    public String encodeRequest(String text) {
        return text;
    }
}
