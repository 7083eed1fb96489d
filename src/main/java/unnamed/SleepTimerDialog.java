/*
 * A bottom-sheet dialog for choosing a sleep timer. It inflates a data-bound layout, attaches the
 * view model passed to its constructor, and checks the option that matches the player service's
 * current sleepTimerState. The dialog is built with the theme getTheme returns and closes on a
 * touch outside it. binding is set only in onCreateView, so selectTimerOption must run after that.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;

import com.veltaren.audiobook.service.mediaplayer.AudioBookPlayerService;

public class SleepTimerDialog extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {
    public SleepTimerBindingBase binding;
    public SleepTimerViewModel viewModel;

    public SleepTimerDialog(SleepTimerViewModel sleepTimerViewModel) {
        this.viewModel = sleepTimerViewModel;
    }

    @Override
    public int getTheme() {
        return com.veltaren.R.style.BottomSheetDialogTheme;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        com.google.android.material.bottomsheet.BottomSheetDialog dialog = new com.google.android.material.bottomsheet.BottomSheetDialog(requireContext(), getTheme());
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    // Checks the option matching the current timer value; -1 has its own option.
    public final void selectTimerOption(int minutes) {
        // Values other than 0, 15, 30, 45, 60 and -1, such as 20, match no branch, and no option
        // is changed.
        if (minutes == 0) {
            this.binding.optionOff.setChecked(true);
            return;
        }
        if (minutes == 15) {
            this.binding.option15Minutes.setChecked(true);
            return;
        }
        if (minutes == 30) {
            this.binding.option30Minutes.setChecked(true);
            return;
        }
        if (minutes == 45) {
            this.binding.option45Minutes.setChecked(true);
            return;
        }
        if (minutes == 60) {
            this.binding.option60Minutes.setChecked(true);
        } else if (minutes == -1) {
            this.binding.optionUntilEnd.setChecked(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToParent is false because the fragment framework adds the returned root view
        // itself.
        this.binding = DataBindingUtil.inflate(layoutInflater, com.veltaren.R.layout.bottom_dialog_sleep_timer, viewGroup, false);
        this.binding.setViewModel(this.viewModel);
        // The service's static state is read once, when the view is created.
        selectTimerOption(AudioBookPlayerService.sleepTimerState);
        setCancelable(true);
        return this.binding.getRoot();
    }
}
