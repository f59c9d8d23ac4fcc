/*
 * Lets a fragment hand its title and subtitle, each with a gravity, and its menu to whichever
 * header hosts it, without knowing which view that header is.
 */
package net.drarefen.common.ui;

import android.view.Menu;
import android.view.MenuInflater;

/**
 * The place where a fragment's title, subtitle and menu are shown: the activity's toolbar for the
 * main pane, or the header of a side pane on tablets.
 */
public interface ActionBarHost {
	void setTitle(String title, int gravity);

	void setSubtitle(String subtitle, int gravity);

	/**
	 * Shows the items the menu holds now; the caller may clear the menu afterwards.
	 */
	void inflateMenu(Menu menu, MenuInflater inflater);
}
