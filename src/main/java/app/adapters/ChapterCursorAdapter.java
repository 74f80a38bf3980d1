package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import study.kjv.bible.R;

/**
 * Cursor adapter for chapter cells whose number view is kept in a ChapterViewHolder tag set in
 * newView.
 */
public class ChapterCursorAdapter extends SimpleCursorAdapter {

    /**
     * Set as each cell's tag in newView; numberView is null when the layout has no view with that
     * id.
     */
    public static class ChapterViewHolder {
        public TextView numberView;
    }

    public ChapterCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public long getItemId(int position) {
        try {
            return super.getItemId(position);
        } catch (Exception exc) {
            // As in BibleCursorAdapter: a failing cursor is dropped and 0 is returned as the id.
            swapCursor(null);
            return 0;
        }
    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {
        // The holder is built once per inflated cell, so cells reused through bindView find the
        // number view in the tag.
        View cell = LayoutInflater.from(context).inflate(R.layout.destro_hebron, parent, false);
        ChapterViewHolder holder = new ChapterViewHolder();
        holder.numberView = cell.findViewById(R.id.nfooliCrystal);
        cell.setTag(holder);
        return cell;
    }
}
