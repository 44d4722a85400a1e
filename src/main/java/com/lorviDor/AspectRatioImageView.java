/*
 * Sizes an ImageView so its box follows the drawable's intrinsic aspect ratio. The constructor
 * reads a bit set of adjust flags, an optional ancestor id and two ratios from XML attributes.
 * onMeasure takes the content space from the incoming measure specs minus padding and may cap it
 * by a fraction of the named ancestor's size. It then scales the height, the width or both from
 * the drawable's proportions and hands EXACTLY specs to ImageView.onMeasure. With no drawable, no
 * adjust flag, or a non-positive intrinsic dimension it needs, the incoming specs pass through
 * unchanged.
 */
package com.lorviDor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    /**
     * Id of the ancestor whose size, multiplied by widthRatio and heightRatio, caps the space this
     * view may use; View.NO_ID turns the cap off.
     */
    private final int ratioParentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit set: bit 0x1 lets the height follow the width, bit 0x2 lets the
        // width follow the height; both bits fit the drawable inside both bounds.
        adjustHeight = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 0x1;
        adjustWidth = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 0x2;
        ratioParentId = array.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
        // Both ratios default to 1, and onMeasure skips the ancestor cap when both are exactly 1,
        // even if ratioParent is set.
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Only the spec sizes are used here, whatever the spec modes are, so the available content
        // space is the spec size less padding.
        double proportionalWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double proportionalHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        if (ratioParentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Limit the available size by a fraction of the size of the ancestor with the given id
            View parent = (View) getParent();
            // Walks up the view tree until an ancestor's id matches; the walk ends at the first
            // parent that is not a View.
            while (parent != null) {
                if (parent.getId() == ratioParentId) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        double width, height;
                        // A positive fixed layout size wins; MATCH_PARENT, WRAP_CONTENT and 0 fall
                        // back to the ancestor's measured size, which is whatever its last measure
                        // pass left.
                        if (layoutParams.width > 0) {
                            width = layoutParams.width * widthRatio - horizontalPadding;
                        } else {
                            width = parent.getMeasuredWidth() * widthRatio - horizontalPadding;
                        }
                        if (layoutParams.height > 0) {
                            height = layoutParams.height * heightRatio - verticalPadding;
                        } else {
                            height = parent.getMeasuredHeight() * heightRatio - verticalPadding;
                        }
                        // The cap can only shrink the available size, and a non-positive capped
                        // value is ignored. Example: ancestor width 1000, widthRatio 0.5, padding
                        // 20 gives 480; a spec width of 720 gives 700 available, which is cut to
                        // 480.
                        if ((width > 0) && (proportionalWidth > width)) {
                            proportionalWidth = width;
                        }
                        if ((height > 0) && (proportionalHeight > height)) {
                            proportionalHeight = height;
                        }
                    }
                    // The search stops at the first matching ancestor even when it has no layout
                    // params, so a further ancestor with the same id is never used.
                    break;
                }
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (adjustHeight && adjustWidth) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableWidth > 0 && drawableHeight > 0) {
                    // The smaller scale makes the drawable fit inside both bounds. Example:
                    // 400x300 available and a 200x100 drawable give scales 2 and 3, so 2 is used
                    // and the result is 400x200 plus padding; adding 0.5 before the int cast
                    // rounds to the nearest pixel.
                    double scale = Math.min(Math.abs(proportionalWidth / drawableWidth), Math.abs(proportionalHeight
                            / drawableHeight));
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (drawableWidth * scale + 0.5) + horizontalPadding,
                                    MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                                    (int) (drawableHeight * scale + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double ratioWidth = drawable.getIntrinsicWidth();
                if (ratioWidth > 0) {
                    // The height is derived from the available width. Example: width 300 and a
                    // 600x400 drawable give 300*400/600 = 200, so the height is exactly 200 plus
                    // vertical padding while the width spec stays as given.
                    double relHeight = proportionalWidth * drawable.getIntrinsicHeight() / ratioWidth;
                    super
                            .onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                                    (int) (relHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double ratioHeight = drawable.getIntrinsicHeight();
                if (ratioHeight > 0) {
                    // This mirrors the height case. Example: height 200 and a 600x400 drawable
                    // give 200*600/400 = 300, so the width is exactly 300 plus horizontal padding
                    // and the height spec is unchanged.
                    double relWidth = proportionalHeight * drawable.getIntrinsicWidth() / ratioHeight;
                    super
                            .onMeasure(MeasureSpec
                                    .makeMeasureSpec((int) (relWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                                    heightMeasureSpec);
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
