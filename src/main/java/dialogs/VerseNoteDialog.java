/*
 * Shows a single shared popup for one verse, loaded by row id from the BibleDatabase session or
 * from a new one, with an editor for the note attached to it. The verse's book, chapter and number
 * are read from the cursor, and the text is passed through bibleHelper.decrypt. Any existing note
 * is looked up by book number, chapter and verse. Save, delete and cancel each close the dialog
 * through releaseResources. A save with text, or a delete, also starts the activity chosen by
 * destination, and tells it through From which action ran.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.bible.data.BibleDatabase;
import androidx.appcompat.app.AppCompatActivity;
import study.kjv.bible.BibleActivity;
import study.kjv.bible.ChewethAnothe;
import study.kjv.bible.R;
import study.kjv.bible.activities.FavoritesActivity;
import study.kjv.bible.activities.ChapterActivity;
import study.kjv.bible.activities.HighlightsActivity;
import study.kjv.bible.activities.NotesActivity;

public enum VerseNoteDialog {
    INSTANCE;

    // Local variables
    private Dialog dialog;
    private Cursor cursor;
    private BibleDatabase database;
    /**
     * Id of the loaded note, parsed from the stored note string and used by the delete button. It
     * keeps the previous call's value when the verse has no note.
     */
    private int selectedNote = 0;

    /**
     * Closes the cursor, then dismisses and cancels the dialog and clears the field; a null field
     * skips its step.
     */
    public void releaseResources() {
        if (cursor != null) {
            cursor.close();
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
    }

    public void showVerseNoteDialog(final Context context, int rowId, int destination) {

        // The cast throws ClassCastException unless the context is an AppCompatActivity. act is
        // used only for the isFinishing check.
        final Activity act = (AppCompatActivity) context;

        final BibleActivity bibleObj = BibleActivity.getInstance();

        // Fall back to a new session if none is open
        database = bibleObj.session;
        if (database == null) {
            database = bibleObj.initSession(context);
        }
        // Verse row looked up by rowId; the columns below are read from this cursor's current row.
        cursor = database.getVerseById(rowId);

        dialog = new Dialog(context, R.style.popupRationaleStyle);

        // Removing the topmost blank area
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Closes the verse cursor on every dismissal, including the close icon and the
                // back key.
                if (cursor != null) {
                    cursor.close();
                }
            }
        });

        final LayoutInflater inflater = LayoutInflater.from(context);
        final FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.father_inner, null, false);

        // 3000 divided by scaledDensity, e.g. 1500 pixels at a scaledDensity of 2.0.
        layout.setMinimumHeight((int) (3000 / context.getResources().getDisplayMetrics().scaledDensity));

        // Interacting with the data set
        final String verseNumber =
                cursor.getString(cursor.getColumnIndexOrThrow("numero"));
        // libro holds the book id as a string; a non-numeric value throws NumberFormatException.
        final int bookId = Integer.parseInt(
                cursor.getString(cursor.getColumnIndexOrThrow("libro")));
    final String chapNumber =
            cursor.getString(cursor.getColumnIndexOrThrow("capitulo"));

        final String bookName = database.getBookNameById(bookId);
        // Notes are keyed by this book number, while the intent extras below use bookId.
        final int bookNumber = database.getBookNumberById(bookId);

        final String text = bibleObj.bibleHelper.decrypt(
                cursor.getString(cursor.getColumnIndexOrThrow("texto")),
                ChewethAnothe.installSource);

        // A null result is treated as no note; otherwise the string is split into parts further
        // down.
        final String note = database.getNoteText(bookNumber,
                Integer.parseInt(chapNumber), Integer.parseInt(verseNumber));

        // Widgets
        final TextView verText = layout.findViewById(R.id.eporchPortion);
        final TextView verValue = layout.findViewById(R.id.ver_num);
        final TextView chapValue = layout.findViewById(R.id.ver_chap);
        final TextView bookValue = layout.findViewById(R.id.ver_book);
        final EditText noteText = layout.findViewById(R.id.aghostJudgmen);
        final TextView noteMeta = layout.findViewById(R.id.note_date);

        // Action Buttons
        Button saveBtn = layout.findViewById(R.id.ok);
        Button exitBtn = layout.findViewById(R.id.cancel);
        Button dltBtn = layout.findViewById(R.id.delete);

        // Close button
        final ImageView cruz = layout.findViewById(R.id.cruz_de_salir);
        cruz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        noteText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Together with the Done action, a plain text input class makes the keyboard offer Done
        // instead of a newline key.
        noteText.setRawInputType(InputType.TYPE_CLASS_TEXT);

        bookValue.setText(bookName);
        // The chapter is shown with a trailing colon ahead of the verse number, e.g. 3 becomes
        // "3:".
        chapValue.setText(String.format("%s:", chapNumber));
        verValue.setText(verseNumber);
        verText.setText(text);

        if (note != null) {
            // The pipe is escaped because split takes a regex. The string holds text, date and
            // note id in that order, so "Amen|d|12" shows Amen, formats d as the date and sets
            // selectedNote to 12.
            String[] meta = note.split("\\|");
            noteText.setText(meta[0]);
            String noteDate = "(" + bibleObj.bibleHelper
                    .formatDate(meta[1]) + ")";
            selectedNote = Integer.parseInt(meta[2]);
            noteMeta.setText(noteDate);
        } else {
            // With no note, the date line is hidden and delete is disabled, so a selectedNote left
            // from an earlier verse is never passed to deleteNote.
            noteMeta.setVisibility(View.GONE);
            dltBtn.setEnabled(false);
            dltBtn.setTextColor(
                    context.getResources().getColor(R.color.jcwyboRestrai));
        }

        dialog.setContentView(layout);

        if (!act.isFinishing()) {
            dialog.show();
        }

        Intent intent;

        // destination picks the activity to open: 1 favorites, 2 notes, 3 highlights, and any
        // other value the chapter view.
        if (destination == 1) {
            intent = new Intent(context, FavoritesActivity.class);
        } else if (destination == 2) {
            intent = new Intent(context, NotesActivity.class);
        } else if(destination == 3) {
            intent = new Intent(context, HighlightsActivity.class);
        } else {
            intent = new Intent(context, ChapterActivity.class);
        }

        intent.putExtra("Book",bookId);
        intent.putExtra("Chap", Integer.parseInt(chapNumber));
        // ChapQuant is fetched from the database for bookId.
        intent.putExtra("ChapQuant", database.getChapterCount(bookId));
        intent.putExtra("BookName",bookName);
        intent.putExtra("Ver", Integer.parseInt(verseNumber));

        // Save, delete and cancel buttons
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String noteObj = noteText.getText().toString().trim();
                // A note that is empty after trimming is not saved and starts nothing; the dialog
                // still closes.
                if (!noteObj.equals("")) {
                    database.saveNote(bookNumber, Integer.parseInt(chapNumber),
                            Integer.parseInt(verseNumber),noteObj);

                    intent.putExtra("From", 1);
                    // setFlags replaces any earlier flags. REORDER_TO_FRONT brings an existing
                    // instance of the target activity forward instead of stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    context.startActivity(intent);
                }

                noteText.setCursorVisible(false);
                releaseResources();
            }
        });

        dltBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Deletes by the id parsed from the note string, not by verse position.
                database.deleteNote(selectedNote);

                // From 2 marks a deletion, where save sends 1.
                intent.putExtra("From", 2);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(intent);

                noteText.setCursorVisible(false);
                releaseResources();
            }
        });

        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                noteText.setCursorVisible(false);
                // Closes without touching the database or starting any activity.
                releaseResources();
            }
        });

    }

}
