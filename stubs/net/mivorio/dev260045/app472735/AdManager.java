package net.mivorio.dev260045.app472735;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens call: there is no ad SDK here, so it shows no ad.
 * The ad container is hidden so the screen does not keep an empty strip for it.
 */
public final class AdManager
{
	private AdManager()
	{
	}

	/** Would load a banner into container; shows none and hides the container. */
	public static void loadBanner(Activity activity, LinearLayout container)
	{
		if (container != null)
			container.setVisibility(View.GONE);
	}

	/** Would refresh the ad after the screen restarts; there is none. */
	public static void refresh()
	{
	}
}
