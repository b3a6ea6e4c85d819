/*
 * Image view that sizes itself to keep its drawable's proportions. The constructor reads four
 * styled attributes into final fields: which dimensions to adjust, an ancestor view id and two
 * ratios. onMeasure first limits the available width and height by the ancestor's size times the
 * ratios. It then scales the drawable's intrinsic size into that space and hands exact specs to
 * ImageView's own measuring. Any case it cannot compute falls back to the incoming specs.
 */
package com.melretec.ligaindonesia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	/**
	 * These come from bit 1 and bit 2 of the first attribute: 1 adjusts only the width, 2 only the
	 * height, and 3 both.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Holds -1 when no ancestor id is given, which turns the size cap off.
	 */
	private final int referenceViewId;
	/**
	 * Both ratios default to 1.0, and the cap applies only if at least one of them differs from
	 * 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView (Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView (Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		TypedArray attributes = context.obtainStyledAttributes(attrs, ViewAttributes.Styleable.AspectRatioImageView, defStyle, 0);
		int adjustWhat = attributes.getInt (0, 0);
		adjustWidth = (adjustWhat & 1) == 1;
		adjustHeight = (adjustWhat & 2) == 2;
		referenceViewId = attributes.getResourceId (1, -1);
		widthRatio = attributes.getFloat (2, 1f);
		heightRatio = attributes.getFloat (3, 1f);
		// TypedArray instances are pooled, so the array is recycled once all values are read.
		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// When a referenced ancestor view is set and a ratio other than 1.0 is given, the ancestor's
		// layout_width or layout_height (or its measured size if that is not set) multiplied by the ratio
		// limits the size available to the image.

		int paddingHorizontal = getPaddingLeft() + getPaddingRight();
		int paddingVertical = getPaddingTop() + getPaddingBottom();

		// Available sizes are the spec sizes minus padding, held as doubles; if the padding
		// exceeds the spec size they go negative.
		double specWidth = (double) View.MeasureSpec.getSize(widthMeasureSpec) - (double) paddingHorizontal;
		double specHeight = (double) View.MeasureSpec.getSize(heightMeasureSpec) - (double) paddingVertical;

		if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			// Only ancestors are searched, never siblings; if no ancestor has the id the loop ends
			// at null (past the root view) and nothing is capped.
			View referencedView = getParent() instanceof View ? (View) getParent() : null;
			while (referencedView != null)
			{
				if (referencedView.getId() == referenceViewId)
				{
					break;
				}
				referencedView = referencedView.getParent() instanceof View ? (View) referencedView.getParent() : null;
			}

			double referenceWidth = 0.0d;
			double referenceHeight = 0.0d;

			if (referencedView != null)
			{
				ViewGroup.LayoutParams layoutParams = referencedView.getLayoutParams();

				if (layoutParams != null)
				{
					// Only a positive layout size is a fixed pixel value. MATCH_PARENT and
					// WRAP_CONTENT are negative, so the ancestor's last measured size is used
					// instead.
					if (layoutParams.width > 0)
					{
						// For example, layout_width 400 with widthRatio 0.5 and 20 px of
						// horizontal padding gives 180.
						referenceWidth = ((double) layoutParams.width) * widthRatio - paddingHorizontal;
					}
					else
					{
						referenceWidth = ((double) referencedView.getMeasuredWidth()) * widthRatio - paddingHorizontal;
					}

					if (layoutParams.height > 0)
					{
						referenceHeight = ((double) layoutParams.height) * heightRatio - paddingVertical;
					}
					else
					{
						referenceHeight = ((double) referencedView.getMeasuredHeight()) * heightRatio - paddingVertical;
					}

					// A cap applies only when it is positive and smaller than the spec. A measured
					// size of 0 gives a value at or below zero and leaves the spec as it is. With
					// the example above, a 500 px spec gives 480, which is cut to 180.
					specHeight = (referenceHeight > 0.0d && specHeight > referenceHeight) ? referenceHeight : specHeight;
					specWidth  = (referenceWidth  > 0.0d && specWidth  > referenceWidth)  ? referenceWidth  : specWidth;
				}
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null)
		{
			if (adjustWidth && adjustHeight)
			{
				// Drawables without an intrinsic size report -1, and the positive check sends them
				// to the plain measure.
				double calculatedWidth = drawable.getIntrinsicWidth();
				double calculatedHeight = drawable.getIntrinsicHeight();
				if (calculatedWidth > 0 && calculatedHeight > 0)
				{
					double widthScale = Math.abs(specWidth / calculatedWidth);
					double heightScale = Math.abs(specHeight / calculatedHeight);
					// Taking the smaller scale fits the whole image inside both limits. For
					// example, a 200x100 drawable in 180x300 gives scales 0.9 and 3.0, so the
					// ratio is 0.9 and the size is 180x90. Adding 0.5 before the int cast rounds
					// to the nearest pixel.
					double ratio = Math.min(widthScale, heightScale);
					int newWidth = (int) (calculatedWidth * ratio + 0.5);
					int newHeight = (int) (calculatedHeight * ratio + 0.5);
					// Padding is added back and both specs are EXACTLY, so ImageView takes these
					// sizes as given.
					super.onMeasure
							(
									View.MeasureSpec.makeMeasureSpec(newWidth + paddingHorizontal, View.MeasureSpec.EXACTLY),
									View.MeasureSpec.makeMeasureSpec(newHeight + paddingVertical, View.MeasureSpec.EXACTLY)
							);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustWidth)
			{
				double calculatedWidth = drawable.getIntrinsicWidth();
				double calculatedHeight = drawable.getIntrinsicHeight();
				if (calculatedWidth > 0)
				{
					// The width spec passes through unchanged and the height follows it at the
					// drawable's proportions: 180 wide at 200x100 gives 90.
					int newHeight = (int) (specWidth * calculatedHeight / calculatedWidth + 0.5);
					super.onMeasure
							(
									widthMeasureSpec,
									View.MeasureSpec.makeMeasureSpec(newHeight + paddingVertical, View.MeasureSpec.EXACTLY)
							);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustHeight)
			{
				double calculatedWidth = drawable.getIntrinsicWidth();
				double calculatedHeight = drawable.getIntrinsicHeight();
				if (calculatedHeight > 0)
				{
					// This mirrors the width case, with the width following the height: 300 high
					// at 200x100 gives 600.
					int newWidth = (int) (specHeight * calculatedWidth / calculatedHeight + 0.5);
					super.onMeasure
							(
									View.MeasureSpec.makeMeasureSpec(newWidth + paddingHorizontal, View.MeasureSpec.EXACTLY),
									heightMeasureSpec
							);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				// With no flag set, ImageView measures as usual.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
