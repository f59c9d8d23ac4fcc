/*
 * Base class for the app's dialog fragments. They can be shown as real dialogs or as screens of
 * MainActivity whose toolbar is driven through an ActionBarHost. The title and subtitle are cached
 * so refreshToolbar can apply them again, and menu items reach the toolbar only through
 * host.inflateMenu. Most helpers do nothing or return null/false when the fragment is not attached
 * to an activity of the expected type.
 */
package net.drarefen.transaction.ui.common;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.PopupMenu;
import android.widget.Toast;

import net.drarefen.common.ui.ActionBarHost;
import net.drarefen.tools.PermissionHelper;
import net.drarefen.transaction.R;
import net.drarefen.transaction.tools.IconTinter;
import net.drarefen.transaction.ui.MainActivity;

/**
 * Base class for the application's dialog fragments: shown as dialogs on tablets and as screens
 * of MainActivity (with an action bar host) on phones.
 */
public abstract class BaseDialogFragment extends DialogFragment implements Parcelable
{
	/**
	 * Set from outside through setActionBarHost, or created in onCreate when the fragment is not
	 * shown as a dialog; null means toolbar calls are skipped.
	 */
	private ActionBarHost host;
	private int actionBarBackground = R.drawable.actionbar_background;
	private int navBarColor = R.color.nav_bar_background;
	private String title;
	private String subtitle;
	/**
	 * Created on the first loadDrawable call with the activity of that moment, then reused.
	 */
	private IconTinter drawableLoader = null;

	/**
	 * Name of the screen, used for logging and as the fragment tag.
	 */
	public abstract String getScreenName();

	public String getFragmentTag()
	{
		// Defaults to the screen name, so two instances of one screen share a tag unless
		// overridden.
		return getScreenName();
	}

	public int getActionBarBackground()
	{
		return actionBarBackground;
	}

	public int getNavBarColor()
	{
		return navBarColor;
	}

	public final void setActionBarHost(ActionBarHost host)
	{
		this.host = host;
	}

	protected MainActivity getMainActivity()
	{
		Activity activity = getActivity();
		if (activity instanceof MainActivity) {
			return (MainActivity)activity;
		}
		return null;
	}

	protected MetaTraderBaseActivity getMetaTraderActivity()
	{
		Activity activity = getActivity();
		if (activity instanceof MetaTraderBaseActivity) {
			return (MetaTraderBaseActivity)activity;
		}
		return null;
	}

	protected void setTitle(int res)
	{
		setTitle(getString(res));
	}

	protected void setTitle(String title)
	{
		if (host != null) {
			host.setTitle(title, 17);
		}
		// Stored even without a host, so refreshToolbar can apply it later.
		this.title = title;
	}

	protected void setSubtitle(int res)
	{
		setSubtitle(getString(res));
	}

	protected void setSubtitle(String subtitle)
	{
		if (host != null) {
			host.setSubtitle(subtitle, 13);
		}
		this.subtitle = subtitle;
	}

	/**
	 * Sets the title of the hosting activity's window (not the action bar title).
	 */
	protected void setActivityTitle(int res)
	{
		Activity activity = getActivity();
		if (activity != null) {
			activity.setTitle(res);
		}
	}

	/**
	 * Stores the action bar background and navigation bar colour of this screen and applies them.
	 */
	protected void setBackground(int background, int navBarColor)
	{
		this.actionBarBackground = background;
		this.navBarColor = navBarColor;
		MainActivity activity = getMainActivity();
		if (activity != null) {
			// The new values take effect through MainActivity.showFragment; on any other activity
			// they are only stored.
			activity.showFragment(this);
		}
	}

	/**
	 * Re-applies this screen's style, title, subtitle and menu to the activity's action bar.
	 */
	protected void refreshToolbar()
	{
		MainActivity activity = getMainActivity();
		if (activity != null) {
			activity.showFragment(this);
		}
		if (host != null) {
			host.setTitle(title, 17);
			host.setSubtitle(subtitle, 13);
		}
		// Rebuilding the menu here lets host.inflateMenu put the screen's items back.
		refreshOptionsMenu();
	}

	protected void showBackButton(boolean show)
	{
		MainActivity activity = getMainActivity();
		if (activity != null && activity.getToolbar() != null) {
			activity.getToolbar().showBackButton(show);
		}
	}

	/**
	 * Re-runs onCreateOptionsMenu on a throwaway PopupMenu menu so the host inflates fresh items.
	 */
	protected boolean refreshOptionsMenu()
	{
		Activity activity = getActivity();
		if ((activity != null) && isAdded()) {
			// A PopupMenu supplies a scratch Menu for onCreateOptionsMenu, which clears it again.
			final PopupMenu popup = new PopupMenu(activity, null);
			onCreateOptionsMenu(popup.getMenu(), activity.getMenuInflater());
		}
		// Returns true whenever there is an activity, even when the fragment wasn't added and the
		// menu wasn't rebuilt.
		return (activity != null);
	}

	protected Drawable loadDrawable(int res)
	{
		if (drawableLoader == null) {
			drawableLoader = new IconTinter(getActivity());
		}
		return drawableLoader.tintActionIcon(res);
	}

	protected void openUrl(String url)
	{
		// Same as openUrlWithUtm with the opt-out flag false.
		openUrlWithUtm(url, false);
	}

	protected void openUrlWithUtm(String url, boolean utmOptOut)
	{
		final MetaTraderBaseActivity activity = getMetaTraderActivity();
		if (activity != null) {
			activity.openUrlWithUtm(url, utmOptOut);
		}
	}

	protected boolean hasPermission(String permission)
	{
		Activity activity = getActivity();
		// False when detached.
		return activity != null && PermissionHelper.hasPermission(activity, permission);
	}

	/**
	 * Returns true when the permission is already granted; otherwise asks for it with the given
	 * request id and returns false.
	 */
	protected boolean requestPermission(String permission, int requestId)
	{
		Activity activity = getActivity();
		// Also false when detached, and no request is made then.
		return activity != null && PermissionHelper.checkOrRequest(activity, new String[] { permission }, requestId);
	}

	protected void onPermissionDenied()
	{
		Activity activity = getActivity();
		if (activity != null) {
			Toast.makeText(activity, R.string.permission_denied, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Closes this screen: a dialog is dismissed, a screen of MainActivity is popped from the
	 * navigation.
	 */
	protected void navigateBack()
	{
		// A non-null dialog means the fragment is shown as a dialog, so it is dismissed rather
		// than popped from MainActivity.
		if (getDialog() != null) {
			dismiss();
			return;
		}
		MainActivity activity = getMainActivity();
		if (activity != null) {
			activity.consumeBackPress(this);
		}
	}

	/**
	 * Called when the dialog is cancelled (back key or touch outside).
	 */
	protected void closeDialog() { }

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		// Runs after the framework's own cancel handling.
		closeDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate so the fragment takes part in options-menu creation from the
		// start.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		// Pushed as a screen (not through MainScreen), it takes the main action bar.
		if (host == null && !getShowsDialog())
			host = new unnamed.MainActionBarHost(this);
	}

	/**
	 * Items reach the screen only through host.inflateMenu; the passed menu always ends up empty.
	 */
	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Cleared first so items left by an earlier pass aren't inflated twice. Without a host,
		// the subclass's items are discarded.
		menu.clear();
		onCreateMenu(menu, inflater);
		if (host != null) {
			host.inflateMenu(menu, inflater);
		}
		menu.clear();
	}

	/**
	 * Add menu items to appbar menu.
	 */
	public void onCreateMenu(Menu menu, MenuInflater inflater) { }

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{

	}
}
