/*
 * Checks how AspectRatioImageView measures a 200x100 drawable with a height ratio of 0.5 and both
 * sides adjustable, under an exact width of 300 px and an at-most height of 1000 px. When the
 * ancestor named by ratioParent is found, the view ends at 200x100; when it is not, the view ends
 * at 300x150.
 */
package com.lorviDor;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view fitting a 200x100 drawable inside its bounds, capped at half its ancestor's height. */
    private AspectRatioImageView view(String ratioParent) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "height|width")
                .addAttribute(R.attr.heightRatio, "0.5")
                .addAttribute(R.attr.ratioParent, ratioParent)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(View view) {
        // The width is exact at 300, while the at-most 1000 height leaves the view free to follow
        // the drawable.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void fitsTheDrawableInsideTheBoundsCappedByTheAncestor() {
        FrameLayout ancestor = new FrameLayout(activity);
        // This is the id that ratioParent names; the view finds this frame two levels up.
        ancestor.setId(R.id.contentAdLayout);
        // A height of 200 at ratio 0.5 caps the view at 100 tall, and the 2:1 drawable then brings
        // the width down to 200.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 200));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        AspectRatioImageView capped = view("@id/contentAdLayout");
        parent.addView(capped);
        measure(capped);
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());
    }

    @Test
    public void withoutTheAncestorTheMeasuredSizesStand() {
        // No ancestor carries the recycler id here, so no cap applies: the width is the exact 300
        // and the 2:1 drawable gives a height of 150.
        AspectRatioImageView free = view("@id/recycler");
        activity.setContentView(free);
        measure(free);
        assertEquals(300, free.getMeasuredWidth());
        assertEquals(150, free.getMeasuredHeight());
    }
}
