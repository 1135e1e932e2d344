package net.mivorio.dev260045.app472735;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * The app's own name and accent colour, for share texts that have no track to name.
 */
public final class AppInfo
{
	private AppInfo()
	{
	}

	/** The accent colour of the context's theme. */
	public static int getAccentColor(Context context)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.colorAccent });
		int color = a.getColor(0, context.getResources().getColor(R.color.accent));
		a.recycle();
		return color;
	}

	/** The app's label, as the launcher shows it. */
	public static String getAppName(Context context, int accentColor)
	{
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
