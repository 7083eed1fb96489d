/*
 * Binds activity_main in the ViewDataBinding pattern. Views are mapped into slots and the root is
 * tagged with this binding. A dirty flag tracks a pending rebind, which executeBindings only
 * clears because nothing is bound.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.veltaren.R;

/**
 * Binding of activity_main, written in the generated style. The layout has no variables; the
 * bottom navigation is found by its id.
 */
public class ActivityMainBinding extends ViewDataBinding {
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // Slot 1 of the two-slot array that mapBindings fills; slot 0 is the root view.
        sViewsWithIds.put(R.id.bottom_navigation, 1);
    }

    public final BottomNavigationView bottomNavigation;
    private long mDirtyFlags = -1L;

    public ActivityMainBinding(DataBindingComponent component, View root) {
        this(component, root, mapBindings(component, root, 2, null, sViewsWithIds));
    }

    private ActivityMainBinding(DataBindingComponent component, View root, Object[] bindings) {
        super(component, root, 0);
        this.bottomNavigation = (BottomNavigationView) bindings[1];
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Every variable id is rejected, since the layout declares none.
        return false;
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
        // No view depends on a variable, so executing bindings just marks them done.
        synchronized (this) {
            mDirtyFlags = 0L;
        }
    }
}
