/*
 * Holds the sleep timer sheet's views as final fields, plus the bound view model, and leaves
 * setViewModel to a subclass. A concrete binding passes the views, already found in the layout, to
 * the constructor. Data binding then hands over variables through setVariable, which accepts only
 * id 4 and forwards it to setViewModel.
 */
package unnamed;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * The abstract half of the binding of bottom_dialog_sleep_timer (SleepTimerBinding is its Impl);
 * SleepTimerDialog reads the options through it. Variable viewModel has id 4.
 */
public abstract class SleepTimerBindingBase extends ViewDataBinding {
    public final View divider;
    public final RadioButton option15Minutes;
    public final RadioButton option30Minutes;
    public final RadioButton option45Minutes;
    public final RadioButton option60Minutes;
    public final RadioButton optionUntilEnd;
    public final RadioGroup radioGroup;
    public final RadioButton optionOff;
    public final TextView sleepTitle;
    /**
     * Protected so that the subclass can store what its setViewModel receives.
     */
    protected SleepTimerViewModel viewModel;

    protected SleepTimerBindingBase(DataBindingComponent component, View root, int localFieldCount, View divider,
                                    RadioButton option15Minutes, RadioButton option30Minutes, RadioButton option45Minutes,
                                    RadioButton option60Minutes, RadioButton optionUntilEnd, RadioGroup radioGroup,
                                    RadioButton optionOff, TextView sleepTitle) {
        // localFieldCount is the number of observable fields the base class tracks for this
        // binding.
        super(component, root, localFieldCount);
        this.divider = divider;
        this.option15Minutes = option15Minutes;
        this.option30Minutes = option30Minutes;
        this.option45Minutes = option45Minutes;
        this.option60Minutes = option60Minutes;
        this.optionUntilEnd = optionUntilEnd;
        this.radioGroup = radioGroup;
        this.optionOff = optionOff;
        this.sleepTitle = sleepTitle;
    }

    public abstract void setViewModel(SleepTimerViewModel viewModel);

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId != 4) {
            // False tells the caller that this layout has no variable with that id.
            return false;
        }
        // A value of another type throws ClassCastException, while null passes the cast.
        setViewModel((SleepTimerViewModel) variable);
        return true;
    }
}
