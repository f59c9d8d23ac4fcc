/*
 * Builds a bottom action sheet inside a PopupWindow. The sheet is a ScrollView holding a vertical
 * LinearLayout whose first child is the header, if any. setItems and setMenu rebuild the rows
 * while keeping the header, and a row click closes the sheet before it notifies the listener or
 * callback. show routes through a BaseActivity when it can; otherwise attachTo shows the sheet at
 * the bottom of the window.
 */
package net.drarefen.transaction.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import net.drarefen.common.ui.BaseActivity;

import unnamed.DeviceUtils;

/**
 * Action sheet shown at the bottom of the activity: an optional header followed by one row per
 * action, taken either from a menu or from a list of titles.
 */
public class ActionDialog extends PopupWindow
{
	/**
	 * Receives the menu item picked from a menu set with setMenu.
	 */
	public interface Callback
	{
		boolean onItemSelected(MenuItem item);
	}

	private final Context context;
	private final LinearLayout content;
	private View header = null;
	private Callback callback = null;

	public ActionDialog(Context context)
	{
		super(context);
		this.context = context;
		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(context);
		scroll.addView(content);
		setContentView(scroll);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable plus outside-touchable lets the back key and a touch outside the sheet dismiss
		// it.
		setFocusable(true);
		setOutsideTouchable(true);
	}

	public void setCallback(Callback callback)
	{
		this.callback = callback;
	}

	public void setTitle(CharSequence title)
	{
		TextView view = new TextView(context);
		// Replaces any earlier header with a new TextView that has half the usual padding at the
		// bottom.
		int padding = (int) DeviceUtils.dpToPx(16);
		view.setPadding(padding, padding, padding, padding / 2);
		view.setTextSize(14);
		view.setText(title);
		setHeader(view);
	}

	/**
	 * One row per title; a click passes the row index to the listener and closes the dialog.
	 */
	public void setItems(CharSequence[] items, final DialogInterface.OnClickListener listener)
	{
		clearRows();
		for (int index = 0; index < items.length; index++) {
			final int which = index;
			addRow(items[index], true, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismiss();
					if (listener != null)
						listener.onClick(null, which);
				}
			});
		}
	}

	/**
	 * One row per visible item of the menu, taken now: the menu may be cleared afterwards. A
	 * context menu's header title or view becomes the dialog's header.
	 */
	public void setMenu(Menu menu)
	{
		clearRows();
		if (menu instanceof ContextMenuWrapper) {
			ContextMenuWrapper wrapper = (ContextMenuWrapper) menu;
			// A header view takes priority over a header title.
			if (wrapper.getHeaderView() != null) {
				View view = wrapper.getHeaderView();
				if (view.getParent() instanceof ViewGroup)
					((ViewGroup) view.getParent()).removeView(view);
				setHeader(view);
			} else if (wrapper.getHeaderTitle() != null) {
				setTitle(wrapper.getHeaderTitle());
			} else {
				// With neither header view nor title, any earlier header is removed.
				setHeader(null);
			}
		}
		for (int index = 0; index < menu.size(); index++) {
			final MenuItem item = menu.getItem(index);
			if (!item.isVisible())
				continue;
			addRow(item.getTitle(), item.isEnabled(), new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismiss();
					// The callback is read at click time, so setCallback also works if called
					// after setMenu.
					if (callback != null)
						callback.onItemSelected(item);
				}
			});
		}
	}

	/**
	 * Shows the dialog at the bottom of the activity's window; an already shown dialog just keeps
	 * its new content.
	 */
	public void attachTo(Activity activity)
	{
		if (isShowing())
			return;
		// The sheet is anchored to the decor view at the bottom with no offset.
		showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}

	/**
	 * A BaseActivity tracks the dialog as its current popup.
	 */
	public void show(Activity activity)
	{
		if (activity instanceof BaseActivity)
			((BaseActivity) activity).showPopupWindow(this);
		else
			attachTo(activity);
	}

	private void setHeader(View view)
	{
		if (header != null)
			content.removeView(header);
		header = view;
		if (view != null)
			content.addView(view, 0);
	}

	private void clearRows()
	{
		content.removeAllViews();
		// The header is added back after removeAllViews so the rows can be rebuilt below it.
		if (header != null)
			content.addView(header);
	}

	private void addRow(CharSequence title, boolean enabled, View.OnClickListener listener)
	{
		TextView row = new TextView(context);
		int padding = (int) DeviceUtils.dpToPx(16);
		row.setPadding(padding, padding, padding, padding);
		row.setTextSize(16);
		row.setText(title);
		row.setEnabled(enabled);
		// Disabled rows are shown at 40% opacity and get no click listener, so tapping them does
		// nothing.
		row.setAlpha(enabled ? 1f : 0.4f);
		if (enabled)
			row.setOnClickListener(listener);
		content.addView(row);
	}
}
