/*
 * Supplies a ViewPager2 with two EpubToolsFragment pages, each given its position and the
 * table-of-contents HTML through its arguments.
 */
package unnamed;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/** The reader tools' two tabs: 0 the table of contents (from TocHtml), 1 the highlights and notes. */
public class TocAdapter extends FragmentStateAdapter {
    public String tocHtml;

    public TocAdapter(FragmentActivity activity) {
        super(activity);
    }

    /**
     * Only fragments created after this call get the new HTML; those already made keep their
     * arguments.
     */
    public void setTocHtml(String tocHtml) {
        this.tocHtml = tocHtml;
    }

    @Override
    public Fragment createFragment(int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putString("TocHtml", tocHtml);
        EpubToolsFragment fragment = new EpubToolsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return 2;
    }
}
