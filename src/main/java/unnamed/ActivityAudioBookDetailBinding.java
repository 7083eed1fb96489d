/*
 * Binds activity_audio_book_detail the way ViewDataBinding expects. The constructor maps the
 * layout's views into slots, tags the root and schedules a first rebind. A dirty flag, guarded by
 * the binding's lock, records whether a rebind is pending. Only variable id 5 is accepted; setting
 * it stores the view model and notifies listeners without updating any view.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.MaterialToolbar;
import com.veltaren.audiobook.viewmodel.AudioBookDetailViewModel;
import com.veltaren.R;

/**
 * Binding of activity_audio_book_detail, written in the generated style: toolbar and the pager of
 * the chapters and bookmarks tabs. Variable viewModel (id 5) binds no view.
 */
public class ActivityAudioBookDetailBinding extends ViewDataBinding {
    /**
     * Maps view ids to slots of the array that mapBindings fills: 0 is the root, 1 the toolbar and
     * 2 the pager, hence the size 3 passed below.
     */
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.toolbar, 1);
        sViewsWithIds.put(R.id.view_pager, 2);
    }

    public final MaterialToolbar toolbar;
    public final ViewPager viewPager;
    /**
     * Starts at -1 so hasPendingBindings reports true until the first executeBindings clears it.
     */
    private long mDirtyFlags = -1L;

    public ActivityAudioBookDetailBinding(DataBindingComponent component, View root) {
        this(component, root, mapBindings(component, root, 3, null, sViewsWithIds));
    }

    private ActivityAudioBookDetailBinding(DataBindingComponent component, View root, Object[] bindings) {
        super(component, root, 0);
        this.toolbar = (MaterialToolbar) bindings[1];
        this.viewPager = (ViewPager) bindings[2];
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returning false for any other id tells the caller this layout has no such variable.
        if (variableId != 5) {
            return false;
        }
        setViewModel((AudioBookDetailViewModel) variable);
        return true;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0L;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Nothing depends on the view model, so a rebind only clears the flag.
        synchronized (this) {
            mDirtyFlags = 0L;
        }
    }

    protected AudioBookDetailViewModel viewModel;

    public void setViewModel(AudioBookDetailViewModel viewModel) {
        this.viewModel = viewModel;
        notifyPropertyChanged(5);
    }
}
