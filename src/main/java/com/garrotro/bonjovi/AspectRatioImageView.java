/*
 * A custom ImageView that sizes itself to its drawable's intrinsic aspect ratio, using XML
 * attributes read once in the constructor into final fields. onMeasure first can shrink the
 * available width and height to a fraction of a chosen ancestor's size. It then scales the
 * drawable into that space and hands EXACTLY specs to ImageView's own measure. With no drawable,
 * no adjust flag, or an unknown intrinsic size, the incoming specs pass through unchanged.
 */
package com.garrotro.bonjovi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
                Attrs.Styleable.AspectRatioImageView, defStyle, 0);
        // 0: adjust flags, 1: ancestor id, 2: width ratio, 3: height ratio
        int bitField = a.getInt(0, 0);
        // Bit 1 asks for width adjustment and bit 2 for height, so a value of 3 sets both and
        // makes onMeasure fit the drawable inside both limits.
        adjustWidth = (bitField & 1) == 1;
        adjustHeight = (bitField & 2) == 2;
        // -1 means no ancestor was given, which onMeasure reads as "apply no ancestor limit".
        parentId = a.getResourceId(1, -1);
        // Both ratios default to 1.0, and if both stay at 1.0 the ancestor search is skipped even
        // when an id is set.
        widthRatio = a.getFloat(2, 1f);
        heightRatio = a.getFloat(3, 1f);
        // The TypedArray must be recycled once read; every value it held is already copied into
        // the final fields above.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthPadding = getPaddingLeft() + getPaddingRight();
        int heightPadding = getPaddingTop() + getPaddingBottom();
        // The content size is the spec size minus padding, taken whatever the spec mode is.
        double widthActual = (MeasureSpec.getSize(widthMeasureSpec)
                - widthPadding);
        double heightActual = (MeasureSpec.getSize(heightMeasureSpec)
                - heightPadding);
        if (parentId != -1) {
            if (widthRatio != 1.0 || heightRatio != 1.0) {
                // Limit the available size to a fraction of the ancestor with the given id
                View parent = getParent() instanceof View ? (View) getParent() : null;
                // The walk stops at the first ancestor whose id matches, and if none matches,
                // neither size is limited.
                while (parent != null) {
                    if (parent.getId() == parentId) {
                        ViewGroup.LayoutParams params = parent
                                .getLayoutParams();
                        if (params != null) {
                            double tempMax;
                            // A fixed layout width (>0) is used first. MATCH_PARENT and
                            // WRAP_CONTENT are negative constants, so they fall back to the
                            // ancestor's last measured width. Example: width 1000, ratio 0.5,
                            // padding 20 gives a cap of 480.
                            if (params.width > 0) {
                                tempMax = (params.width * widthRatio)
                                        - widthPadding;
                            } else {
                                tempMax = (parent.getMeasuredWidth() * widthRatio)
                                        - widthPadding;
                            }
                            // A cap only ever shrinks the space, and a cap of zero or less (e.g.
                            // an ancestor not yet measured) is ignored.
                            if (tempMax > 0 && widthActual > (tempMax)) {
                                widthActual = tempMax;
                            }
                            if (params.height > 0) {
                                tempMax = (params.height * heightRatio)
                                        - heightPadding;
                            } else {
                                tempMax = (parent.getMeasuredHeight()
                                        * heightRatio) - heightPadding;
                            }
                            if (tempMax > 0 && heightActual > (tempMax)) {
                                heightActual = tempMax;
                            }
                        }
                        break;
                    } else {
                        parent = parent.getParent() instanceof View
                                ? (View) parent.getParent() : null;
                    }
                }
            }
        }
        Drawable d = getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                double dIntrinsicW = d.getIntrinsicWidth();
                double dIntrinsicH = d.getIntrinsicHeight();
                if (dIntrinsicW > 0.0 && dIntrinsicH > 0.0) {
                    // The one scale factor that fits both limits: space 400x300 with a 200x100
                    // drawable gives min(2.0, 3.0) = 2.0, so the content is 400x200 before padding
                    // is added back.
                    double modifier = Math.min(
                            Math.abs(widthActual / dIntrinsicW),
                            Math.abs(heightActual / dIntrinsicH));
                    // Adding 0.5 before the int cast rounds a positive size to the nearest pixel.
                    int newWidth = (int) (dIntrinsicW * modifier + 0.5) + widthPadding;
                    int newHeight = (int) (modifier * dIntrinsicH + 0.5) + heightPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth,
                            MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                            newHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double dIntrinsicW = d.getIntrinsicWidth();
                double dIntrinsicH = d.getIntrinsicHeight();
                if (dIntrinsicW > 0.0) {
                    // Only the height is derived, and the width spec passes through: width 300
                    // with a 200x100 drawable gives height 150 plus vertical padding, forced
                    // EXACTLY.
                    double newHeightDouble = ((widthActual * dIntrinsicH) / dIntrinsicW);
                    int newHeight = (int) (newHeightDouble + 0.5) + heightPadding;
                    super.onMeasure(widthMeasureSpec, MeasureSpec
                            .makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double dIntrinsicW = d.getIntrinsicWidth();
                double dIntrinsicH = d.getIntrinsicHeight();
                if (dIntrinsicH > 0.0) {
                    // The mirror of the width case: height 150 with a 200x100 drawable gives width
                    // 300 plus horizontal padding.
                    double newWidthDouble = ((heightActual * dIntrinsicW) / dIntrinsicH);
                    int newWidth = (int) (newWidthDouble + 0.5) + widthPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth,
                            MeasureSpec.EXACTLY), heightMeasureSpec);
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
