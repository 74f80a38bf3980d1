/*
 * Shows one verse over a background image and lets the user open its chapter, draw a new
 * background (and, on session-sourced launches, a new verse) or share the screen as an image. The
 * verse comes from the launch extras, from saved state, or from the session's list of parts, in
 * that order of precedence. While that is set up, an ad is placed in a container by a chain of
 * loaders: a native ad from com.facebook.ads, a Google Mobile Ads native or banner ad, and finally
 * a web banner. Each loader that fails passes control to another, and adStage counts the steps
 * until the web banner ends the chain. A runnable posted to the ad container picks the ad layouts
 * and verse text size once the container has been measured, and the lifecycle methods pause,
 * resume and release the ad views.
 */
package study.kjv.bible.castethgladnes;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.nativead.NativeAdView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

import study.kjv.bible.ChewethAnothe;
import study.kjv.bible.MannerAfrai;
import study.kjv.bible.R;
import study.kjv.bible.BibleActivity;
import study.kjv.bible.mirtheating.NumberTheir;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;

/**
 * Implements the EasyPermissions callbacks so a permission answer, granted or denied, leads
 * straight into sharing.
 */
public class BeeroTreasu
  extends BibleActivity
  implements EasyPermissions.PermissionCallbacks
{
  /**
   * Same object as this; anonymous listeners use it to pass the activity to openChapter.
   */
  private AppCompatActivity activity;
  /**
   * Layout inflated for a Google native ad view. It holds a default from onCreate until the posted
   * runnable replaces it, so an ad that loads before that runnable runs uses the default.
   */
  private int adLayoutRes;
  // Bumped on each failed ad source; past 6 the web banner is used instead.
  private int adStage = 1;
  private LinearLayout adContainer;
  private NativeAdView admobAdView;
  private com.google.android.gms.ads.nativead.NativeAd admobNativeAd;
  private String bookName;
  private int bookId;
  private int backgroundId;
  private AdView bannerAd;
  private NumberTheir verseView;
  private TextView referenceView;
  private RelativeLayout rootLayout;
  private String reference;
  private int chapterNumber;
  private int verseNumber;
  /**
   * True when the verse came from the session list, either on a "call" launch or on a launch with
   * neither extras nor saved state. Only then does the background button also load a new verse.
   */
  private boolean fromCall;
  private String verseText;
  /**
   * The "from" extra. The value "call" makes back clear the from-call flag and close the whole
   * task.
   */
  private String fromScreen;
  /**
   * The "ref" extra, which is written to and read from saved state but not otherwise used here.
   */
  private String sourceRef;
  private NativeAd fbNativeAd;
  private MediaView fbIconView;
  private MediaView fbMediaView;
  private LinearLayout fbAdView;
  private NativeAdLayout fbAdLayout;
  private NativeAdListener fbAdListener;
  private WebView webView;
  /**
   * Set by the WebViewClient while a page loads, and read when it finishes to decide whether to
   * hide the web banner.
   */
  private boolean webError;
  /**
   * Size level passed to the helper's getVerseTextSize. It is 15 until the runnable measures the
   * container, then 10 to 26.
   */
  private int textSizeLevel;
  private int chapterCount;
  /**
   * Name handed to saveShareImage, built from the package name and the three numbers with no
   * separators.
   */
  private String shareTag;
  /**
   * Session parts by index: 0 verse number, 1 book id, 2 chapter number, 3 book name, 4 verse
   * text. A list that is not empty must hold at least five entries.
   */
  private ArrayList<String> verseParts;
  private int fbAdLayoutRes;
  /**
   * Font-size preference, read once in onCreate and turned into a scale in onResume.
   */
  private int fontSizePref;
  /**
   * The runnable most recently posted to adContainer. onPause and onDestroy remove only this one
   * from the container's queue.
   */
  private Runnable refreshTask;
  /**
   * Set when the pre-Lollipop layout is in use; it selects the low-resolution badge image.
   */
  private boolean legacySdk;
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Must come before setContentView, since the framework rejects feature requests once content
    // has been added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.activity = this;
    // Ads are preloaded through the helper only while the shared initialized flag is false, and
    // native ads are never preloaded on tablets.
    if (!ChewethAnothe.mobileAdsInitialized) {
      this.bibleHelper.preloadAds(this.appContext.getApplicationContext());
    }
    if (!ChewethAnothe.isTablet) {
      this.bibleHelper.preloadNativeAds(this.appContext.getApplicationContext());
    }
    int contentLayoutId;
    // The layout depends on the SDK level: Lollipop and later get one layout, older devices
    // another, and the latter also set legacySdk.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      contentLayoutId = R.layout.gersh_answer;
    }
    else
    {
      contentLayoutId = R.layout.becau_shish;
      this.legacySdk = true;
    }
    setContentView(contentLayoutId);
    ActionBar actionBar = getSupportActionBar();
    this.bibleHelper.styleWindow(this.appContext, getWindow());
    
    this.rootLayout = findViewById(R.id.rdroveArrayed);
    this.adContainer = findViewById(R.id.smaidseMourner);
    this.verseView = findViewById(R.id.onestsTenth);
    this.referenceView = findViewById(R.id.mnebucTaken);
    TextView imageCaptionView = findViewById(R.id.cseventJonatha);
    
    
    this.verseView.setText("");
    this.referenceView.setText("");
    // The caption is cleared and then set to the package name.
    imageCaptionView.setText("");
    imageCaptionView.setText(this.appContext.getPackageName());
    
    // These defaults are the layouts of the 150–190 dp height tier, used until the posted runnable
    // measures the container.
    this.adLayoutRes = R.layout.temptat_mounta;
    this.fbAdLayoutRes = R.layout.livin_mistres;
    if (actionBar != null) {
      actionBar.hide();
    }
    if (this.analytics != null) {
      this.analytics.logScreen(this, "After");
    }
    // Ads load only when the helper reports the device online and neither noBanner nor isPurchased
    // is set in prefs.
    boolean isPurchased = this.prefs.getBoolean("isPurchased", false);
    boolean noBanner = this.prefs.getBoolean("noBanner", false);
    this.fontSizePref = this.prefs.getInt("fontSize", 0);
    ChewethAnothe.adDelaySeconds = 0;
    if ((this.bibleHelper.isOnline(this.appContext)) && (!noBanner) && (!isPurchased)) {
      // Provider 0 clears the container and starts with the native ad from com.facebook.ads, 1
      // starts there too, 2 starts with Google native, 3 with the web banner and 4 with the Google
      // banner. Any other value loads no ad.
      switch (this.bibleHelper.getAdProvider(this.appContext))
      {
      case 0: 
        if (this.adContainer != null) {
          this.adContainer.removeAllViews();
        }
        loadFacebookNative();
        break;
      case 1: 
        loadFacebookNative();
        break;
      case 2: 
        loadAdmobNative();
        break;
      case 3: 
        loadWebBanner();
        break;
      case 4: 
        loadAdmobBanner();
      }
    }
    // Read before the launch source is known, because both the "call" path and the no-extras path
    // use it.
    this.verseParts = this.session.getBlessing();
    // Extras take precedence over saved state. A recreated activity whose intent still carries
    // extras reloads from the extras, not from saved state.
    Bundle extras = getIntent().getExtras();
    if (extras != null)
    {
      this.fromScreen = extras.getString("from");
      this.sourceRef = extras.getString("ref");
      // A "call" launch takes the verse from the session list, not from the extras. If that list
      // is empty, the verse fields keep their defaults.
      if ((this.fromScreen != null) && (this.fromScreen.equals("call")))
      {
        this.fromCall = true;
        if (this.verseParts.size() > 0)
        {
          // Integer.parseInt throws NumberFormatException if any numeric entry in the session list
          // is not a plain integer.
          this.verseText = this.verseParts.get(4);
          this.bookName = this.verseParts.get(3);
          this.verseNumber = Integer.parseInt(this.verseParts.get(0));
          this.chapterNumber = Integer.parseInt(this.verseParts.get(2));
          this.bookId = Integer.parseInt(this.verseParts.get(1));
          this.chapterCount = this.session.getChapterCount(this.bookId);
          this.backgroundId = this.bibleHelper.getRandomBackground(this.appContext);
        }
      }
      else
      {
        // The badge is set only on launches from another screen. These two ids are the ones
        // jgtzspDress treats as the new-background button.
        ImageView badgeImage = findViewById(R.id.senemySamson);
        TextView badgeLabel = findViewById(R.id.xcoursesWords);
        
     
        if (this.legacySdk) {
          badgeImage.setImageResource(R.drawable.ic_low_image);
        } else {
          badgeImage.setImageResource(R.drawable.pharao_rejecte);
        }
        badgeLabel.setText(R.string.qremnanResur);
        
      
        // Missing keys give null for the strings and 0 for the ints.
        this.verseText = extras.getString("v_text");
        this.bookName = extras.getString("b_name");
        this.verseNumber = extras.getInt("v_number");
        this.chapterNumber = extras.getInt("c_number");
        this.bookId = extras.getInt("b_id");
        this.chapterCount = extras.getInt("ChapQuant");
        this.backgroundId = extras.getInt("imgBg");
      }
    }
    else if (savedInstanceState != null)
    {
      // The keys match those written in onSaveInstanceState.
      this.verseText = savedInstanceState.getString("v_text");
      this.bookName = savedInstanceState.getString("b_name");
      this.verseNumber = savedInstanceState.getInt("v_number");
      this.chapterNumber = savedInstanceState.getInt("c_number");
      this.bookId = savedInstanceState.getInt("b_id");
      this.chapterCount = savedInstanceState.getInt("ChapQuant");
      this.backgroundId = savedInstanceState.getInt("imgBg");
      this.sourceRef = savedInstanceState.getString("ref");
    }
    else
    {
      // With neither extras nor saved state, the screen behaves like a "call" launch, so the
      // background button also loads new verses.
      this.fromCall = true;
      // Reading the session a second time is the only retry. If the list is still empty, the
      // verse fields keep their defaults, as on the "call" path.
      if (this.verseParts.size() == 0) {
        this.verseParts = this.session.getBlessing();
      }
      if (this.verseParts.size() > 0)
      {
        this.verseText = this.verseParts.get(4);
        this.bookName = this.verseParts.get(3);
        this.verseNumber = Integer.parseInt(this.verseParts.get(0));
        this.chapterNumber = Integer.parseInt(this.verseParts.get(2));
        this.bookId = Integer.parseInt(this.verseParts.get(1));
      }
      // A random background and the chapter count are set even when the list is empty. In that
      // case getChapterCount receives a bookId of 0.
      this.backgroundId = this.bibleHelper.getRandomBackground(this.appContext);
      this.chapterCount = this.session.getChapterCount(this.bookId);
    }
    // For example, book 1, chapter 12 and verse 3 give the package name followed by "_1123".
    this.shareTag = (getPackageName() + "_" + this.bookId + this.chapterNumber + this.verseNumber);
    this.rootLayout.setBackground(this.bibleHelper.getBackgroundDrawable(this.appContext, this.backgroundId));
    Animation myFadeInAnimation = AnimationUtils.loadAnimation(this.appContext, R.anim.water_baalim);
    this.rootLayout.startAnimation(myFadeInAnimation);
    // Final so the posted runnable can capture it; the verse is shown wrapped in double quotes.
    final String showQuote = "\"" + this.verseText + "\"";
    this.reference = (this.bookName + " " + this.chapterNumber + ":" + this.verseNumber);
    this.textSizeLevel = 15;
    // A posted runnable runs after the container has been laid out, so getHeight returns the
    // measured size rather than 0. It is kept in refreshTask so the pause and destroy handlers can
    // cancel it.
    this.adContainer.post(this.refreshTask = new Runnable()
    {
      public void run()
      {
        // Pick ad layouts and verse text size from the container height in dp
        int containerHeight = BeeroTreasu.this.bibleHelper.pxToDp(BeeroTreasu.this.appContext, BeeroTreasu.this.adContainer.getHeight());
        // Each tier sets both ad layouts and a text level. For example, a 200 dp container falls
        // in the 190–250 tier and gets level 16, and anything over 550 dp gets level 26.
        if (containerHeight <= 150)
        {
          BeeroTreasu.this.adLayoutRes = R.layout.clothe_whereby;
          BeeroTreasu.this.fbAdLayoutRes = R.layout.altho_timnat;
          BeeroTreasu.this.textSizeLevel = 10;
        }
        else if ((containerHeight > 150) && (containerHeight <= 190))
        {
          BeeroTreasu.this.adLayoutRes = R.layout.temptat_mounta;
          BeeroTreasu.this.fbAdLayoutRes = R.layout.livin_mistres;
          BeeroTreasu.this.textSizeLevel = 14;
        }
        else if ((containerHeight > 190) && (containerHeight <= 250))
        {
          BeeroTreasu.this.adLayoutRes = R.layout.angui_devis;
          BeeroTreasu.this.fbAdLayoutRes = R.layout.priests_dividet;
          BeeroTreasu.this.textSizeLevel = 16;
        }
        else if ((containerHeight > 250) && (containerHeight <= 350))
        {
          BeeroTreasu.this.adLayoutRes = R.layout.faith_grave;
          BeeroTreasu.this.fbAdLayoutRes = R.layout.believe_reaso;
          BeeroTreasu.this.textSizeLevel = 18;
        }
        else if ((containerHeight > 350) && (containerHeight <= 450))
        {
          BeeroTreasu.this.adLayoutRes = R.layout.chris_dwellin;
          BeeroTreasu.this.fbAdLayoutRes = R.layout.lazaru_broken;
          BeeroTreasu.this.textSizeLevel = 22;
        }
        else if ((containerHeight > 450) && (containerHeight <= 550))
        {
          BeeroTreasu.this.adLayoutRes = R.layout.chris_dwellin;
          BeeroTreasu.this.fbAdLayoutRes = R.layout.lazaru_broken;
          BeeroTreasu.this.textSizeLevel = 24;
        }
        else
        {
          BeeroTreasu.this.textSizeLevel = 26;
          BeeroTreasu.this.adLayoutRes = R.layout.chris_dwellin;
          BeeroTreasu.this.fbAdLayoutRes = R.layout.lazaru_broken;
        }
        // The helper converts the level and the quote into a size in sp, which is applied before
        // the text is set and faded in.
        BeeroTreasu.this.verseView.setTextSize(TypedValue.COMPLEX_UNIT_SP, BeeroTreasu.this.bibleHelper.getVerseTextSize(BeeroTreasu.this.textSizeLevel, showQuote));
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(BeeroTreasu.this.appContext, R.anim.water_baalim);
        BeeroTreasu.this.verseView.startAnimation(myFadeInAnimation);
        BeeroTreasu.this.verseView.setText(showQuote);
        BeeroTreasu.this.referenceView.setText(BeeroTreasu.this.reference);
      }
    });
    // The verse and the reference both open the chapter, with the same arguments and a final
    // argument of 1.
    this.verseView.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        BeeroTreasu.this.bibleHelper.openChapter(BeeroTreasu.this.activity, BeeroTreasu.this.bookName, BeeroTreasu.this.chapterNumber, BeeroTreasu.this.bookId, BeeroTreasu.this.verseNumber, BeeroTreasu.this.chapterCount, 1);
      }
    });
    this.referenceView.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        BeeroTreasu.this.bibleHelper.openChapter(BeeroTreasu.this.activity, BeeroTreasu.this.bookName, BeeroTreasu.this.chapterNumber, BeeroTreasu.this.bookId, BeeroTreasu.this.verseNumber, BeeroTreasu.this.chapterCount, 1);
      }
    });
  }
  
  public void onBackPressed()
  {
    super.onBackPressed();
    // On a "call" launch, back clears the helper's from-call flag and finishes every activity in
    // this task affinity. Otherwise only this screen closes.
    if ((this.fromScreen != null) && (this.fromScreen.equals("call")))
    {
      this.bibleHelper.setFromCall(getApplicationContext(), false);
      finishAffinity();
    }
    else
    {
      finish();
    }
  }
  
  public void onStart()
  {
    super.onStart();
  }
  
  /**
   * The keys mirror those read in onCreate's saved-state branch. fromCall and fromScreen are not
   * written.
   */
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putInt("ChapQuant", this.chapterCount);
    outState.putString("v_text", this.verseText);
    outState.putString("b_name", this.bookName);
    outState.putInt("v_number", this.verseNumber);
    outState.putInt("c_number", this.chapterNumber);
    outState.putInt("b_id", this.bookId);
    outState.putInt("imgBg", this.backgroundId);
    outState.putString("ref", this.sourceRef);
  }
  
  /**
   * Google native step of the ad chain. Past stage 6 it hands off to the web banner. When ads are
   * disallowed or there is no container, it advances the stage and tries the com.facebook.ads
   * native ad. When the helper's native mode is not 1, it goes to the banner without advancing.
   */
  @SuppressLint({"InflateParams"})
  private void loadAdmobNative()
  {
    if (this.adStage > 6) {
      loadWebBanner();
      return;
    }
    if ((!ChewethAnothe.adsAllowed) || (this.adContainer == null))
    {
      advanceAdStage();
      loadFacebookNative();
      return;
    }
    if (this.bibleHelper.getAdmobNativeMode(this.appContext) == 1)
    {
      AdLoader.Builder nativeAdBuilder = new AdLoader.Builder(this.appContext, getString(R.string.zvinegarFrien));
      nativeAdBuilder.forNativeAd(new com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener()
      {
        public void onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd nativeAd)
        {
          // The ad is discarded if the activity is gone, finishing, or being recreated for a
          // configuration change, because there is no view to hold it.
          boolean alive = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? !BeeroTreasu.this.isDestroyed() : true;
          if ((!alive) || (BeeroTreasu.this.isFinishing()) || (BeeroTreasu.this.isChangingConfigurations()))
          {
            nativeAd.destroy();
            return;
          }
          // Only one native ad is held at a time, and the previous one is destroyed before it is
          // replaced. onDestroy releases the last one.
          if (BeeroTreasu.this.admobNativeAd != null) {
            BeeroTreasu.this.admobNativeAd.destroy();
          }
          BeeroTreasu.this.admobNativeAd = nativeAd;
          // Inflated with no parent, then swapped into the container in place of whatever it held.
          BeeroTreasu.this.admobAdView = ((NativeAdView)BeeroTreasu.this.getLayoutInflater().inflate(BeeroTreasu.this.adLayoutRes, null));
          BeeroTreasu.this.bibleHelper.populateNativeAdView(nativeAd, BeeroTreasu.this.admobAdView, true);
          BeeroTreasu.this.adContainer.removeAllViews();
          BeeroTreasu.this.adContainer.addView(BeeroTreasu.this.admobAdView);
        }
      });
      // Video in the native ad starts muted.
      VideoOptions videoOptions = new VideoOptions.Builder()
        .setStartMuted(true)
        .build();
      nativeAdBuilder.withNativeAdOptions(new NativeAdOptions.Builder()
        .setVideoOptions(videoOptions)
        .build());
      AdRequest.Builder adRequestBuilder =  new AdRequest.Builder();
      // The last known location, when one is stored, is attached to the request.
      if (ChewethAnothe.lastLocation != null) {
        adRequestBuilder.setLocation(ChewethAnothe.lastLocation);
      }
      AdListener adListener = new AdListener()
      {
        public void onAdFailedToLoad(LoadAdError reason)
        {
          // On failure the view is removed, the error is logged, the stage is advanced and the
          // Google banner is tried next.
          BeeroTreasu.this.adContainer.removeView(BeeroTreasu.this.admobAdView);
          BeeroTreasu.this.analytics.logEvent(BeeroTreasu.this.appContext, "Admob", "Native", "Error: " + reason);
          BeeroTreasu.this.advanceAdStage();
          BeeroTreasu.this.loadAdmobBanner();
        }
        
        public void onAdClosed() {
          BeeroTreasu.this.analytics.logEvent(BeeroTreasu.this.appContext, "Admob", "Native", "Closed");
        }
        
        public void onAdClicked() {
          BeeroTreasu.this.analytics.logEvent(BeeroTreasu.this.appContext, "Admob", "Native", "Click");
        }
      };
      AdLoader adLoader = nativeAdBuilder.withAdListener(adListener).build();
      adLoader.loadAd(adRequestBuilder.build());
    }
    else
    {
      loadAdmobBanner();
    }
  }
  
  /**
   * Last fallback of the ad chain: shows a web page in the layout's WebView. It does nothing when
   * offline or when the layout has no such view.
   */
  @SuppressLint({"SetJavaScriptEnabled"})
  private void loadWebBanner()
  {
    if (!this.bibleHelper.isOnline(this.appContext))
    {
      return;
    }
    this.webView = findViewById(R.id.thardenEarthqu);
    if (this.webView != null)
    {
      this.webView.setVisibility(View.VISIBLE);
      int sdk = Build.VERSION.SDK_INT;
      // The WebView renders with hardware layers on KitKat and later and with software layers on
      // older devices.
      if (sdk >= Build.VERSION_CODES.KITKAT) {
        this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
      } else {
        this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      }
      WebSettings webSettings = this.webView.getSettings();
      if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
        // Third-party cookies are accepted for this WebView only on Lollipop and later, the first
        // level that has this setting.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
      }
      webSettings.setJavaScriptEnabled(true);
      webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
      
      webSettings.setLoadWithOverviewMode(true);
      webSettings.setPluginState(WebSettings.PluginState.ON);
      webSettings.setDomStorageEnabled(true);
      webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
      webSettings.setSupportMultipleWindows(true);
      
      this.webView.setWebViewClient(new WebViewClient()
      {
        // webError is reset at each page start and set by the error callback. A page that finished
        // with an error leaves the view invisible, though it still holds its space.
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
          BeeroTreasu.this.webError = false;
        }
        
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
          BeeroTreasu.this.webError = true;
        }
        
        public void onPageFinished(WebView view, String url)
        {
          if (BeeroTreasu.this.webError) {
            BeeroTreasu.this.webView.setVisibility(View.INVISIBLE);
          }
        }
        
        // A null URL, or one whose scheme is not http, https or market, stays with the WebView,
        // and so does a link ending in ".banner.html". Every other link goes to the helper's
        // openUrl and returns true, so the WebView does not load it itself.
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
          if ((url == null) || ((!url.startsWith("http://")) && (!url.startsWith("https://")) && (!url.startsWith("market://")))) {
            return false;
          }
          if (url.endsWith(".banner.html"))
          {
            return false;
          }
          BeeroTreasu.this.bibleHelper.openUrl(BeeroTreasu.this.appContext, url);
          return true;
        }
      }
);
      // The page address joins a string resource, "a/", the package name and ".banner.html".
      String bannerPath = getResources().getString(R.string.nchainsDarknes) + "a/" + getPackageName() + ".banner.html";
      this.webView.loadUrl(bannerPath);
    }
  }
  
  /**
   * Native step of the ad chain using com.facebook.ads. Past stage 6 it hands off to the web
   * banner. It sends a request only when the helper reports the SDK available,
   * ChewethAnothe.isDebugBuild is true and the container exists; otherwise it advances the stage
   * and tries Google native.
   */
  private void loadFacebookNative()
  {
    if (this.adStage > 6) {
      loadWebBanner();
      return;
    }
    if ((!this.bibleHelper.isFacebookAvailable(this.appContext)) || (!ChewethAnothe.isDebugBuild) || (this.adContainer == null))
    {
      advanceAdStage();
      loadAdmobNative();
      return;
    }
    // The ad and its listener are stored in fields so onDestroy can release them.
    this.fbNativeAd = new NativeAd(this.appContext, getString(R.string.tseasoDoubted));
    this.fbAdListener = new NativeAdListener()
    {
      public void onError(Ad ad, AdError adError)
      {
        BeeroTreasu.this.analytics.logEvent(BeeroTreasu.this.appContext, "Facebook", "Native", "Error: " + adError.getErrorMessage());
        
        // Load errors remove the native view, advance the stage and move on to Google native.
        BeeroTreasu.this.adContainer.removeView(BeeroTreasu.this.fbAdView);
        BeeroTreasu.this.advanceAdStage();
        BeeroTreasu.this.loadAdmobNative();
      }
      
      public void onAdClicked(Ad ad)
      {
        BeeroTreasu.this.analytics.logEvent(BeeroTreasu.this.appContext, "Facebook", "Native", "Click");
      }
      
      public void onLoggingImpression(Ad ad) {}
      
      public void onAdLoaded(Ad ad)
      {
        if (BeeroTreasu.this.fbNativeAd != null)
        {
          // Any earlier binding is dropped before the new views are registered.
          BeeroTreasu.this.fbNativeAd.unregisterView();
          
          BeeroTreasu.this.fbAdLayout = BeeroTreasu.this.findViewById(R.id.jcostlMahal);
          if (BeeroTreasu.this.fbAdLayout != null)
          {
            BeeroTreasu.this.fbAdLayout.setVisibility(View.VISIBLE);
            LayoutInflater inflater = LayoutInflater.from(BeeroTreasu.this);
            // Inflated without attaching, so the layout parameters come from fbAdLayout, and then
            // added explicitly. If fbAdLayout is missing, nothing is shown and no fallback runs.
            BeeroTreasu.this.fbAdView = ((LinearLayout)inflater.inflate(BeeroTreasu.this.fbAdLayoutRes, BeeroTreasu.this.fbAdLayout, false));
          }
          if ((BeeroTreasu.this.fbAdView != null) && (BeeroTreasu.this.fbAdLayout != null))
          {
            BeeroTreasu.this.fbAdLayout.addView(BeeroTreasu.this.fbAdView);
            
            BeeroTreasu.this.fbIconView = BeeroTreasu.this.fbAdView.findViewById(R.id.brgzfpQmrod);
            TextView nativeAdTitle = BeeroTreasu.this.fbAdView.findViewById(R.id.tseekiUnclea);
            TextView nativeAdBody = BeeroTreasu.this.fbAdView.findViewById(R.id.gqrsbPrepare);
            BeeroTreasu.this.fbMediaView = BeeroTreasu.this.fbAdView.findViewById(R.id.native_ad_media);
            Button nativeAdCallToAction = BeeroTreasu.this.fbAdView.findViewById(R.id.tmagnifiThird);
            
            nativeAdTitle.setText(BeeroTreasu.this.fbNativeAd.getAdvertiserName());
            nativeAdBody.setText(BeeroTreasu.this.fbNativeAd.getAdBodyText());
            nativeAdCallToAction.setText(BeeroTreasu.this.fbNativeAd.getAdCallToAction());
            
            // The ad-options icon is put at index 0 of its own container after that container is
            // cleared, so repeated loads leave only one icon.
            LinearLayout adChoicesContainer = BeeroTreasu.this.findViewById(R.id.prepenProclai);
            AdOptionsView adOptionsView = new AdOptionsView(BeeroTreasu.this, BeeroTreasu.this.fbNativeAd, BeeroTreasu.this.fbAdLayout);
            adOptionsView.setIconColor(ContextCompat.getColor(BeeroTreasu.this.appContext, R.color.usamariVengea));
            adOptionsView.setSingleIcon(true);
            adOptionsView.setIconSizeDp(15);
            adChoicesContainer.removeAllViews();
            adChoicesContainer.addView(adOptionsView, 0);
            
            // Only the icon, title, body and call-to-action are registered as clickable. The media
            // view is passed separately as the ad's media.
            List<View> clickableViews = new ArrayList();
            clickableViews.add(BeeroTreasu.this.fbIconView);
            clickableViews.add(nativeAdTitle);
            clickableViews.add(nativeAdBody);
            clickableViews.add(nativeAdCallToAction);
            
            BeeroTreasu.this.fbNativeAd.registerViewForInteraction(BeeroTreasu.this.fbAdView, BeeroTreasu.this.fbMediaView, BeeroTreasu.this.fbIconView, clickableViews);
          }
        }
        else
        {
          // A load callback that arrives after fbNativeAd has been cleared logs an error and goes
          // to Google native without advancing the stage.
          BeeroTreasu.this.analytics.logEvent(BeeroTreasu.this.appContext, "Facebook", "Native", "Error: null onAdLoaded");
          BeeroTreasu.this.adContainer.removeView(BeeroTreasu.this.fbAdView);
          BeeroTreasu.this.loadAdmobNative();
        }
      }
      
      public void onMediaDownloaded(Ad ad) {}
    };
    this.fbNativeAd.loadAd(this.fbNativeAd.buildLoadAdConfig().withAdListener(this.fbAdListener).build());
  }
  
  /**
   * shareTarget is one of "fb", "wp", "ig" or "all". Only the first three set a target package,
   * and only when the helper reports that app as available. Any other value leaves the chooser
   * open to all apps.
   */
  private void shareImage(View view, boolean exclude, String shareTarget)
  {
    // The body text comes from the helper, using the "Other" tag, the book name, chapter, verse
    // number and verse text.
    String shareBody = this.bibleHelper.buildShareText(this.appContext, "Other", this.bookName, String.valueOf(this.chapterNumber), String.valueOf(this.verseNumber), this.verseText);
    
    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, this.appContext.getResources().getString(R.string.app_name));
    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
    sharingIntent.setType("image/jpeg");
    String shareVia = this.appContext.getResources().getString(R.string.ocenturiGjuax);
    // Target the chosen app directly when it is installed
    switch (shareTarget)
    {
    case "fb": 
      if (this.bibleHelper.isFacebookAvailable(this.appContext))
      {
        if (this.analytics != null) {
          this.analytics.logEvent(this.appContext, "After", "Share image", "Facebook");
        }
        // The four package names are tried in order, and the first one installed becomes the
        // target. If none is installed, the intent stays open to every app.
        if (this.bibleHelper.isPackageInstalled(this.appContext, "com.facebook.katana")) {
          sharingIntent.setPackage("com.facebook.katana");
        } else if (this.bibleHelper.isPackageInstalled(this.appContext, "com.facebook.orca")) {
          sharingIntent.setPackage("com.facebook.orca");
        } else if (this.bibleHelper.isPackageInstalled(this.appContext, "com.facebook.android")) {
          sharingIntent.setPackage("com.facebook.android");
        } else if (this.bibleHelper.isPackageInstalled(this.appContext, "com.facebook.lite")) {
          sharingIntent.setPackage("com.facebook.lite");
        }
      }
      break;
    case "wp": 
      if (this.bibleHelper.isWhatsAppAvailable(this.appContext))
      {
        if (this.analytics != null) {
          this.analytics.logEvent(this.appContext, "After", "Share image", "Whatsapp");
        }
        sharingIntent.setPackage("com.whatsapp");
      }
      break;
    case "ig": 
      if (this.bibleHelper.isInstagramAvailable(this.appContext))
      {
        if (this.analytics != null) {
          this.analytics.logEvent(this.appContext, "After", "Share image", "Instagram");
        }
        sharingIntent.setPackage("com.instagram.android");
      }
      break;
    }
    // The resolver query respects any target package set above. When at least one activity
    // matches, the screen image is captured and attached. If the capture returns null, the intent
    // keeps the image/jpeg type with no stream.
    PackageManager pm = getPackageManager();
    
    List<ResolveInfo> appList = pm.queryIntentActivities(sharingIntent, PackageManager.MATCH_DEFAULT_ONLY);
    if (appList.size() > 0)
    {
      Uri uri = captureShareUri(view, exclude);
      if (uri != null)
      {
        sharingIntent.setType("image/jpeg");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
      }
    }
    else
    {
      // When no activity matches, the type changes to text/plain while any target package stays
      // set.
      sharingIntent.setType("text/plain");
    }
    try
    {
      // The chooser title is a string resource. A missing activity is ignored silently, so the
      // share does nothing.
      startActivity(Intent.createChooser(sharingIntent, shareVia));
    }
    catch (ActivityNotFoundException ex) {}
  }
  
  /**
   * Drives the end of the chain. For example, with ads disallowed and the com.facebook.ads SDK
   * unavailable, the native loaders pass control back and forth and raise the stage from 1 to 7,
   * and the next check sends control to the web banner.
   */
  private void advanceAdStage()
  {
    this.adStage += 1;
  }
  
  /**
   * Captures the given view as a bitmap and asks the helper to save it along with the reference,
   * verse text, shareTag, an empty string and true. The helper's URI, possibly null, is returned.
   */
  private Uri captureShareUri(View view, boolean exclude)
  {
    Bitmap bitmap = this.bibleHelper.captureView(view);
    
    return this.bibleHelper.saveShareImage(this.appContext, bitmap, exclude, this.reference, this.verseText, this.shareTag, "", true);
  }
  
  /**
   * Google banner step. Past stage 6 it hands off to the web banner. When ads are disallowed or
   * there is no container, it goes to the com.facebook.ads native ad without advancing the stage.
   */
  private void loadAdmobBanner()
  {
    if (this.adStage > 6) {
      loadWebBanner();
      return;
    }
    if ((!ChewethAnothe.adsAllowed) || (this.adContainer == null))
    {
      loadFacebookNative();
      return;
    }
    // Replaces refreshTask with this sizing runnable, so later cancels target it and not the
    // earlier text-size runnable.
    this.adContainer.post(this.refreshTask = new Runnable()
    {
      public void run()
      {
        int orientation = BeeroTreasu.this.getResources().getConfiguration().orientation;
        int containerHeight = BeeroTreasu.this.bibleHelper.pxToDp(BeeroTreasu.this.appContext, BeeroTreasu.this.adContainer.getHeight());
        int adWidth = BeeroTreasu.this.bibleHelper.pxToDp(BeeroTreasu.this.appContext, BeeroTreasu.this.adContainer.getWidth());
        int appPadding = BeeroTreasu.this.bibleHelper.pxToDp(BeeroTreasu.this.appContext, BeeroTreasu.this.bibleHelper.getAppPadding(BeeroTreasu.this.appContext));
        // All values are in dp. For example, a 300 × 400 container with 16 dp padding gives a 274
        // × 330 ad in portrait (height minus padding and 10, width minus 70). In landscape it
        // gives 230 × 354 (height minus 70, width minus padding and 30).
        int adHeight = containerHeight - appPadding;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
          adHeight = containerHeight - 70;
          adWidth -= appPadding + 30;
        }
        else if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
          adHeight -= 10;
          adWidth -= 70;
        }
        AdSize adSize = null;
        // If either size is 0 or less, the code falls back to AdSize(-1, -2), which are FULL_WIDTH
        // and AUTO_HEIGHT in Google Mobile Ads.
        if ((adWidth > 0) && (adHeight > 0)) {
          adSize = new AdSize(adWidth, adHeight);
        } else {
          adSize = new AdSize(-1, -2);
        }
        BeeroTreasu.this.bannerAd = new AdView(BeeroTreasu.this.appContext);
        BeeroTreasu.this.bannerAd.setAdSize(adSize);
        BeeroTreasu.this.bannerAd.setAdUnitId(BeeroTreasu.this.appContext.getString(R.string.cterribTckhs));
        
        BeeroTreasu.this.adContainer.setGravity(Gravity.CENTER);
        AdRequest.Builder adRequestBuilder =  new AdRequest.Builder();
        if (ChewethAnothe.lastLocation != null) {
          adRequestBuilder.setLocation(ChewethAnothe.lastLocation);
        }
        // The banner is added to whatever the container already holds. It is centered by the
        // gravity set just above.
        BeeroTreasu.this.adContainer.addView(BeeroTreasu.this.bannerAd);
        BeeroTreasu.this.bannerAd.loadAd(adRequestBuilder.build());
        BeeroTreasu.this.bannerAd.setAdListener(new AdListener()
        {
          // A failed banner is removed and logged, the stage is advanced, and the com.facebook.ads
          // native ad is tried again.
          public void onAdFailedToLoad(LoadAdError reason)
          {
            BeeroTreasu.this.adContainer.removeView(BeeroTreasu.this.bannerAd);
            BeeroTreasu.this.analytics.logEvent(BeeroTreasu.this.appContext, "Admob", "Banner", "Error: " + reason);
            BeeroTreasu.this.advanceAdStage();
            BeeroTreasu.this.loadFacebookNative();
          }
          
          public void onAdLoaded() {}
          
          public void onAdOpened() {}
          
          public void onAdClosed()
          {
            BeeroTreasu.this.analytics.logEvent(BeeroTreasu.this.appContext, "Admob", "Banner", "Closed");
          }
          
          public void onAdClicked()
          {
            BeeroTreasu.this.analytics.logEvent(BeeroTreasu.this.appContext, "Admob", "Banner", "Click");
          }
        });
      }
    });
  }
  
  /**
   * Up navigation follows the same path as back, including the "call" behaviour.
   */
  public boolean onSupportNavigateUp()
  {
    onBackPressed();
    return true;
  }
  
  /**
   * Request codes map to share targets: 12 to all, 13 to fb, 14 to wp and 15 to ig. Any other code
   * only logs. The exclude flag is false here, unlike the button path.
   */
  public void onPermissionsGranted(int requestCode, List<String> perms)
  {
    this.analytics.logEvent(this.appContext, "Permission", "Write external", "Granted");
    switch (requestCode)
    {
    case 12: 
      shareImage(this.rootLayout, false, "all");
      break;
    case 15: 
      shareImage(this.rootLayout, false, "ig");
      break;
    case 14: 
      shareImage(this.rootLayout, false, "wp");
      break;
    case 13: 
      shareImage(this.rootLayout, false, "fb");
    }
  }
  
  /**
   * Denial logs differently but shares exactly as a grant does, so the share goes ahead either
   * way.
   */
  public void onPermissionsDenied(int requestCode, List<String> perms)
  {
    this.analytics.logEvent(this.appContext, "Permission", "Write external", "Denied");
    switch (requestCode)
    {
    case 12: 
      shareImage(this.rootLayout, false, "all");
      break;
    case 15: 
      shareImage(this.rootLayout, false, "ig");
      break;
    case 14: 
      shareImage(this.rootLayout, false, "wp");
      break;
    case 13: 
      shareImage(this.rootLayout, false, "fb");
    }
  }
  
  /**
   * Single click handler that dispatches on the clicked view's id, with two ids for each action.
   * One pair draws a new random background with a fade.
   */
  public void jgtzspDress(View v)
  {
    int vId = v.getId();
    if ((vId == R.id.xcoursesWords) || (vId == R.id.senemySamson))
    {
      this.rootLayout.setBackground(this.bibleHelper.getBackgroundDrawable(this.appContext, this.bibleHelper.getRandomBackground(this.appContext)));
      Animation myFadeInAnimation = AnimationUtils.loadAnimation(this.appContext, R.anim.water_baalim);
      this.rootLayout.startAnimation(myFadeInAnimation);
      // Only session-sourced screens load a new verse. The new text is set without the surrounding
      // quotes and with no text-size recalculation.
      if (this.fromCall)
      {
        this.verseParts = this.session.getBlessing();
        if (this.verseParts.size() > 0)
        {
          this.verseText = this.verseParts.get(4);
          this.bookName = this.verseParts.get(3);
          this.verseNumber = Integer.parseInt(this.verseParts.get(0));
          this.chapterNumber = Integer.parseInt(this.verseParts.get(2));
          this.bookId = Integer.parseInt(this.verseParts.get(1));
          this.chapterCount = this.session.getChapterCount(this.bookId);
          this.reference = (this.bookName + " " + this.chapterNumber + ":" + this.verseNumber);
          this.referenceView.setText(this.reference);
          this.verseView.setText(this.verseText);
        }
      }
    }
    else if ((vId == R.id.nconceCruell) || (vId == R.id.tsunriUai))
    {
      // This pair opens MannerAfrai.
      Intent intent = new Intent(this, MannerAfrai.class);
      startActivity(intent);
    }
    else if ((vId == R.id.hhearkeKeepe) || (vId == R.id.gfaultListen))
    {
      // Sharing from the buttons passes exclude as true. The four pairs map to all, fb, wp and ig.
      shareImage(this.rootLayout, true, "all");
    }
    else if ((vId == R.id.upluckCurseds) || (vId == R.id.qsgzvmCnx))
    {
      shareImage(this.rootLayout, true, "fb");
    }
    else if ((vId == R.id.ydoctriBesoug) || (vId == R.id.nmenahemDeaf))
    {
      shareImage(this.rootLayout, true, "wp");
    }
    else if ((vId == R.id.dprayinPosse) || (vId == R.id.aathaliaGibeah))
    {
      shareImage(this.rootLayout, true, "ig");
    }
  }
  
  /**
   * Releases the Google native ad, banner and WebView, cancels the latest posted runnable and
   * empties the container. It then destroys the com.facebook.ads ad and clears its view fields.
   */
  public void onDestroy()
  {
    super.onDestroy();
    if (this.admobNativeAd != null) {
      this.admobNativeAd.destroy();
    }
    if (this.bannerAd != null) {
      this.bannerAd.destroy();
    }
    if (this.webView != null) {
      this.webView.destroy();
    }
    if ((this.adContainer != null) && (this.refreshTask != null)) {
      this.adContainer.removeCallbacks(this.refreshTask);
    }
    if (this.adContainer != null) {
      this.adContainer.removeAllViews();
    }
    if (this.fbNativeAd != null)
    {
      // The ad is destroyed, unregistered and nulled in that order, and the layout and listener
      // references are dropped as well.
      this.fbNativeAd.destroy();
      this.fbNativeAd.unregisterView();
      this.fbNativeAd = null;
    }
    if (this.fbAdLayout != null)
    {
      this.fbAdLayout.removeAllViews();
      this.fbAdLayout = null;
    }
    if (this.fbAdListener != null) {
      this.fbAdListener = null;
    }
    if (this.fbIconView != null) {
      this.fbIconView.destroy();
    }
    if (this.fbMediaView != null) {
      this.fbMediaView.destroy();
    }
  }
  
  /**
   * The WebView is paused only while the helper reports the device online. The banner is paused,
   * and the latest posted runnable is removed before the superclass call.
   */
  public void onPause()
  {
    if (this.bibleHelper.isOnline(this.appContext)) {
      if (this.webView != null) {
        this.webView.onPause();
      }
    }
    if (this.bannerAd != null) {
      this.bannerAd.pause();
    }
    if ((this.adContainer != null) && (this.refreshTask != null)) {
      this.adContainer.removeCallbacks(this.refreshTask);
    }
    super.onPause();
  }
  
  /**
   * EasyPermissions decides grant or denial and calls back onPermissionsGranted or
   * onPermissionsDenied on this activity.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    
    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
  }
  
  public void onResume()
  {
    // The scale is built as text. For example, a preference of 2 gives "1.2f", which parses to
    // 1.2, and 0 gives 1.0. A preference of 12 gives 1.12, and a negative value makes parseFloat
    // throw.
    String scale = "1." + this.fontSizePref + "f";
    this.bibleHelper.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(scale));
    // The banner is always resumed, but the WebView is resumed only when the helper reports the
    // device online, matching onPause.
    if (this.bannerAd != null) {
      this.bannerAd.resume();
    }
    if (this.bibleHelper.isOnline(this.appContext)) {
      if (this.webView != null) {
        this.webView.onResume();
      }
    }
    // Clears "ExtraData" like the other screens the toolbar opens.
    this.prefs.edit().putString("ExtraData", "").apply();
    super.onResume();
  }
  
  public void onStop()
  {
    super.onStop();
  }
}
