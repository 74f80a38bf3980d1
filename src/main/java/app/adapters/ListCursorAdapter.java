/*
 * Fills list rows from a cursor purely through SimpleCursorAdapter's from/to column mapping, and
 * the bindView override adds nothing. newView inflates its own fixed layout, not the one passed to
 * the constructor, and tags each row with an ItemHolder so other code can reach the row's text and
 * icon views through getTag. getItemId absorbs cursor errors by dropping the cursor and returning
 * 0.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import study.kjv.bible.R;

public class ListCursorAdapter extends SimpleCursorAdapter {
    /**
     * Caches the row's child views once per inflated row. A field is null when the layout lacks
     * that id, so callers must allow for it.
     */
    public static class ItemHolder {
        public final TextView verseText;
        public final TextView commentText;
        public final TextView noteText;
        public final TextView headingText;
        public final TextView verseNumber;
        public final ImageView leftIcon;
        public final ImageView rightIcon;

        public ItemHolder(View parent) {
            verseText = parent.findViewById(R.id.eporchPortion);
            verseNumber = parent.findViewById(R.id.rkingsFavore);
            commentText = parent.findViewById(R.id.ptransTransg);
            noteText = parent.findViewById(R.id.aghostJudgmen);
            headingText = parent.findViewById(R.id.twrittenAdonir);
            leftIcon = parent.findViewById(R.id.vreprooReturne);
            rightIcon = parent.findViewById(R.id.neatethWhithe);
            LinearLayout verHolder = parent.findViewById(R.id.ver_holder);
        }
    }

    /**
     * The superclass keeps the layout argument, but newView here ignores it. The from and to
     * arrays still decide which column text lands in which view id.
     */
    public ListCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public void bindView(View row, Context context, Cursor c) {
        super.bindView(row, context, c);
    }

    @Override
    public long getItemId(int position) {
        try {
            return super.getItemId(position);
        } catch (Exception exc) {
            // Swapping in a null cursor makes the adapter report zero rows, and 0 stands in for
            // the id.
            swapCursor(null);
            return 0;
        }
    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View row = inflater.inflate(R.layout.princ_prison, parent, false);
        row.setTag(new ItemHolder(row));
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
