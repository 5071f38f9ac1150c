/*
 * Checks how AspectRatioImageView measures itself from its adjust flags, the 2:1 shape of the
 * drawable it holds and an optional ancestor's ratios. Each test builds its view through view(),
 * which makes the attributes in code rather than from a layout. It then calls measure with an
 * exact size on one or both sides and reads the measured width and height back.
 */
package com.garrotro.bonjovi;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The sizing rules of AspectRatioImageView, with a 100x50 drawable. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * setup() takes the activity through create, start and resume, and it serves as the Context
     * for every view the tests build; JUnit makes a fresh test instance, and so a fresh activity,
     * for each test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * A null adjust leaves the attribute unset; ancestorRatios, when given, must hold exactly a
     * width ratio then a height ratio, and fewer than two throws on the second index.
     */
    private AspectRatioImageView view(String adjust, boolean withDrawable, String... ancestorRatios) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (adjust != null)
            attrs.addAttribute(R.attr.adjust, adjust);
        if (ancestorRatios.length > 0) {
            // Only the FrameLayout in ancestorCapsTheSpace carries this id, so in the other tests
            // no ancestor by that id is present.
            attrs.addAttribute(R.attr.ancestor, "@id/home_root");
            attrs.addAttribute(R.attr.widthRatio, ancestorRatios[0]);
            attrs.addAttribute(R.attr.heightRatio, ancestorRatios[1]);
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        if (withDrawable) {
            ShapeDrawable drawable = new ShapeDrawable();
            // 100 wide by 50 high gives the 2:1 ratio behind every expected number below.
            drawable.setIntrinsicWidth(100);
            drawable.setIntrinsicHeight(50);
            view.setImageDrawable(drawable);
        }
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    /**
     * UNSPECIFIED with size 0 leaves that side for the view to derive from the other side and the
     * ratio.
     */
    private static final int ANY = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

    @Test
    public void widthDrivesHeight() {
        AspectRatioImageView view = view("width", true);
        // Width 200 is fixed, so height is 200 * 50 / 100 = 100.
        view.measure(exactly(200), ANY);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void heightDrivesWidth() {
        AspectRatioImageView view = view("height", true);
        // Height 150 is fixed, so width is 150 * 100 / 50 = 300.
        view.measure(ANY, exactly(150));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void bothFlagsFitTheDrawableInTheBox() {
        AspectRatioImageView view = view("width|height", true);
        // In a 300x200 box, keeping width 300 gives height 150, which fits; keeping height 200
        // would need width 400, which does not, so the result is 300x150.
        view.measure(exactly(300), exactly(200));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void ancestorCapsTheSpace() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.home_root);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        // The ancestor's layout params are 400 wide, and a width ratio of 0.5 of 400 gives the 200
        // that the comment below names.
        AspectRatioImageView view = view("width", true, "0.5", "1.0");
        ancestor.addView(view);
        view.measure(exactly(300), ANY);
        // Height follows the capped width of 200, not the 300 offered.
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void noDrawableKeepsTheSpecs() {
        AspectRatioImageView view = view("width|height", false);
        // With no drawable there is no ratio to follow, so both exact sizes are kept as offered.
        view.measure(exactly(120), exactly(80));
        assertEquals(120, view.getMeasuredWidth());
        assertEquals(80, view.getMeasuredHeight());
    }
}
