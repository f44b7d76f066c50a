/*
 * Gives a RelativeLayout a top-to-bottom gradient between two fixed colours, set as its background
 * in the constructor.
 */
package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout on a plain two-colour vertical gradient.
 */
public class GradientRelativeLayout extends RelativeLayout
{
	public GradientRelativeLayout(Context context)
	{
		super(context);
		setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.rgb(0x1B, 0x4F, 0x9C), Color.rgb(0x0A, 0x1E, 0x40) }));
	}
}
