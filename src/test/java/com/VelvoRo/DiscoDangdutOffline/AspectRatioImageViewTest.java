/*
 * Measures AspectRatioImageView built from attribute sets, always with a 100x50 drawable, so each
 * expected size follows from its 2:1 ratio. The first test covers each adjust mode against exact
 * and at-most specs. The second places the view in an ancestor it names as its reference and
 * expects the ancestor's size times the ratios to cap the result.
 */
package com.VelvoRo.DiscoDangdutOffline;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A view showing a 100x50 drawable, measured against the given specs. */
    private AspectRatioImageView measure(String adjust, int widthSpec, int heightSpec) {
        // The adjust flags go in as the text a layout file would hold, such as "width|height".
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void sizesItselfToTheDrawablesAspectRatio() {
        // Both sides may adjust within a 300x300 box: width stays 300 and height becomes 300/2 =
        // 150.
        AspectRatioImageView both = measure("width|height", exactly(300), exactly(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // Only height adjusts: the exact width of 300 gives a height of 150, well under the 1000
        // limit.
        AspectRatioImageView width = measure("width", exactly(300), atMost(1000));
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150, width.getMeasuredHeight());

        // Only width adjusts: the exact height of 200 gives a width of 400, within the 1000 limit.
        AspectRatioImageView height = measure("height", atMost(1000), exactly(200));
        assertEquals(400, height.getMeasuredWidth());
        assertEquals(200, height.getMeasuredHeight());
    }

    @Test
    public void referenceAncestorLimitsTheSizeByItsRatios() {
        // The reference is given by id, and both ratios halve the ancestor's size.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.referenceView, "@+id/about")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5");
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.about);
        // Only its layout params give the ancestor its 400x400; the ancestor itself is never
        // measured.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        ancestor.addView(view);

        // A 400x400 ancestor at ratio 0.5 caps the view at 200x200. That gives width 200 and, at
        // 2:1, height 100, smaller than the 300x300 spec allows.
        view.measure(exactly(300), exactly(300));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
