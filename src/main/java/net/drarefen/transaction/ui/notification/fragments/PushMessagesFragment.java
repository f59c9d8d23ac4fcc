/*
 * Shows the push messages of one category in a selectable list, backed by the NotificationsBase
 * singleton, with search, copy-ID, select-all and delete actions. The category number comes from
 * the "MESSAGES_CATEGORY" argument; onStart turns it into currentCategory, sets the notification
 * filter, marks the category read and subscribes to publisher event 1008. onStop undoes the filter
 * and the subscription. The adapter never caches messages: it recomputes its count on every
 * notifyDataSetChanged and fetches each row from the store by position, so every change path ends
 * in a notifyDataSetChanged call.
 */
package net.drarefen.transaction.ui.notification.fragments;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashSet;

import net.drarefen.mql5.NotificationsBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.notification.NotificationHelper;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.types.PushMessage;
import net.drarefen.transaction.ui.chat.ChatItemsAdapter;
import net.drarefen.transaction.ui.chat.ChatSearchFragment;
import net.drarefen.transaction.ui.chat.controls.ChatMessagesList;
import net.drarefen.transaction.ui.common.BaseListFragment;
import net.drarefen.transaction.ui.common.MetaTraderBaseActivity;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

import unnamed.CategoryItem;
import unnamed.DeviceUtils;

public class PushMessagesFragment extends BaseListFragment {
    /**
     * Refreshes the list when a new push message is published.
     */
    private final
    MessageHandler messageListener = new MessageHandler() {
        @Override
        public void onMessage(int messageId, int activeSubId, Object data) {
            // Events can arrive after the fragment is detached, and the menu and empty-view
            // refreshes below need an activity.
            if (getActivity() == null) return;
            if (adapter != null) {
                // The count is read before notifyDataSetChanged recomputes it, so growth can be
                // detected. For example, 3 rows before and 4 after means a new message arrived.
                final int count = adapter.getCount();
                adapter.notifyDataSetChanged();

                // List index 0 maps to the highest store position, so scrolling to 0 brings the
                // newly added row into view.
                if (count < adapter.getCount() && messagesList != null) {
                    //скроллируем в начало списка, если появилось новое уведомление
                    messagesList.scrollToPosition(0);
                }
            }
            refreshOptionsMenu();
            updateEmptyView(false);
        }
    };
    private ChatItemsAdapter adapter;
    private CategoryItem currentCategory;
    private ChatMessagesList messagesList;

    @Override
    protected void onSelectAll() {
        // Works on a local copy of the field so the null check and the loop see the same adapter.
        final ChatItemsAdapter adapter = this.adapter;

        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        // --- all items selected
        if (areAllSelected()) {
            selectedIds.clear();
        } else {
            for (int i = 0; i < adapter.getCount(); i++) {
                selectedIds.add(adapter.getItemId(i));
            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    protected boolean setSelectionMode(final boolean value) {
        // Continues only when the base class accepts the mode change; each accepted change starts
        // from an empty selection.
        if (!super.setSelectionMode(value)) return false;

        selectedIds.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        return true;
    }

    protected BaseAdapter createAdapter() {
        // Returns the existing adapter so repeated view creation keeps the same instance and the
        // shared selectedIds set.
        if (adapter != null) {
            return adapter;
        }

        adapter = new PushMessagesAdapter(selectedIds);

        // --- retrieving category for which this fragment is created
        int category = -1;

        final Bundle args = getArguments();
        if (args != null) {
            category = args.getInt("MESSAGES_CATEGORY", -1);
        }
        // --- if a category is given
        if (category >= 0) {
            final NotificationsBase base = NotificationsBase.getInstance();
            // The value returned by unread() is used directly as a store position, and the message
            // found there becomes the highlighted row.
            final int position = base.unread(category);
            // --- retrieving first unread message in the list
            final PushMessage message = base.getByPosition(category, position);
            if (message != null) {
                adapter.setSelectedId(message.id);
            }
        }

        adapter.notifyDataSetChanged();

        return adapter;
    }

    @Override
    public void addMenuItems(final Menu menu, final MenuInflater inflater) {
        // The total counts messages in all categories, not just the shown one.
        final int messagesCount = NotificationsBase.getInstance().total();

        if (!DeviceUtils.isTablet()) {
            final MenuItem copyItem = menu.add(0, R.id.menu_copy, 1, R.string.copy_mqid);
            copyItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            copyItem.setIcon(loadIconDrawable(R.drawable.ic_mqid));
        }

        // With no messages at all, only the copy item (phones only) is added, and the base class
        // items are skipped too.
        if (messagesCount <= 0) {
            return;
        }
        final MenuItem searchItem = menu.add(0, R.id.menu_message_search, 1, null);
        searchItem.setIcon(loadIconDrawable(R.drawable.ic_search));
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.addMenuItems(menu, inflater);
    }

    @Override
    public void onNewIntent(final Intent intent) {
        // A search is handled only once onStart has resolved a category. A null query is passed on
        // unchanged, and any other query is trimmed first.
        if (Intent.ACTION_SEARCH.equals(intent.getAction()) && currentCategory != null) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            if (query != null) {
                query = query.trim();
            }
            ChatSearchFragment.openSearch((MetaTraderBaseActivity) getActivity(), query);
            adapter.notifyDataSetInvalidated();
        }
    }

    /**
     * Adapter of the push messages list of the current category.
     */
    private class PushMessagesAdapter extends ChatItemsAdapter {
        /**
         * Snapshot of currentCategory taken by updateCount. getItemAt reads this snapshot, so rows
         * stay consistent with count until the next refresh.
         */
        private CategoryItem category;
        private int count = 0;

        public PushMessagesAdapter(final HashSet<Long> selectedIds) {
            super(null, selectedIds, getActivity());
        }

        /**
         * A null category yields zero rows, so getItemAt is never reached while category is null.
         */
        private void updateCount() {
            category = currentCategory;
            if (category != null) {
                count = NotificationsBase.getInstance().totalCategory(category.id);
            } else {
                count = 0;
            }
        }

        @Override
        protected Object getItemAt(final int index, final boolean positionToId) {
            final NotificationsBase base = NotificationsBase.getInstance();
            // Reverses the order: with count 5, index 0 reads position 4 and index 4 reads
            // position 0.
            return base.getByPosition(category.id, getCount() - index - 1);
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        protected boolean isSelectionMode() {
            return PushMessagesFragment.this.isSelectionMode();
        }

        @Override
        public void notifyDataSetChanged() {
            // Recomputes count before the base notifies observers, so the list never asks for rows
            // against a stale count.
            updateCount();
            super.notifyDataSetChanged();
        }
    }

    /**
     *  Sets or resets visibility of the list and the "empty view" (list display)
     */
    public void updateEmptyView(boolean showEmptyForFilter) {
        // -- if root view is not created, then interface is not created for the given fragment
        final View root = getView();
        // Called from publisher events and onStart, possibly before the view exists or after it is
        // gone.
        if (root == null) return;

        final View list = root.findViewById(R.id.content_list);
        try {
            final View emptyCont = root.findViewById(R.id.empty_list_container);
            final TextView emptyText = (TextView) root.findViewById(R.id.empty_list_message);
            if (list == null || emptyCont == null || emptyText == null) {
                return;
            }

            // showEmptyForFilter only chooses which message is shown; visibility depends solely on
            // the row count.
            if (adapter.getCount() == 0) {
                emptyText.setText(showEmptyForFilter
                        ? R.string.empty_messages_filter
                        : R.string.empty_messages_list);

                list.setVisibility(View.GONE);
                emptyCont.setVisibility(View.VISIBLE);
            } else {
                emptyCont.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
            }
        } catch (ClassCastException e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pushmessage_list, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Activity activity = getActivity();

        if (activity == null) {
            return super.onOptionsItemSelected(item);
        }

        switch (item.getItemId()) {
            case R.id.menu_copy:
                PushCategoriesFragment.showPushIdDialog(getActivity());
                return true;
            case R.id.menu_message_search:
                activity.startSearch(null, false, null, false);
                return true;
            default:
                final boolean result = super.onOptionsItemSelected(item);
                // Base menu actions may change the selection, so the rows are redrawn to show it.
                adapter.notifyDataSetChanged();
                return result;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        final Bundle args = getArguments();
        // currentCategory is recomputed on every start, and a missing or negative argument means
        // no category.
        final int category = args != null ? args.getInt("MESSAGES_CATEGORY", -1) : -1;

        // adapter.updateCount reads this field, so it must be set before the notifyDataSetChanged
        // at the end of this method.
        currentCategory = category < 0 ? null : CategoryItem.create(category);
        disableDrawer();
        if (currentCategory != null) {
            setTitleRes(currentCategory.titleRes);
        } else {
            setTitleRes(R.string.push_notifications);
        }
        // --- filter messages by category
        if (currentCategory != null) {
            NotificationHelper.setCategoryFilter(currentCategory.id);
        }
        // Runs for every start, with or without a category.
        NotificationHelper.resetMessageCount();

        Publisher.subscribe((short) 1008, messageListener);

        if (currentCategory != null) {
            NotificationsBase.getInstance().markReadCategory(currentCategory.id);

            final String tag = NotificationHelper.getCategoryTag(currentCategory.id);
            // The system notification for this category is cancelled by its tag with id 0, once
            // the category has been marked read.
            final NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

            if (manager != null && tag != null) {
                manager.cancel(tag, 0);
            }
        }

        // onViewCreated runs before onStart, so this refresh is the first one that sees
        // currentCategory and loads the real count.
        adapter.notifyDataSetChanged();
        updateEmptyView(false);
        refreshOptionsMenu();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Mirrors onStart, so the filter and the listener live only while the fragment is started.
        NotificationHelper.clearFilter();

        Publisher.unsubscribe((short) 1008, messageListener);

        if (currentCategory != null) {
            // Marking read again covers messages that arrived while the screen was visible.
            NotificationsBase.getInstance().markReadCategory(currentCategory.id);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        createAdapter();
        // The content_list view must be a ChatMessagesList; onMessage scrolls it through this
        // field.
        messagesList = (ChatMessagesList) view.findViewById(R.id.content_list);
        messagesList.setAdapter(adapter);
    }

    @Override
    protected void onDeleteSelected() {
        final Terminal terminal = Terminal.current();
        final ChatItemsAdapter adapter = this.adapter;

        if (adapter == null) {
            return;
        }
        // Deletion needs an adapter, a current terminal and a resolved category; without any one
        // of them nothing is removed.
        if (terminal == null) {
            return;
        }
        if (currentCategory == null) {
            return;
        }

        // When the selection covers every row, the whole category is removed with a single
        // deleteAll instead of deleting id by id.
        if (adapter.getCount() == selectedIds.size()) {
            NotificationsBase.getInstance().deleteAll(currentCategory.id);
        } else {
            for (final long id : selectedIds) {
                NotificationsBase.getInstance().delete(id);
            }
        }

        selectedIds.clear();
        adapter.notifyDataSetChanged();

        // Leaves the screen once the category is emptied.
        if (adapter.getCount() == 0) {
            handleBack();
        }
    }

    @Override
    protected boolean areAllSelected() {
        // With no rows and no selection this is true; onSelectAll returns early in that case.
        return adapter.getCount() == selectedIds.size();
    }

    public boolean supportsSelection() {
        return true;
    }

    @Override
    public String getScreenTitle() {
        return "push";
    }
}
