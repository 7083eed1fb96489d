/*
 * Maps Android layout resource ids to data binding classes and builds the binding for an inflated
 * root view. A static table turns each of thirteen layout ids into a local index from 1 to 13.
 * getDataBinder looks that index up, checks the root view's tag against the one expected for that
 * layout, and constructs the matching binding. A layout id the table lacks yields null, so the
 * framework can try the other mappers, such as the base adapters mapper that collectDependencies
 * returns. The static initializer fills the table when the class loads, so it is complete before
 * any lookup.
 */
package com.veltaren;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

import unnamed.ActivityAudioBook2Binding;
import unnamed.ActivityAudioBookDetailBinding;
import unnamed.ActivityMainBinding;
import unnamed.ActivityShowPageBinding;
import unnamed.AudioBookBottomSectionBinding;
import unnamed.AudioBookPlayControlsBinding;
import unnamed.BottomDialogPlaybackSpeedBinding;
import unnamed.FragmentAudioBookBookmarksBinding;
import unnamed.FragmentAudioBookChaptersBinding;
import unnamed.ItemAudioBookBookmarksBinding;
import unnamed.ItemAudioBookChaptersBinding;
import unnamed.RowDownloadAllBinding;
import unnamed.SleepTimerBinding;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Keys are R.layout ids and values are the indices switched on in getDataBinder.
     * SparseIntArray.get returns 0 for an absent key, which is why 0 means "not handled here" and
     * no layout is given index 0.
     */
    public static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(13);

    static {
        // Each index put here needs a matching case in getDataBinder. A new layout takes the next
        // index and a new case. The initial capacity of 13 is only a sizing hint, because
        // SparseIntArray grows as needed.
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_audio_book2, 1);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_audio_book_detail, 2);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_main, 3);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_show_page, 4);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.audio_book_bottom_section, 5);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.audio_book_play_controls, 6);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.bottom_dialog_playback_speed, 7);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.bottom_dialog_sleep_timer, 8);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_audio_book_bookmarks, 9);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_audio_book_chapters, 10);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_audio_book_bookmarks, 11);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_audio_book_chapters, 12);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.row_download_all, 13);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // These are the mappers the framework also consults for layouts this class does not know;
        // the list holds just the base adapters mapper.
        ArrayList<DataBinderMapper> result = new ArrayList<>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // For an unknown layout id this is 0, so the whole switch is skipped and the method
        // returns null. For example, R.layout.activity_main gives 3 and selects case 3.
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            // The tag on the root view must be present for any known layout; a null tag fails at
            // once with a RuntimeException instead of building a binding over an unexpected view.
            Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch (localizedLayoutId) {
                case 1:
                    // Only the tag ending in "_0" is accepted for each layout; any other tag value
                    // throws IllegalArgumentException naming the layout and the tag received.
                    if ("layout/activity_audio_book2_0".equals(tag)) {
                        return new ActivityAudioBook2Binding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_audio_book2 is invalid. Received: " + tag);
                case 2:
                    if ("layout/activity_audio_book_detail_0".equals(tag)) {
                        return new ActivityAudioBookDetailBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_audio_book_detail is invalid. Received: " + tag);
                case 3:
                    if ("layout/activity_main_0".equals(tag)) {
                        return new ActivityMainBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
                case 4:
                    if ("layout/activity_show_page_0".equals(tag)) {
                        return new ActivityShowPageBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_show_page is invalid. Received: " + tag);
                case 5:
                    if ("layout/audio_book_bottom_section_0".equals(tag)) {
                        return new AudioBookBottomSectionBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for audio_book_bottom_section is invalid. Received: " + tag);
                case 6:
                    if ("layout/audio_book_play_controls_0".equals(tag)) {
                        return new AudioBookPlayControlsBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for audio_book_play_controls is invalid. Received: " + tag);
                case 7:
                    if ("layout/bottom_dialog_playback_speed_0".equals(tag)) {
                        return new BottomDialogPlaybackSpeedBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for bottom_dialog_playback_speed is invalid. Received: " + tag);
                case 8:
                    if ("layout/bottom_dialog_sleep_timer_0".equals(tag)) {
                        // The sleep timer layout maps to SleepTimerBinding, whose class name does
                        // not follow the layout name as the other cases do.
                        return new SleepTimerBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for bottom_dialog_sleep_timer is invalid. Received: " + tag);
                case 9:
                    if ("layout/fragment_audio_book_bookmarks_0".equals(tag)) {
                        return new FragmentAudioBookBookmarksBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_audio_book_bookmarks is invalid. Received: " + tag);
                case 10:
                    if ("layout/fragment_audio_book_chapters_0".equals(tag)) {
                        return new FragmentAudioBookChaptersBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_audio_book_chapters is invalid. Received: " + tag);
                case 11:
                    if ("layout/item_audio_book_bookmarks_0".equals(tag)) {
                        return new ItemAudioBookBookmarksBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for item_audio_book_bookmarks is invalid. Received: " + tag);
                case 12:
                    if ("layout/item_audio_book_chapters_0".equals(tag)) {
                        return new ItemAudioBookChaptersBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for item_audio_book_chapters is invalid. Received: " + tag);
                case 13:
                    if ("layout/row_download_all_0".equals(tag)) {
                        return new RowDownloadAllBinding(component, view);
                    }
                    throw new IllegalArgumentException("The tag for row_download_all is invalid. Received: " + tag);
            }
        }
        // A null result tells the caller that this mapper does not handle the layout.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // The multi-root form builds no binding for any layout. It returns null for a null or
        // empty array, an unknown layout, or a first view that has a tag, and it throws only when
        // the layout is known and the first view has no tag.
        if (views == null || views.length == 0 || INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) <= 0 || views[0].getTag() != null) {
            return null;
        }
        throw new RuntimeException("view must have a tag");
    }

    /**
     * Layouts are found by their id only; a tag alone names no layout here.
     */
    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    /**
     * The app's bindings notify with plain ids and declare no BR names of their own.
     */
    @Override
    public String convertBrIdToString(int localId) {
        return null;
    }
}
