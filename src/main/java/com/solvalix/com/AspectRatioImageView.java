/*
 * An ImageView whose measured size follows its drawable's proportions. The "fit" attribute chooses
 * the mode: with both flags the image is scaled uniformly to fit the available box, and with one
 * flag the other dimension is derived from the drawable's width-to-height ratio. An ancestor with
 * a given id can first cap the available size to a share of that ancestor's size. All settings are
 * read once in the constructor and kept in final fields.
 */
package com.solvalix.com;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView { 
	/**
	 * Taken from bits of the "fit" attribute: bit value 1 sets fitWidth and 2 sets fitHeight, so 3
	 * sets both.
	 */
	private final boolean fitWidth, fitHeight;
	/**
	 * -1 when no targetView attribute is given, which makes onMeasure skip the ancestor cap.
	 */
	private final int targetViewId;
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
    /** 
     * Reads the fit constraint, the target view and the ratios from the attributes.
     */ 
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {  
		super(context, attrs, defStyle);
		
		TypedArray att = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // the constraint flags determine which dimension to fit
        this.fitWidth  = (att.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        this.fitHeight = (att.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;

        this.targetViewId = att.getResourceId(R.styleable.AspectRatioImageView_targetView, -1);

        this.widthRatio  = att.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = att.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        att.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode  = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize  = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int paddingWidth  = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop()  + getPaddingBottom();
		// Space left for the image once padding is removed; padding is added back when the exact
		// specs are built.
		double maxWidth   = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;  // our max width
		double maxHeight  = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight; // our max height
		double parentAvailableWidth, parentAvailableHeight;

        // when a target view and a ratio are set, limit the size to that share of the target view
        if (targetViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // search up the tree for the parent with a matching id
            ViewParent resultView = getParent();

            // Walks up the ancestors until one has targetViewId; if the walk leaves the View
            // hierarchy, resultView is not a View and no cap is applied.
            while (resultView instanceof View) {
                if (((View)resultView).getId() == targetViewId) {
                    break;
                }
                resultView = resultView.getParent();
            }

            if (resultView instanceof View) {
                ViewGroup.LayoutParams parentlayout = ((View)resultView).getLayoutParams();
                if (parentlayout != null) {
                    // A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT are
                    // negative, so they fall back to the ancestor's measured width, which during
                    // this child's measure may still be an earlier pass's value or 0.
                    int pw = parentlayout.width > 0
                        ? parentlayout.width  : ((View)resultView).getMeasuredWidth();

                    int ph = parentlayout.height > 0
                        ? parentlayout.height : ((View)resultView).getMeasuredHeight();

                    parentAvailableWidth  = pw * widthRatio - paddingWidth;
                    parentAvailableHeight = ph * heightRatio - paddingHeight;

                    // The cap only shrinks: pw=600, widthRatio=0.5 and padding 20 give 280, so a
                    // spec of 400 becomes 280 wide; a zero measured size gives a negative value,
                    // which leaves maxWidth alone.
                    if (parentAvailableWidth  > 0.0 && maxWidth  > parentAvailableWidth) {
                        maxWidth = parentAvailableWidth;
                    }

                    if (parentAvailableHeight > 0.0 && maxHeight > parentAvailableHeight) {
                        maxHeight = parentAvailableHeight;
                    }
                }
            }
        }
			
		Drawable d = getDrawable();
		if (d != null) {
			if (fitWidth && fitHeight) {
				double dw = d.getIntrinsicWidth();
				double dh = d.getIntrinsicHeight();
				if (dw > 0.0 && dh > 0.0) {
					// Uniform scale to fit the box: a 200x100 drawable in 300x300 gives wr=1.5,
					// hr=3, r=1.5, so 300x150 plus padding; adding 0.5 before the cast rounds to
					// the nearest pixel.
					double wr = Math.abs(maxWidth / dw);
					double hr = Math.abs(maxHeight / dh);
					double r = Math.min(wr, hr);
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)((dw * r) + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int)((dh * r) + 0.5) + paddingHeight, MeasureSpec.EXACTLY)
					);
				} else {
					// A drawable without a positive intrinsic size keeps the parent's specs.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitWidth) {
				double dw = d.getIntrinsicWidth();
				if (dw > 0.0) {
					// The width spec passes through unchanged and the height is maxWidth *
					// intrinsicHeight / intrinsicWidth, so 300 wide with a 200x100 drawable gives
					// 150 plus padding.
					super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec((int)((maxWidth * d.getIntrinsicHeight() / dw) + 0.5) + paddingHeight, MeasureSpec.EXACTLY)
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitHeight) {
				double dh = d.getIntrinsicHeight();
				if(dh > 0.0) {
					// Mirror of the fitWidth case: the height spec is kept and the width is
					// derived, so maxHeight 150 with a 200x100 drawable gives 300 plus padding.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)((maxHeight * d.getIntrinsicWidth() / dh) + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
						heightMeasureSpec
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
			    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
