/*
 * Setters that data binding calls for the player screen. The three that take objects accept null,
 * clearing the text or removing the seek listener, so a pass before the book or service is set
 * leaves the views blank.
 */
package unnamed;

import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.veltaren.audiobook.service.mediaplayer.AudioBookPlayerService;
import com.veltaren.data.AudioBooksTableOfContent;
import com.veltaren.data.BookData;

/**
 * The binding adapters of activity_audio_book2: book and chapter titles, the cover card's side
 * margins (a dimen resource) and seeking with the seek bar.
 */
public class AudioBookBindingAdapters {

    public static void setBookData(TextView view, BookData book) {
        view.setText(book == null ? null : book.BookTitle);
    }

    public static void setCardIndex(CardView view, int marginRes) {
        // 0 means no dimen was given; the margins from the layout stay as they are.
        if (marginRes == 0) {
            return;
        }
        int margin = view.getResources().getDimensionPixelSize(marginRes);
        // The parent must use margin layout params or this cast fails; setting the params back
        // makes the view lay out again with the new margins.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.leftMargin = margin;
        params.rightMargin = margin;
        view.setLayoutParams(params);
    }

    public static void setPlayerService(SeekBar view, final AudioBookPlayerService service) {
        view.setOnSeekBarChangeListener(service == null ? null : new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks once when the finger lifts, passing the bar's progress unchanged, so
                // dragging doesn't seek at every step.
                service.seekToPosition(seekBar.getProgress());
            }
        });
    }

    public static void setTableOfContent(TextView view, AudioBooksTableOfContent content) {
        view.setText(content == null ? null : content.getChapterTitle());
    }
}
