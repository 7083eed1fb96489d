/*
 * Holds the reader's appearance as process-wide static state and turns it into inline CSS strings.
 * applyTheme maps mode 1 to 5 to text, background, toolbar, status-bar and accent values, reading
 * resource colors through the given Context, and then parses textColor into textColorInt. The
 * three build methods read those fields together with fontSize, fontFamily, textAlign, lineHeight
 * and horizontalPadding. Nothing in this class assigns those five, so callers must set them and
 * call applyTheme before building a style; an unset String field is appended as the text null.
 * getThemeClass maps the same mode to a CSS class name.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.veltaren.R;

public abstract class ReaderTheme {
    public static String fontName;

    public static int accentColor;

    /**
     * Built from Integer.toHexString of an ARGB int, so the alpha comes first and the digits are
     * lower case. For example, 0xFF1A2B3C becomes #ff1a2b3c, unlike the six-digit upper-case form
     * that buildPaddedStyle writes.
     */
    public static String accentHex;

    public static String bgColor;

    public static String cssFile;

    public static int fontSize;

    public static String fontFamily;

    public static int horizontalPadding;

    public static int lineHeight;

    /**
     * Shared selector for getThemeClass and applyTheme. applyTheme acts only on 1 to 5, and
     * getThemeClass throws ArrayIndexOutOfBoundsException outside 0 to 5.
     */
    public static int mode;

    public static int normalItemTextColor;

    public static int pageStyleIndex;

    public static int spacingIndex;

    public static int statusBarColor;

    public static String textAlign;

    public static String textColor;

    /**
     * Assigned only at the end of applyTheme, as the parsed int form of textColor.
     */
    public static int textColorInt;

    /**
     * Indexed by mode. Entries 1 to 5 follow the same white, sepia, green, gray, dark order as the
     * branches in applyTheme.
     */
    public static String[] themeCssClasses = new String[] {
            "", "view-mode-white", "view-mode-sepia", "view-mode-green", "view-mode-gray", "view-mode-dark"
    };

    /**
     * Holds a drawable resource id, not a color value like toolbarColor.
     */
    public static int toolbarBorderDrawable;

    public static int toolbarColor;

    /**
     * Unlike buildStyle, the background comes from toolbarColor rather than bgColor. The ARGB int
     * is masked to its low 24 bits and printed as six upper-case hex digits, so 0xFF1A2B3C becomes
     * #1A2B3C and the alpha is dropped. Padding is 10px top and bottom and horizontalPadding
     * percent on the sides.
     */
    public static String buildPaddedStyle() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("font:");
        stringBuilder.append(fontSize);
        stringBuilder.append("px ");
        stringBuilder.append(fontFamily);
        stringBuilder.append(";text-align:");
        stringBuilder.append(textAlign);
        stringBuilder.append(";line-height:");
        stringBuilder.append(lineHeight);
        stringBuilder.append("%;background-color:");
        stringBuilder.append(String.format("#%06X", toolbarColor & 0xFFFFFF));
        stringBuilder.append(";padding:10px ");
        stringBuilder.append(horizontalPadding);
        stringBuilder.append("%;color:");
        stringBuilder.append(textColor);
        return stringBuilder.toString();
    }

    /**
     * fontSize is given in px and lineHeight in percent, and there is no trailing semicolon. With
     * 18, serif, left, 150, #ffffff and #000000 the result is font:18px
     * serif;text-align:left;line-height:150%;background-color:#ffffff;color:#000000.
     */
    public static String buildStyle() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("font:");
        stringBuilder.append(fontSize);
        stringBuilder.append("px ");
        stringBuilder.append(fontFamily);
        stringBuilder.append(";text-align:");
        stringBuilder.append(textAlign);
        stringBuilder.append(";line-height:");
        stringBuilder.append(lineHeight);
        stringBuilder.append("%;background-color:");
        stringBuilder.append(bgColor);
        stringBuilder.append(";color:");
        stringBuilder.append(textColor);
        return stringBuilder.toString();
    }

    /**
     * Same output as buildStyle plus left and right padding of horizontalPadding percent each; top
     * and bottom padding are not set. With horizontalPadding 5 it inserts
     * ;padding-left:5%;padding-right:5% before the color.
     */
    public static String buildStyleWithPadding() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("font:");
        stringBuilder.append(fontSize);
        stringBuilder.append("px ");
        stringBuilder.append(fontFamily);
        stringBuilder.append(";text-align:");
        stringBuilder.append(textAlign);
        stringBuilder.append(";line-height:");
        stringBuilder.append(lineHeight);
        stringBuilder.append("%;background-color:");
        stringBuilder.append(bgColor);
        stringBuilder.append(";padding-left:");
        stringBuilder.append(horizontalPadding);
        stringBuilder.append("%;padding-right:");
        stringBuilder.append(horizontalPadding);
        stringBuilder.append("%;color:");
        stringBuilder.append(textColor);
        return stringBuilder.toString();
    }

    public static String getThemeClass() {
        return themeCssClasses[mode];
    }

    /**
     * The nested checks act as a switch on mode: 1 white, 2 sepia, 3 green, 4 gray, 5 dark. Each
     * of the five branches assigns the same nine fields, so after a handled mode none of them
     * keeps a value from the previous theme. Any other mode changes none of them, and they keep
     * the values from the last call, or their defaults.
     */
    public static void applyTheme(Context themeContext) {
        int i = mode;
        if (i != 1) {
            String str;
            if (i != 2) {
                if (i != 3) {
                    if (i != 4) {
                        if (i == 5) {
                            textColor = "#999999";
                            bgColor = "#000000";
                            cssFile = "dark.css";
                            statusBarColor = ContextCompat.getColor(themeContext, R.color.readerStatusBarNightBg);
                            toolbarColor = ContextCompat.getColor(themeContext, R.color.readerToolbarBgDark);
                            toolbarBorderDrawable = R.drawable.reader_bar_bg_top_border_night;
                            normalItemTextColor = ContextCompat.getColor(themeContext, R.color.reader_night_normal_item_text);
                            accentColor = ContextCompat.getColor(themeContext, R.color.colorPrimary);
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append("#");
                            stringBuilder.append(Integer.toHexString(ContextCompat.getColor(themeContext, R.color.colorPrimary)));
                            str = stringBuilder.toString();
                            accentHex = str;
                        }
                    } else {
                        // Gray shares dark.css with mode 5 and differs only in its colors and
                        // resource ids.
                        textColor = "#c9c9c9";
                        bgColor = "#5a5a5a";
                        cssFile = "dark.css";
                        statusBarColor = ContextCompat.getColor(themeContext, R.color.readerStatusBarBgGray);
                        toolbarColor = ContextCompat.getColor(themeContext, R.color.readerToolbarBgGray);
                        toolbarBorderDrawable = R.drawable.reader_bar_bg_top_border_gray;
                        normalItemTextColor = ContextCompat.getColor(themeContext, R.color.reader_gray_normal_item_text);
                        accentColor = ContextCompat.getColor(themeContext, R.color.colorPrimary);
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("#");
                        stringBuilder.append(Integer.toHexString(ContextCompat.getColor(themeContext, R.color.colorPrimary)));
                        str = stringBuilder.toString();
                        accentHex = str;
                    }
                } else {
                    textColor = "#25302B";
                    bgColor = "#cbe6cf";
                    cssFile = "green.css";
                    statusBarColor = ContextCompat.getColor(themeContext, R.color.readerStatusBarBgGreen);
                    toolbarColor = ContextCompat.getColor(themeContext, R.color.readerToolbarBgGreen);
                    toolbarBorderDrawable = R.drawable.reader_bar_bg_top_border_green;
                    normalItemTextColor = ContextCompat.getColor(themeContext, R.color.gray_666);
                    // Green, like sepia, takes accentColor and accentHex from its status-bar color
                    // instead of colorPrimary.
                    accentColor = ContextCompat.getColor(themeContext, R.color.readerStatusBarBgGreen);
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("#");
                    stringBuilder.append(Integer.toHexString(ContextCompat.getColor(themeContext, R.color.readerStatusBarBgGreen)));
                    str = stringBuilder.toString();
                    accentHex = str;
                }
            } else {
                textColor = "#2D2013";
                bgColor = "#f9f0db";
                cssFile = "sepia.css";
                statusBarColor = ContextCompat.getColor(themeContext, R.color.readerStatusBarBgSepia);
                toolbarColor = ContextCompat.getColor(themeContext, R.color.readerToolbarBgSepia);
                toolbarBorderDrawable = R.drawable.reader_bar_bg_top_border_sepia;
                normalItemTextColor = ContextCompat.getColor(themeContext, R.color.gray_666);
                accentColor = ContextCompat.getColor(themeContext, R.color.readerStatusBarBgSepia);
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("#");
                stringBuilder.append(Integer.toHexString(ContextCompat.getColor(themeContext, R.color.readerStatusBarBgSepia)));
                str = stringBuilder.toString();
                accentHex = str;
            }
        } else {
            textColor = "#000000";
            bgColor = "#ffffff";
            cssFile = "white.css";
            statusBarColor = ContextCompat.getColor(themeContext, R.color.readerStatusBarBg);
            toolbarColor = ContextCompat.getColor(themeContext, R.color.readerToolbarBg);
            toolbarBorderDrawable = R.drawable.reader_bar_bg_top_border_light;
            normalItemTextColor = ContextCompat.getColor(themeContext, R.color.gray);
            accentColor = ContextCompat.getColor(themeContext, R.color.colorPrimary);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("#");
            stringBuilder.append(Integer.toHexString(ContextCompat.getColor(themeContext, R.color.colorPrimary)));
            String str = stringBuilder.toString();
            accentHex = str;
        }
        // Runs for every mode, including unhandled ones, so it re-parses whatever textColor
        // already holds. The #RRGGBB strings set above, such as #25302B, parse fine, but a
        // textColor that is still null from a never-themed state makes Color.parseColor fail.
        textColorInt = Color.parseColor(textColor);
    }
}
