/*
 * Shows a single shared popup grid of books, read from the BibleDatabase session or from a new
 * session when none is open. showBookListDialog builds the dialog and binds a cursor of books to
 * the grid through a BibleCursorAdapter. It checks the cell whose row id matches selectedBook and
 * scrolls near it. Tapping a book stores it as lastBook, starts ChapterListActivity and calls
 * releaseResources. The dialog, adapter and cursor live in enum fields, so each call replaces the
 * references left by the previous one.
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

import app.adapters.BibleCursorAdapter;
import app.bible.data.BibleDatabase;
import androidx.appcompat.app.AppCompatActivity;
import study.kjv.bible.BibleActivity;
import study.kjv.bible.R;
import study.kjv.bible.activities.ChapterListActivity;

public enum BookListDialog {
    INSTANCE;

    private Dialog dialog;
    private BibleCursorAdapter adapter;
    private Cursor cursor;

    /**
     * Takes the cursor off the adapter before closing it, so the grid no longer reads from a
     * closed cursor. It then dismisses the dialog and drops the reference. Each step is skipped
     * when its field is null.
     */
    public void releaseResources() {

        if(adapter != null)
        {
            adapter.swapCursor(null);
        }
        if(cursor!= null)
        {
            cursor.close();
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
    }

    public void showBookListDialog(final Context context, int selectedBook) {

        // The cast throws ClassCastException unless the context is an AppCompatActivity. act is
        // used only to check isFinishing before showing.
        final Activity act = (AppCompatActivity) context;

        BibleActivity bibleObj = BibleActivity.getInstance();

        // Fall back to a new session if none is open
        BibleDatabase session = bibleObj.session;
        if (session == null) {
            session = bibleObj.initSession(context);
        }
        // Fetches books through the session with the bounds 0 and 100. The cursor is kept in the
        // field so the dismiss listener and releaseResources can close it.
        cursor = session.getBooksBetween(0, 100);

        // Settings
        final SharedPreferences prefs = bibleObj.getPreferences(context);
        final GridView grid;

        dialog = new Dialog(context, R.style.popupRationaleStyle);

        // Removing the topmost blank area
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        final LayoutInflater inflater = LayoutInflater.from(context);
        final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.refug_multitu, null, false);

        // The minimum height shrinks as text scaling grows: 4000 divided by a scaledDensity of 2.0
        // gives 2000 pixels, and divided by 3.0 gives 1333.
        layout.setMinimumHeight((int) (4000 / context.getResources().getDisplayMetrics().scaledDensity));
        dialog.setContentView(layout);

        // Dismiss listener
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Every dismissal ends here, including the close icon and the back key allowed by
                // setCancelable, so the cursor is released even when no book is tapped.
                if(adapter != null) {
                    adapter.swapCursor(null);
                }
                if(cursor != null) {
                    cursor.close();
                }
            }
        });

        // Maps the nombre column of each row to the mbackbitTesti text view inside every
        // wisdo_whelps cell.
        final String[] columns = {"nombre"};
        final int[] to = {R.id.mbackbitTesti};

        grid = layout.findViewById(R.id.hcommoDealt);

        grid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);

        // Created with a null cursor; rows appear only when swapCursor runs further down, after
        // the click listener is attached.
        adapter = new BibleCursorAdapter(context,
                R.layout.wisdo_whelps, null, columns, to, 0) {

            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                // Reads the row id through the enum field, which is set once this constructor
                // returns. The cell whose id equals selectedBook is marked checked, and single
                // choice mode unchecks any other cell.
                if (adapter != null) {
                    int itemId = (int) adapter.getItemId(position);
                    if (itemId == selectedBook) {
                        grid.setItemChecked(position, true);
                    }
                }

                return v;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int pos, final long id) {

                // The title comes from the tapped cell's holder text, while id is the adapter's
                // row id for that position. Both go to ChapterListActivity, as BookName and Book.
                BibleCursorAdapter.RowHolder holder = (BibleCursorAdapter.RowHolder)view.getTag();
                String selBook = holder.titleView.getText().toString();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("lastBook", (int) id);
                editor.apply();

                view.setSelected(true);

                Intent intentObj = new Intent(context, ChapterListActivity.class);
                intentObj.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentObj.putExtra("Book",(int) id);
                intentObj.putExtra("BookName",selBook);

                context.startActivity(intentObj);

                // Closes the cursor and dismisses the dialog, which also fires the dismiss
                // listener above.
                releaseResources();
            }
        });

        adapter.swapCursor(cursor);

        // Posted so the selection runs after the grid has laid out its rows. selectedBook is used
        // as a position minus 2, so a selectedBook of 10 scrolls to position 8.
        grid.post(new Runnable() {
            @Override
            public void run() {
                grid.setSelection(selectedBook - 2);
            }
        });

        // Close button
        final ImageView cruz = layout.findViewById(R.id.cruz_de_salir);
        // Only dismisses; the dismiss listener does the cursor cleanup.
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
