package net.mivorio.dev260045.app472735;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Colours from theme overlays such as the one the toolbar_theme attribute names.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/** The resource id the context's theme gives the attribute, 0 if the theme does not set it. */
	public static int getThemeResId(Context context, int attrResId)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attrResId });
		int resId = a.getResourceId(0, 0);
		a.recycle();
		return resId;
	}

	/** The context's theme with the theme (overlay) style applied on top. */
	public static Resources.Theme obtainTheme(Context context, int themeResId)
	{
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(themeResId, true);
		return theme;
	}

	/** The theme's primary text colour. */
	public static int getTextColor(Resources.Theme theme)
	{
		return getColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
	}

	/** The theme's colour for controls (icons), or fallbackColor if the theme has none. */
	public static int getTintColor(Resources.Theme theme, int fallbackColor)
	{
		return getColor(theme, R.attr.colorControlNormal, fallbackColor);
	}

	private static int getColor(Resources.Theme theme, int attrResId, int fallbackColor)
	{
		TypedArray a = theme.obtainStyledAttributes(new int[] { attrResId });
		int color = a.getColor(0, fallbackColor);
		a.recycle();
		return color;
	}
}
