/*
 * Measures AspectRatioImageView built from attributes in code, holding a 200x100 drawable (a 2:1
 * ratio) and given a 300 by 300 measure spec, and checks the size each fit value gives and how a
 * targetView ancestor caps the width.
 */
package com.solvalix.com;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView inflate(String fit, String widthRatio)
    {
        // targetView always names R.id.recycler; only the second test puts a view with that id
        // above the image.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, fit)
                .addAttribute(R.attr.targetView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, widthRatio)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static String measure(View view, int widthMode)
    {
        // Height is always EXACTLY 300 and only the width mode changes; the result reads as width
        // x height.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, widthMode), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void sizesToTheDrawableUnderEachFitConstraint()
    {
        // With both fitted under AT_MOST 300 the width fills it and the height follows the ratio:
        // 300 / 2 = 150; an exact width of 300 gives the same. Fitting height alone takes the
        // exact 300 and derives 600 wide, so the AT_MOST 300 on width is not applied in that mode.
        assertEquals("300x150", measure(inflate("width|height", "1.0"), View.MeasureSpec.AT_MOST));
        assertEquals("300x150", measure(inflate("width", "1.0"), View.MeasureSpec.EXACTLY));
        assertEquals("600x300", measure(inflate("height", "1.0"), View.MeasureSpec.AT_MOST));
    }

    @Test
    public void targetAncestorsShareReplacesALargerMax()
    {
        // A widthRatio of 0.5 asks for half the target's width; the 10 of padding on each side is
        // added back after the image is fitted, so 180x90 becomes 200x110, which replaces the
        // spec's larger AT_MOST of 300.
        AspectRatioImageView view = inflate("width|height", "0.5");
        view.setPadding(10, 10, 10, 10);
        // The target sits two levels up behind an inner FrameLayout, so the search must go past
        // the direct parent; the 400 used comes from its LayoutParams, as the target itself is
        // never measured.
        FrameLayout target = new FrameLayout(activity);
        target.setId(R.id.recycler);
        target.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        FrameLayout inner = new FrameLayout(activity);
        inner.addView(view);
        target.addView(inner);

        // 400 * 0.5 - 20 = 180 wide, so the 200x100 drawable takes 180x90 inside the padding.
        assertEquals("200x110", measure(view, View.MeasureSpec.AT_MOST));
    }
}
