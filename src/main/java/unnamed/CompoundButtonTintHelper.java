/*
 * Applies a button tint list and tint mode to a CompoundButton's button drawable, and loads the
 * drawable and tint from XML attributes. Each setter stores its value, marks it as set and calls
 * applyButtonTint, which wraps and mutates the current drawable, applies whichever values are
 * marked, copies the button's state and puts the drawable back on the button. loadFromAttributes
 * picks the drawable from buttonCompat or android:button and routes the tint attributes through
 * CompoundButtonDrawables on the view. The skipNextApply flag lets applyButtonTintIfNotSkipped
 * drop a call that follows one it applied.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

public class CompoundButtonTintHelper {

    public PorterDuff.Mode buttonTintMode = null;

    public final CompoundButton view;

    public ColorStateList buttonTintList = null;

    /**
     * Toggled by applyButtonTintIfNotSkipped; true means the next call to that method only clears
     * it.
     */
    public boolean skipNextApply;

    /**
     * Set once a tint list is given, even a null one, so applyButtonTint then passes the stored
     * list, null included, to the drawable; while false the drawable's tint list is left alone.
     */
    public boolean hasButtonTintList = false;

    /**
     * Same rule as hasButtonTintList, for the tint mode.
     */
    public boolean hasButtonTintMode = false;

    public CompoundButtonTintHelper(CompoundButton view) {
        this.view = view;
    }

    /**
     * Does nothing when the button has no drawable or neither tint value was ever set, so a button
     * with no tint keeps its drawable untouched.
     */
    public void applyButtonTint() {
        Drawable drawable = CompoundButtonDrawables.getButtonDrawable(view);
        if (drawable != null && (hasButtonTintList || hasButtonTintMode)) {
            // Mutating gives the wrapped drawable its own state, so tinting this button does not
            // recolor other drawables loaded from the same resource.
            drawable = DrawableTinting.wrap(drawable).mutate();
            if (hasButtonTintList) {
                DrawableTinting.setTintList(
                        drawable,
                        buttonTintList
                );
            }
            if (hasButtonTintMode) {
                DrawableTinting.setTintMode(
                        drawable,
                        buttonTintMode
                );
            }
            // Copies the button's current drawable state, such as checked or pressed, so a
            // state-dependent tint shows the right color at once instead of after the next state
            // change.
            if (drawable.isStateful()) {
                drawable.setState(view.getDrawableState());
            }
            // The wrapped drawable replaces the original, so later calls wrap the already tinted
            // drawable.
            view.setButtonDrawable(drawable);
        }
    }

    public ColorStateList getSupportButtonTintList() {
        return buttonTintList;
    }

    /**
     * Passing null still marks the list as set, so applying clears the drawable's tint list to
     * null.
     */
    public void setSupportButtonTintList(ColorStateList tint) {
        buttonTintList = tint;
        hasButtonTintList = true;
        applyButtonTint();
    }

    public PorterDuff.Mode getSupportButtonTintMode() {
        return buttonTintMode;
    }

    public void setSupportButtonTintMode(PorterDuff.Mode tintMode) {
        buttonTintMode = tintMode;
        hasButtonTintMode = true;
        applyButtonTint();
    }

    /**
     * defStyleRes is 0, so values come only from attrs and the theme style named by defStyleAttr.
     */
    public void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
        Context context = view.getContext();
        int[] attrsArray = StyleableAttrs.CompoundButton;
        TintedTypedArray a = TintedTypedArray.obtainStyledAttributes(
                context, attrs, attrsArray, defStyleAttr,
                0
        );
        View view = this.view;
        ViewSupport.saveAttributeDataForStyleable(
                view,
                view.getContext()
                , attrsArray,
                attrs,
                a.getWrappedTypeArray(),
                defStyleAttr,
                0
        );
        try {
            boolean buttonDrawableLoaded = false;
            // buttonCompat wins; android:button is read only if buttonCompat is absent, resolves
            // to 0, or names a resource that cannot be found.
            if (a.hasValue(StyleableAttrs.CompoundButton_buttonCompat)) {
                int resourceId = a.getResourceId(StyleableAttrs.CompoundButton_buttonCompat, 0);
                if (resourceId != 0) {
                    try {
                        this.view.setButtonDrawable(
                                DrawableResources.getDrawable(
                                        this.view.getContext(),
                                        resourceId
                                )
                        );
                        buttonDrawableLoaded = true;
                    } catch (Resources.NotFoundException nfe) {
                        // falls back to android:button below
                    }
                }
            }
            if (!buttonDrawableLoaded && a.hasValue(StyleableAttrs.CompoundButton_android_button)) {
                int id = a.getResourceId(StyleableAttrs.CompoundButton_android_button, 0);
                if (id != 0) {
                    this.view.setButtonDrawable(
                            DrawableResources.getDrawable(
                                    this.view.getContext(),
                                    id
                            )
                    );
                }
            }
            // Tint attributes go through CompoundButtonDrawables on the view rather than straight
            // into this helper's fields.
            if (a.hasValue(StyleableAttrs.CompoundButton_buttonTint)) {
                CompoundButtonDrawables.setButtonTintList(
                        this.view,
                        a.getColorStateList(StyleableAttrs.CompoundButton_buttonTint)
                );
            }
            if (a.hasValue(StyleableAttrs.CompoundButton_buttonTintMode)) {
                // The -1 default never applies because hasValue was checked first; the int is
                // turned into a PorterDuff mode with null passed as the fallback.
                CompoundButtonDrawables.setButtonTintMode(
                        this.view,
                        TintModes.parseTintMode(
                                a.getInt(
                                        StyleableAttrs.CompoundButton_buttonTintMode,
                                        -1
                                ),
                                null
                        )
                );
            }
        } finally {
            // Recycled in finally so the typed array is released even when loading a drawable
            // throws.
            a.recycle();
        }
    }

    public void applyButtonTintIfNotSkipped() {
        if (skipNextApply) {
            skipNextApply = false;
        } else {
            // The flag is set before applying, so a call that reaches this method during
            // applyButtonTint only clears it and returns; with no such nested call the flag stays
            // set and the next outside call is skipped, e.g. three separate calls apply, skip,
            // apply.
            skipNextApply = true;
            applyButtonTint();
        }
    }
}
