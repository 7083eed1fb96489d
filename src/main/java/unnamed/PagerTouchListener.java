package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.veltaren.epub.scrolling.DummyViewPager;

/**
 * Touch listener of a scrolling reader page: dragging up once the page is scrolled to its end opens
 * the next page (the page's script asks for the previous one at its top).
 */
public class PagerTouchListener implements View.OnTouchListener {
    public DummyViewPager viewPager;
    public float startY;

    public PagerTouchListener(DummyViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The press position is kept; a release over 100 px above it advances only when the page
        // cannot scroll further down, and never past the last page.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP && startY - event.getY() > 100
                && !view.canScrollVertically(1)
                && viewPager.getCurrentItem() < viewPager.getAdapter().getCount() - 1) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        }
        // False leaves the event to the page, so normal scrolling still works.
        return false;
    }
}
