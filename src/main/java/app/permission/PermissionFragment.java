/*
 * Shows one slide of a permission onboarding pager, taking its title, text, icon and background
 * from parallel arrays indexed by the position given to newInstance. Tapping the icon or the
 * action button runs handleItemAt for that slide. That either requests READ_PHONE_STATE through
 * EasyPermissions, asks AppHelper for the overlay permission, or opens a system settings screen
 * for autostart or background start, recording flags in preferences. When a slide becomes visible,
 * setUserVisibleHint opens settings for the title id copied from the application object in
 * onCreate, then stores the current slide's title id there; onDestroy resets it to 0. Results
 * arrive through onRequestPermissionsResult and onActivityResult and are logged or shown as a
 * toast.
 */
package app.permission;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;
import study.kjv.bible.ChewethAnothe;
import study.kjv.bible.mirtheating.Analytics;
import study.kjv.bible.mirtheating.AppHelper;

/**
 * PermissionFragment is responsible for requisite permissions
 */
public class PermissionFragment extends Fragment implements EasyPermissions.PermissionCallbacks {

    private final Analytics eventLogger = Analytics.INSTANCE;
    private final AppHelper permissionHelper = AppHelper.INSTANCE;
    /**
     * Copied once in onCreate from the application object; later setLastSlideTitleId calls update
     * the application value, not this field.
     */
    private int lastSlideTitleId = 0;
    /**
     * Index into all four slide arrays, so it must lie in 0..6 or onViewCreated throws
     * ArrayIndexOutOfBoundsException.
     */
    private int sliderPosition;
    /**
     * Read from preferences in onCreate and stays 0 when the context was null there, giving a font
     * scale of 1.0 in onResume.
     */
    private int fontSize;
    private SharedPreferences preferences;
    private Context context;
    /**
     * Slide titles in pager order; handleItemAt and setUserVisibleHint choose their branch by
     * comparing these resource ids, not by index.
     */
    private static final int[] titleIds = {
            study.kjv.bible.R.string.intro_title,
            study.kjv.bible.R.string.permissions_title,
            study.kjv.bible.R.string.phone_state_title,
            study.kjv.bible.R.string.overlay_title,
            study.kjv.bible.R.string.autostart_title,
            study.kjv.bible.R.string.start_in_background_title,
            study.kjv.bible.R.string.finish_title
    };
    /**
     * Indices 4 and 5 share one description string, so the autostart and background-start slides
     * show the same text.
     */
    private static final int[] descriptionIds = {
            study.kjv.bible.R.string.intro_description,
            study.kjv.bible.R.string.permissions_description,
            study.kjv.bible.R.string.phone_state_description,
            study.kjv.bible.R.string.overlay_description,
            study.kjv.bible.R.string.background_permission_description,
            study.kjv.bible.R.string.background_permission_description,
            study.kjv.bible.R.string.finish_description
    };
    private static final int[] iconIds = {
            study.kjv.bible.R.drawable.intro_icon,
            study.kjv.bible.R.drawable.permissions_icon,
            study.kjv.bible.R.drawable.phone_state_icon,
            study.kjv.bible.R.drawable.overlay_icon,
            study.kjv.bible.R.drawable.autostart_icon,
            study.kjv.bible.R.drawable.start_in_background_icon,
            study.kjv.bible.R.drawable.finish_icon
    };
    /**
     * Every slide uses the same background, but the array keeps the same length as the others so
     * any index in 0..6 works.
     */
    private static final int[] backgroundIds = {
            study.kjv.bible.R.drawable.slide_background,
            study.kjv.bible.R.drawable.slide_background,
            study.kjv.bible.R.drawable.slide_background,
            study.kjv.bible.R.drawable.slide_background,
            study.kjv.bible.R.drawable.slide_background,
            study.kjv.bible.R.drawable.slide_background,
            study.kjv.bible.R.drawable.slide_background
    };
    private final ActionHandler handler = new ActionHandler(this);
    private Runnable pendingCallback;

    private static class ActionHandler extends Handler{

        @SuppressWarnings("unused")
        public ActionHandler(PermissionFragment fragment) {
            WeakReference<PermissionFragment> weakReference = new WeakReference<>(fragment);
        }

    }

    // permission helper for phone state
    private void requestPhoneStatePermission() {
        // Requests only when not yet granted; code 35 is the value onPermissionsGranted and
        // onPermissionsDenied match to log the phone state result.
        if (!EasyPermissions.hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
            // Request one permission
            EasyPermissions.requestPermissions(permissionHelper.buildPermissionRequest(context, this, 35, Manifest.permission.READ_PHONE_STATE));
        }
    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static PermissionFragment newInstance(int sectionNumber, int total) {
        PermissionFragment fragment = new PermissionFragment();
        Bundle args = new Bundle();
        // onCreate reads this key back into sliderPosition, so the section number doubles as the
        // array index.
        args.putInt("slider-position", sectionNumber);
        args.putInt("slider-quantity", total);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The titleId argument is compared against string resource ids, not slide indexes. It
     * receives the value stored through setLastSlideTitleId, which holds the title id of the last
     * visible slide.
     */
    private void openPermissionSettings(int titleId) {
        Intent[] intents;
        // A title id of 0, set by onDestroy or never stored, matches no branch here, because
        // Android resource ids are never 0, so nothing opens.
        if (titleId == study.kjv.bible.R.string.phone_state_title) {
            requestPhoneStatePermission();
        } else if (titleId == study.kjv.bible.R.string.overlay_title) {
            permissionHelper.requestOverlayPermission(context, this);
        } else if (titleId == study.kjv.bible.R.string.autostart_title) {
            // Starts only the first intent that resolves to an activity, then breaks; if none
            // resolve, no screen opens and neither flag is written.
            intents = permissionHelper.autostartIntents;
            for (Intent intent : intents) {
                if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivity(intent);
                    if (preferences != null) {
                        preferences.edit().putInt("chinesePermission", 1).apply();
                    }
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_perm_autostart", true).apply();
                    break;
                }
            }
        } else if (titleId == study.kjv.bible.R.string.start_in_background_title) {
            // This explicit component exists only on some vendor builds, so, as in the autostart
            // loop, it is started only when it resolves to an activity.
            Intent intent = new Intent(
                    "miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.PermissionsEditorActivity");
            // Tells the settings screen which package to show permissions for, namely this app.
            intent.putExtra("extra_pkgname", context.getPackageName());
            if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                startActivity(intent);
                if (preferences != null) {
                    preferences.edit().putInt("xiaomiPermission", 1).apply();
                }
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_perm_startinbg", true).apply();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getContext can be null if the fragment is not attached, which leaves preferences null;
        // later writes check for that.
        context = getContext();
        if (context != null) {
            preferences = permissionHelper.getPreferences(context);
            fontSize = preferences.getInt("fontSize", 0);
        }
        // lastSlideTitleId comes from the application-wide value, so it carries the title id stored by the
        // previously visible slide into openPermissionSettings.
        lastSlideTitleId = ((ChewethAnothe) requireActivity().getApplication()).getLastSlideTitleId();
        // requireActivity above already throws when detached, so this read runs only for an
        // attached fragment.
        if (getArguments() != null) {
            sliderPosition = getArguments().getInt("slider-position");
            getArguments().getInt("slider-quantity");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout must contain title, description and icon views, since onViewCreated uses them
        // without null checks; only action_button is optional.
        return inflater.inflate(study.kjv.bible.R.layout.fragment_permission_slide, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pendingCallback != null) {
            // Drops any queued runnable so it cannot run after the fragment is destroyed.
            handler.removeCallbacks(pendingCallback);
        }
        // Resetting the shared value to 0 means a fragment created later finds no previous slide
        // and opens no settings when shown.
        lastSlideTitleId = 0;
        ((ChewethAnothe) requireActivity().getApplication()).setLastSlideTitleId(lastSlideTitleId);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Slide 0 is the intro and is skipped. For any other slide, settings for the stored
        // previous title open first, then this slide's title is stored for the next fragment to
        // read in its onCreate.
        if (isVisibleToUser) {
            if (sliderPosition > 0) {
                openPermissionSettings(lastSlideTitleId);
                // The finish slide at index 6 matches none of these branches and stores nothing,
                // so the application value keeps the last permission slide's id.
                if (titleIds[sliderPosition] == study.kjv.bible.R.string.permissions_title) {
                    ((ChewethAnothe) requireActivity().getApplication()).setLastSlideTitleId(study.kjv.bible.R.string.permissions_title);
                } else if (titleIds[sliderPosition] == study.kjv.bible.R.string.phone_state_title) {
                    ((ChewethAnothe) requireActivity().getApplication()).setLastSlideTitleId(study.kjv.bible.R.string.phone_state_title);
                } else if (titleIds[sliderPosition] == study.kjv.bible.R.string.overlay_title) {
                    ((ChewethAnothe) requireActivity().getApplication()).setLastSlideTitleId(study.kjv.bible.R.string.overlay_title);
                } else if (titleIds[sliderPosition] == study.kjv.bible.R.string.autostart_title) {
                    ((ChewethAnothe) requireActivity().getApplication()).setLastSlideTitleId(study.kjv.bible.R.string.autostart_title);
                } else if (titleIds[sliderPosition] == study.kjv.bible.R.string.start_in_background_title) {
                    ((ChewethAnothe) requireActivity().getApplication()).setLastSlideTitleId(study.kjv.bible.R.string.start_in_background_title);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the callback on pause as well as on destroy stops it from firing while the
        // slide is off screen.
        if (pendingCallback != null) {
            handler.removeCallbacks(pendingCallback);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (context != null) {
            // Builds the scale by string concatenation: fontSize 2 gives "1.2f", which
            // Float.parseFloat reads as 1.2, and fontSize 15 gives "1.15f", which is 1.15.
            String fontScale = "1." + fontSize + "f";
            permissionHelper.applyFontScale(context, getResources().getConfiguration(), Float.parseFloat(fontScale));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // set background
        view.setBackground(ContextCompat.getDrawable(context, backgroundIds[sliderPosition]));

        // fill-in TextViews from array
        TextView tv = view.findViewById(study.kjv.bible.R.id.title);
        TextView dc = view.findViewById(study.kjv.bible.R.id.description);
        ImageView im = view.findViewById(study.kjv.bible.R.id.icon);
        // All three views are filled from the same sliderPosition, so the arrays must stay the
        // same length and in the same order.
        tv.setText(titleIds[sliderPosition]);
        dc.setText(descriptionIds[sliderPosition]);
        im.setImageResource(iconIds[sliderPosition]);

        TextView actionButton = view.findViewById(study.kjv.bible.R.id.action_button);
        if (actionButton != null) {
            // The intro slide has no action, and the finish slide relabels the button, which the
            // click listener then detects by its text.
            if (titleIds[sliderPosition] == study.kjv.bible.R.string.intro_title) {
                actionButton.setVisibility(View.GONE);
            } else if (titleIds[sliderPosition] == study.kjv.bible.R.string.finish_title) {
                actionButton.setText(getString(study.kjv.bible.R.string.finish_button));
            }
        }

        if (actionButton != null) {
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button's purpose is chosen by comparing its current text with the
                    // finish_button string, so only the relabelled finish slide opens the dialog.
                    if (actionButton.getText().toString().equals(context.getText(study.kjv.bible.R.string.finish_button).toString())) {
                        new AlertDialog.Builder(context, study.kjv.bible.R.style.popupRationaleStyle)
                                .setTitle(context.getString(study.kjv.bible.R.string.never_permissions_title))
                                .setMessage(context.getString(study.kjv.bible.R.string.never_permissions_message))
                                .setCancelable(false)
                                .setPositiveButton(context.getString(study.kjv.bible.R.string.never_permissions_confirm), (dialog, whichButton) -> {
                                    // The dialog cannot be cancelled by back or an outside tap;
                                    // only this button stores the neverPermissions flag and logs
                                    // the event, while the negative button just closes it.
                                    if (preferences != null) {
                                        preferences.edit().putBoolean("neverPermissions", true).apply();
                                    }
                                    eventLogger.logEvent(context, "Intro", "Click", "Never permissions");
                                })
                                .setNegativeButton(context.getString(study.kjv.bible.R.string.never_permissions_cancel), null)
                                .show();
                    } else {
                        handleItemAt(sliderPosition);
                    }
                }
            });
        }

        im.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon bypasses the finish text check, so on the finish slide it calls
                // handleItemAt, which matches no branch and does nothing.
                handleItemAt(sliderPosition);
            }
        });

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Code 35 is the phone state request made in requestPhoneStatePermission; 25 is logged as
        // location.
        if (requestCode == 35) {
            eventLogger.logEvent(context, "Permission", "State", "Granted");
        } else if (requestCode == 25) {
            eventLogger.logEvent(context, "Permission", "Location", "Granted");
        }

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (requestCode == 35) {
            eventLogger.logEvent(context, "Permission", "State", "Denied");
        } else if (requestCode == 25) {
            eventLogger.logEvent(context, "Permission", "Location", "Denied");
        }
        // Shown for every denial, whatever the request code.
        Toast.makeText(context, String.valueOf(getResources().getText(study.kjv.bible.R.string.permission_denied_message)), Toast.LENGTH_LONG).show();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the raw result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any activity result, whatever its code, and shows the denial toast whenever
        // overlay drawing is still not allowed; the check exists only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context.getApplicationContext())) {
                Toast.makeText(context, String.valueOf(getResources().getText(study.kjv.bible.R.string.permission_denied_message)), Toast.LENGTH_LONG).show();
            }
        }
    }

    public void handleItemAt(int position) {
        // Cancels a queued runnable before acting, so it cannot run on top of the newly started
        // request.
        if (pendingCallback != null) {
            handler.removeCallbacks(pendingCallback);
        }
        // Same branches as openPermissionSettings, chosen from this slide's title id rather than
        // the stored previous one.
        if (titleIds[position] == study.kjv.bible.R.string.phone_state_title) {
            // Phone state permission
            requestPhoneStatePermission();
        } else if (titleIds[position] == study.kjv.bible.R.string.overlay_title) {
            // Overlay permission
            if (permissionHelper.requestOverlayPermission(context, this)) {
                // Logged only when requestOverlayPermission returns true; nothing is logged on
                // false.
                eventLogger.logEvent(context, "Permission", "Overlay", "Granted");
            }
        } else if (titleIds[position] == study.kjv.bible.R.string.autostart_title) {
            // Autostart permission
            Intent[] intents;
            intents = permissionHelper.autostartIntents;
            // Tries each autostart intent in order and stops after the first that resolves and
            // starts, writing both the fragment's preference and the default preference.
            for (Intent intent : intents) {
                if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivity(intent);
                    if (preferences != null) {
                        preferences.edit().putInt("chinesePermission", 1).apply();
                    }
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_perm_autostart", true).apply();
                    break;
                }
            }
        } else if (titleIds[position] == study.kjv.bible.R.string.start_in_background_title) {
            // Start in background permission
            Intent intent = new Intent(
                    "miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.putExtra("extra_pkgname", context.getPackageName());
            // Starts the editor only if it resolves, because startActivity throws
            // ActivityNotFoundException for an explicit component that is not installed.
            if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                startActivity(intent);
                if (preferences != null) {
                    preferences.edit().putInt("xiaomiPermission", 1).apply();
                }
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_perm_startinbg", true).apply();
            }
        }
    }

}
