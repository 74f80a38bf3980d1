/*
 * Shows a single shared popup with a seek bar that previews and sets the font size stored under
 * fontSize in AppHelper preferences. Seek bar moves are staged in one editor created when the
 * dialog opens, and they resize a preview text view. Only the confirm button applies them. After
 * that, unless daily is 7, the caller's activity class is started again with the caller's reading
 * position. Cancel and the close icon leave the stored value unchanged.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import study.kjv.bible.R;
import study.kjv.bible.mirtheating.AppHelper;

public enum FontSizeDialog {
    INSTANCE;

    private Dialog dialog;

    /**
     * Dismisses, cancels and forgets the dialog. With a null field nothing happens, so a second
     * call does nothing.
     */
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
    }

    public void showFontSizeDialog(final Context context, final int verse, final int book, final int chapter, final int chapQuant, final String bookName, final int daily) {

        // Helper Classes
        final AppHelper helper  = AppHelper.INSTANCE;

        // Throws ClassCastException unless the context is an AppCompatActivity.
        final Activity act = (AppCompatActivity) context;

        final SharedPreferences prefs   = helper.getPreferences(context);
        // One editor serves the whole dialog: every seek bar change is staged here, and nothing
        // reaches storage until the confirm button calls apply.
        final SharedPreferences.Editor editor = prefs.edit();

        dialog = new Dialog(context, R.style.popupRationaleStyle);

        // Removing the topmost blank area
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        final LayoutInflater inflater = LayoutInflater.from(context);
        final FrameLayout layout = (FrameLayout) inflater.inflate(
                R.layout.trouble_among, null, false);

        // 2000 divided by scaledDensity, e.g. 1000 pixels at a scaledDensity of 2.0.
        layout.setMinimumHeight((int) (2000 / context.getResources()
                .getDisplayMetrics().scaledDensity));

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface iface) {}
        });

        final int defaultValue  = 0;
        // Stored progress, or 0 when the key was never written.
        final int fontSize       = prefs.getInt("fontSize", defaultValue);

        TextView okTxt = layout.findViewById(R.id.ok);
        TextView noTxt = layout.findViewById(R.id.cancel);

        final ImageView cruz = layout.findViewById(R.id.cruz_de_salir);
        cruz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (dialog != null) {
                    dialog.dismiss();
                }

            }
        });

        dialog.setContentView(layout);
        // Skipped when the activity is finishing; the seek bar and button listeners below are
        // still attached to the unshown layout.
        if(!act.isFinishing())
        {
            dialog.show();
        }

        SeekBar seekBar = layout.findViewById(R.id.ireporHumblet);
        // Set before the listener is attached, so the starting value neither stages a write nor
        // resizes the preview.
        seekBar.setProgress(fontSize);

        seekBar.setOnSeekBarChangeListener(new
                SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,boolean fromUser) {

                        // Only staged; cancel drops it because apply is never called on that path.
                        editor.putInt("fontSize",progress);

                        TextView tv = layout.findViewById(R.id.dfurtherHeath);
                        // Each step adds 4 sp to a base of 20: progress 0 gives 20, and progress 3
                        // gives 32.
                        tv.setTextSize(20 + (progress * 4));
                    }
                });

        // Cancel button
        noTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses without apply, so staged sizes are dropped.
                dismissDialog();
            }
        });

        // Confirm button
        okTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the activity started below can read the new size.
                editor.apply();

                // When daily is 7 the dialog only closes. Otherwise the caller's own activity
                // class is started again with verse, book, chapter, chapter count, name and daily
                // as extras, plus a custom transition.
                if (daily != 7){
                    Intent intentObj = new Intent(context, context.getClass());

                    intentObj.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    intentObj.putExtra("Ver", verse);
                    intentObj.putExtra("Book", book);
                    intentObj.putExtra("Chap", chapter);
                    intentObj.putExtra("ChapQuant", chapQuant);
                    intentObj.putExtra("BookName", bookName);
                    intentObj.putExtra("Daily", daily);

                    context.startActivity(intentObj);
                    ((Activity) context).overridePendingTransition(R.anim.water_baalim,R.anim.prophes_people);
                }

                // Runs on both branches, after any launch.
                dismissDialog();
            }
        });
    }

}
