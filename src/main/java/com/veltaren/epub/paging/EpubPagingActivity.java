/*
 * Runs the paging reader on top of the shared reader. It builds one fragment per book page into
 * the pager and maps between page index and pager position through EpubBook.resolvePageIndex with
 * isRtl. Pages turn either by an element jump or by a whole-file move. Page and menu calls are
 * wrapped in runOnUiThread, so they may come from a thread other than the UI thread.
 */
package com.veltaren.epub.paging;

import android.content.Context;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.veltaren.R;
import com.veltaren.epub.BaseEpubReaderActivity;
import com.veltaren.epub.scrolling.EpubScrollingActivity;

import unnamed.EpubBook;
import unnamed.EpubReaderFragment;

/**
 * The paging EPUB reader: one EpubReaderFragment per page (HTML file) of the book, laid out right to
 * left for right-to-left books, each paged in columns by its own script. Started by My Library with
 * the book's extras; gives back a store "url" (the comments page) as its result.
 */
public class EpubPagingActivity extends BaseEpubReaderActivity {
    public boolean isSelecting;
    public boolean isRtl;
    public boolean isMenuVisible;
    public boolean hideMenuOnScroll = true;
    public PagingAdapter adapter;
    public Context syncContext;

    public EpubPagingActivity() {
        super(R.layout.activity_epub_paging, 1, EpubScrollingActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the page changes, the newly selected page is asked to report its read point if its
        // view exists. Reaching the book's last page, whatever the direction, offers the suggest
        // popup.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                EpubReaderFragment page = (EpubReaderFragment) adapter.fragments.get(position);
                if (page.getView() != null) page.runScript("reportReadPoint();");
                if (EpubBook.resolvePageIndex(position, isRtl) == EpubBook.pages.size() - 1) showSuggest();
            }
        });
        // isRtl must be set before buildAdapter and openPage run, because both map pages through
        // it. Persian and Arabic books count as right to left.
        isRtl = "fa".equals(book.Language) || "ar".equals(book.Language);
        syncContext = getApplicationContext();
    }

    @Override
    protected PagerAdapter buildAdapter() {
        PagingAdapter.Builder builder = new PagingAdapter.Builder(getSupportFragmentManager());
        for (int i = 0; i < EpubBook.pages.size(); i++) {
            // Pager position i holds page resolvePageIndex(i, isRtl), so the fragment order
            // follows the reading direction.
            int page = EpubBook.resolvePageIndex(i, isRtl);
            builder.addFragment(EpubReaderFragment.newInstance(EpubBook.findTocTitle(EpubBook.getPageName(page)), page));
        }
        adapter = builder.build();
        return adapter;
    }

    @Override
    public void openPage(int index, int element) {
        int position = EpubBook.resolvePageIndex(index, isRtl);
        EpubReaderFragment current = (EpubReaderFragment) adapter.fragments.get(viewPager.getCurrentItem());
        EpubReaderFragment page = (EpubReaderFragment) adapter.fragments.get(position);
        // A page whose view is not built yet cannot run a script. The target is left in EpubBook's
        // shared fields for that page to pick up when it loads. An element of -1 means no jump
        // within the page.
        if (page.getView() == null) {
            EpubBook.goToElementIndex = element;
            EpubBook.goToElementPosition = index;
        } else if (element != -1) {
            page.runScript("goToElement(" + element + ");");
        }
        // Passing false jumps without the slide animation. Both the old and the new page's web
        // views are then made visible if they exist.
        viewPager.setCurrentItem(position, false);
        if (current.getView() != null) current.webView.setVisibility(View.VISIBLE);
        if (page.getView() != null) page.webView.setVisibility(View.VISIBLE);
    }

    public void goToNextFile() {
        // With 10 pages, a call on page 3 moves to the pager position of page 4. A call on page 9,
        // the last, does nothing.
        runOnUiThread(() -> {
            int index = EpubBook.resolvePageIndex(viewPager.getCurrentItem(), isRtl);
            if (index < EpubBook.pages.size() - 1) viewPager.setCurrentItem(EpubBook.resolvePageIndex(index + 1, isRtl), true);
        });
    }

    public void goToPreviousFile() {
        runOnUiThread(() -> {
            int index = EpubBook.resolvePageIndex(viewPager.getCurrentItem(), isRtl);
            // On page 0 there is no earlier file, so nothing moves.
            if (index > 0) viewPager.setCurrentItem(EpubBook.resolvePageIndex(index - 1, isRtl), true);
        });
    }

    @Override
    public void showMenu() {
        // The flag set here is what isMenuShown returns, and onBackPressed uses it to decide
        // whether back closes the menu.
        runOnUiThread(() -> {
            isMenuVisible = true;
            showTools(true);
        });
    }

    @Override
    public void hideMenu() {
        runOnUiThread(() -> {
            isMenuVisible = false;
            showTools(false);
        });
    }

    @Override
    protected boolean isMenuShown() {
        return isMenuVisible;
    }

    public void onPageScrolled() {
        hideMenu();
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        // True while a text-selection action mode is open.
        isSelecting = true;
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
        isSelecting = false;
    }
}
