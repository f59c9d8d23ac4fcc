/*
 * Keeps the screen's title, subtitle, their gravities and a snapshot of menu items in fields, and
 * rebuilds the child views from them in refresh whenever any of them changes. An attached
 * ToolbarActionMode overrides the shown title, subtitle, items and click listener during refresh
 * without touching the stored screen values, so clearing the mode restores them. Every child is
 * looked up by id and skipped when absent, which lets the same class serve layouts that lack some
 * children.
 */
package net.drarefen.common.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.drarefen.transaction.R;

/**
 * The app's action bar, declared in layouts with its children: the back area actionbar_back
 * (actionbar_back_icon, actionbar_app_icon), the title views actionbar_title and
 * actionbar_subtitle, and the menu strip actionbar_menu. A side-pane header may be a Toolbar with
 * only the title views and the menu strip. While an action mode runs, its title and menu are shown
 * in place of the screen's, which come back when the mode ends.
 */
public class Toolbar extends LinearLayout implements View.OnClickListener {
	private View.OnClickListener backListener;
	private CharSequence title;
	/**
	 * Kept for refresh; the action mode's title and subtitle are laid out with these same
	 * gravities.
	 */
	private int titleGravity = Gravity.CENTER_VERTICAL;
	private CharSequence subtitle;
	private int subtitleGravity = Gravity.CENTER_VERTICAL;
	/**
	 * A copy of the items rather than the Menu, so the caller may clear its Menu after setMenu;
	 * the MenuItem objects themselves are still shared.
	 */
	private final List<MenuItem> menuItems = new ArrayList<>();
	private MenuItem.OnMenuItemClickListener menuListener;
	private ToolbarActionMode actionMode;

	public Toolbar(Context context) {
		super(context);
	}

	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The listener is attached only when children are inflated; a Toolbar built in code
		// without inflation gets no back handling.
		View back = findViewById(R.id.actionbar_back);
		if (back != null)
			back.setOnClickListener(this);
	}

	/**
	 * The back area ends a running action mode; otherwise the click, with the back view, goes to
	 * the listener.
	 */
	@Override
	public void onClick(View view) {
		if (actionMode != null)
			actionMode.finish();
		else if (backListener != null)
			backListener.onClick(view);
	}

	/**
	 * The back icon is shown only while a listener is set, so it never shows where a click does
	 * nothing.
	 */
	public void setOnBackListener(View.OnClickListener listener) {
		backListener = listener;
		// The icon is looked up on every call, so this and showBackButton work in any order and do
		// nothing on layouts without it.
		View icon = findViewById(R.id.actionbar_back_icon);
		if (icon != null)
			icon.setVisibility(listener != null ? View.VISIBLE : View.GONE);
	}

	/**
	 * true: the back area opens the drawer (root screens) and shows the drawer icon; false: it
	 * goes back and shows the arrow.
	 */
	public void showBackButton(boolean drawer) {
		View icon = findViewById(R.id.actionbar_back_icon);
		if (icon instanceof ImageView)
			((ImageView) icon).setImageResource(drawer ? R.drawable.ic_drawer : R.drawable.ic_arrow_left);
	}

	/**
	 * Shows or hides the part above the tablet's left menu panel.
	 */
	public void setLeftPartVisible(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.GONE;
		View view = findViewById(R.id.left_header);
		if (view != null)
			view.setVisibility(visibility);
		view = findViewById(R.id.actionbar_divider);
		if (view != null)
			view.setVisibility(visibility);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void setTitle(CharSequence title, int gravity) {
		this.title = title;
		titleGravity = gravity;
		refresh();
	}

	public void setSubtitle(CharSequence subtitle, int gravity) {
		this.subtitle = subtitle;
		subtitleGravity = gravity;
		refresh();
	}

	/**
	 * Keeps the items the menu holds now (the menu itself may be cleared afterwards); a click on
	 * one goes to the listener.
	 */
	public void setMenu(Menu menu, MenuItem.OnMenuItemClickListener listener) {
		// Clearing first makes repeated calls replace the items rather than append; items added to
		// the menu later are not shown until setMenu runs again.
		menuItems.clear();
		for (int index = 0; index < menu.size(); ++index)
			menuItems.add(menu.getItem(index));
		menuListener = listener;
		refresh();
	}

	/**
	 * Shows the mode's title and menu in place of the screen's; null shows the screen's again.
	 */
	void setActionMode(ToolbarActionMode mode) {
		actionMode = mode;
		refresh();
	}

	/**
	 * Package-private so ToolbarActionMode can redraw after changing its title or menu; everything
	 * is recomputed from fields, so an extra call has no cumulative effect.
	 */
	void refresh() {
		List<MenuItem> items = menuItems;
		MenuItem.OnMenuItemClickListener listener = menuListener;
		CharSequence shownTitle = title;
		CharSequence shownSubtitle = subtitle;
		if (actionMode != null) {
			shownTitle = actionMode.getTitle();
			shownSubtitle = actionMode.getSubtitle();
			// The mode's menu is read afresh on every refresh, so items its callback adds during
			// invalidate appear without another setMenu.
			items = new ArrayList<>();
			Menu menu = actionMode.getMenu();
			for (int index = 0; index < menu.size(); ++index)
				items.add(menu.getItem(index));
			// Clicks on the mode's items go to the mode, which passes them to its callback.
			listener = actionMode;
		}
		TextView titleView = (TextView) findViewById(R.id.actionbar_title);
		if (titleView != null) {
			titleView.setText(shownTitle);
			titleView.setGravity(titleGravity);
		}
		TextView subtitleView = (TextView) findViewById(R.id.actionbar_subtitle);
		if (subtitleView != null) {
			subtitleView.setText(shownSubtitle);
			subtitleView.setGravity(subtitleGravity);
			// A null or empty subtitle hides the view instead of leaving an empty line.
			subtitleView.setVisibility(TextUtils.isEmpty(shownSubtitle) ? View.GONE : View.VISIBLE);
		}
		ViewGroup menuView = (ViewGroup) findViewById(R.id.actionbar_menu);
		if (menuView == null)
			return;
		// All item views are rebuilt on every refresh, so a title or subtitle change also rebuilds
		// the menu strip.
		menuView.removeAllViews();
		for (MenuItem item : items) {
			// Hidden items get no view at all; a change to an item's visibility shows only after
			// the next refresh.
			if (item.isVisible())
				menuView.addView(createItemView(item, listener), new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * An item shows its action view if it has one, else its icon, else its title.
	 */
	private View createItemView(final MenuItem item, final MenuItem.OnMenuItemClickListener listener) {
		View view = item.getActionView();
		if (view != null) {
			// A view can have only one parent and addView throws otherwise, so an action view
			// still attached elsewhere is detached first; such a view gets none of the padding, id
			// or click handling below.
			if (view.getParent() instanceof ViewGroup)
				((ViewGroup) view.getParent()).removeView(view);
			return view;
		}
		if (item.getIcon() != null) {
			ImageView image = new ImageView(getContext());
			image.setImageDrawable(item.getIcon());
			image.setContentDescription(item.getTitle());
			view = image;
		} else {
			TextView text = new TextView(getContext());
			text.setText(item.getTitle());
			text.setGravity(Gravity.CENTER);
			view = text;
		}
		// 12 dp of horizontal padding: density 2.0 gives 24 pixels each side, and the cast
		// truncates, so 1.75 gives 21.
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		view.setPadding(padding, 0, padding, 0);
		// The item id becomes the view id, so a strip child can be found with findViewById by its
		// menu item id.
		view.setId(item.getItemId());
		view.setEnabled(item.isEnabled());
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener captured here is the one chosen at refresh time; setMenu and
				// setActionMode both refresh, so the views always carry the current one.
				if (listener != null)
					listener.onMenuItemClick(item);
			}
		});
		return view;
	}
}
