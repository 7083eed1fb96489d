/*
 * Builds and shows alert dialogs whose title and message carry a sans-serif typeface span, and
 * draws count badges onto drawable icons. The dialog builder leaves out any title or button whose
 * text is null or empty, and returns a dialog that is already shown.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TypefaceSpan;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

/** Alert dialogs and texts in the app's font. */
public final class DialogHelper {
    /**
     * fontName is the family given to the TypefaceSpan. spanSize and textSize are not read by this
     * class.
     */
    public static final String fontName = "sans-serif";
    public static final int spanSize = 16;
    public static final int textSize = 16;

    /** An empty title or button text leaves that part out; the last argument is the dismiss listener. */
    public static AlertDialog showDialog(Context context, String title, String message, String positiveText,
                                         DialogInterface.OnClickListener positive, String negativeText,
                                         DialogInterface.OnClickListener negative, DialogInterface.OnDismissListener dismiss) {
        // The message is set unconditionally; only the title, buttons and dismiss listener are
        // optional.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(buildMessage(context, message, fontName));
        if (title != null && !title.isEmpty()) builder.setTitle(buildMessage(context, title, fontName));
        if (positiveText != null && !positiveText.isEmpty()) builder.setPositiveButton(positiveText, positive);
        if (negativeText != null && !negativeText.isEmpty()) builder.setNegativeButton(negativeText, negative);
        if (dismiss != null) builder.setOnDismissListener(dismiss);
        // show() both creates and displays the dialog, so the caller gets back a visible dialog it
        // can dismiss.
        return builder.show();
    }

    public static CharSequence buildMessage(Context context, String text, String font) {
        SpannableString span = new SpannableString(text);
        // The span covers the whole text. EXCLUSIVE_EXCLUSIVE keeps text inserted at either end
        // from taking the font.
        span.setSpan(new TypefaceSpan(font), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /** The icon with the count drawn in a red circle at its top right; a count of 0 draws none. */
    public static Drawable createBadgeIcon(Context context, int count, int drawableRes) {
        Drawable icon = ContextCompat.getDrawable(context, drawableRes);
        // Sizes are kept at least 1 because an icon without an intrinsic size reports -1, and a
        // bitmap needs positive dimensions.
        int size = Math.max(icon.getIntrinsicWidth(), 1);
        Bitmap bitmap = Bitmap.createBitmap(size, Math.max(icon.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        if (count > 0) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.RED);
            // The radius is a quarter of the icon width, and the circle touches the top and right
            // edges. For example, a 96 px wide icon gets radius 24, centred at (72, 24), with 33.6
            // px text on a baseline at 36.
            float radius = size / 4f;
            canvas.drawCircle(size - radius, radius, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(radius * 1.4f);
            paint.setTextAlign(Paint.Align.CENTER);
            // CENTER alignment centres the text on the circle's x. A baseline at 1.5 radii sets
            // the digits about midway down the circle.
            canvas.drawText(AppConfig.localize(String.valueOf(count)), size - radius, radius * 1.5f, paint);
        }
        // The result wraps the new bitmap, not the resource drawable. With a count of 0, the
        // bitmap holds just the icon.
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
