/*
 * Measures an AspectRatioImageView holding a 200 by 100 drawable and checks the size it derives
 * from the drawable's 2:1 ratio for each adjust setting, and the cap a reference view with a width
 * ratio puts on it. Each case builds a fresh view through measure, which places it inside a 400 by
 * 400 frame carrying the id the referenceView attribute names before measuring it once with the
 * given specs.
 */
package com.galnevex.btsfakelovemv;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view showing a 200x100 drawable, measured with the given specs. */
    private AspectRatioImageView measure(String adjust, String widthRatio, int widthSpec, int heightSpec) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null) {
            // The reference view attribute is only added together with a ratio, so cases passing
            // null are sized by the drawable alone.
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.referenceView, "@id/about_root");
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        FrameLayout reference = new FrameLayout(activity);
        // The frame takes the id named by the referenceView attribute and becomes the view's
        // parent, giving a 400-wide reference during measuring.
        reference.setId(R.id.about_root);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        reference.addView(view);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    private static int spec(int size, int mode) {
        return MeasureSpec.makeMeasureSpec(size, mode);
    }

    @Test
    public void eachAdjustFlagDerivesTheOtherSideFromTheDrawable() {
        AspectRatioImageView width = measure("width", null, spec(300, MeasureSpec.EXACTLY), spec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, width.getMeasuredWidth());
        // An exact width of 300 with the 200 by 100 drawable gives a height of 300 * 100 / 200 =
        // 150.
        assertEquals(150, width.getMeasuredHeight());

        AspectRatioImageView height = measure("height", null, spec(0, MeasureSpec.UNSPECIFIED), spec(150, MeasureSpec.EXACTLY));
        // An exact height of 150 gives a width of 150 * 200 / 100 = 300.
        assertEquals(300, height.getMeasuredWidth());
        assertEquals(150, height.getMeasuredHeight());

        AspectRatioImageView both = measure("width|height", null, spec(300, MeasureSpec.AT_MOST), spec(300, MeasureSpec.AT_MOST));
        // With both sides at most 300, the width fills the bound and the height follows at half of
        // it.
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void referenceViewCapsTheSizeByItsRatio() {
        // reference 400 wide, ratio 0.5: the 300 offered shrinks to 200
        AspectRatioImageView view = measure("width|height", "0.5", spec(300, MeasureSpec.AT_MOST), spec(300, MeasureSpec.AT_MOST));
        // The capped width of 200 keeps the 2:1 ratio, so the height becomes 200 / 2 = 100.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
