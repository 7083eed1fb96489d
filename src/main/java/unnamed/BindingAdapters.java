package unnamed;

import android.widget.RadioGroup;

import com.veltaren.R;

/**
 * The binding adapter of bottom_dialog_sleep_timer: a checked option hands its minutes to the view
 * model (0 off, -1 to the end of the chapter).
 */
public class BindingAdapters {

    public static void bindSleepTimerOptions(RadioGroup group, final SleepTimerViewModel viewModel) {
        // A null view model clears the listener. Unlisted ids leave the timer unchanged.
        group.setOnCheckedChangeListener(viewModel == null ? null : (radioGroup, checkedId) -> {
            if (checkedId == R.id.radio_off) {
                viewModel.setTimer(0);
            } else if (checkedId == R.id.radio_15) {
                viewModel.setTimer(15);
            } else if (checkedId == R.id.radio_30) {
                viewModel.setTimer(30);
            } else if (checkedId == R.id.radio_45) {
                viewModel.setTimer(45);
            } else if (checkedId == R.id.radio_60) {
                viewModel.setTimer(60);
            } else if (checkedId == R.id.radio_end_of_chapter) {
                viewModel.setTimer(-1);
            }
        });
    }
}
