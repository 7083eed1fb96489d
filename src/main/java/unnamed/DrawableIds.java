/*
 * Holds one drawable resource id as a compile-time constant.
 */
package unnamed;

public abstract class DrawableIds {
   public static final int abc_vector_test = 2131165302;
}
