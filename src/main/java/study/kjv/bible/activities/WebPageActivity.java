/*
 * Shows one remote page in a WebView, chosen by a short key passed in the intent, with a custom
 * action-bar title and a progress bar. onCreate picks the title from the key and configures the
 * WebView. It then loads the base address from resources plus the key when the device is online,
 * or shows a message otherwise. The WebViewClient hands mail, phone, SMS and map links to other
 * apps and hides the view after a failed load. It does this through the pageError flag, which
 * onPageStarted resets, onReceivedError sets and onPageFinished reads. Back presses walk the
 * WebView history before leaving the activity.
 */
package study.kjv.bible.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import study.kjv.bible.ChewethAnothe;
import study.kjv.bible.BibleActivity;
import study.kjv.bible.R;

public class WebPageActivity extends BibleActivity {

    /**
     * Created in onCreate, then used by the back handler and the lifecycle methods until onDestroy
     * destroys it.
     */
    private WebView webView;

    /**
     * Set when the current load reports an error and cleared at the start of each load.
     */
    private boolean pageError;

    /**
     * Key from the whoUrl extra; it selects the title and is appended to the base address.
     */
    private String url;

    private TextView titleView;

    @Override
    public void onBackPressed() {
        // Back steps through pages visited inside the WebView first and closes the activity only
        // when no history is left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.sayin_about);

        final ProgressBar progressBar = findViewById(R.id.llivetWritte);
        // Hidden until onPageStarted shows it for a load.
        progressBar.setVisibility(View.GONE);
        progressBar.setProgress(0);

        webView = findViewById(R.id.pworthGladne);

        bibleHelper.styleWindow(appContext, getWindow());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            LayoutInflater inflator = LayoutInflater.from(this);
            // The inflated view replaces the default title; titleView is assigned only here, when
            // an action bar exists.
            View v = inflator.inflate(R.layout.qhcfs_wrough, null);
            titleView = v.findViewById(R.id.pservicSlept);

            actionBar.setCustomView(v);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        // Zeroing the shared ad delay here affects every screen that reads ChewethAnothe after this one
        // opens.
        ChewethAnothe.adDelaySeconds = 0;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            url = extras.getString("whoUrl");
            if (url != null) {

                int title = R.string.fvisioForehea;
                // Any key other than "vid" or "str" keeps the default title fvisioForehea.
                switch (url) {
                    case "vid":
                        title = R.string.nforgottSeafar;
                        break;
                    case "str":
                        title = R.string.ebankHilki;
                        break;
                }

                // Attempt to log screen for analytics
                if (analytics != null) {
                    // The key itself is logged as the screen name.
                    analytics.logScreen(this, url);
                }

                titleView.setText(getResources().getString(title));
            }

        }

        // Before KitKat the WebView renders in software; later versions use a hardware layer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        WebSettings settings = webView.getSettings();

        // Suppress JavaScript alert, confirm and prompt dialogs
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Cancelling the result and returning true reports the dialog as handled, so
                // nothing is shown and the page receives a dismissed result; the confirm and
                // prompt handlers below do the same.
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                                      JsPromptResult result) {
                result.cancel();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // Update progress bar
                progressBar.setProgress(newProgress);
            }
        });

        settings.setJavaScriptEnabled(true);

        // Disable pop-windows
        settings.setJavaScriptCanOpenWindowsAutomatically(false);

        // Resize webpage
        settings.setLoadWithOverviewMode(true);

        // Enable plugins
        settings.setPluginState(WebSettings.PluginState.ON);

        // Enabling Local Storage
        settings.setDomStorageEnabled(true);

        // Set the render priority
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Disable multiple windows
        settings.setSupportMultipleWindows(false);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Handle mailto:, tel:, sms:, smsto:, whatsapp: and map: links

                boolean override = false;

                // Check for $MAILTO
                if (MailTo.isMailTo(url)) {
                    // Missing recipient, subject or body fields become empty strings, so the
                    // extras below never hold null.
                    MailTo mt = MailTo.parse(url);
                    String to = "";
                    if (mt.getTo() != null) {
                        to = mt.getTo();
                    }

                    String subject = "";
                    if (mt.getSubject() != null) {
                        subject = mt.getSubject();
                    }

                    String body = "";
                    if (mt.getBody() != null) {
                        body = mt.getBody();
                    }

                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{to});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                    // The message/rfc822 type asks the chooser for apps that accept email
                    // messages.
                    emailIntent.setType("message/rfc822");
                    try {
                        startActivity(Intent.createChooser(emailIntent, "Send email using:"));
                    } catch (ActivityNotFoundException e) {
                        // cannot send email for some reason
                        e.printStackTrace();
                    }

                    // Returning true tells the WebView not to load the URL itself, because another
                    // app has been asked to handle it.
                    override = true;
                }

                // Each scheme check runs independently; since the prefixes do not overlap, at most
                // one branch acts on a given URL.
                if (url.startsWith("tel:")) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    try {
                        startActivity(callIntent);
                    } catch (ActivityNotFoundException e) {
                        // cannot dial for some reason
                        e.printStackTrace();
                    }

                    override = true;
                }

                if (url.startsWith("sms:") || url.startsWith("smsto:")) {
                    Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(smsIntent);
                    } catch (ActivityNotFoundException e) {
                        // cannot open messaging for some reason
                        e.printStackTrace();
                    }

                    override = true;
                }

                if (url.startsWith("whatsapp:")) {
                    // whatsapp: links are consumed without opening anything, so the WebView
                    // neither loads them nor passes them on.
                    override = true;
                }

                if (url.startsWith("map:")) {

                    // substring(4) drops the "map:" prefix and the rest becomes the search query;
                    // for example, "map:Bethlehem" searches for Bethlehem.
                    String query = "http://maps.google.com/maps?q=" + url.substring(4);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(query));
                    try {
                        startActivity(mapIntent);
                    } catch (ActivityNotFoundException e) {
                        // cannot open (Google Maps) for some reason
                        e.printStackTrace();
                    }

                    override = true;
                }

                // Stays false for any other URL, letting the WebView load it normally.
                return override;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap b) {
                super.onPageStarted(view, url, b);

                // Reset before every attempt to load page
                pageError = false;

                // Each new load takes focus and restarts the progress bar from zero.
                webView.requestFocus();
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                progressBar.setVisibility(View.GONE);
                if (pageError) {
                    // The view is hidden after a failed load and shown again after a good one.
                    webView.setVisibility(View.INVISIBLE);
                } else {
                    webView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                // Runs between onPageStarted and onPageFinished for the same load, so
                // onPageFinished sees the flag and hides the view.
                pageError = true;
            }

        });

        // The address is the base string resource followed by the key and a slash; for key "vid"
        // that is the base plus "vid/". With no key or no connection nothing loads, and a long
        // message is shown instead.
        if (bibleHelper.isOnline(appContext) && url != null) {
            webView.loadUrl(appContext.getResources().getString(
                    R.string.nchainsDarknes) + url + "/");
        } else {
            bibleHelper.showMessage(appContext, findViewById(android.R.id.content), String
                            .valueOf(getResources().getText(R.string.lafterwaHardne)),
                    "LONG", 0);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Releases the WebView's internal resources once the activity is going away.
            webView.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow closes the activity directly instead of stepping back through the
            // WebView history; the item is still passed to super.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The WebView is paused only while the device is online, so offline the pause is skipped;
        // onResume follows the same rule.
        if (bibleHelper.isOnline(appContext)) {
            if (webView != null) {
                webView.onPause();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (bibleHelper.isOnline(appContext)) {
            if (webView != null) {
                webView.onResume();
            }
        }
    }
}
