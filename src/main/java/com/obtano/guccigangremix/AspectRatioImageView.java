package com.obtano.guccigangremix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself to the aspect ratio of its drawable, optionally limited
 * by a fraction of the size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Set when bit 1 of the adjust attribute is on; the drawable's aspect ratio then drives the measured
     * height.
     */
    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    /**
     * @param context the context the view runs in
     * @param attrs the AttributeSet from XML
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * @param context     the context the view runs in
     * @param attrs       the AttributeSet from XML
     * @param defStyleAttr see SDK documentation
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // adjust is a flag set: bit 1 matches the width, bit 2 matches the height
        matchWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust,0) & 1) == 1;
        matchHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust,0) & 2) == 2;
        // NO_ID means no ancestor id was given, which turns off the ancestor size limit.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        // A default ratio of 1 turns off the ancestor lookup even when an id is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMax = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMax = MeasureSpec.getSize(heightMeasureSpec);

        final int leftRightPadding = getPaddingLeft() + getPaddingRight();
        final int topBottomPadding = getPaddingTop() + getPaddingBottom();
        double newMaxHeight = heightMax - topBottomPadding;
        double newMaxWidth = widthMax - leftRightPadding;
        // The ancestor is looked up only when an id is set and at least one ratio differs from 1.
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View v = (View)getParent();
            while (v != null) {
                if (v.getId() == parentId) {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {
                        // A positive layout size is used as given; otherwise the ancestor's
                        // measured size is used. For example, lp.width 400, widthRatio 0.5 and 20
                        // px of padding give w = 180.
                        double w = ((lp.width > 0) ? lp.width : v.getMeasuredWidth()) * widthRatio - leftRightPadding;
                        double h = ((lp.height > 0) ? lp.height : v.getMeasuredHeight()) * heightRatio - topBottomPadding;
                        // The ancestor limit can only shrink the available space, never widen it.
                        // Non-positive results are ignored.
                        if (w > 0 && newMaxWidth > w) {
                            newMaxWidth = w;
                        }
                        if (h > 0 && newMaxHeight > h) {
                            newMaxHeight = h;
                        }
                    }
                    // Only the nearest ancestor with a matching id is used.
                    break;
                }
                v = (View)v.getParent();
            }
        }

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            if (matchWidth && matchHeight) {
                double w = drawable.getIntrinsicWidth();
                double h = drawable.getIntrinsicHeight();
                if (w > 0 && h > 0) {
                    // The smaller factor keeps the drawable inside both bounds. A 200x100 drawable
                    // in 300x300 scales by min(1.5, 3) = 1.5, giving 300x150.
                    double scalingFactor = Math.min(Math.abs(newMaxWidth / w), Math.abs(newMaxHeight / h));
                    // Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
                    // back because the bounds excluded it.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w * scalingFactor + 0.5) + leftRightPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(h * scalingFactor + 0.5) + topBottomPadding, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (matchWidth) {
                double w = drawable.getIntrinsicWidth();
                if (w > 0) {
                    // Only the height is derived here; the incoming width spec is passed on
                    // unchanged.
                    double h = newMaxWidth * drawable.getIntrinsicHeight() / w;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int)(0.5 + h) + topBottomPadding, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (matchHeight) {
                double h = drawable.getIntrinsicHeight();
                if (h > 0) {
                    double w = newMaxHeight * drawable.getIntrinsicWidth() / h;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + w) + leftRightPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                    return;
                }
            }
        }

        // Reached when there is no drawable, no match flag is set, or the intrinsic size is not
        // positive.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
