/*
 * Holds the activity_show_page views as final fields for the concrete binding subclass. That
 * subclass finds the views and passes them up, along with the number of observed local fields. The
 * base only stores them and rejects every variable.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.veltaren.controls.CustomizedWebView;

/**
 * The abstract half of the binding of activity_show_page (ActivityShowPageBinding is its Impl).
 * The layout has no variables.
 */
public abstract class ActivityShowPageBindingBase extends ViewDataBinding {
    public final AppBarLayout appBarLayout;
    public final Button btnRetryLoadBookStore;
    public final RelativeLayout rlNetworkProblemMsg;
    public final RelativeLayout rlProgressBarSpenner;
    public final Toolbar toolbar;
    public final TextView tvNetworkProblemMsg;
    public final CustomizedWebView webView1;

    /**
     * localFieldCount is passed straight to ViewDataBinding. The views arrive already found, so
     * each field is set once here and never reassigned.
     */
    protected ActivityShowPageBindingBase(DataBindingComponent component, View root, int localFieldCount,
                                          AppBarLayout appBarLayout, Button btnRetryLoadBookStore,
                                          RelativeLayout rlNetworkProblemMsg, RelativeLayout rlProgressBarSpenner,
                                          Toolbar toolbar, TextView tvNetworkProblemMsg, CustomizedWebView webView1) {
        super(component, root, localFieldCount);
        this.appBarLayout = appBarLayout;
        this.btnRetryLoadBookStore = btnRetryLoadBookStore;
        this.rlNetworkProblemMsg = rlNetworkProblemMsg;
        this.rlProgressBarSpenner = rlProgressBarSpenner;
        this.toolbar = toolbar;
        this.tvNetworkProblemMsg = tvNetworkProblemMsg;
        this.webView1 = webView1;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variable id is accepted, so setting any variable returns false.
        return false;
    }
}
