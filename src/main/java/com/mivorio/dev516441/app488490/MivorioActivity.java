/*
 * onCreate calls the subclass's setContentView, sets up the action bar from the abstract switches
 * and posts the delayed ad load. onPostCreate reads the theme's colorPrimary and passes it, with
 * the toolbar text colour, to onToolbarSwatchReady. onStart logs an "Open" event built from the
 * two analytics strings. onDestroy cancels the pending ad load. Up goes through isParentReachable
 * and getParentIntent, which resolves the first parent class name that the package manager knows
 * as an activity of this app.
 */
package com.mivorio.dev516441.app488490;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

// The class every station screen extends. It sets the screen's layout, shows its title in the
// theme's action bar, gives the controls the action bar's colours, offers Up to the parent the
// screen names (the home), and asks for the ad load a moment after the screen opens.

public abstract class MivorioActivity extends AppCompatActivity
{
	private static final long AD_LOAD_DELAY_MILLIS = 1000;

	/**
	 * Answers whether a screen's parent can be opened: one of the classes named by
	 * getParentClassNamesArray() is an activity of this app. Each screen keeps one checker for all
	 * its instances, and the checker keeps its answer under the key it is asked with.
	 */
	public static class ParentChecker
	{
		/**
		 * Answers are keyed only by the caller's key. The first call for a key does the
		 * package-manager lookup, and later calls return that stored answer even when a different
		 * activity is passed.
		 */
		private final Map<String, Boolean> answers = new HashMap<>();

		public boolean isReachable(MivorioActivity activity, String key)
		{
			Boolean reachable = answers.get(key);
			if (reachable == null)
			{
				reachable = activity.getParentIntent() != null;
				answers.put(key, reachable);
			}
			return reachable;
		}
	}

	/**
	 * Created without a Looper, so it posts to the thread that constructs the activity, which is
	 * the main thread.
	 */
	private final Handler handler = new Handler();
	private final Runnable delayedAdLoad = new Runnable()
	{
		@Override
		public void run()
		{
			onDelayedAdLoad();
		}
	};

	/** Sets the screen's layout; called once from onCreate. */
	protected abstract void setContentView();

	/** False hides the action bar. */
	protected abstract boolean isToolbarEnabled();

	/** True shows Up, which opens the parent. */
	protected abstract boolean isParentReachable();

	/** The class names of the screen's parent, the first one this app has is used. */
	public abstract String[] getParentClassNamesArray();

	/** Asked of every screen; all of them answer false, and the base does nothing with it. */
	protected abstract boolean isDetailActivity();

	/** Asked of every screen; all of them answer false, and the base does nothing with it. */
	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** Gets the action bar's background and text colours once the screen is built. */
	protected abstract void onToolbarSwatchReady(int color, int textColor);

	/** Runs a moment after onCreate, for the screen to load its ads. */
	public void onDelayedAdLoad()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView();

		// The layout is set first so the action bar is looked up afterwards. A theme with no
		// action bar gives null here, and the hide and Up settings are then skipped.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			if (!isToolbarEnabled())
				actionBar.hide();
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}

		// onDelayedAdLoad runs AD_LOAD_DELAY_MILLIS (one second) after onCreate, on the main
		// thread.
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		TypedArray colors = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
		// A theme without colorPrimary yields -1, which as an ARGB int is opaque white.
		int color = colors.getColor(0, -1);
		colors.recycle();

		onToolbarSwatchReady(color, getToolbarTextColor());
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		Analytics.trackEvent(getActivityTypeForAnalytics(), "Open", getActivityTitleForAnalytics());
	}

	@Override
	protected void onDestroy()
	{
		// The callback is removed before super.onDestroy, so a screen closed within the first
		// second never runs onDelayedAdLoad.
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			// The parent comes back with what it showed: the activities above it are closed.
			startActivity(getParentIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			// This screen finishes even when CLEAR_TOP found no running instance of the parent, in
			// which case a new parent is started.
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Ends a screen's onCreateOptionsMenu(Menu). With tintIcons the item icons take the action
	 * bar's text colour.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons)
	{
		if (tintIcons)
		{
			int textColor = getToolbarTextColor();

			for (int index = 0; index < menu.size(); index++)
			{
				Drawable icon = menu.getItem(index).getIcon();
				if (icon != null)
				{
					// mutate gives this icon its own drawable state, so the tint does not spread
					// to other users of the same resource. wrap makes the tint work through
					// DrawableCompat on every API level.
					icon = DrawableCompat.wrap(icon.mutate());
					DrawableCompat.setTint(icon, textColor);
					menu.getItem(index).setIcon(icon);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}

	private int getToolbarTextColor()
	{
		// The text colour is read from a context themed with the style that the toolbar_theme
		// attribute names, not from the activity's own theme.
		return ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, ThemeUtils.resolveAttr(this, R.attr.toolbar_theme)));
	}

	/** Opens the first parent class this app has as an activity; null when it has none. */
	private Intent getParentIntent()
	{
		// Names are tried in array order and the first known activity wins. An empty array, or one
		// with no known activity, gives null.
		for (String className : getParentClassNamesArray())
		{
			ComponentName component = new ComponentName(this, className);
			try
			{
				getPackageManager().getActivityInfo(component, 0);
				return new Intent().setComponent(component);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// Not an activity of this app: try the next name
			}
		}

		return null;
	}
}
