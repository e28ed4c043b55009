package com.solvalix.com;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

final class ThemeUtils
{
    /**
     * The resource id that a theme attribute points at, or 0 when the theme does not set it.
     */
    static int resolveThemeRes(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    static Resources.Theme loadThemeStyle(Context context, int styleResId)
    {
        Resources.Theme theme = context.getResources().newTheme();
        // The new theme starts empty, so it holds only this style and what the style inherits.
        theme.applyStyle(styleResId, true);
        return theme;
    }

    /**
     * The style's primary text color, which the toolbar draws its title and icons in.
     */
    static int getStyleColor(Resources.Theme style)
    {
        return readColor(style, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /**
     * The style's secondary text color, or the given color at half its alpha when the style has
     * none, so a second state of a control stands apart from the first.
     */
    static int getTintedColor(Resources.Theme style, int color)
    {
        // Shifting right by 25 and back left by 24 halves the alpha byte and keeps the RGB. For
        // example, 0xDFFFFFFF gives 0x6FFFFFFF.
        return readColor(style, android.R.attr.textColorSecondary, (color & 0x00FFFFFF) | ((color >>> 25) << 24));
    }

    static int getAttrColor(Context context, int attr)
    {
        return readColor(context.getTheme(), attr, 0);
    }

    private static int readColor(Resources.Theme theme, int attr, int defaultColor)
    {
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        try
        {
            return a.getColor(0, defaultColor);
        }
        finally
        {
            // Recycled in finally so the TypedArray is returned even when getColor throws.
            a.recycle();
        }
    }
}
