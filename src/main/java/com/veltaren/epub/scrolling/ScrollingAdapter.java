/*
 * Serves a fixed list of EpubScrollingContentFragment pages to a ViewPager, one page per list
 * entry. The nested Builder collects fragments and passes its own list to the adapter, so page
 * positions follow the order of the addFragment calls.
 */
package com.veltaren.epub.scrolling;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;


public class ScrollingAdapter extends FragmentStatePagerAdapter {

    public List fragments;

    public ScrollingAdapter(FragmentManager fm,List fragments) {
        super(fm);

        this.fragments =  fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Casts to EpubScrollingContentFragment, so asking for the title of any other fragment
        // type throws ClassCastException.
        return ((EpubScrollingContentFragment) fragments.get(position)).getTitle();
    }

    @Override
    public Fragment getItem(int position) {
        return ((Fragment)fragments.get(position));
    }

    public static class Builder
    {

        public final List fragments = new ArrayList();
        public FragmentManager fragmentManager;
        public Builder(FragmentManager fragmentManager) {

            this.fragmentManager = fragmentManager;
        }

        /**
         * Returns the builder so calls can be chained. Adding the same fragment twice gives two
         * pages.
         */
        public ScrollingAdapter.Builder addFragment(Fragment fragment){


            fragments.add(fragment);
            return this;
        }

        public ScrollingAdapter build(){

            return new ScrollingAdapter(fragmentManager,fragments);
        }
    }
}
