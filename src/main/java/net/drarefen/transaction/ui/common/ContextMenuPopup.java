/*
 * Holds only MenuItemListener, an ActionDialog.Callback under a context-menu name, so a listener
 * can be passed straight to ActionDialog.setCallback.
 */
package net.drarefen.transaction.ui.common;

import android.view.MenuItem;

/**
 * Context menus shown as an ActionDialog popup instead of the platform's context menu.
 */
public final class ContextMenuPopup
{
	/**
	 * Receives the item picked in the popup.
	 */
	public interface MenuItemListener extends ActionDialog.Callback
	{
		@Override
		boolean onItemSelected(MenuItem item);
	}
}
