/*
 * Holds the parts of fragment transitions that do not depend on a transition framework: collecting
 * named views, temporarily moving transition names from source views to target views, and finding
 * a view's bounds on screen. Subclasses implement the abstract operations, which pass transitions
 * as plain Object.
 */
package unnamed;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.core.os.CancellationSignal;
import androidx.core.view.OneShotPreDrawListener;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class FragmentTransitionHelper {
   /**
    * Appends startView and its named descendants breadth first, skipping views already in the list
    * before the call. An unnamed view is neither added nor searched. For a named group G with a
    * named child A and an unnamed child B that holds a named C, only G and A are added.
    */
   public static void addTransitioningViews(List views, View startView) {
      int startCount = views.size();
      if (!containsViewBefore(views, startView, startCount)) {
         String startName = ViewCompat.getTransitionName(startView);
         // A startView without a transition name is not added. Its subtree is then never walked,
         // because only added views are expanded.
         if (startName != null) {
            views.add(startView);
         }

         // views.size() is read again on each pass, so views added in this loop are expanded in
         // later passes.
         for (int index = startCount; index < views.size(); ++index) {
            View view = (View)views.get(index);
            if (view instanceof ViewGroup) {
               ViewGroup group = (ViewGroup)view;
               int childCount = group.getChildCount();

               for (int childIndex = 0; childIndex < childCount; ++childIndex) {
                  View child = group.getChildAt(childIndex);
                  // Only the entries present before the call are checked for duplicates. Each view
                  // has one parent, so the walk never reaches the same view twice.
                  if (!containsViewBefore(views, child, startCount)) {
                     String childName = ViewCompat.getTransitionName(child);
                     if (childName != null) {
                        views.add(child);
                     }
                  }
               }
            }
         }

      }
   }

   /**
    * Tests identity over indices 0 to maxIndex - 1 only.
    */
   public static boolean containsViewBefore(List views, View view, int maxIndex) {
      for (int index = 0; index < maxIndex; ++index) {
         if (views.get(index) == view) {
            return true;
         }
      }

      return false;
   }

   public static boolean isNullOrEmpty(List list) {
      return list == null || list.isEmpty();
   }

   public abstract void addTarget(Object transition, View view);

   public abstract void addTargets(Object transition, ArrayList views);

   public abstract void beginDelayedTransition(ViewGroup sceneRoot, Object transition);

   public abstract boolean canHandle(Object transition);

   public abstract Object cloneTransition(Object transition);

   public abstract Object mergeTransitionsInSequence(Object first, Object second, Object third);

   public abstract Object mergeTransitionsTogether(Object first, Object second, Object third);

   /**
    * The three lists are parallel and each needs targetViews.size() entries, and every source name
    * must be a key of nameOverrides. Example: a source named hero, with nameOverrides mapping hero
    * to card and targetNames [card], is left unnamed, and target 0 is named hero until the next
    * pre-draw of root.
    */
   public void setNameOverrides(final View root, final ArrayList sourceViews, final ArrayList targetViews, final ArrayList targetNames, final Map nameOverrides) {
      final int count = targetViews.size();
      final ArrayList sourceNames = new ArrayList();

      for(int index = 0; index < count; ++index) {
         final View sourceView = (View)sourceViews.get(index);
         String name = ViewCompat.getTransitionName(sourceView);
         sourceNames.add(name);
         if (name != null) {
            ViewCompat.setTransitionName(sourceView, null);
            // A source name missing from nameOverrides leaves this null, and the equals call below
            // then throws.
            String overrideName = (String)nameOverrides.get(name);

            for(int targetIndex = 0; targetIndex < count; ++targetIndex) {
               // Only the first target whose recorded name matches takes the source name.
               if (overrideName.equals(targetNames.get(targetIndex))) {
                  ViewCompat.setTransitionName((View)targetViews.get(targetIndex), name);
                  break;
               }
            }
         }
      }

      // puts the original names back afterwards
      OneShotPreDrawListener.add(root, new Runnable() {
         @Override
         public void run() {
            for(int index = 0; index < count; ++index) {
               ViewCompat.setTransitionName((View)targetViews.get(index), (String)targetNames.get(index));
               ViewCompat.setTransitionName((View)sourceViews.get(index), (String)sourceNames.get(index));
            }

         }
      });
   }

   public abstract void removeTarget(Object transition, View view);

   /**
    * Returns the names in list order and clears them on the views, so the returned list is the
    * only way to restore them.
    */
   public ArrayList captureViewNames(ArrayList views) {
      ArrayList names = new ArrayList();
      int count = views.size();

      for(int index = 0; index < count; ++index) {
         View view = (View)views.get(index);
         names.add(ViewCompat.getTransitionName(view));
         ViewCompat.setTransitionName(view, null);
      }

      return names;
   }

   /**
    * Leaves rect untouched while the view is not attached to a window.
    */
   public void getBoundsOnScreen(View view, Rect rect) {
      if (ViewCompat.isAttachedToWindow(view)) {
         RectF bounds = new RectF();
         float width = view.getWidth();
         float height = view.getHeight();
         bounds.set(0.0F, 0.0F, width, height);
         // The view's own matrix is applied before its left and top offset. A 100x100 view scaled
         // 2x about its centre maps from (0,0,100,100) to (-50,-50,150,150) at this point.
         view.getMatrix().mapRect(bounds);
         bounds.offset(view.getLeft(), view.getTop());

         // For each ancestor that is a View, its scroll is undone, then its matrix is applied,
         // then its position is added. This repeats until the parent is no longer a View.
         for(ViewParent parent = view.getParent(); parent instanceof View; parent = ((View)parent).getParent()) {
            View parentView = (View)parent;
            bounds.offset(-parentView.getScrollX(), -parentView.getScrollY());
            parentView.getMatrix().mapRect(bounds);
            bounds.offset(parentView.getLeft(), parentView.getTop());
         }

         int[] location = new int[2];
         // Adding the root view's screen location turns the root-relative bounds into screen
         // coordinates.
         view.getRootView().getLocationOnScreen(location);
         bounds.offset(location[0], location[1]);
         // Each edge is rounded on its own, so 10.5 becomes 11 and 20.4 becomes 20.
         rect.set(Math.round(bounds.left), Math.round(bounds.top), Math.round(bounds.right), Math.round(bounds.bottom));
      }
   }

   public abstract void scheduleHideFragmentView(Object transition, View view, ArrayList views);

   public abstract void scheduleRemoveTargets(Object transition, ArrayList oldTargets, ArrayList newTargets);

   public abstract void setEnterTargets(Object transition, View view, ArrayList views);

   public abstract void setEpicenter(Object transition, Rect epicenter);

   public abstract void setListenerForTransitionEnd(Fragment fragment, Object transition, CancellationSignal signal, Runnable callback);

   public abstract void setSharedElementTargets(Object overallTransition, Object enterTransition, ArrayList enteringViews, Object exitTransition, ArrayList exitingViews, Object sharedElementTransition, ArrayList sharedElementViews);

   public abstract Object wrapTransitionInSet(Object transition);
}
