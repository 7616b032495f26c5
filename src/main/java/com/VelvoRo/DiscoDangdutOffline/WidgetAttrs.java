package com.VelvoRo.DiscoDangdutOffline;

/**
 * The attribute sets of the app's own widgets, ids ascending as obtainStyledAttributes needs.
 */
final class WidgetAttrs {
    private WidgetAttrs() {
    }

    static final class Styleable {
        static final int[] AspectRatioImageView = {
                R.attr.adjust, R.attr.referenceView, R.attr.widthRatio, R.attr.heightRatio};
    }
}
