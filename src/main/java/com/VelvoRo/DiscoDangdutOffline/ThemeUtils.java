/*
 * Each helper reads one attribute from the given context's theme. themeContext wraps a context
 * with another theme, so later lookups and inflation through the wrapper use that theme.
 */
package com.VelvoRo.DiscoDangdutOffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and styles read from a context's theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour a theme attribute names. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            // Returns 0 when the theme leaves the attribute undefined. The finally block recycles
            // the shared array even if getColor throws.
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The style a theme attribute names, 0 when it names none. */
    public static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute pointing at a style yields that style's
        // id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context themeContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's colour for text and icons. */
    public static int themeColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour dimmed by the theme's alpha for disabled things. */
    public static int dimmedColor(Context context, int activeColor) {
        TypedArray values = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        try {
            // Alpha is scaled, not replaced: 0xFF112233 with disabledAlpha 0.5 gives
            // round(0.5*255) = 128, so 0x80112233. The >>> keeps the alpha positive, and 0.5 is
            // used when the theme lacks the attribute.
            int alpha = Math.round(values.getFloat(0, 0.5f) * (activeColor >>> 24));
            return (alpha << 24) | (activeColor & 0xFFFFFF);
        } finally {
            values.recycle();
        }
    }
}
