/*
 * Holds the drawer ListView given to attach and reaches the drawer through that list's adapter.
 * Until attach is called, or while the adapter is not a DrawerAdapter, updateStatus and refresh do
 * nothing. Subclasses supply only openAccounts.
 */
package unnamed;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Controller of the drawer's account block: the host opens the accounts list from it, and the
 * connection status and account shown in it are kept up to date through the attached drawer list.
 */
public abstract class MenuCallback {
    private ListView list;

    /** Opens the accounts list (the drawer's account header was tapped). */
    public abstract void openAccounts();

    /**
     * Only the list is kept; attaching again replaces it.
     */
    public void attach(Activity activity, ListView list) {
        this.list = list;
    }

    /** Shows the new connection status in the drawer's account header. */
    public void updateStatus(int status) {
        // The adapter is read at call time, so a list whose adapter is replaced later still gets
        // the update.
        ListAdapter adapter = list == null ? null : list.getAdapter();
        if (adapter instanceof DrawerAdapter)
            ((DrawerAdapter) adapter).setAccountMode(status);
    }

    /** Redraws the drawer, e.g. after the account changed. */
    public void refresh() {
        ListAdapter adapter = list == null ? null : list.getAdapter();
        if (adapter instanceof DrawerAdapter)
            ((DrawerAdapter) adapter).notifyDataSetChanged();
    }
}
