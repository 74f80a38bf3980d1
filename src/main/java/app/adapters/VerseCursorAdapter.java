/*
 * Fills list rows from a cursor using SimpleCursorAdapter's standard column-to-view binding. The
 * row layout is picked by a style number fixed at construction. newView inflates one of two
 * layouts and tags the row with a VerseHolder, which caches the row's text and icon views for
 * later lookups through getTag.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import study.kjv.bible.R;

public class VerseCursorAdapter extends SimpleCursorAdapter {

    /**
     * Each field is null if the chosen layout has no view with that id, so which fields are usable
     * depends on layoutStyle.
     */
    public static class VerseHolder {
        public final TextView verseText;
        public final TextView commentText;
        public final TextView noteText;
        public final TextView chapterText;
        public final TextView verseNumber;
        public final TextView bookText;
        public final ImageView leftIcon;
        public final ImageView rightIcon;

        public VerseHolder(View parent) {
            verseText = parent.findViewById(R.id.eporchPortion);
            verseNumber = parent.findViewById(R.id.ver_num);
            commentText = parent.findViewById(R.id.ptransTransg);
            noteText = parent.findViewById(R.id.aghostJudgmen);
            chapterText = parent.findViewById(R.id.ver_chap);
            bookText = parent.findViewById(R.id.ver_book);
            leftIcon = parent.findViewById(R.id.vreprooReturne);
            rightIcon = parent.findViewById(R.id.neatethWhithe);
        }
    }

    /**
     * Read only in newView, so a row's layout is decided when it is first inflated, and recycled
     * rows keep it.
     */
    private final int layoutStyle;

    /**
     * Standard constructor.
     */
    public VerseCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, int _layoutStyle) {
        super(context, layout, c, from, to, flags);
        layoutStyle = _layoutStyle;
    }

    @Override
    public void bindView(View row, Context context, Cursor c) {
        super.bindView(row, context, c);
    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Only the value 2 picks the first layout, and any other value, such as 0, 1 or 3, picks
        // the second. The layout passed to the constructor is not used here.
        int layout = layoutStyle == 2 ? R.layout.kirjath_furlong : R.layout.right_cpwod;
        View row = inflater.inflate(layout, parent, false);
        row.setTag(new VerseHolder(row));
        return row;
    }
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
    }
}
