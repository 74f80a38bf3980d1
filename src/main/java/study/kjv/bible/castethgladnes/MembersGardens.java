/*
 * Runs the launch screen. It counts launches and reads cached settings from preferences. When
 * bibleHelper allows, it also starts analytics, ads and a POST request for a JSON config, then
 * after a delay forwards to MannerAfrai or IntroActivity. applyRemoteConfig writes the JSON
 * response back to preferences and to the find, state and splash fields, then asks Play for an
 * immediate update. A single Runnable kept in pendingNavigation carries the navigation: onPause
 * removes it, onResume posts it again, and it reposts itself until a data-ready flag is set.
 * Permission flags gathered in onCreate choose the target, and openWithAd may show an ad before
 * openActivity starts it.
 */
package study.kjv.bible.castethgladnes;

import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.Window;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.bible.data.VerseImageLoader;
import study.kjv.bible.BibleActivity;
import study.kjv.bible.ChewethAnothe;
import study.kjv.bible.MannerAfrai;
import study.kjv.bible.R;
import study.kjv.bible.activities.IntroActivity;
import study.kjv.bible.aheidlast.PrisoIntegri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public class MembersGardens extends BibleActivity implements InstallReferrerStateListener, InstallStateUpdatedListener {

    private InstallReferrerClient referrerClient;
    private AppUpdateManager updateManager;
    /**
     * A value of 1 lets openWithAd show the splash ad first. It is loaded from preferences and
     * overwritten by applyRemoteConfig.
     */
    private int splash;
    /**
     * find and state are modes from preferences or the remote config; with values 0 or 1 they
     * decide which permission flags the navigation Runnable needs before it goes to MannerAfrai.
     */
    private int find        = 0;
    private int state       = 0;
    /**
     * Counts how many times navigation went to IntroActivity; from 2 on, the navigation condition
     * passes without any permission.
     */
    private int timesPerm   = 0;
    /**
     * Joined as digits after "1." in onResume to form the font scale, so 3 gives 1.3 and 15 gives
     * 1.15.
     */
    private int fontSize;
    /**
     * Set by startUpdateFlow once an immediate Play update has started; while true, onResume
     * neither calls handleResume nor posts the navigation again.
     */
    private boolean updateInProgress;
    /**
     * When true, checkPermissions is skipped and the navigation condition passes at once; it is
     * stored true below Android 6.0, which has no runtime permissions.
     */
    private boolean neverPermissions = false;
    /**
     * These flags are filled by checkPermissions, stay false when it is not called, and are all
     * passed as extras to the next activity.
     */
    private boolean permLocation   = false;
    private boolean permState      = false;
    private boolean permOverlay    = false;
    private boolean permChinese    = false;
    /**
     * Set when one of bibleHelper.autostartIntents resolves, or when the device is reported as
     * Xiaomi; either one keeps the first navigation clause from passing.
     */
    private boolean isChinese      = false;
    private boolean permXiaomi     = false;
    private boolean isXiaomi       = false;
    /**
     * True only once startConnection returned without throwing; onInstallReferrerSetupFinished
     * checks it.
     */
    private boolean referrerRequested;
    private final WeakHandler handler = new WeakHandler(this);
    /**
     * Holds the latest navigation Runnable; each reschedule replaces it before posting, so
     * removeCallbacks targets the one currently queued.
     */
    private Runnable pendingNavigation;

    private static class WeakHandler extends Handler {
        @SuppressWarnings("unused")
        public WeakHandler(MembersGardens target) {
            new WeakReference<>(target);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.assyr_female);
        bibleHelper.styleWindow(appContext, getWindow());

        // Reset here so that onResume does not call handleResume until onStop has run during this
        // launch.
        ChewethAnothe.splashStopped = 0;
        ChewethAnothe.isNightMode = true;

        // apply updates the in-memory preferences at once, so the neverPermissions read a few
        // lines down already sees true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            prefs.edit().putBoolean("neverPermissions", true).apply();
        }
        // The write in onResume comes after this read, so this sees the value stored on an earlier
        // launch, or "DEFAULT" when none exists.
        ChewethAnothe.installSource = prefs.getString("dzedekUrwqz","DEFAULT");
        int timesApp = prefs.getInt("timesApp", 0);
        timesApp = timesApp + 1;
        prefs.edit().putInt("timesApp", timesApp).apply();

        timesPerm = prefs.getInt("timesPerm", 0);
        neverPermissions = prefs.getBoolean("neverPermissions", false);
        // Defaults come from integer strings in resources; a stored preference, including one
        // written by applyRemoteConfig, takes precedence.
        find = prefs.getInt("find", Integer.parseInt(getString(R.string.cgrowethOpwy)));
        state = prefs.getInt("state", Integer.parseInt(getString(R.string.wvxgwaZytfg)));
        fontSize = prefs.getInt("fontSize", 0);
        splash = prefs.getInt("splash", Integer.parseInt(getString(R.string.aspoilsPalenes)));

        // Get data from previous activity
        Bundle bundle = getIntent().getExtras();
        // A missing Action extra stores null, which SharedPreferences treats as removing the key.
        if (bundle != null) {
            String extraData = bundle.getString("Action");
            prefs.edit().putString("ExtraData", extraData).apply();
        }

        if (analytics != null) {
            analytics.logScreen(this, "Splash");
        }

        // The first autostart intent that resolves to an activity marks the device and stops the
        // loop.
        for (Intent i : bibleHelper.autostartIntents) {
            if (getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                isChinese = true;
                prefs.edit().putBoolean("is_chinese", true).apply();
                break;
            }
        }
        if (bibleHelper.isXiaomiDevice()) {
            isXiaomi = true;
            prefs.edit().putBoolean("is_xiaomi", true).apply();
        }
        bibleHelper.initialize(ChewethAnothe.getAppContext());

        if (bibleHelper.shouldInitialize(this)) {
            if (analytics != null) {
                analytics.initFirebase(getApplicationContext());
                analytics.initFacebook(getApplicationContext());
            }
            if (!ChewethAnothe.mobileAdsInitialized) {
                bibleHelper.preloadAds(appContext.getApplicationContext());
            }

            if (!ChewethAnothe.isTablet) {
                bibleHelper.preloadNativeAds(appContext.getApplicationContext());
            }
            bibleHelper.initServices(getApplicationContext());

            // The config URL is a resource prefix followed by the package name and ".json".
            String url = getResources().getString(R.string.nchainsDarknes) + getPackageName() + ".json";
            // Method 1 is POST in Volley. The listener runs on the main thread and feeds
            // applyRemoteConfig.
            Request<String> stringRequest = new StringRequest(1, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // Volley decodes bodies without a charset header as ISO-8859-1. Encoding
                        // back with that charset and decoding as UTF-8 restores multi-byte text:
                        // the bytes C3 A9, read as "Ã©", become %C3%A9 and then "é".
                        String result = URLDecoder.decode(URLEncoder.encode(response, "iso8859-1"),"UTF-8");
                        applyRemoteConfig(result);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        if (analytics != null) {
                            analytics.logEvent(appContext, "Message", "Error", String.valueOf(e));
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (analytics != null) {
                        analytics.logEvent(appContext, "Json", "Read", "Error: " + error);
                    }
                }
                }) {
                @Override
                protected Map<String, String> getParams() {
                    // Sent as the form field "request", built and encoded by bibleHelper from the
                    // app context.
                    Map<String, String> params = new HashMap<>();
                    params.put("request", MembersGardens.this.bibleHelper.encodeRequest(MembersGardens.this.bibleHelper.buildRequestData(MembersGardens.this.appContext)));
                    return params;
                }
            };
            // A 12.5 s timeout with no retries and no backoff, so a slow server yields a single
            // error callback.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(12500, 0, 0f));
            // The tag lets onDestroy cancel this request, so applyRemoteConfig does not run after
            // the screen is destroyed.
            stringRequest.setTag(MembersGardens.class);
            requestQueue = Volley.newRequestQueue(getApplicationContext());
            requestQueue.add(stringRequest);

            PrisoIntegri.getInstance().registerDevice(getApplicationContext());
            VerseImageLoader imageLoader = new VerseImageLoader(MembersGardens.this);
            imageLoader.execute();
        }

        // The first navigation check waits five seconds, giving the config request and data
        // loading time to finish.
        if (!updateInProgress) {
            scheduleNavigation(5000);
        }

        // Check permissions
        if (!neverPermissions) {
            // Permission flags are only evaluated when a mode asks for them or a vendor permission
            // is missing; otherwise they stay false and navigation relies on the other clauses.
            if (find == 1 || state == 1 || (!bibleHelper.hasChinesePermission(appContext) && isChinese) || (!bibleHelper.hasXiaomiPermission(appContext) && isXiaomi)) {
                checkPermissions();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending navigation so it cannot start an activity after this screen is gone.
        if (handler != null && pendingNavigation != null) {
            handler.removeCallbacks(pendingNavigation);
        }
        // stop halts the queue's dispatchers and cancelAll drops the tagged config request, so no
        // response reaches applyRemoteConfig.
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue.cancelAll(MembersGardens.class);
        }

        bibleHelper.setActive(this, false);
        if (updateManager != null) {
            updateManager.unregisterListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Navigation is suspended while the screen is in the background; onResume posts it again
        // with a fresh five-second delay, not the time that was left.
        if (handler != null && pendingNavigation != null) {
            handler.removeCallbacks(pendingNavigation);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
            // With fontSize 2 this builds "1.2f", which parses to 1.2; Float.parseFloat accepts
            // the trailing f.
            String fontScaleString = "1." + fontSize + "f";
            float fontScale = Float.parseFloat(fontScaleString);
            bibleHelper.applyFontScale(this, getResources().getConfiguration(), fontScale);
            SharedPreferences.Editor e = prefs.edit();
            // The encoded install source is refreshed on every resume and read back in onCreate on
            // the next launch.
            e.putString("dzedekUrwqz", bibleHelper.encode(bibleHelper.getInstallSource(appContext)));
            e.apply();
        // onCreate resets splashStopped and onStop sets it, so this handles a return to the
        // screen, not its first appearance.
        if ((ChewethAnothe.splashStopped == 1) && (!updateInProgress)) {
            bibleHelper.handleResume(this, "Splash");
        }
        // The navigation that onPause removed is posted again, unless the screen is leaving or,
        // as in onCreate, an update is in progress.
        if (handler != null && pendingNavigation != null && !isFinishing() && !updateInProgress) {
            // Removing first keeps a second copy from being queued if onPause did not run.
            handler.removeCallbacks(pendingNavigation);
            handler.postDelayed(pendingNavigation, 5000);
        }
        // finish does not remove the posted navigation; onDestroy does that.
        if (bibleHelper.shouldFinish(this)) {
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A referrer client is built and connected on each start that bibleHelper allows; the
        // result arrives in onInstallReferrerSetupFinished.
        if (bibleHelper.shouldFetchReferrer(getApplicationContext())) {
            referrerClient = InstallReferrerClient.newBuilder(getApplicationContext()).build();
            try {
                referrerClient.startConnection(this);
                referrerRequested = true;
            } catch (Exception e) {
                if (analytics != null) {
                    analytics.logEvent(appContext, "Referer", "Error", "No");
                }
            }
        }
        if (bibleHelper.shouldFinish(this)) {
            finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks that the screen went to the background, so the next onResume calls handleResume.
        ChewethAnothe.splashStopped = 1;
        if (updateManager != null) {
            updateManager.unregisterListener(this);
        }
    }

    /**
     * Copies numeric strings from the config into preferences and into the splash, find and state
     * fields used by navigation. It then asks Play for update info whether or not parsing
     * succeeded.
     */
    public void applyRemoteConfig(String config) {
        SharedPreferences.Editor e = prefs.edit();
        try {
            JSONObject json = new JSONObject(config);
            // An empty object {} leaves every preference and field as it was.
            if (json.length() != 0) {
                String run            = null;
                String natives        = null;
                String inters         = null;
                String exits          = null;
                String find           = null;
                String state          = null;
                String tool           = null;
                String nat            = null;
                String store          = null;
                String video          = null;
                String shortcut       = null;
                String toolPrompt     = null;
                String callPrompt     = null;
                String firstInter     = null;
                String otherInter     = null;
                String splash         = null;
                // All sixteen reads share one try block, so a missing key stops the reads there.
                // Earlier keys keep their values and later ones stay null and are skipped. For
                // example, without "exits", run, natives and inters are applied, but find, state
                // and splash are not.
                try {
                    run = String.valueOf(json.get("run"));
                    natives = String.valueOf(json.get("natives"));
                    inters = String.valueOf(json.get("inters"));
                    exits = String.valueOf(json.get("exits"));
                    find = String.valueOf(json.get("find"));
                    tool = String.valueOf(json.get("toolbar"));
                    nat = String.valueOf(json.get("nat"));
                    state = String.valueOf(json.get("state"));
                    store = String.valueOf(json.get("store"));
                    video = String.valueOf(json.get("video"));
                    shortcut = String.valueOf(json.get("shortcut"));
                    toolPrompt = String.valueOf(json.get("tool_prompt"));
                    callPrompt = String.valueOf(json.get("call_prompt"));
                    firstInter = String.valueOf(json.get("first_inter"));
                    otherInter = String.valueOf(json.get("other_inter"));
                    splash = String.valueOf(json.get("splash"));
                } catch (JSONException error) {
                    if (analytics != null) {
                        analytics.logEvent(appContext, "Parse json", "Error", String.valueOf(error));
                    }
                    error.printStackTrace();
                }
                // Only "0" and "1" change isPurchased; any other value leaves it alone.
                if (run != null) {
                    switch (run) {
                        case "0":
                            // Every put goes through the same editor and is applied right away.
                            e.putBoolean("isPurchased", false).apply();
                            break;
                        case "1":
                            e.putBoolean("isPurchased", true).apply();
                            break;
                    }
                }
                // The locals shadow the fields, hence this.splash. openWithAd reads the field, not
                // the preference, so the new value takes effect during this launch.
                if (splash != null) {
                    this.splash = Integer.parseInt(splash);
                }
                if (natives != null) {
                    e.putInt("natives", Integer.parseInt(natives)).apply();
                }
                if (inters != null) {
                    e.putInt("inters", Integer.parseInt(inters)).apply();
                }
                if (exits != null) {
                    e.putInt("exits", Integer.parseInt(exits)).apply();
                }
                if (nat != null) {
                    e.putInt("nat", Integer.parseInt(nat)).apply();
                }
                if (store != null) {
                    e.putInt("store", Integer.parseInt(store)).apply();
                }
                if (video != null) {
                    e.putInt("video", Integer.parseInt(video)).apply();
                }
                if (shortcut != null) {
                    e.putInt("shortcut", Integer.parseInt(shortcut)).apply();
                }
                if (tool != null) {
                    e.putInt("toolbar", Integer.parseInt(tool)).apply();
                }
                if (toolPrompt != null) {
                    e.putInt("tool_prompt", Integer.parseInt(toolPrompt)).apply();
                }
                if (callPrompt != null) {
                    e.putInt("call_prompt", Integer.parseInt(callPrompt)).apply();
                }
                if (firstInter != null) {
                    e.putInt("first_inter", Integer.parseInt(firstInter)).apply();
                }
                if (otherInter != null) {
                    e.putInt("other_inter", Integer.parseInt(otherInter)).apply();
                }
                if (splash != null) {
                    e.putInt("splash", Integer.parseInt(splash)).apply();
                }
                // find and state update both the preference and the fields read by the navigation
                // Runnable. checkPermissions is not run again, so the flags computed in onCreate
                // under the old modes are kept.
                if (find != null) {
                    e.putInt("find", Integer.parseInt(find)).apply();
                    this.find = Integer.parseInt(find);
                }
                if (state != null) {
                    e.putInt("state", Integer.parseInt(state)).apply();
                    this.state = Integer.parseInt(state);
                }
            }
        } catch (JSONException error) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Parse json", "Error", String.valueOf(error));
            }
            error.printStackTrace();
        }
        // The update info arrives asynchronously and is passed to startUpdateFlow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            updateManager = AppUpdateManagerFactory.create(getApplicationContext());
            updateManager.getAppUpdateInfo().addOnSuccessListener(info -> startUpdateFlow(info));
        }
    }

    private RequestQueue requestQueue;

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // An OK result stores the Play install referrer string under installRef; every branch ends
        // the connection afterwards.
        if (referrerClient.isReady() && referrerRequested && referrerClient != null) {
            switch (responseCode) {
                case InstallReferrerClient.InstallReferrerResponse.OK:
                    try {
                        ReferrerDetails response = referrerClient.getInstallReferrer();
                        if (response != null) {
                            String referrerUrl = response.getInstallReferrer();
                            if (prefs != null) {
                                prefs.edit().putString("installRef", referrerUrl).apply();
                            }
                        }
                    } catch (RemoteException e) {
                        if (analytics != null) {
                            analytics.logEvent(appContext, "Install referer", "Error", String.valueOf(e));
                        }
                        e.printStackTrace();
                    }
                    referrerClient.endConnection();
                    break;
                case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                default:
                    referrerClient.endConnection();
                    break;
            }
        } else if (referrerClient != null) {
            referrerClient.endConnection();
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }

    @Override
    public void onStateUpdate(InstallState state) {
    }

    /**
     * Posts the navigation after delay ms. Until the rjhadcFifth preference or
     * ChewethAnothe.databaseReady is true, the Runnable reposts itself every three seconds,
     * replacing pendingNavigation.
     */
    private void scheduleNavigation(int delay) {
        pendingNavigation = new Runnable() {
            @Override
            public void run() {
                if (prefs.getBoolean("rjhadcFifth", false) || ChewethAnothe.databaseReady) {

                    // Target 1 is chosen when the permissions the mode needs are set, when
                    // permissions are disabled, or after two intro visits. Example: find=1,
                    // state=1, no vendor match, overlay not granted, timesPerm 0. No clause holds,
                    // so IntroActivity opens and timesPerm becomes 1. The second such launch makes
                    // it 2, and the third goes to MannerAfrai.
                    if (((permLocation && permState && permOverlay && !isChinese && !isXiaomi) ||
                            neverPermissions || (timesPerm >= 2) ||
                            (find == 0 && state == 0) || (find == 0 && state == 1 && permState && permOverlay) ||
                            (find == 1 && state == 0 && permLocation) ||
                            (permLocation && permState && permOverlay && permChinese && permXiaomi))) {
                        openWithAd(1);
                    } else {
                        openWithAd(2);
                        // Saved so that onCreate reads the count back on the next launch.
                        timesPerm++;
                        prefs.edit().putInt("timesPerm", timesPerm).apply();
                    }
                } else {
                    scheduleNavigation(3000);
                }
            }
        };
        handler.postDelayed(pendingNavigation, delay);
    }

    @SuppressWarnings("deprecation")
    private void checkPermissions() {
        // Location and state are recorded as granted directly. Overlay counts as granted when
        // bibleHelper says it is not needed, or, on Android 6.0 and later, when
        // Settings.canDrawOverlays is true.
        permLocation = true;
        permState = true;
        permOverlay = !bibleHelper.needsOverlayPermission(appContext) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(appContext));
        // Vendor flags are only queried on devices detected as such; otherwise they stay false.
        if (isChinese) {
            permChinese = bibleHelper.hasChinesePermission(appContext);
        }
        if (isXiaomi) {
            permXiaomi = bibleHelper.hasXiaomiPermission(appContext);
        }
    }

    /**
     * The ad is shown only when splash is 1, ads are initialized and the Application is a
     * ChewethAnothe; in every other case the target opens at once.
     */
    private void openWithAd(final int target) {
        Application application = getApplication();
        if (!(splash == 1 && ChewethAnothe.adsInitialized)){
            openActivity(target);
            return;
        }
        if (!(application instanceof ChewethAnothe)) {
            openActivity(target);
            return;
        }
        ChewethAnothe myApp = (ChewethAnothe) application;
        // Navigation waits for the ad's dismissal callback.
        myApp.showSplashAd(this, new ChewethAnothe.AdCallback() {
            @Override
            public void onAdDismissed() {
                openActivity(target);
            }
        });
    }

    /**
     * Only targets 1 and 2 build an intent; any other value starts nothing and leaves this screen
     * open.
     */
    private void openActivity(int target) {
        Intent intent = null;
        if (target == 1) {
            intent = new Intent(this, MannerAfrai.class);
        } else if (target == 2) {
            intent = new Intent(this, IntroActivity.class);
        }

        if (intent != null) {
            // The permission results travel with the intent so the next screen knows what was
            // granted.
            intent.putExtra("Perm_Location", permLocation);
            intent.putExtra("Perm_State", permState);
            intent.putExtra("Perm_Overlay", permOverlay);
            intent.putExtra("Perm_Chinese", permChinese);
            intent.putExtra("Is_Chinese", isChinese);
            intent.putExtra("Perm_Xiaomi", permXiaomi);
            intent.putExtra("Is_Xiaomi", isXiaomi);
            intent.putExtra("Ref", "Splash");
            startActivity(intent);
            // Finishing removes the launch screen from the back stack.
            finish();
        }
    }

    private void startUpdateFlow(AppUpdateInfo info) {
        // The flow starts only when an update is available and allows the IMMEDIATE type; the
        // request code identifies its result.
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            try {
                updateManager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, this, 123614282);
                updateInProgress = true;
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            // Any other result clears the flag, so onResume posts the navigation again.
            updateInProgress = false;
        }
    }
}
