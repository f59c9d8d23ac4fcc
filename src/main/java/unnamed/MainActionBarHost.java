package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import net.drarefen.common.ui.ActionBarHost;
import net.drarefen.common.ui.BaseActivity;
import net.drarefen.common.ui.Toolbar;

/**
 * Shows a main-pane fragment's title, subtitle and menu in the activity's toolbar; a menu click
 * goes to the fragment's onOptionsItemSelected.
 */
public class MainActionBarHost implements ActionBarHost, MenuItem.OnMenuItemClickListener {
    protected final Fragment fragment;

    public MainActionBarHost(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The activity's toolbar, or null while the fragment is not attached.
     */
    protected Toolbar getToolbar() {
        Activity activity = fragment.getActivity();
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
        if (toolbar != null)
            toolbar.setMenu(menu, this);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return fragment.isAdded() && fragment.onOptionsItemSelected(item);
    }
}
