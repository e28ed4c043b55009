package com.solvalix.com;

/**
 * The attribute arrays that the app's custom views read.
 */
public final class ViewAttrs
{
    public static final class Styleable
    {
        // Index 0 fit flags (1 width, 2 height), 1 height ratio, 2 target view id, 3 width ratio.
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
