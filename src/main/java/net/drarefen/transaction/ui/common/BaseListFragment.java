/*
 * Adds a multi-select mode to list screens: the delete button in the app bar does not delete, it
 * starts an ActionMode in which rows are toggled by id into selectedIds. The mode's select-all and
 * delete actions call back into subclass hooks (onSelectAll, areAllSelected, onDeleteSelected),
 * and the mode title shows the selection count. setSelectionMode is the single switch between the
 * two modes; it is reached from the menu, from the action mode's own destruction and from onStop,
 * and it is written so these paths do not loop.
 */
package net.drarefen.transaction.ui.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.HashSet;

import net.drarefen.transaction.R;

/**
 * A master class for list fragments.
 */
public abstract class BaseListFragment extends BaseFragment
{
    private ActionMode actionMode;
    /**
     * Public and volatile; read by isSelectionMode and flipped only by setSelectionMode and
     * onViewCreated.
     */
    public volatile boolean inSelectionMode;
    /**
     * Holds row ids toggled by subclasses; leaving selection mode keeps the ids, and only
     * onViewCreated clears them.
     */
    protected final HashSet<Long> selectedIds = new HashSet<>();
    public BaseListFragment()
    {
        super();
        inSelectionMode = false;
    }

    public BaseListFragment(int orientation)
    {
        super(orientation);
        inSelectionMode = false;
    }

    protected abstract boolean areAllSelected();
    protected void onSelectAll() { }
    /**
     * Each call flips membership, so calling it twice with the same id returns the set to its
     * previous state.
     */
    protected void toggleSelection(long id)
    {
        if (this.selectedIds.contains(id)) {
            this.selectedIds.remove(id);
        } else {
            this.selectedIds.add(id);
        }
        updateSelectionTitle();
        if (this.actionMode != null)
        {
            // Invalidating makes the framework call onPrepareActionMode, which re-picks the
            // select-all icon for the new selection.
            this.actionMode.invalidate();
        }
    }

    protected boolean setSelectionMode(boolean enter)
    {
        View view = getView();
        if (view == null)
        {
            return false;
        }
        // Returns false for a missing view or an unchanged mode, which also stops re-entry from
        // onDestroyActionMode once the flag is already false.
        if (this.inSelectionMode == enter)
        {
            return false;
        }
        this.inSelectionMode = enter;
        if (this.inSelectionMode)
        {
            Activity activity = getActivity();
            if (activity != null)
            {
                actionMode = activity.startActionMode(actionModeCallback);
            }
        }
        else
        {
            if (this.actionMode != null)
            {
                // The field is cleared before finish() so that the onDestroyActionMode callback,
                // which calls setSelectionMode(false), finds the flag already false and does
                // nothing.
                ActionMode mode = this.actionMode;
                this.actionMode = null;
                mode.finish();
            }
        }
        // Rebuilds the app bar menu so the delete item's enabled state follows the new mode.
        refreshOptionsMenu();
        return true;
    }

    protected void updateSelectionTitle()
    {
        final View fragmentView = getView();
        if (fragmentView == null)
        {
            return;
        }
        if (actionMode != null)
        {
            if (selectedIds.size() > 0)
            {
                // Shows the count as the title, for example "3" for three ids; an empty selection
                // clears the title.
                actionMode.setTitle(Integer.toString(selectedIds.size()));
            }
            else
            {
                actionMode.setTitle(null);
            }
        }
    }

    protected abstract void onDeleteSelected();

    @Override
    public void addMenuItems(final Menu rootMenu, MenuInflater inflater)
    {
        final MenuItem selectMenu = rootMenu.add(Menu.NONE, R.id.menu_action_delete,
                1,
                getString(R.string.delete));
        selectMenu.setIcon(loadIconDrawable(R.drawable.ic_menu_delete));
        selectMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        // Enabled only outside selection mode, because choosing this item enters that mode rather
        // than deleting.
        selectMenu.setEnabled(!isSelectionMode());
    }

    public boolean isSelectionMode()
    {
        return this.inSelectionMode;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item == null)
        {
            return false;
        }
        if (item.getItemId() == R.id.menu_action_delete)
        {
            setSelectionMode(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Leaves selection mode and ends any open ActionMode when the fragment stops.
        setSelectionMode(false);
    }

    protected void exitSelectionMode()
    {
        this.setSelectionMode(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        if (view == null)
        {
            return;
        }
        // A new view starts with no selection; this is the only place selectedIds is emptied.
        selectedIds.clear();
        inSelectionMode = false;
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback()
    {
        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item)
        {
            if (item == null || actionMode == null)
            {
                return false;
            }

            switch (item.getItemId())
            {
                // After the subclass changes the selection, the count title and icon are
                // refreshed.
                case R.id.action_mode_select_all:
                    onSelectAll();
                    updateSelectionTitle();
                    actionMode.invalidate();
                    return true;
                case R.id.action_mode_close:
                    // The subclass deletes first; finishing the mode then leads through
                    // onDestroyActionMode to setSelectionMode(false).
                    onDeleteSelected();
                    actionMode.finish();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu)
        {
            final MenuItem selectAll = menu.add(Menu.NONE, R.id.action_mode_select_all, Menu.NONE,
                    R.string.select_all);
            selectAll.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // The icon reflects areAllSelected at creation and is updated again in
            // onPrepareActionMode.
            selectAll.setIcon(loadDrawable(areAllSelected() ? R.drawable.ic_select_all : R.drawable.ic_select_none));
            final MenuItem delete = menu.add(Menu.NONE, R.id.action_mode_close, Menu.NONE,
                    R.string.delete);
            delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            delete.setIcon(loadDrawable(R.drawable.ic_delete));
            updateSelectionTitle();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Covers the mode being closed by the framework as well as by the code, so the flag
            // and menu stay consistent.
            setSelectionMode(false);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu)
        {
            final MenuItem selectAll = menu.findItem(R.id.action_mode_select_all);
            if (selectAll != null)
            {
                selectAll.setIcon(loadDrawable(areAllSelected() ? R.drawable.ic_select_all : R.drawable.ic_select_none));
            }
            return false;
        }
    };
}
