package com.lorviDor;

/**
 * Styleables of the widgets; the attribute order is the one the widgets read by index.
 */
final class WidgetR {
    private WidgetR() {
    }

    static final class styleable {
        /** adjust, heightRatio, ratioParent, widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private styleable() {
        }
    }
}
