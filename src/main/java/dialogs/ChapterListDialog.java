/*
 * Shows a single shared popup grid of chapter numbers for one book, read from the BibleDatabase
 * session or from a new one. The chapter last opened for the book is kept in preferences under
 * "last" plus the book name. The adapter paints that cell with a highlight, and the grid scrolls
 * to it. Tapping a chapter records it under the same key, starts ChapterActivity with the book,
 * chapter, chapter count and name, and calls releaseResources. The dialog and cursor sit in enum
 * fields that each call overwrites.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.adapters.ChapterCursorAdapter;
import app.bible.data.BibleDatabase;
import androidx.appcompat.app.AppCompatActivity;
import study.kjv.bible.BibleActivity;
import study.kjv.bible.R;
import study.kjv.bible.activities.ChapterActivity;

public enum ChapterListDialog {
    INSTANCE;

    // Local variables
    private Dialog dialog;
    private Cursor cursor;

    /**
     * Closes the cursor, then dismisses and cancels the dialog and clears the field; a null field
     * skips its step. No adapter is held here, so the cursor is closed without being swapped out
     * first.
     */
    public void releaseResources() {
        if(cursor != null) {
            cursor.close();
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
    }

    public void showChapterListDialog(final Context context, final int bookId, final int chapQuant, final String bookName) {

        // The cast throws ClassCastException unless the context is an AppCompatActivity. act is
        // used only for the isFinishing check.
        final Activity act = (AppCompatActivity) context;

        final BibleActivity bibleObj = BibleActivity.getInstance();

        // Fall back to a new session if none is open
        BibleDatabase session = bibleObj.session;
        if (session == null) {
            session = bibleObj.initSession(context);
        }
        // Cursor over the chapter numbers of bookId; the dismiss listener and releaseResources
        // both close it.
        cursor = session.getChapterNumbers(bookId);

        // Settings
        final SharedPreferences prefs   = bibleObj.getPreferences(context);
        // The key includes the book name, so each book keeps its own last chapter. For example,
        // "last" + "Ruth" could hold "3". The value is the chapter as a string, or null when
        // nothing was stored for the book.
        final String lastChap           = prefs.getString("last" + bookName, null);

        dialog = new Dialog(context, R.style.popupRationaleStyle);

        // Removing the topmost blank area
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        final LayoutInflater inflater   = LayoutInflater.from(context);
        final LinearLayout layout       = (LinearLayout) inflater.inflate(R.layout.gifwu_coasts, null, false);

        // 4000 divided by scaledDensity, e.g. 1333 pixels at a scaledDensity of 3.0.
        layout.setMinimumHeight((int) (4000 / context.getResources().getDisplayMetrics().scaledDensity));
        dialog.setContentView(layout);

        final TextView tv = layout.findViewById(R.id.llikenWftyd);
        tv.setText(bookName);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) 
            {
                // Runs on every dismissal, including the close icon and the back key, so the
                // cursor is closed even when no chapter is picked.
                if(cursor != null) {
                    cursor.close();
                }
            }
        });

        // Binds the capitulo column to the nfooliCrystal text view of each destro_hebron cell.
        final String[] columns = { "capitulo" };
        final int[] to = { R.id.nfooliCrystal };

        final GridView grid = layout.findViewById(R.id.nborderPetiti);
        grid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);

        final SimpleCursorAdapter adapter = new ChapterCursorAdapter(context,
                R.layout.destro_hebron, null, columns, to, 0) {

            public View getView(int position, View convertView, ViewGroup parent) {

                View v = super.getView(position, convertView, parent);
                ChapterViewHolder holder = (ChapterViewHolder)v.getTag();
                TextView tv = holder.numberView;

               // Compares the cell's text with the stored string, so a stored "3" matches the cell
               // showing 3. The else branch resets the drawable and colour because a recycled cell
               // may still carry the highlight.
               if (tv.getText().toString().equals(lastChap)) {
                    tv.setBackground(ContextCompat.getDrawable(context, R.drawable.jericho_carried));
                    tv.setTextColor(context.getResources().getColor(android.R.color.white));
                } else {
                    tv.setBackground(ContextCompat.getDrawable(context, R.drawable.michae_wounded));
                    tv.setTextColor(context.getResources().getColor(R.color.rpublishUnoih));
                }

                return v;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int pos, long id) {

                ChapterCursorAdapter.ChapterViewHolder holder = (ChapterCursorAdapter.ChapterViewHolder)view.getTag();
                // The chapter comes from the cell's visible number, not from id or pos, so it is
                // the number the user tapped.
                Integer chapter             = Integer.valueOf(holder.numberView.getText().toString());

                view.setSelected(true);

                SharedPreferences.Editor editor = prefs.edit();
                // Stored as a string to match the text comparison in getView and the parse in the
                // scroll runnable.
                editor.putString("last" + bookName, String.valueOf(chapter));
                editor.apply();

                Intent intentObj = new Intent(context, ChapterActivity.class);
                intentObj.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Book, chapter count and name are passed through from the caller; only Chap comes
                // from the tap.
                intentObj.putExtra("Book",bookId);
                intentObj.putExtra("Chap", chapter);
                intentObj.putExtra("ChapQuant", chapQuant);
                intentObj.putExtra("BookName",bookName);

                context.startActivity(intentObj);

                releaseResources();
            }
        });

        // Rows are supplied only now, after the adapter and the click listener are set up.
        adapter.swapCursor(cursor);

        // With no stored chapter the grid stays at its first row.
        if (lastChap != null) {
            grid.post(new Runnable() {
                @Override
                public void run() {
                    // Chapters start at 1 and positions at 0, so chapter 5 scrolls to the fifth
                    // cell. A non-numeric stored value throws here.
                    grid.setSelection(Integer.parseInt(lastChap) - 1);
                }
            });
        }

        // Close button
        final ImageView cruz = layout.findViewById(R.id.cruz_de_salir);
        // Only dismisses; the dismiss listener closes the cursor.
        cruz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (dialog != null) {
                    dialog.dismiss();
                }

            }
        });

        // Skipped while the activity is finishing, which leaves the dialog built but not shown.
        if(!act.isFinishing()) {
            dialog.show();
        }

    }

}
