package net.mivorio.dev260045.app472735;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's content through the setContentView()
 * hook and makes the layout's toolbar the action bar, with Up to the parent screen when one is
 * reachable. Once the screen's own onCreate has run, the toolbar colours are reported through
 * onToolbarSwatchReady; a moment later onDelayedAdLoad is called.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	private static final long AD_LOAD_DELAY_MS = 1500;

	private final Handler handler = new Handler();

	private final Runnable delayedAdLoad = new Runnable()
	{
		@Override
		public void run()
		{
			onDelayedAdLoad();
		}
	};

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	/** A detail screen goes back to the screen it came from on Up instead of its parent. */
	protected boolean isDetailActivity()
	{
		return false;
	}

	/** True when the screen colours the status bar itself. */
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/** Class names of the screens Up may lead to, the first one that exists is used. */
	public String[] getParentClassNamesArray()
	{
		return new String[0];
	}

	/** Whether Up is shown in the toolbar. */
	protected boolean isParentReachable()
	{
		return false;
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * The toolbar's background colour and its text colour, each -1 when unknown. Called after the
	 * screen's onCreate has run.
	 */
	protected void onToolbarSwatchReady(int color, int textColor)
	{
	}

	/** Called a moment after the screen has been created, for content that may load late. */
	public void onDelayedAdLoad()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled())
		{
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null)
			{
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null)
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		int color = -1;
		int textColor = -1;
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			Drawable background = toolbar.getBackground();
			if (background instanceof ColorDrawable)
				color = ((ColorDrawable) background).getColor();
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
				textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
		}
		if (color != -1 && !getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21)
		{
			// The status bar takes a darker shade of the toolbar.
			float[] hsv = new float[3];
			Color.colorToHSV(color, hsv);
			hsv[2] *= 0.8f;
			getWindow().setStatusBarColor(Color.HSVToColor(hsv));
		}
		onToolbarSwatchReady(color, textColor);
		handler.removeCallbacks(delayedAdLoad);
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
	}

	@Override
	protected void onDestroy()
	{
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	protected void setToolbarTitle(int titleResId)
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(titleResId);
		else
			setTitle(titleResId);
	}

	/**
	 * The screens inflate their menu and end with this; handled true means the screen's menu is
	 * complete. Returns true so the menu is shown.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled)
	{
		return handled || super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			navigateUp();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void navigateUp()
	{
		if (!isDetailActivity())
		{
			for (String className : getParentClassNamesArray())
			{
				if (ActivityHelper.isDeclared(this, className))
				{
					Intent intent = new Intent();
					intent.setClassName(this, className);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					break;
				}
			}
		}
		finish();
	}

	/**
	 * Answers whether a screen's parent can be reached: one of its parent class names is a screen
	 * of this app.
	 */
	public static class ActivityHelper
	{
		public ActivityHelper()
		{
		}

		/** style names the screens' look ("material", the toolbar with Up). */
		public boolean isReachable(Activity activity, String style)
		{
			if (!(activity instanceof MivorioActivity))
				return false;
			for (String className : ((MivorioActivity) activity).getParentClassNamesArray())
			{
				if (!className.equals(activity.getClass().getName()) && isDeclared(activity, className))
					return true;
			}
			return false;
		}

		static boolean isDeclared(Activity activity, String className)
		{
			try
			{
				activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
				return true;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				return false;
			}
		}
	}
}
