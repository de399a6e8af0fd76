/*
 * Static helpers that read the current theme through a Context: resolveAttr turns a theme
 * attribute into the resource it refers to, getThemedContext lays a style over a context, and both
 * colour getters go through getColor, which reads one attribute and falls back to a default.
 */
package com.mivorio.dev516441.app488490;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

// Reads colours and styles from the current theme (the screens read the toolbar_theme style).

public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/** The resource a theme attribute points at, or 0 when the theme does not set it. */
	public static int resolveAttr(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return (context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0);
	}

	/** The context with the style themeResId laid over its theme. */
	public static Context getThemedContext(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour. */
	public static int getTextColor(Context context)
	{
		return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
	}

	/** The theme's accent colour, or defaultColor when the theme sets none. */
	public static int getAccentColor(Context context, int defaultColor)
	{
		return getColor(context, R.attr.colorAccent, defaultColor);
	}

	private static int getColor(Context context, int attr, int defaultColor)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		// getColor returns defaultColor when the theme does not define the attribute, so
		// getTextColor falls back to black.
		int color = values.getColor(0, defaultColor);
		// The TypedArray must be recycled once read, and it is not touched after this.
		values.recycle();
		return color;
	}
}
