/*
 * Measures an image so that its box keeps the drawable's aspect ratio. The constructor reads fit
 * flags, an ancestor id and two ratios from styled attributes. onMeasure caps the content space by
 * the spec and optionally by a fraction of that ancestor, then scales the drawable to fit the
 * width, the height or both. With no drawable or no intrinsic size it uses the default measuring.
 */
package com.renmevia.almuslim;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean fitHeight;
	private final boolean fitWidth;
	/**
	 * Id of the ancestor whose size caps this view, or -1 to turn the cap off.
	 */
	private final int parentId;
	/**
	 * Fractions of that ancestor's size; both default to 1, and the cap is skipped when both are
	 * 1.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Index 0 holds the fit flags: bit 1 fits the width, bit 2 fits the height
		fitWidth = (values.getInt(0, 0) & 1) == 1;
		fitHeight = (values.getInt(0, 0) & 2) == 2;
		parentId = values.getResourceId(1, -1);
		widthRatio = values.getFloat(2, 1);
		heightRatio = values.getFloat(3, 1);
		values.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		int specWidth = MeasureSpec.getSize(widthMeasureSpec);
		int specHeight = MeasureSpec.getSize(heightMeasureSpec);

		final int hPadding = getPaddingLeft() + getPaddingRight();
		final int vPadding = getPaddingTop() + getPaddingBottom();
		// Content space left after padding, taken from the spec sizes whatever the spec mode is.
		double maxWidth = specWidth - hPadding;
		double maxHeight = specHeight - vPadding;

		// Limit the size to a fraction of the given ancestor's size
		if (parentId != -1 && (widthRatio != 1 || heightRatio != 1))
		{
			View view = (View) getParent();
			while (view != null)
			{
				if (view.getId() == parentId)
				{
					ViewGroup.LayoutParams lp = view.getLayoutParams();
					if (lp != null)
					{
						// A positive layout size is used directly; otherwise the ancestor's last
						// measured size is used. Example: measured width 400, widthRatio 0.5 and
						// hPadding 20 give w = 180.
						double w = lp.width > 0 ? lp.width * widthRatio - hPadding : view.getMeasuredWidth() * widthRatio - hPadding;
						double h = lp.height > 0 ? lp.height * heightRatio - vPadding : view.getMeasuredHeight() * heightRatio - vPadding;
						// The cap only shrinks: maxWidth 300 with w 180 becomes 180, and a w of
						// zero or below is ignored.
						maxWidth = (w > 0 && maxWidth > w) ? w : maxWidth;
						maxHeight = (h > 0 && maxHeight > h) ? h : maxHeight;
					}
					break;
				}
				view = (View) view.getParent();
			}
		}

		Drawable drawable = getDrawable();

		if (drawable == null)
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else
		{
			if (fitWidth && fitHeight)
			{
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableWidth <= 0 || drawableHeight <= 0)
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				else
				{
					// The smaller scale keeps both bounds. Example: a max of 200 by 300 and a 100
					// by 50 drawable give ratios 2 and 6, so 200 by 100 plus padding; the added
					// 0.5 rounds to nearest.
					double ratioWidth = Math.abs(maxWidth / drawableWidth);
					double ratioHeight = Math.abs(maxHeight / drawableHeight);
					double ratio = Math.min(ratioWidth, ratioHeight);
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (drawableWidth * ratio + 0.5) + hPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (drawableHeight * ratio + 0.5) + vPadding, MeasureSpec.EXACTLY));
				}
			}
			else if (fitWidth)
			{
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableWidth <= 0)
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				else
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (maxWidth * drawableHeight / drawableWidth + 0.5) + vPadding, MeasureSpec.EXACTLY));
			}
			else if (fitHeight)
			{
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight <= 0)
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				else
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (maxHeight * drawableWidth / drawableHeight + 0.5) + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
