/*
 * Implements ActionMode on top of Toolbar. The constructor runs the callback's create and prepare
 * steps against a Menu taken from a PopupMenu, then attaches itself to the toolbar, which reads
 * the title, subtitle and menu back through the getters on every refresh. The finished flag gates
 * every later callback, so clicks, invalidate and finish do nothing once the mode has ended or was
 * refused. A null toolbar is accepted, and the mode then runs without showing anything.
 */
package net.drarefen.common.ui;

import android.app.Activity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * Action mode shown in the app's own toolbar: its title and menu replace the screen's until
 * finish(). It starts at once; when the callback refuses to create it, it stays finished.
 */
public class ToolbarActionMode extends ActionMode implements MenuItem.OnMenuItemClickListener {
	private final Activity activity;
	private final Toolbar toolbar;
	private final ActionMode.Callback callback;
	private final Menu menu;
	private CharSequence title;
	private CharSequence subtitle;
	private View customView;
	private boolean finished;

	public ToolbarActionMode(Activity activity, Toolbar toolbar, ActionMode.Callback callback) {
		this.activity = activity;
		this.toolbar = toolbar;
		this.callback = callback;
		// The anchorless PopupMenu serves only as a source of an empty Menu the callback can fill.
		menu = new PopupMenu(activity, null).getMenu();
		// When creation is refused, prepare and destroy are never called and the toolbar is not
		// touched.
		if (!callback.onCreateActionMode(this, menu)) {
			finished = true;
			return;
		}
		callback.onPrepareActionMode(this, menu);
		if (toolbar != null)
			toolbar.setActionMode(this);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Once finished, clicks on leftover item views are swallowed and reported as not handled.
		return !finished && callback.onActionItemClicked(this, item);
	}

	@Override
	public void setTitle(CharSequence title) {
		this.title = title;
		refresh();
	}

	@Override
	public void setTitle(int resId) {
		setTitle(activity.getString(resId));
	}

	@Override
	public void setSubtitle(CharSequence subtitle) {
		this.subtitle = subtitle;
		refresh();
	}

	@Override
	public void setSubtitle(int resId) {
		setSubtitle(activity.getString(resId));
	}

	@Override
	public void setCustomView(View view) {
		customView = view;
	}

	@Override
	public void invalidate() {
		if (finished)
			return;
		callback.onPrepareActionMode(this, menu);
		refresh();
	}

	@Override
	public void finish() {
		if (finished)
			return;
		// The flag is set before the callback runs, so a finish call made from onDestroyActionMode
		// returns at once instead of running twice.
		finished = true;
		callback.onDestroyActionMode(this);
		// Detaching makes the toolbar show the screen's own title and menu again.
		if (toolbar != null)
			toolbar.setActionMode(null);
	}

	@Override
	public Menu getMenu() {
		return menu;
	}

	@Override
	public CharSequence getTitle() {
		return title;
	}

	@Override
	public CharSequence getSubtitle() {
		return subtitle;
	}

	@Override
	public View getCustomView() {
		return customView;
	}

	@Override
	public MenuInflater getMenuInflater() {
		return activity.getMenuInflater();
	}

	private void refresh() {
		// Calls from the callback during the constructor also reach toolbar.refresh, which still
		// shows the screen's values until setActionMode attaches this mode.
		if (!finished && toolbar != null)
			toolbar.refresh();
	}
}
