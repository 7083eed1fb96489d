/*
 * Supplies the audiobook detail screen's two tabs: bookmarks at position 0 and chapters at 1. Both
 * are built for the same BookData, and their titles come from the activity's string resources.
 */
package unnamed;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.veltaren.R;
import com.veltaren.audiobook.view.ui.AudioBookDetailActivity;
import com.veltaren.data.BookData;

/**
 * The two tabs of the audiobook detail screen: 0 bookmarks, 1 chapters (the tab that opens first).
 */
public class DetailTabsPagerAdapter extends FragmentStatePagerAdapter {
    public final AudioBookDetailActivity activity;
    public final BookData bookData;

    public DetailTabsPagerAdapter(AudioBookDetailActivity activity, BookData bookData) {
        // With this behavior only the current tab's fragment reaches the resumed state; the others
        // stay started.
        super(activity.getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.activity = activity;
        this.bookData = bookData;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 gives the chapters fragment. getCount keeps the positions to 0
        // and 1.
        return position == 0 ? AudioBookBookmarksFragment.newInstance(bookData) : AudioBookChaptersFragment.newInstance(bookData);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles follow the same mapping as getItem, so position 0 is titled bookmarks and any
        // other position chapters.
        return activity.getString(position == 0 ? R.string.audio_book_tab_bookmarks : R.string.audio_book_tab_chapters);
    }
}
