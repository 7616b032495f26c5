package com.VelvoRo.DiscoDangdutOffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An <code>ImageView</code> that can adjust its width and/or height to the aspect ratio of its
 * drawable.  If a reference ancestor id and a width or height scale other than <code>1.0</code>
 * are set, the available size is further limited by the scaled size of that ancestor view.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;

    /**
     * Instantiates an <code>AspectRatioImageView</code> for use in a <code>View</code> hierarchy,
     * probably because it was instantiated from an inflated XML layout.
     *
     * @param context
     *        the <code>Context</code> within which the view is being instantiated
     *
     * @param attrs
     *        an <code>AttributeSet</code> specifying the view's attributes
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Instantiates an <code>AspectRatioImageView</code> for use in a <code>View</code> hierarchy,
     * probably because it was instantiated from an inflated XML layout.
     *
     * @param context
     *        the <code>Context</code> within which the view is being instantiated
     *
     * @param attrs
     *        an <code>AttributeSet</code> specifying the view's attributes
     *
     * @param defStyle
     *        the <code>View</code> style to use as the view's default
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // Load the view's aspect ratio attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit set: 0x1 adjusts the width and 0x2 the height. For example, 3
        // enables both and 0 neither.
        adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 0x1);
        adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 0x2);
        // -1 means no reference ancestor, which turns off the ancestor limit below.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        // Both ratios default to 1. The ancestor search runs only when at least one of them
        // differs from 1.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        MeasureSpec.getMode(widthMeasureSpec);
        MeasureSpec.getMode(heightMeasureSpec);
        MeasureSpec.getSize(widthMeasureSpec);
        MeasureSpec.getSize(heightMeasureSpec);

        // Calculate the maximum width and height we can use
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // These are doubles so that scaling keeps fractions until the final rounding. Padding is
        // excluded here and added back to the final size.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        // The search stops at the first ancestor with the reference id. It does this even when
        // that ancestor has no layout params, which leaves the limits unchanged.
        if ((referenceViewId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            View ancestorView = (View) getParent();
            while (ancestorView != null) {
                if (ancestorView.getId() == referenceViewId) {
                    ViewGroup.LayoutParams lp = ancestorView.getLayoutParams();
                    if (lp != null) {
                        // MATCH_PARENT and WRAP_CONTENT are negative, and 0 is not positive, so
                        // all three fall back to the ancestor's measured size.
                        double w, h;

                        // Use the layout params width if it's greater than 0; otherwise use
                        // the ancestor's measured width
                        if (lp.width > 0) {
                            // Example: lp.width 400, widthRatio 0.5 and horizontal padding 20 give
                            // w = 180.
                            w = lp.width*widthRatio - horizontalPadding;
                        } else {
                            w = ancestorView.getMeasuredWidth()*widthRatio - horizontalPadding;
                        }

                        // Use the layout params height if it's greater than 0; otherwise use
                        // the ancestor's measured height
                        if (lp.height > 0) {
                            h = lp.height*heightRatio - verticalPadding;
                        } else {
                            h = ancestorView.getMeasuredHeight()*heightRatio - verticalPadding;
                        }

                        // If the value we calculated is defined and less than the value we already
                        // had, then we save it as the new max value
                        if ((h > 0) && (maxHeight > h)) {
                            maxHeight = h;
                        }
                        if ((w > 0) && (maxWidth > w)) {
                            maxWidth = w;
                        }
                    }
                    break;
                }
                ancestorView = (View) ancestorView.getParent();
            }
        }

        Drawable drawable = getDrawable();
        // Without a drawable there is no aspect ratio, so plain ImageView measuring is used.
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (adjustWidth && adjustHeight) {
            double drawableWidth = drawable.getIntrinsicWidth();
            double drawableHeight = drawable.getIntrinsicHeight();
            if ((drawableWidth <= 0) || (drawableHeight <= 0)) {
                // If we don't know the intrinsic drawable width or height, we can't resize the
                // view so just use the default behavior
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // Use the smaller stretch ratio so that the aspect ratio is preserved and the
                // max width and max height are not exceeded.
                double wRatio = Math.abs(maxWidth / drawableWidth);
                double hRatio = Math.abs(maxHeight / drawableHeight);
                // Example: max 300x300 with a 100x50 drawable gives wRatio 3 and hRatio 6. The
                // scale is 3, so the content is 300x150. Math.abs keeps the scale non-negative
                // when the padding exceeds the spec size.
                double scale = Math.min(wRatio, hRatio);

                // Adding 0.5 before the int cast rounds non-negative values to the nearest pixel.
                // For example, 149.6 becomes 150.
                int width = (int) ((drawableWidth * scale) + 0.5) + horizontalPadding;
                int height = (int) ((drawableHeight * scale) + 0.5) + verticalPadding;
                // EXACTLY specs make the superclass take this size as given.
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        } else if (adjustWidth) {
            double drawableWidth = drawable.getIntrinsicWidth();
            if (drawableWidth <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                double drawableHeight = drawable.getIntrinsicHeight();

                // Scale the drawable's height by the ratio of the max width to its width
                int height = (int) ((maxWidth * drawableHeight / drawableWidth) + 0.5) + verticalPadding;
                // Only the height is forced; the incoming width spec is kept. Example: maxWidth
                // 300 with a 100x50 drawable gives height 150 plus vertical padding.
                super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        } else if (adjustHeight) {
            double drawableHeight = drawable.getIntrinsicHeight();
            if (drawableHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                double drawableWidth = drawable.getIntrinsicWidth();

                // Scale the drawable's width by the ratio of the max height to its height
                int width = (int) ((drawableWidth * maxHeight / drawableHeight) + 0.5) + horizontalPadding;
                // Only the width is forced. Example: maxHeight 200 with a 100x50 drawable gives
                // width 400 plus horizontal padding.
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
           }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
