package com.melretec.ligaindonesia;

/**
 * The attribute sets of the app's own views.
 */
public final class ViewAttributes
{
	private ViewAttributes()
	{
	}

	/**
	 * Named like R.styleable, so the array is reached as
	 * ViewAttributes.Styleable.AspectRatioImageView.
	 */
	public static final class Styleable
	{
		private Styleable()
		{
		}

		/**
		 * AspectRatioImageView's attributes, in the order it reads them: what to adjust, the
		 * reference view id, the width ratio, the height ratio.
		 */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
