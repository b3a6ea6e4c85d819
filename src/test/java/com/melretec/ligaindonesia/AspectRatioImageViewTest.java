package com.melretec.ligaindonesia;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	/**
	 * setup() gives a themed activity with a window, which the reference test needs for
	 * setContentView.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void sizesItselfByItsDrawable()
	{
		// width: the given width stays, the height follows the drawable (padding 10 on each side).
		AspectRatioImageView view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width"));
		view.setPadding(10, 10, 10, 10);
		// The 320 width leaves 300 for content after padding. Half of 300 for the 2:1 drawable is
		// 150, plus 20 padding gives 170.
		assertSize(view, at(320, View.MeasureSpec.EXACTLY), at(1000, View.MeasureSpec.AT_MOST), 320, 170);
		// height: the given height stays, the width follows the drawable.
		view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "height"));
		// An exact height of 100 with the 2:1 ratio gives a width of 200, well inside the 1000
		// limit.
		assertSize(view, at(1000, View.MeasureSpec.AT_MOST), at(100, View.MeasureSpec.EXACTLY), 200, 100);
		// both: the largest size with the drawable's ratio that fits the space.
		view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "both"));
		// The 100 height limits here: 100 high means 200 wide, less than the 400 allowed.
		assertSize(view, at(400, View.MeasureSpec.AT_MOST), at(100, View.MeasureSpec.AT_MOST), 200, 100);
		// No adjust: an ImageView's own measuring.
		view = view(Robolectric.buildAttributeSet());
		// This is the drawable's own 100 x 50, because the AT_MOST space is larger.
		assertSize(view, at(400, View.MeasureSpec.AT_MOST), at(400, View.MeasureSpec.AT_MOST), 100, 50);
	}

	@Test
	public void referenceAncestorCapsTheSpace()
	{
		AspectRatioImageView view = view(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "both")
				.addAttribute(R.attr.referenceView, "@id/toolbar")
				.addAttribute(R.attr.widthRatio, "0.5"));
		FrameLayout reference = new FrameLayout(activity);
		reference.setId(R.id.toolbar);
		reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		LinearLayout parent = new LinearLayout(activity);
		reference.addView(parent);
		// The view sits two levels below the reference, so the search has to walk up through the
		// LinearLayout.
		parent.addView(view);
		// Half the reference's width (200) caps the space of 1000 x 1000.
		assertSize(view, at(1000, View.MeasureSpec.AT_MOST), at(1000, View.MeasureSpec.AT_MOST), 200, 100);
		// In a window without the reference the search ends at the root and nothing is capped.
		reference.removeView(parent);
		// Under the content root no ancestor has R.id.toolbar, so the 1000 x 1000 space stays and
		// the 2:1 ratio gives 1000 x 500.
		activity.setContentView(parent);
		assertSize(view, at(1000, View.MeasureSpec.AT_MOST), at(1000, View.MeasureSpec.AT_MOST), 1000, 500);
	}

	/** A view with a 100 x 50 drawable. */
	private AspectRatioImageView view(AttributeSetBuilder attributes)
	{
		AspectRatioImageView view = new AspectRatioImageView(activity, attributes.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);
		return view;
	}

	private static int at(int size, int mode)
	{
		return View.MeasureSpec.makeMeasureSpec(size, mode);
	}

	private static void assertSize(View view, int widthSpec, int heightSpec, int width, int height)
	{
		view.measure(widthSpec, heightSpec);
		assertEquals(width, view.getMeasuredWidth());
		assertEquals(height, view.getMeasuredHeight());
	}
}
