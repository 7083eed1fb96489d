package unnamed;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class FragmentTransitionHelper {
   /**
    * Appends startView and its descendants to views. Entries already present before the original
    * size are skipped. If startView is already in that prefix, nothing is added.
    */
   public static void addTransitioningViews(List views, View startView) {
      int startCount = views.size();
      if (!containsViewBefore(views, startView, startCount)) {
         String startName = p42.M(startView);
         // When p42.M gives null for startView, it is not added. Its subtree is then never walked,
         // because only added views are expanded.
         if (startName != null) {
            views.add(startView);
         }

         // views grows while this loop runs, so newly added children are visited too. This walks
         // the subtree level by level.
         for (int index = startCount; index < views.size(); ++index) {
            View view = (View)views.get(index);
            if (view instanceof ViewGroup) {
               ViewGroup group = (ViewGroup)view;
               int childCount = group.getChildCount();

               for (int childIndex = 0; childIndex < childCount; ++childIndex) {
                  View child = group.getChildAt(childIndex);
                  // Duplicates are checked only against the prefix that existed before this call.
                  if (!containsViewBefore(views, child, startCount)) {
                     String childName = p42.M(child);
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
    * Compares by identity over the first maxIndex entries only.
    */
   public static boolean containsViewBefore(List views, View view, int maxIndex) {
      for (int index = 0; index < maxIndex; ++index) {
         if (views.get(index) == view) {
            return true;
         }
      }

      return false;
   }

   /**
    * A null list counts as empty.
    */
   public static boolean isNullOrEmpty(List list) {
      boolean result;
      if (list != null && !list.isEmpty()) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   public abstract void addTarget(Object transition, View view);

   public abstract void addTargets(Object transition, ArrayList views);

   public abstract void beginDelayedTransition(ViewGroup sceneRoot, Object transition);

   public abstract boolean canHandle(Object transition);

   public abstract Object cloneTransition(Object transition);

   public abstract Object mergeTransitionsInSequence(Object first, Object second, Object third);

   public abstract Object mergeTransitionsTogether(Object first, Object second, Object third);

   /**
    * sourceViews and targetNames must be at least as long as targetViews. nameOverrides needs an
    * entry for every non-null source name, or equals is called on null.
    */
   public void setNameOverrides(final View root, final ArrayList sourceViews, final ArrayList targetViews, final ArrayList targetNames, final Map nameOverrides) {
      final int count = targetViews.size();
      final ArrayList sourceNames = new ArrayList();

      for(int index = 0; index < count; ++index) {
         final View sourceView = (View)sourceViews.get(index);
         String name = p42.M(sourceView);
         sourceNames.add(name);
         if (name != null) {
            // The source name is cleared, then given to the first target whose name matches the
            // override. Later matches are ignored.
            p42.M0(sourceView, (String)null);
            String overrideName = (String)nameOverrides.get(name);

            for(int targetIndex = 0; targetIndex < count; ++targetIndex) {
               if (overrideName.equals(targetNames.get(targetIndex))) {
                  p42.M0((View)targetViews.get(targetIndex), name);
                  break;
               }
            }
         }
      }

      // puts the original names back afterwards
      e51.a(root, new Runnable() {
         @Override
         public void run() {
            // sourceNames was filled before any name was cleared, so it holds the originals. Null
            // entries restore null.
            for(int index = 0; index < count; ++index) {
               p42.M0((View)targetViews.get(index), (String)targetNames.get(index));
               p42.M0((View)sourceViews.get(index), (String)sourceNames.get(index));
            }

         }
      });
   }

   public abstract void removeTarget(Object transition, View view);

   /**
    * Returns the names in list order and clears each one. The caller must keep the list to restore
    * them.
    */
   public ArrayList captureViewNames(ArrayList views) {
      ArrayList names = new ArrayList();
      int count = views.size();

      for(int index = 0; index < count; ++index) {
         View view = (View)views.get(index);
         names.add(p42.M(view));
         p42.M0(view, (String)null);
      }

      return names;
   }

   /**
    * Leaves rect untouched when p42.V(view) is false.
    */
   public void getBoundsOnScreen(View view, Rect rect) {
      if (p42.V(view)) {
         RectF bounds = new RectF();
         float width = (float)view.getWidth();
         float height = (float)view.getHeight();
         bounds.set(0.0F, 0.0F, width, height);
         view.getMatrix().mapRect(bounds);
         // The view's matrix is applied before its left/top offset, because the matrix works in
         // the view's own coordinates.
         bounds.offset((float)view.getLeft(), (float)view.getTop());

         for(ViewParent parent = view.getParent(); parent instanceof View; parent = ((View)parent).getParent()) {
            View parentView = (View)parent;
            // A parent's scroll is removed before its matrix and position are applied, so scrolled
            // content maps to the right place.
            bounds.offset((float)(-parentView.getScrollX()), (float)(-parentView.getScrollY()));
            parentView.getMatrix().mapRect(bounds);
            bounds.offset((float)parentView.getLeft(), (float)parentView.getTop());
         }

         int[] location = new int[2];
         view.getRootView().getLocationOnScreen(location);
         bounds.offset((float)location[0], (float)location[1]);
         // Each edge is rounded to the nearest pixel, so 10.5 becomes 11 and 10.4 becomes 10.
         rect.set(Math.round(bounds.left), Math.round(bounds.top), Math.round(bounds.right), Math.round(bounds.bottom));
      }
   }

   public abstract void scheduleHideFragmentView(Object transition, View view, ArrayList views);

   public abstract void scheduleRemoveTargets(Object transition, ArrayList oldTargets, ArrayList newTargets);

   public abstract void setEnterTargets(Object transition, View view, ArrayList views);

   public abstract void setEpicenter(Object transition, Rect epicenter);

   public abstract void setListenerForTransitionEnd(Fragment fragment, Object transition, dj signal, Runnable callback);

   public abstract void setSharedElementTargets(Object overallTransition, Object enterTransition, ArrayList enteringViews, Object exitTransition, ArrayList exitingViews, Object sharedElementTransition, ArrayList sharedElementViews);

   public abstract Object wrapTransitionInSet(Object transition);
}
