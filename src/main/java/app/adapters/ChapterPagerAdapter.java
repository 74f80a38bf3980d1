package app.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

import app.permission.PermissionFragment;

/**
 * Pager adapter with one page per entry in the chapters list.
 */
public class ChapterPagerAdapter extends FragmentPagerAdapter {

    /**
     * Chapter numbers shown by the pager.
     */
	private List<Integer> chapters;

    /**
     * Creates a new {@link ChapterPagerAdapter} instance that provides pages based on the
     * chapters
     */
    public ChapterPagerAdapter(FragmentManager fm, int behavior, List<Integer> chapters) {
        super(fm, behavior);
		this.chapters = chapters;
    }

    @Override
    public int getCount() {
        // The page count follows the list size, so a null list fails here and an empty one gives
        // no pages.
        return this.chapters.size();
    }
	
	/**
     * Return a new instance of the fragment representing the desired item.
     */
    @Override
    public Fragment getItem(int position) {
        // Each page gets its chapter number and the total page count; position must be below the
        // list size.
        return PermissionFragment.newInstance(this.chapters.get(position), this.getCount());
    }
}
