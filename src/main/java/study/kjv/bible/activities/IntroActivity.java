/*
 * Builds a first-run walkthrough whose pages depend on which permissions the launching intent
 * reports as granted and on two stored preferences, then lets the user step through it with one
 * button. onCreate reads the intent extras and preferences and assembles an ordered list of page
 * type codes. It hands that list to ChapterPagerAdapter and wires the button and a page listener,
 * which share pageCount. Reaching the last page switches the button label, and pressing the button
 * there opens the main activity. onResume applies the stored font scale.
 */
package study.kjv.bible.activities;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import app.adapters.ChapterPagerAdapter;

import study.kjv.bible.BibleActivity;
import study.kjv.bible.R;

public class IntroActivity extends BibleActivity {

    private Button nextButton;
    private ViewPager pager;

    private int pageCount;
    private int fontSize;
    private int findPref;
    private int statePref;

    private boolean permLocation;
    private boolean permState;

    private boolean permOverlay;
    private boolean permChinese;
    private boolean permXiaomi;

    private boolean isChinese = false;
    private boolean isXiaomi = false;

    private List<Integer> pageTypes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.kadesh_settes);

        bibleHelper.styleWindow(appContext, getWindow());

        // Attempt to log screen for analytics
        if (analytics != null) {
            analytics.logScreen(this, "Intro");
        }

        // Without extras every permission and device flag stays false, so the Location, State and
        // Overlay pages below are gated only by the preferences.
        Bundle extras = getIntent().getExtras();
        if (extras != null && (!extras.isEmpty())) {
            permLocation = extras.getBoolean("Perm_Location");
            permState = extras.getBoolean("Perm_State");
            permOverlay = extras.getBoolean("Perm_Overlay");
            permChinese = extras.getBoolean("Perm_Chinese");
            permXiaomi = extras.getBoolean("Perm_Xiaomi");

            isChinese = extras.getBoolean("Is_Chinese");
            isXiaomi = extras.getBoolean("Is_Xiaomi");
        }

        // Read value from SharedPreferences
        if (prefs != null) {
            // The fallback values come from string resources parsed as integers; only a value of 1
            // enables the matching page.
            findPref = prefs.getInt("find", Integer.parseInt(getString(R.string.cgrowethOpwy)));
            statePref = prefs.getInt("state", Integer.parseInt(getString(R.string.wvxgwaZytfg)));

            fontSize = prefs.getInt("fontSize", 0);
        }

        // Always show the first page
        pageTypes.add(0);

        // Permission to show Location page
        if (!permLocation && findPref == 1) {
            pageTypes.add(1);
        }

        // Permission to show State page
        if (!permState && statePref == 1) {
            pageTypes.add(2);
        }

        // Permission to show Overlay
        if (!permOverlay && statePref == 1) {
            pageTypes.add(3);
        }

        // Show only for Chinese users
        if (isChinese && !permChinese) {
            pageTypes.add(4);
        }

        // Show only for Xiaomi users
        if (isXiaomi && !permXiaomi) {
            pageTypes.add(5);
        }

        // Always show the last page
        pageTypes.add(6);

        pager = findViewById(R.id.istavesVintage);
        TabLayout tabLayout = findViewById(R.id.tabs);
        nextButton = findViewById(R.id.button);

        // Fragments are told they are visible through setUserVisibleHint rather than through their
        // lifecycle state.
        int tabMode = FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT;

        ChapterPagerAdapter adapter = new ChapterPagerAdapter(getSupportFragmentManager(), tabMode, pageTypes);
        pager.setAdapter(adapter);
        tabLayout.setupWithViewPager(pager);

        // Both listeners below compare against pageCount to recognise the last page.
        pageCount = adapter.getCount();

        // When user tap the button on page
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both checks must hold before the main activity opens: the label must be the one
                // onPageSelected sets for the last page, and the pager must actually be on that
                // page.
                if (nextButton.getText().toString().equals(getResources()
                        .getString(R.string.tsorrowReigned))
                        && (pager.getCurrentItem() + 1 == pageCount)) {
                    bibleHelper.launchMainActivity(appContext, "IntroActivity");
                }

                if (pager.getCurrentItem() < pageCount) {
                    // On any other page the button advances one page.
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }

            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position,
                                       float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                // Example: with pageCount 5, selecting position 4 shows tsorrowReigned and any
                // earlier position shows glookesBuildet. This runs only on a page change, so the
                // label on the first page comes from the layout.
                if (position == (pageCount - 1)) {
                    nextButton.setText(R.string.tsorrowReigned);
                } else {
                    nextButton.setText(R.string.glookesBuildet);
                }

            }

        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The stored integer becomes the fractional digits of a scale factor: fontSize 0 gives
        // "1.0f", parsed as 1.0, and fontSize 2 gives 1.2.
        String fSize = "1." + fontSize + "f";
        float f = Float.parseFloat(fSize);

        // Applied on every resume so the scale is in effect whenever the activity returns to the
        // foreground.
        bibleHelper.applyFontScale(this, getResources()
                .getConfiguration(), f);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
