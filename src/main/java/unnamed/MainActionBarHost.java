/*
 * Forwards a fragment's title, subtitle and menu to a Toolbar. The Toolbar is found anew on every
 * call, so a detached fragment, or an activity without a toolbar, makes each call do nothing. Menu
 * clicks come back through onMenuItemClick to the fragment. No state is kept beyond the fragment
 * and the header id.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import net.drarefen.common.ui.ActionBarHost;
import net.drarefen.common.ui.BaseActivity;
import net.drarefen.common.ui.Toolbar;

/**
 * Shows a main-pane fragment's title, subtitle and menu in the activity's toolbar; a menu click
 * goes to the fragment's onOptionsItemSelected.
 */
public class MainActionBarHost implements ActionBarHost, MenuItem.OnMenuItemClickListener {
    protected final Fragment fragment;
    private final int headerId;

    public MainActionBarHost(Fragment fragment) {
        this(fragment, 0);
    }

    /**
     * headerId: a pane's header in the activity's layout, used instead of the activity's toolbar
     * when it is a Toolbar (0 for none).
     */
    protected MainActionBarHost(Fragment fragment, int headerId) {
        this.fragment = fragment;
        this.headerId = headerId;
    }

    /**
     * The pane's header, else the activity's toolbar, or null while the fragment is not attached.
     */
    private Toolbar getToolbar() {
        Activity activity = fragment.getActivity();
        // The header is looked up on every call rather than cached, so it follows the fragment's
        // current activity. A missing view, or one that is not a Toolbar, falls through to the
        // activity's toolbar.
        View header = activity == null || headerId == 0 ? null : activity.findViewById(headerId);
        if (header instanceof Toolbar)
            return (Toolbar) header;
        // Activities other than BaseActivity have no toolbar here, and the call is dropped.
        return activity instanceof BaseActivity ? ((BaseActivity) activity).getToolbar() : null;
    }

    @Override
    public void setTitle(String title, int gravity) {
        Toolbar toolbar = getToolbar();
        if (toolbar != null)
            toolbar.setTitle(title, gravity);
    }

    @Override
    public void setSubtitle(String subtitle, int gravity) {
        Toolbar toolbar = getToolbar();
        if (toolbar != null)
            toolbar.setSubtitle(subtitle, gravity);
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        Toolbar toolbar = getToolbar();
        // This host becomes the click listener, which is how menu clicks reach the fragment. If
        // there is no toolbar, the menu is not shown.
        if (toolbar != null)
            toolbar.setMenu(menu, this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // A click after the fragment is detached is reported as unhandled instead of reaching the
        // fragment.
        return fragment.isAdded() && fragment.onOptionsItemSelected(item);
    }
}
