/*
 * Static helpers that build fragments and swap them inside one container through FragmentManager
 * transactions. Fragments are added and hidden rather than replaced, so earlier ones stay in the
 * manager with their state. Each transaction is committed, which schedules it instead of running
 * it at once. When isBackStack is set, the new fragment is also pushed onto the Stack that
 * fragmentStacks holds under rootTag. This keeps a per-root history, since the manager's own back
 * stack is never used here, and the push happens before the committed transaction runs.
 */
package unnamed;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.veltaren.main.fragments.MainFragment;

import java.util.Map;
import java.util.Stack;

public abstract class FragmentNavigator {

    /**
     * Adds newFragment and hides currentFragment instead of removing it. A null currentFragment,
     * as on a first screen, gives a plain add with nothing hidden.
     */
    public static void replaceFragment(FragmentManager manager,
                                       Map fragmentStacks,
                                       String rootTag,
                                       Fragment newFragment,
                                       int containerId,
                                       Fragment currentFragment,
                                       boolean isBackStack) {

        // fragmentStacks must map rootTag to a Stack. With no entry, get returns null and the push
        // throws NullPointerException.
        if (isBackStack) {
            ((Stack) fragmentStacks.get(rootTag)).push(newFragment);
        }

        if (currentFragment == null) {
            manager.beginTransaction()
                    .add(containerId, newFragment)
                    .commit();
        } else {
            manager.beginTransaction()
                    .add(containerId, newFragment)
                    .hide(currentFragment)
                    .commit();
        }
    }

    /**
     * Does the same add-and-hide as replaceFragment but also shows newFragment explicitly, and has
     * no separate branch for a null currentFragment.
     */
    public static void switchFragment(FragmentManager manager,
                                      Map fragmentStacks,
                                      String rootTag,
                                      Fragment newFragment,
                                      Fragment currentFragment,
                                      int containerId, boolean isBackStack) {

        if (isBackStack) {
            ((Stack) fragmentStacks.get(rootTag)).push(newFragment);
        }

        manager.beginTransaction()
                .add(containerId, newFragment)
                .show(newFragment)
                .hide(currentFragment)
                .commit();
    }

    public static MainFragment newMainFragment(String url,
                                               String title,
                                               String tag,
                                               boolean isSignInNeeded,
                                               boolean canShowToolbarBackButton) {

        // The five values go into a Bundle under fixed string keys and are attached with
        // setArguments before the fragment is returned, so they are in place before any
        // transaction adds it.
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("url", url);
        bundle.putString("tag", tag);
        bundle.putBoolean("signin-needed", isSignInNeeded);
        bundle.putBoolean("can-show-toolbar-back-button", canShowToolbarBackButton);

        MainFragment mainFragment = new MainFragment();
        mainFragment.setArguments(bundle);

        return mainFragment;
    }

    /**
     * Removes hideFragment from the manager rather than hiding it, so it is not kept around like
     * the hidden fragments above, and shows attachFragment.
     */
    public static void attachAndHide(FragmentManager fragmentManager,
                                     Fragment attachFragment,
                                     Fragment hideFragment) {
        fragmentManager
                .beginTransaction()
                .remove(hideFragment)
                .show(attachFragment)
                .commit();
    }

    /**
     * Only toggles visibility between two fragments. Neither one is added or removed.
     */
    public static void showAndHide(FragmentManager fragmentManager,
                                   Fragment addFragment,
                                   Fragment hideFragment) {
        fragmentManager
                .beginTransaction()
                .hide(hideFragment)
                .show(addFragment)
                .commit();
    }
}
