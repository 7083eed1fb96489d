/*
 * Shows the bookmarks of the book passed to newInstance and acts on the adapter's play and delete
 * callbacks. bookData travels in the arguments bundle and is read back in onCreate. onViewCreated
 * then builds the view model, adapter and toast helper before it starts observing, and the
 * observer and click handlers depend on those fields. Playing uses the activity's player service
 * when the chapter file exists locally and otherwise offers to select the chapter. Deleting asks
 * the server first.
 */
package unnamed;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.koushikdutta.ion.Ion;
import com.veltaren.R;
import com.veltaren.audiobook.model.AudioBookBookmark;
import com.veltaren.audiobook.service.mediaplayer.AudioBookPlayerService;
import com.veltaren.audiobook.view.ui.AudioBookDetailActivity;
import com.veltaren.data.BookData;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Lists one audiobook's bookmarks and handles the adapter's play and delete clicks. It must be
 * hosted by an AudioBookDetailActivity, because onViewCreated casts the host to that type.
 */
public class AudioBookBookmarksFragment extends Fragment implements AudioBookBookmarkAdapter.OnBookmarkClickListener {

    public static final String TAG = "ma";

    public FragmentAudioBookBookmarksBinding binding;
    public AudioBookBookmarkAdapter adapter;
    public BookmarkViewModel viewModel;
    public BookData bookData;

    public AudioBookDetailActivity detailActivity;
    public ToastManager toaster;

    public static AudioBookBookmarksFragment newInstance(BookData bookData) {
        AudioBookBookmarksFragment fragment = new AudioBookBookmarksFragment();
        Bundle args = new Bundle();
        // bookData is stored as a Serializable, so it is restored with the arguments when the
        // fragment is recreated.
        args.putSerializable("bookData", bookData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            bookData = (BookData) getArguments().getSerializable("bookData");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_audio_book_bookmarks, container, false);
        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // create builds a new BookmarkViewModel on every call rather than fetching one kept for
        // the activity, so each new view gets its own instance.
        viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().getApplication())
                .create(BookmarkViewModel.class);
        adapter = new AudioBookBookmarkAdapter(this);
        detailActivity = (AudioBookDetailActivity) requireActivity();
        toaster = new ToastManager(requireContext());

        binding.bookmarkList.setAdapter(adapter);

        // Runs last because the observer writes to both adapter and binding.
        observeBookmarks();
    }

    public final void observeBookmarks() {
        viewModel.getBookmarks(bookData.EbookId).observe(getViewLifecycleOwner(), bookmarks -> {
            if (bookmarks != null) {
                adapter.setBookmarks(bookmarks);
                // A null list leaves the adapter and the empty view as they were. An empty list
                // shows the empty view, and any other size hides it.
                binding.emptyView.setVisibility(bookmarks.size() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    private boolean isChapterDownloaded(int chapterId) {
        File directory = requireActivity().getExternalFilesDir("AudioBooks");
        // The file name is the chapter id in decimal, so id 42 checks AudioBooks/42. Locale.US
        // keeps the digits ASCII whatever the device locale is.
        String fileName = String.format(Locale.US, "%d", chapterId);
        File file = new File(directory, fileName);
        return file.exists();
    }

    /**
     * Returns the chapter's position in bookData.audioBooksTableOfContents. When no id matches it falls back to 0, the
     * first chapter.
     */
    private int findChapterIndex(int audioBooksTableOfContentsId) {
        for (int i = 0; i < bookData.audioBooksTableOfContents.size(); i++) {
            if (bookData.audioBooksTableOfContents.get(i).getAudioBooksTableOfContentsID() == audioBooksTableOfContentsId)
                return i;
        }
        return 0;
    }

    @Override
    public void onBookmarkPlay(AudioBookBookmark bookmark) {
        // Download state and chapter index are both looked up by the bookmark's table-of-contents
        // id.
        boolean playFromDownloadedFile = isChapterDownloaded(bookmark.getAudioBooksTableOfContentsID());
        int chapterIndex = findChapterIndex(bookmark.getAudioBooksTableOfContentsID());
        if (playFromDownloadedFile) {
            AudioBookPlayerService playerService = detailActivity.playerService;
            playerService.playBook(bookData, findChapterIndex(bookmark.getAudioBooksTableOfContentsID()));
            // The seek comes after playBook so that the position applies to the chapter that was
            // just started.
            playerService.seekToPosition(bookmark.getPosition());
        } else {
            // Without a network connection only the toast is shown, and the confirmation dialog is
            // not offered.
            if (!AppConfig.isNetworkAvailable(detailActivity)) {
                toaster.showToast(R.string.network_problem_msg, Toast.LENGTH_SHORT);
                return;
            }
            // Confirming selects chapterIndex in the activity; when no table-of-contents id
            // matched, that index is chapter 0.
            DialogHelper.showDialog(requireContext(), "", "این فصل دانلود نشده است. آیا برای دانلود مطمئن هستید؟",
                    "بله", (dialog, which) -> detailActivity.selectChapter(chapterIndex), "خیر", null, null);
        }
    }

    @Override
    public void onBookmarkDelete(AudioBookBookmark bookmark) {

        // Nothing is sent until the user confirms, and the network check runs at that moment
        // rather than when delete was tapped.
        DialogHelper.showDialog(requireContext(), "", "آیا برای حذف فایل مطمئن هستید؟",
                "بله", (dialog, which) -> {
                    if (AppConfig.isNetworkAvailable(requireContext())) {
                        Ion.with(this)
                                .load(ApiUrls.getBaseUrl())
                                .setBodyParameters(ApiUrls.createDabbParams(UserSession.token, String.valueOf(bookmark.id)))
                                .asJsonObject().setCallback((result, response) -> {
                            try {
                                if (result == null && response != null) {
                                    // Any nonzero MessageId counts as success and removes the
                                    // local bookmark; a MessageId of 0 keeps it and shows the
                                    // failure toast.
                                    if (response.get("MessageId").getAsInt() != 0) {
                                        viewModel.deleteBookmark(bookmark);
                                        toaster.showToast("نشان حذف شد.");
                                    } else {
                                        toaster.showToast("حذف نشان با خطا مواجه شد");
                                    }
                                } else {
                                    toaster.showToast("حذف نشان با خطا مواجه شد");
                                }
                            } catch (Exception er) {
                                Log.i(TAG, "addBookmark() --> " + er.getMessage());
                                toaster.showToast("حذف نشان با خطا مواجه شد");
                            }
                        });
                    } else {
                        new ToastManager(requireContext()).showToast("خطا در اتصال به اینترنت");
                    }
                }, "خیر", null, null);
    }
}
