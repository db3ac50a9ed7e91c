/*
 * Checks how AspectRatioImageView sizes itself from its image's ratio, from its aspectMatch
 * attribute and from a capping ancestor. Every test gives it the same 200x100 bitmap, a 2:1 ratio
 * from which every expected size is derived. Attributes are built in code with Robolectric, and
 * the view is measured directly, without a layout pass.
 */
package com.meldetec.acc;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A view showing a 200x100 image, with the given attributes. */
    private AspectRatioImageView view(AttributeSet attrs) {
        // The view is created with the built attributes, so aspectMatch and the cap are read from
        // them.
        AspectRatioImageView view = new AspectRatioImageView(app, attrs);
        view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int widthMode, int height, int heightMode) {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
    }

    @Test
    public void matchWidthTakesTheHeightFromTheImage() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, "width").build());
        // The width is exact at 400 and the height unspecified, so the height is 400 / 2 = 200.
        measure(view, 400, MeasureSpec.EXACTLY, 0, MeasureSpec.UNSPECIFIED);
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void matchHeightTakesTheWidthFromTheImage() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, "height").build());
        // The height is exact at 150, so the width is 150 × 2 = 300.
        measure(view, 0, MeasureSpec.UNSPECIFIED, 150, MeasureSpec.EXACTLY);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void matchingBothFitsTheImageInsideTheBox() {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, "width|height").build());
        view.setPadding(10, 10, 10, 10);
        // With 10 px padding on each side, the 320 px width leaves 300 for the image, which gives
        // an image height of 150; adding 20 px of padding gives 170, which fits within 320.
        measure(view, 320, MeasureSpec.AT_MOST, 320, MeasureSpec.AT_MOST);
        assertEquals(320, view.getMeasuredWidth());
        assertEquals(170, view.getMeasuredHeight());
    }

    @Test
    public void theTargetAncestorCapsTheSpace() {
        assertEquals("250x125", cappedSize("width|height"));
        // Matching one side: the capped width is the one measured, so the image keeps its ratio.
        assertEquals("250x125", cappedSize("width"));
    }

    /** The view's size under an ancestor that gives it half of its 500 px width. */
    private String cappedSize(String aspectMatch) {
        // The ratio 0.5 of the content ancestor's 500 px gives a 250 px cap, so an exact 400 is
        // cut to 250 and the height becomes 125.
        AspectRatioImageView view = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, aspectMatch)
                .addAttribute(R.attr.targetViewId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        FrameLayout ancestor = new FrameLayout(app);
        ancestor.setId(android.R.id.content);
        // The ancestor is never measured, so its 500 px width is set only through these layout
        // params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(500, 800));
        FrameLayout parent = new FrameLayout(app);
        parent.addView(view);
        ancestor.addView(parent);
        measure(view, 400, MeasureSpec.EXACTLY, 400, MeasureSpec.AT_MOST);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }
}
