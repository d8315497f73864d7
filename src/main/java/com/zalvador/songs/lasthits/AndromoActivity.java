package com.zalvador.songs.lasthits;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view, shows the title and the up button in the
 * framework action bar, and gives the screen its hooks for colours, analytics and ads.
 */
public abstract class AndromoActivity extends Activity {

	/**
	 * Tells whether a screen has a parent screen to go up to.
	 */
	public static class ParentChecker {

		/**
		 * @param activity the screen.
		 * @param style the UI style of the app.
		 * @return true when the manifest names a parent for the screen.
		 */
		public boolean check(Activity activity, String style) {
			return activity.getParentActivityIntent() != null;
		}
	}

	protected abstract boolean isParentReachable();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract void setContentView();

	/**
	 * Called once the toolbar colours are known; -1, -1 means they come from the theme.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view is set before the action bar is looked up and before the swatch hook,
		// so subclasses can reach their views in that hook.
		setContentView();

		ActionBar actionBar = getActionBar();
		// getActionBar is null under a theme without an action bar. The up button is set only when
		// the bar exists and the toolbar is enabled.
		if (actionBar != null && isToolbarEnabled()) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
		// -1, -1 tells subclasses to keep the theme's toolbar colours.
		onToolbarSwatchReady(-1, -1);
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * Called when ads may be loaded after the content.
	 */
	public void onDelayedAdLoad() {
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Final, so subclasses keep state through onRetainCustomNonConfigurationInstance, which every
	 * framework call goes through.
	 */
	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}
}
