/*
 * Measures an AspectRatioImageView that holds a 200 x 100 drawable under exact size specs, for
 * each fitDimension value. It then checks the cap the view takes from an ancestor named by
 * parentView, scaled by widthRatio and heightRatio. The view helper adds the ancestor and ratio
 * attributes only when a ratio is given, so the first test runs with no cap.
 */
package com.oblaro.inc.lagu.natal.popular;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView view(String fit, String widthRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitDimension, fit);
        // Both ratios get the same value, so the cap shrinks the ancestor's width and height by
        // the same factor.
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.parentView, "@id/contentAdLayout")
                    .addAttribute(R.attr.widthRatio, widthRatio)
                    .addAttribute(R.attr.heightRatio, widthRatio);
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        // The drawable's intrinsic 200 x 100 sets the 2:1 ratio that every expected size below
        // follows.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    @Test
    public void sizesToTheDrawableRatioAlongTheFittedAxes() {
        // Fitting width keeps the 300 offered and derives the height from the drawable: 300 * 100
        // / 200 = 150.
        AspectRatioImageView width = view("width", null);
        measure(width, 300, 300);
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150, width.getMeasuredHeight());

        // Fitting height keeps the 50 offered and derives the width: 50 * 200 / 100 = 100, even
        // though 300 was offered.
        AspectRatioImageView height = view("height", null);
        measure(height, 300, 50);
        assertEquals(100, height.getMeasuredWidth());
        assertEquals(50, height.getMeasuredHeight());

        // With both axes fitted in a square 300 x 300, the result matches width fitting, 300 x
        // 150.
        AspectRatioImageView both = view("width|height", null);
        measure(both, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void isCappedByTheNamedAncestorsSize() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.contentAdLayout);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(200, 400));
        // middle puts one level between the view and the named ancestor, so the lookup has to
        // climb past the view's direct parent.
        FrameLayout middle = new FrameLayout(activity);
        ancestor.addView(middle);
        AspectRatioImageView capped = view("width|height", "0.5");
        middle.addView(capped);

        measure(capped, 300, 300);
        // Half the ancestor's 200 x 400 gives at most 100 x 200; the 2:1 drawable fits as 100 x 50.
        assertEquals(100, capped.getMeasuredWidth());
        assertEquals(50, capped.getMeasuredHeight());

        // On a window with no such ancestor the walk ends at the root, and the size stays uncapped.
        AspectRatioImageView uncapped = view("width|height", "0.5");
        activity.setContentView(uncapped);
        measure(uncapped, 300, 300);
        assertEquals(300, uncapped.getMeasuredWidth());
        assertEquals(150, uncapped.getMeasuredHeight());
    }
}
