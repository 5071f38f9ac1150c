package com.garrotro.bonjovi;

/**
 * The app's styleable attribute sets, as the views read them.
 */
final class Attrs {
    static final class Styleable {
        /** adjust, ancestor, widthRatio, heightRatio, in that index order. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
