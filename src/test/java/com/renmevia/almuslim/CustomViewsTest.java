/*
 * Checks two custom views under Robolectric, each built on a plain Activity that every test
 * instance creates for itself. AspectRatioImageView is made by image() from a fitFlags string, an
 * optional ancestor ratio and a ShapeDrawable of fixed intrinsic size. measure() then measures it
 * with exact specs and reports the result as "WxH". MaxTextureSizeLinearLayout is drawn twice with
 * canvases that claim hardware acceleration, and the test reads what TextureLimits keeps in its
 * static fields.
 */
package com.renmevia.almuslim;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh activity and no
     * views are shared between tests.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Each fit flag sizes the view to its drawable's aspect ratio, as the worked examples say.
     */
    @Test
    public void aspectRatioImageViewFitsItsDrawable() {
        // Width fit, with the width fixed at 300 and a 2:1 drawable: 300 × 50 / 100 = 150, so the
        // height becomes 150 although its spec was 0.
        assertEquals("300x150", measure(image("width", null, 100, 50), 300, 0));
        // Height fit, with the height fixed at 150: 150 × 100 / 50 = 300 for the width, although
        // the width spec was 0.
        assertEquals("300x150", measure(image("height", null, 100, 50), 0, 150));
        // With both flags, a square drawable in a 300x200 box comes out 200x200, so the smaller
        // side decides.
        assertEquals("200x200", measure(image("width|height", null, 100, 100), 300, 200));
    }

    /**
     * Half of a 400 px ancestor, less 20 px padding, caps the drawable at 180 px.
     */
    @Test
    public void aspectRatioImageViewIsCappedByItsAncestor() {
        FrameLayout ancestor = new FrameLayout(activity);
        // The id matches the "@id/recycler" parentView value that image() adds with a ratio, so
        // the view finds this frame two levels up, through the middle frame.
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new LayoutParams(400, 400));
        AspectRatioImageView view = image("width|height", "0.5", 100, 100);
        // The 10 px left and right padding takes 20 px from the width the drawable may use.
        view.setPadding(10, 0, 10, 0);
        FrameLayout middle = new FrameLayout(activity);
        middle.addView(view);
        ancestor.addView(middle);

        // 400 × 0.5 = 200 for the view's width, and 200 − 20 padding = 180 for the square
        // drawable, so the height follows at 180 despite the 1000 px specs.
        assertEquals("200x180", measure(view, 1000, 1000));
    }

    /**
     * The first hardware draw records the canvas limits; the layout draws itself no more after it.
     */
    @Test
    public void maxTextureSizeLayoutRecordsOnlyItsFirstDraw() {
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(new MaxTextureSizeLinearLayout(activity, null), 50, 50);
        // The layout is measured and laid out to 50x50, so it has a size when it is drawn.
        parent.measure(MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
        parent.layout(0, 0, 50, 50);

        parent.draw(hardwareCanvas(4096));
        // The second draw reports 2048, but both fields still hold 4096, so only the first draw
        // was recorded.
        parent.draw(hardwareCanvas(2048));

        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(4096, TextureLimits.maxHeight);
    }

    private AspectRatioImageView image(String fit, String widthRatio, int width, int height) {
        // fitFlags takes the flag names as text, joined with "|", just as a layout file would give
        // them.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fitFlags, fit);
        if (widthRatio != null) {
            // parentView and widthRatio are set together and only when a ratio is given, so a null
            // ratio leaves the view with no ancestor cap.
            attrs.addAttribute(R.attr.parentView, "@id/recycler").addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        view.setImageDrawable(drawable);
        return view;
    }

    private static String measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static Canvas hardwareCanvas(int max) {
        // A 50x50 bitmap-backed canvas with its hardware flag and bitmap limits overridden; both
        // limits return the same max.
        return new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)) {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return max;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return max;
            }
        };
    }
}
