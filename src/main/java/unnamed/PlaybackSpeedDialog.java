/*
 * Shows the five speeds as radio buttons and pre-checks the one equal to the stored speed; a new
 * choice hands the matching speed to the listener and closes the sheet.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.databinding.DataBindingUtil;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.veltaren.util.AudioBookStorageUtilities;

/**
 * Bottom sheet with the playback speeds; the stored speed is checked and a new choice goes to the
 * listener, then the sheet closes.
 */
public class PlaybackSpeedDialog extends BottomSheetDialogFragment {
    /**
     * Indexes match the options array built in onCreateView, so the order of the two must stay
     * aligned.
     */
    public static final float[] SPEEDS = {0.75f, 1.0f, 1.25f, 1.5f, 2.0f};

    public final SpeedChangeListener listener;
    public final AudioBookStorageUtilities storage;
    public BottomDialogPlaybackSpeedBinding binding;

    public PlaybackSpeedDialog(SpeedChangeListener listener, AudioBookStorageUtilities storage) {
        this.listener = listener;
        this.storage = storage;
    }

    @Override
    public int getTheme() {
        return com.veltaren.R.style.BottomSheetDialogTheme;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, com.veltaren.R.layout.bottom_dialog_playback_speed, container, false);
        final RadioButton[] options = {binding.speed075, binding.speed100, binding.speed125, binding.speed150, binding.speed200};
        for (int i = 0; i < options.length; i++) {
            // The comparison is an exact float match, so a stored speed outside this list leaves
            // no button checked.
            options[i].setChecked(SPEEDS[i] == storage.getPlaybackSpeed());
        }
        // Attached after the initial checks, so pre-selecting the stored speed neither calls the
        // listener nor dismisses the sheet.
        binding.radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            for (int i = 0; i < options.length; i++) {
                // Matches the checked id back to its index to pick the speed; an id that belongs
                // to no option does nothing.
                if (options[i].getId() == checkedId) {
                    listener.setPlaybackSpeed(SPEEDS[i]);
                    dismiss();
                }
            }
        });
        return binding.getRoot();
    }
}
