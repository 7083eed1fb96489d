package com.veltaren.epub.scrolling;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.View;
import android.widget.ProgressBar;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.veltaren.R;
import com.veltaren.data.BookData;
import com.veltaren.epub.BaseEpubReaderActivity;
import com.veltaren.epub.paging.EpubPagingActivity;

import unnamed.BookDatabaseHelper;
import unnamed.EpubBook;

/**
 * The scrolling EPUB reader: one EpubScrollingContentFragment per page (HTML file) of the book, read
 * top to bottom; the pager moves to the next page when a page is dragged past its end and to the
 * previous one when the page's script asks. Started by My Library with the book's extras; gives
 * back a store "url" (the comments page) as its result.
 */
public class EpubScrollingActivity extends BaseEpubReaderActivity {
    public boolean pageIdle = true;
    public boolean systemUiVisible;
    public boolean uiToggleLocked;
    public boolean inActionMode;
    public ScrollingAdapter adapter;
    // the shared reader's book, database, preferences, progress bar and cache folder, under the names
    // EpubScrollingContentFragment reads
    public BookDatabaseHelper bookDb;
    public BookData bookData;
    public SharedPreferences prefs;
    public ProgressBar readingProgressBar;
    public Context context;
    public String bookCachePath;

    public EpubScrollingActivity() {
        // Choosing mode 2 (paging) moves the book to EpubPagingActivity.
        super(R.layout.activity_epub_scrolling, 2, EpubPagingActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The aliases are set after super.onCreate, which fills the shared fields they copy.
        context = this;
        prefs = preferences;
        readingProgressBar = readingProgress;
        bookData = book;
        bookDb = db;
        bookCachePath = bookPath;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                runScriptOnCurrentPage("reportReadPoint();");
                // There is no right-to-left mapping here: positions equal page indexes, so the
                // last position is the book's last page.
                if (position == EpubBook.pages.size() - 1) showSuggest();
            }

            // links and taps wait while a page slides in
            @Override
            public void onPageScrollStateChanged(int state) {
                pageIdle = state == ViewPager.SCROLL_STATE_IDLE;
            }
        });
    }

    @Override
    protected PagerAdapter buildAdapter() {
        ScrollingAdapter.Builder builder = new ScrollingAdapter.Builder(getSupportFragmentManager());
        for (int i = 0; i < EpubBook.pages.size(); i++) {
            // The layout's viewPager has to be a DummyViewPager for this cast to succeed.
            builder.addFragment(EpubScrollingContentFragment.newInstance(EpubBook.findTocTitle(EpubBook.getPageName(i)), i, (DummyViewPager) viewPager));
        }
        adapter = builder.build();
        return adapter;
    }

    @Override
    public void openPage(int index, int element) {
        EpubScrollingContentFragment current = (EpubScrollingContentFragment) adapter.fragments.get(viewPager.getCurrentItem());
        EpubScrollingContentFragment page = (EpubScrollingContentFragment) adapter.fragments.get(index);
        if (page.getView() == null) {
            EpubBook.goToElementIndex = element;
            EpubBook.goToElementPosition = index;
        } else if (element != -1) {
            // Pages of this reader scroll to the element with doScrolling rather than goToElement.
            page.webView.loadUrl("javascript:doScrolling(" + element + ");");
        }
        viewPager.setCurrentItem(index, false);
        if (current.getView() != null) current.webView.setVisibility(View.VISIBLE);
        if (page.getView() != null) page.webView.setVisibility(View.VISIBLE);
    }

    public void runScriptOnCurrentPage(String script) {
        EpubScrollingContentFragment page = (EpubScrollingContentFragment) adapter.fragments.get(viewPager.getCurrentItem());
        // Nothing runs on a page whose view is not created.
        if (page.getView() != null) page.webView.loadUrl("javascript:" + script);
    }

    /**
     * Both flags are set together with the menu, and hideSystemUi clears them again.
     */
    public void lockUiToggle() {
        systemUiVisible = true;
        uiToggleLocked = true;
        showTools(true);
    }

    public void hideSystemUi() {
        systemUiVisible = false;
        uiToggleLocked = false;
        showTools(false);
    }

    @Override
    public void showMenu() {
        lockUiToggle();
    }

    @Override
    public void hideMenu() {
        hideSystemUi();
    }

    @Override
    protected boolean isMenuShown() {
        return systemUiVisible;
    }

    /**
     * Same as canOpenTocLink: true when the link's file is a page after the first.
     */
    public boolean hasSpineFile(String url) {
        return canOpenTocLink(url);
    }

    public void goToTocHref(String url) {
        openTocLink(url);
    }

    // a foot note, shown in the bottom sheet
    public void loadBottomSheetHtml(String noteHtml) {
        showNoteInBottomSheet(noteHtml);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        // This is set while an action mode, such as text selection, is open.
        inActionMode = true;
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
        inActionMode = false;
    }
}
