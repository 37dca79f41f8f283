package lanlabex.psalms.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours for the music controls, read from the app theme and the toolbar theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id that a theme attribute names, or 0 when the theme does not set it. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with the given style laid over it. */
    public static Context resolveTheme(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }

    /** The theme's primary text colour: the colour of active controls. */
    public static int getPrimaryColor(Context theme) {
        return color(theme, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour: the colour of inactive controls, else the fallback. */
    public static int getSecondaryTextColor(Context theme, int fallback) {
        return color(theme, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour that a theme attribute gives, 0 when the theme does not set it. */
    public static int resolveColor(Context context, int attr) {
        return color(context, attr, 0);
    }

    private static int color(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
