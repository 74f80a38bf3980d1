/*
 * Sells a subscription through the anjlab BillingProcessor. onCreate reads the sku and license key
 * from string resources, starts the processor and wires a buy button and a button that opens the
 * store's subscription management page. A successful purchase stores an encoded purchase record
 * and an "isPurchased" flag, registers the device and shows a dialog that schedules a relaunch and
 * exits the process. onPause and onDestroy release the processor and null it. onResume does not
 * recreate it, so buy taps after a pause do nothing.
 */
package study.kjv.bible.activities;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseData;
import com.anjlab.android.iab.v3.PurchaseInfo;

import study.kjv.bible.ChewethAnothe;
import study.kjv.bible.BibleActivity;
import study.kjv.bible.R;
import study.kjv.bible.aheidlast.PrisoIntegri;
import study.kjv.bible.castethgladnes.MembersGardens;

public class SubscriptionActivity extends BibleActivity implements BillingProcessor.IBillingHandler {
    private BillingProcessor billingProcessor;
    /**
     * Set by onBillingInitialized; buy taps are ignored until then.
     */
    private boolean billingReady;
    /**
     * Static, so it is shared by all instances; onCreate sets it and both click handlers read it.
     */
    private static String sku;
    /**
     * Used to launch the purchase flow and to check that the activity is not finishing before the
     * dialog is shown.
     */
    private AppCompatActivity activityRef;
    private int fontSize;
    private String userId;

    /**
     * Shows a dialog that cannot be dismissed and whose only action restarts the app. The new
     * process then starts from MembersGardens and reads the purchase flags written before the
     * restart.
     */
    private void showRestartDialog() {
        final Dialog restartDialog = new Dialog(appContext);
        restartDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(appContext).inflate(R.layout.ascende_jeduth, null);
        Button restartButton = (Button) dialogLayout.findViewById(R.id.gstepsExagq);

        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartDialog.dismiss();
                Intent restartIntent = new Intent(SubscriptionActivity.this, MembersGardens.class);
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request
                // code. Android 12 (S) and later require mutability to be declared, hence
                // FLAG_IMMUTABLE.
                int flags = android.app.PendingIntent.FLAG_CANCEL_CURRENT;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    flags = flags | android.app.PendingIntent.FLAG_IMMUTABLE;
                }
                android.app.PendingIntent pendingIntent = PendingIntent.getActivity(
                        SubscriptionActivity.this, 3432456, restartIntent, flags);
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    // An RTC alarm 100 ms ahead fires after the process is killed by System.exit
                    // below and starts MembersGardens. If no AlarmManager is available, the app
                    // just exits.
                    alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
                }
                System.exit(0);
            }
        });

        restartDialog.setContentView(dialogLayout);
        restartDialog.setCancelable(false);
        // The dialog is shown only while the activity is alive, since showing it on a finishing
        // activity would fail.
        if (activityRef != null && !activityRef.isFinishing()) {
            restartDialog.show();
        }

    }

    @Override
    public void onProductPurchased(String productId, PurchaseInfo details) {
        if (details != null) {
            // purchaseTime is a Date; getTime gives epoch milliseconds, stored beside its string
            // form.
            long purchaseTime = details.purchaseData.purchaseTime.getTime();
            PurchaseData purchaseData = details.purchaseData;
            String purchaseToken = purchaseData.purchaseToken;

            String purchaseDate = String.valueOf(purchaseData.purchaseTime);
            String orderId = details.purchaseData.orderId;
            String time = String.valueOf(purchaseTime);

            // The record joins user id, product id, token, date text, milliseconds and order id
            // with "|", and bibleHelper.encode converts it before it is saved.
            String purchase = userId
                    + "|" + productId
                    + "|" + purchaseToken
                    + "|" + purchaseDate
                    + "|" + time
                    + "|" + orderId;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("purchaseInfo", bibleHelper.encode(purchase));
            editor.putBoolean("isPurchased", true);
            editor.apply();

            PrisoIntegri.getInstance().registerDevice(this);

            if (analytics != null) analytics.logEvent(appContext, "Subscription", "Result", "Success");
            showRestartDialog();
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // The throwable's text goes into the analytics label; the user only sees a generic toast.
        if (analytics != null) analytics.logEvent(appContext, "Subscription", "Result", "Error: " + error);
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.rhtujTkbes), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBillingInitialized() {
        billingReady = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inward_remain);

        // Reset the ads delay
        ChewethAnothe.adDelaySeconds = 0;

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        activityRef = this;

        bibleHelper.styleWindow(appContext, getWindow());

        // Analytics
        if (analytics != null) analytics.logScreen(this, "Subscription");

        // Get sku from values xml
        sku = appContext.getResources().getString(R.string.xdivinMarry);

        // Get your license key from values xml
        String licenseKey = appContext.getResources().getString(R.string.qtrhaSeeds);
        // A stored purchase disables the buy button.
        boolean isPurchased = prefs.getBoolean("isPurchased", false);

        // Get user Id
        this.userId = bibleHelper.getUserId(appContext);

        // Get font size
        this.fontSize = prefs.getInt("fontSize", 0);

        // Set removed ads
        prefs.edit().putInt("removeAds", 1).apply();

        // Set up billing
        billingProcessor = new BillingProcessor(
                appContext.getApplicationContext(),
                "YOUR_PLAY_LICENSE_KEY",
                licenseKey,
                this);

        // Starts the billing connection; onBillingInitialized reports when it is ready.
        billingProcessor.initialize();

        // Start buy
        Button buyBtn = (Button) findViewById(R.id.buy);
        if (isPurchased) buyBtn.setEnabled(false);
        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (billingProcessor != null) {
                    // Buy runs only when online, initialized, the billing service is available and
                    // the processor is connected; otherwise the tap is silently ignored.
                    if (bibleHelper.isOnline(appContext) && billingReady) {
                        if (BillingProcessor.isIabServiceAvailable(appContext.getApplicationContext())) {
                            // Start purchase flow
                            if (billingProcessor.isConnected()) {
                                // The result comes back through onProductPurchased or
                                // onBillingError.
                                billingProcessor.subscribe(activityRef, sku);
                            }
                        }
                    }
                }
            }
        });

        TextView manageBtn = (TextView) findViewById(R.id.yoccasioRehobo);

        manageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (bibleHelper.isOnline(appContext)) {
                    // The store's subscription page is built from the sku and the package name,
                    // and only opens when online.
                    final String PLAY_STORE_SUBSCRIPTION_URL =
                            "https://play.google.com/store/account/subscriptions?sku=" + sku + "&package=" + appContext.getPackageName();

                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    //Starting Activity
                    intent.setData(Uri.parse(PLAY_STORE_SUBSCRIPTION_URL));
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // The processor is released before super.onDestroy and nulled, so onPause and onDestroy
        // may both run without releasing it twice.
        if (billingProcessor != null) {
            billingProcessor.release();
            billingProcessor = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        switch (itemId) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onPause() {
        if (billingProcessor != null) {
            billingProcessor.release();
            billingProcessor = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same font scaling as the other screens: 2 becomes 1.2.
        String cleanFont = "1." + fontSize + "f";
        float fontsize = Float.parseFloat(cleanFont);
        bibleHelper.applyFontScale(this, getResources().getConfiguration(), fontsize);
        // Clears "ExtraData" on every resume.
        prefs.edit().putString("ExtraData", "").apply();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
