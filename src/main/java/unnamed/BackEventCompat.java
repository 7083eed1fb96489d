/*
 * Holds one back-gesture sample as four final values. It is built either from the numbers directly
 * or from a platform BackEvent, which the second constructor reads through its helper. touchX has
 * no getter, while the other three values do, and toString prints all four.
 */
package unnamed;

import android.window.BackEvent;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class BackEventCompat {
   public static final Companion COMPANION = new Companion(null);
   public final float progress;
   public final int swipeEdge;
   public final float touchX;
   public final float touchY;

   /**
    * Three float arguments come before the int, so swapping touchX, touchY or progress at a call
    * site still compiles.
    */
   public BackEventCompat(float touchX, float touchY, float progress, int swipeEdge) {
      this.touchX = touchX;
      this.touchY = touchY;
      this.progress = progress;
      this.swipeEdge = swipeEdge;
   }

   public BackEventCompat(BackEvent backEvent) {
      // A null backEvent throws here, before the helper is touched.
      Intrinsics.checkNotNullParameter(backEvent, "backEvent");
      z4 api = z4.a;
      // Field order is touchX, touchY, progress, swipeEdge, so api.d through api.c must be
      // called in this order.
      this.touchX = api.d(backEvent);
      this.touchY = api.e(backEvent);
      this.progress = api.b(backEvent);
      this.swipeEdge = api.c(backEvent);
   }

   public final float getProgress() {
      return this.progress;
   }

   public final int getSwipeEdge() {
      return this.swipeEdge;
   }

   public final float getTouchY() {
      return this.touchY;
   }

   @Override
   public String toString() {
      // Produces, for example, BackEventCompat{touchX=1.0, touchY=2.0, progress=0.5, swipeEdge=0}.
      StringBuilder builder = new StringBuilder();
      builder.append("BackEventCompat{touchX=");
      builder.append(this.touchX);
      builder.append(", touchY=");
      builder.append(this.touchY);
      builder.append(", progress=");
      builder.append(this.progress);
      builder.append(", swipeEdge=");
      builder.append(this.swipeEdge);
      builder.append("}");
      return builder.toString();
   }

   public static final class Companion {
      public Companion() {
      }

      /**
       * The DefaultConstructorMarker overload only forwards to the no-argument constructor.
       */
      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
