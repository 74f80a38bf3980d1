/*
 * Adapter for a list whose rows show one title. SimpleCursorAdapter binds the cursor columns
 * first, and the title text is then passed through AppHelper.decrypt with
 * ChewethAnothe.installSource. newView inflates a fixed layout and tags each row with a RowHolder,
 * which bindView reads back, so bindView works only on rows made by newView.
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

import study.kjv.bible.ChewethAnothe;
import study.kjv.bible.R;
import study.kjv.bible.mirtheating.AppHelper;

public class BibleCursorAdapter extends SimpleCursorAdapter {

    public static class RowHolder {
        public final TextView titleView;

        public RowHolder(View parent) {
            titleView = parent.findViewById(R.id.mbackbitTesti);
            ImageView arrow = parent.findViewById(R.id.moverthrWqkoj);
        }
    }
	
    public BibleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
	super(context, layout, c, from, to, flags);
    }

    @Override
    public void bindView(View row, Context context, Cursor c) {
	super.bindView(row, context, c);

	// This runs after super.bindView so the title holds the value just bound from this cursor row.
	// Decrypting first would act on the recycled row's previous text.
	RowHolder holder = (RowHolder)row.getTag();
	holder.titleView.setText(AppHelper.INSTANCE.decrypt(holder.titleView.getText().toString(), ChewethAnothe.installSource));
    }

    @Override
    public long getItemId(int position) {
	try {
	    return super.getItemId(position);
	}
	catch (Exception exc) {
	    // On any failure reading the id, the cursor is swapped for null so the adapter reports
	    // zero rows, and 0 is returned in place of an id.
	    swapCursor(null);
	    return 0;
	}
    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {
	LayoutInflater inflater = LayoutInflater.from(context);
	View row = inflater.inflate(R.layout.wisdo_whelps, parent, false);
	row.setTag(new RowHolder(row));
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
