/*
 * Walks a view tree depth first and gives every TextView, including subclasses such as buttons and
 * edit fields, one font that is loaded from the assets once, at construction.
 */
package unnamed;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Sets a font from the assets on every text view of a view tree. */
public class FontApplier {
    private final Typeface typeface;

    public FontApplier(AssetManager assets, String fontFile) {
        typeface = Typeface.createFromAsset(assets, fontFile);
    }

    public void applyFont(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recurses into each child, so nested groups at any depth are covered.
            for (int i = 0; i < group.getChildCount(); i++) applyFont(group.getChildAt(i));
        }
    }
}
