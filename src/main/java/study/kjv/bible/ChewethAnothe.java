/*
 * Application class that sets up process-wide state at startup and can show an app-open ad each
 * time the process comes to the foreground. onCreate reads the splash setting, initialises the
 * shared helper and gives non-main processes their own WebView data directory. It starts the
 * mobile ads SDK when a certain string resource is non-empty, and registers for process lifecycle
 * events when splash ads are on. Activity start callbacks remember the latest started activity,
 * and the process ON_START event shows the ad on it through the inner ad manager. That manager
 * loads, caches and reloads one ad at a time.
 */
package study.kjv.bible;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.lang.reflect.Field;
import java.util.Date;

import study.kjv.bible.mirtheating.AdmobInterstitial;
import study.kjv.bible.mirtheating.Analytics;
import study.kjv.bible.mirtheating.AppHelper;

public class ChewethAnothe extends Application implements Application.ActivityLifecycleCallbacks, LifecycleObserver {
    private final Analytics analytics = Analytics.INSTANCE;
    private int lastSlideTitleId;
    private Activity currentActivity;
    public AdManager adManager;
    /**
     * Finds the current process name by matching this process id among the running app processes.
     * Returns null when the context or service is missing or when no entry matches.
     */
    private String getProcessName(Context context) {
        if(context == null) return null;
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                if (processInfo.pid == android.os.Process.myPid()) {
                    return processInfo.processName;
                }
            }
        }
        return null;
    }

    /**
     * Set in onCreate; stays null until the application has been created.
     */
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static int splashStopped, admobLoadRetries;
    public static int facebookLoadRetries;
    public static boolean isTablet;
    public static boolean isLandscape;
    public static boolean isRtl;
    public static boolean interstitialLoaded;
    public static int versionCode;
    public static String installSource;
    public static int launchCount;
    public static boolean isFirstLaunch;
    public static boolean isNightMode;
    public static boolean adsAllowed;
    public static boolean databaseReady;
    public static int adsShownCount;
    public static int maxAdLoads;
    /**
     * Read from the saved splash setting at startup and cleared by activities on pause. When it
     * was false at startup, no ad manager is ever created.
     */
    public static boolean splashEnabled;
    public static boolean mobileAdsInitialized;
    public static boolean adsInitialized;
    public static boolean isDebugBuild;
    public static int sessionTimeout;
    public static int adDelaySeconds;
    public static Location lastLocation;
    public static int blessingAttempts;

    public void setLastSlideTitleId(int count) {
        lastSlideTitleId = count;
    }
    public int getLastSlideTitleId() {
        return lastSlideTitleId;
    }

    /**
     * Holds at most one loaded app-open ad together with its load time. The loading and showing
     * flags stop a second load or a second show from starting while one is under way.
     */
    private class AdManager {
        /**
         * This initialiser reads appContext when the manager is constructed, so the manager must
         * be created after onCreate has set appContext.
         */
        private final String adUnitId = appContext.getResources().getString(R.string.ftributStrew);

        private AppOpenAd appOpenAd = null;
        private boolean isSplashLoading = false;
        private boolean isShowing = false;
        /**
         * Milliseconds since the epoch at the last successful load; it stays 0 until an ad has
         * loaded.
         */
        private long loadedAt = 0;

        public AdManager() {
            adsInitialized = true;
        }

        private void loadSplashAd(final Context context) {
            // Returns early when a load is already running or a fresh ad is held, so repeated
            // calls never stack requests.
            if (isSplashLoading || isAdAvailable()) {
                return;
            }

            isSplashLoading = true;
            AdRequest.Builder builder = new AdRequest.Builder();

            builder.setHttpTimeoutMillis(10000);
            // request an ad
            AdRequest request = builder.build();
            AppOpenAd.load(
                context, adUnitId, request,
                1, new AppOpenAd.AppOpenAdLoadCallback() {

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // Handle the error
                    isSplashLoading = false;

                    // The loading flag is cleared before logging so that the next show attempt can
                    // start a new load.
                    analytics.logEvent(context, "Admob", "Splash", "Error: " + loadAdError.getMessage());
                }

                @Override
                public void onAdLoaded(AppOpenAd ad) {
                    appOpenAd = ad;
                    isSplashLoading = false;
                    // Records the load time that isFresh uses to expire the ad.
                    loadedAt = new Date().getTime();
                }
            });
        }

        private void showAd(Activity activity) {
            // Shows the ad with a callback that does nothing on dismissal.
            showAdThen(activity, new AdCallback() {
                @Override
                public void onAdDismissed() {
                }
            });
        }

        private void showAdThen(final Activity activity, final AdCallback callback) {
            // While an ad is on screen, a second call returns without invoking its callback, so
            // that caller gets no signal.
            if (isShowing) return;
            // With no fresh ad the callback fires at once so the caller is not held up, and a load
            // starts for the next foreground event.
            if (!isAdAvailable()) {
                callback.onAdDismissed();

                loadSplashAd(activity);
                return;
            }
            appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // A shown ad cannot be shown again, so it is dropped and a new one is loaded
                    // after the caller's callback runs.
                    appOpenAd = null;
                    isShowing = false;
                    callback.onAdDismissed();

                    loadSplashAd(activity);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    appOpenAd = null;
                    isShowing = false;
                    callback.onAdDismissed();

                    loadSplashAd(activity);

                    // A failure to show follows the same path as a dismissal, plus an analytics
                    // event.
                    analytics.logEvent(appContext, "Admob", "FullScreen", "Error: " + adError.getMessage());
                }

                @Override
                public void onAdShowedFullScreenContent() {
                }
            });
            // Set before show so that activity start callbacks fired while the ad opens see it as
            // showing and do not record the ad's own activity.
            isShowing = true;
            appOpenAd.show(activity);
        }

        private boolean isAdAvailable() {
            // An ad counts as available for four hours after it loads.
            return appOpenAd != null && isFresh(4);
        }
        /**
         * Compares elapsed milliseconds against numHours hours. For 4 the limit is 3,600,000 × 4 =
         * 14,400,000 ms, so an ad loaded 3 hours ago (10,800,000 ms) is fresh and one loaded 5
         * hours ago is not.
         */
        private boolean isFresh(long numHours) {
            long dateDifference = (new Date()).getTime() - this.loadedAt;
            long numMilliSecondsPerHour = 3600000;
            return (dateDifference < (numMilliSecondsPerHour * numHours));
        }
    }

    /**
     * Interface definition for a callback to be invoked when the ad shown is closed.
     */
    public interface AdCallback {
        void onAdDismissed();
    }

    /**
     * Only usable when splash ads were enabled at startup, because adManager is created only in
     * that case.
     */
    public void showSplashAd(final Activity activity, final AdCallback callback) {
        adManager.showAdThen(activity, callback);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        registerActivityLifecycleCallbacks(this);

        // Must come before anything that calls getAppContext, including the helper initialisation
        // and the ad manager's field initialiser.
        appContext = getApplicationContext();

        SharedPreferences bibleSettings = appContext.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        // The saved int under "splash" wins. Otherwise the default comes from a string resource
        // that must parse as an integer, and any nonzero value enables the splash ad.
        splashEnabled = bibleSettings.getInt("splash", Integer.parseInt(getString(R.string.aspoilsPalenes))) != 0;

        AppHelper.INSTANCE.initialize(getAppContext());

        // Give each extra process its own WebView data directory
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName(this);
            // The main process is named after the package and keeps the default directory. Each
            // other process gets a suffix because WebView on Android P and later does not let
            // processes share a data directory.
            if (!getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }

        // Ads are allowed, and the SDK is started, only when this string resource is non-empty.
        if (!appContext.getResources().getString(R.string.zpersuaRiver).equals("")) {
            adsAllowed = true;
            // Initialize the ads SDK
            MobileAds.initialize(appContext, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    // Mutes ad audio for the whole app once the SDK is ready.
                    MobileAds.setAppVolume(0.0F);
                    mobileAdsInitialized = true;

                    // The interstitial load starts only after initialisation completes, and only
                    // when its resource string is non-empty.
                    if (!appContext.getResources().getString(R.string.jknowestSixsco).equals("")) {
                        AdmobInterstitial.INSTANCE.loadAd(
                                appContext.getApplicationContext(), appContext.getResources().getString(R.string.jknowestSixsco)
                        );
                    }
                }
            });
        }

        // Observer registration and the ad manager are set up together. onMoveToForeground and
        // onActivityStarted therefore find adManager present whenever splashEnabled was true at
        // this point.
        if (splashEnabled) {
            // Listen to app foreground events to display the splash ad
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

            adManager = new AdManager();
        }

        // Before Android S, reflection sets the framework's hidden permanent-menu-key flag to
        // false, so devices with a hardware menu key are treated as having none. Any failure is
        // ignored and leaves the flag unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            try {
                ViewConfiguration config = ViewConfiguration.get(this);
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onActivityStarted (Activity activity) {
        // The splashEnabled check must come first, because adManager is null when splash ads were
        // off at startup. While an ad is showing, the ad's own activity is not recorded.
        if (!splashEnabled || adManager.isShowing) return;

        this.currentActivity = activity;
    }
    @Override
    public void onActivityResumed (Activity activity) {}
    @Override
    public void onActivityPaused(Activity activity) {}
    @Override
    public void onActivityStopped(Activity activity) {}
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override
    public void onActivityDestroyed(Activity activity) {}

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    protected void onMoveToForeground() {
        if (!splashEnabled) return;

        // Shows the ad on the activity last recorded by onActivityStarted, then forgets that
        // activity so a stale one is not reused.
        adManager.showAd(this.currentActivity);
        this.currentActivity = null;
    }
}
