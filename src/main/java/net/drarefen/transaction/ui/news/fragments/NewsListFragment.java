/*
 * Shows the current terminal's news messages in a list, switches between the list and an empty
 * banner, and lets the user open one message or select several for deletion. The inner adapter
 * holds no messages: it asks Terminal.current() for each row by position, and each
 * notifyDataSetChanged rebuilds the terminal's news, caches the count and updates the empty state
 * before the ListView redraws. onAttach creates the adapter before onCreateView binds it to the
 * list. onStart subscribes two publisher handlers that trigger those reloads, and onStop removes
 * them. The base class's selectedIds set is shared by the row checkboxes, select-all and delete.
 */
package net.drarefen.transaction.ui.news.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalNews;
import net.drarefen.transaction.tools.AnalyticsEvents;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.types.NewsMessage;
import net.drarefen.transaction.ui.common.BaseListFragment;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

import unnamed.DeviceUtils;

public class NewsListFragment extends BaseListFragment
        implements AdapterView.OnItemClickListener {

    /**
     * Created once in onAttach and kept when the view is recreated; until then it is null, which
     * is why the handlers and menu code check it.
     */
    private NewsListAdapter mAdapter = null;
    private ListView mListView = null;
    /**
     * Bound to the thread that constructs the fragment; used only for the delayed second refresh
     * in openItem.
     */
    private Handler mHandler = new Handler();

    // news list handler
    private final MessageHandler mNewsListener = new MessageHandler() {
        @Override
        public void onMessage(int event, int message, final Object data) {
            // The work is posted to the UI thread because adapter reloads and view changes must
            // run there; when the fragment has no activity the event is dropped.
            final Activity activity = getActivity();

            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                            // The menu is rebuilt only when rows exist, because addMenuItems adds
                            // the base-class items only for a non-empty list.
                            if (mAdapter.getCount() > 0)
                                refreshOptionsMenu();
                        }
                        updateEmptyState();
                    }
                });
            }
        }
    };

    private final MessageHandler mRefreshListener = new MessageHandler() {
        @Override
        public void onMessage(int event, int message, Object data) {
            // Unlike the news handler, this reload runs on the thread that delivers the event and
            // does not touch the menu.
            if (mAdapter != null)
                mAdapter.notifyDataSetChanged();
        }
    };

    // constructor
    public NewsListFragment() {
        super(2);
    }

    /**
     * The adapter reload also rebuilds the terminal's news and the empty state; the menu rebuild
     * then matches the category and selection items to the new count.
     */
    private void refreshAdapter() {
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
        refreshOptionsMenu();
    }

    /**
     * Marks the message at the given row as read and opens the message screen with that row index
     * as NewsPosition. Returns early when no terminal is current, when the row has no message, or
     * when the message is already the selected one, so tapping the shown message again does
     * nothing.
     */
    private void openItem(int index) {
        TerminalNews terminal = Terminal.current();
        if (terminal == null)
            return;

        NewsMessage newsMessage = (NewsMessage) mAdapter.getItem(index);
        if (newsMessage == null)
            return;

        long itemId = mAdapter.getSelectedId();
        if (itemId == newsMessage.id)
            return;

        // open news message screen
        terminal.setReaded(newsMessage.id);
        // Only tablets record the opened id, so only there does getView give it the highlight
        // colour; on phones selectedId stays -1.
        if (DeviceUtils.isTablet())
            mAdapter.setSelectedId(newsMessage.id);

        Bundle parameters = new Bundle();

        parameters.putInt("NewsPosition", index);
        openScreenWith(MainScreen.NEWS_MESSAGE, parameters);

        // The list is refreshed now and once more 500 ms later through mHandler; the delayed
        // runnable still runs if the fragment has stopped by then.
        refreshAdapter();

        // refresh selection
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshAdapter();
            }
        }, 500);
    }

    /**
     * Toggles between all rows and none: areAllSelected is true while the selected count differs
     * from the row count, so with 2 of 5 selected the set is filled with all 5 row ids, and with 5
     * of 5 it is cleared.
     */
    @Override
    protected void onSelectAll() {
        if (mAdapter == null || mAdapter.getCount() == 0)
            return;

        if (!areAllSelected()) {
            selectedIds.clear();
        } else {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                selectedIds.add(mAdapter.getItemId(i));
            }
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected boolean setSelectionMode(boolean select) {
        // Nothing changes unless the base class accepts the mode change; on success any earlier
        // selection is discarded.
        if (!super.setSelectionMode(select))
            return false;

        selectedIds.clear();

        // update adapter
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();

        // change choice mode
        mListView.setChoiceMode((select) ? ListView.CHOICE_MODE_NONE :
                ListView.CHOICE_MODE_SINGLE);

        // mListView is set in onCreateView, so a mode change must not reach the line above before
        // the view exists.
        return true;
    }

    // update state
    public void updateEmptyState() {
        // Without a view, for example when the adapter reloads before onCreateView, the method
        // returns without doing anything.
        View fragmentView = getView();
        if (fragmentView == null)
            return;

        // read views
        View contentList = fragmentView.findViewById(R.id.content_list);
        View noListIcon = fragmentView.findViewById(R.id.empty_list_icon);
        TextView noListText = (TextView)
                fragmentView.findViewById(R.id.empty_list_text);
        TerminalNews terminal = Terminal.current();

        // if record list is empty
        if (mAdapter == null || mAdapter.getCount() == 0) {
            if (noListIcon != null)
                noListIcon.setVisibility(View.VISIBLE);
            if (contentList != null)
                contentList.setVisibility(View.GONE);

            // The favorites text is set only when the terminal reports newsNeedFavorites;
            // otherwise the text already in the view is left as is.
            if (noListText != null && terminal != null &&
                    terminal.newsNeedFavorites()) {
                noListText.setText(R.string.empty_favorites_news);
            }
        } else {
            if (noListIcon != null)
                noListIcon.setVisibility(View.GONE);
            if (contentList != null)
                contentList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void addMenuItems(Menu menu, MenuInflater menuInflater) {
        // add news categories menu item
        TerminalNews terminal = Terminal.current();
        // The categories item is added even when the list is empty, as long as the terminal
        // reports at least one category; onPrepareOptionsMenu updates its enabled state on later
        // menu preparations.
        if (mAdapter != null && terminal != null &&
                terminal.newsGetCategoriesCount() > 0) {
            MenuItem menuItem = menu.add(Menu.NONE, R.id.menu_news_categories,
                    0, R.string.categories);

            menuItem.setIcon(loadIconDrawable(R.drawable.ic_folder));
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                    | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            int categories = terminal.newsGetCategoriesCount();
            menuItem.setEnabled(categories > 0);
        }

        // the remaining items need a non-empty list
        if (mAdapter == null || mAdapter.getCount() == 0)
            return;

        // base class menu items
        super.addMenuItems(menu, menuInflater);
    }

    /**
     * The adapter needs a Context for its inflater and colours, so it is built here once; its
     * constructor already loads the count.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // create adapter instance
        if (mAdapter == null)
            mAdapter = new NewsListAdapter(context);
    }

    /**
     * In selection mode a tap toggles the message id in selectedIds and redraws the rows;
     * otherwise the message is opened.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // check terminal
        TerminalNews terminal = Terminal.current();
        if (terminal == null)
            return;

        // check message
        NewsMessage newsMessage = (NewsMessage) mAdapter.getItem(position);
        if (newsMessage == null)
            return;

        // update selection
        if (isSelectionMode()) {
            super.toggleSelection(newsMessage.id);
            // fresh adapter and update actions visibility
            mAdapter.notifyDataSetChanged();
            return;
        }

        // open news message
        openItem(position);
    }

    // create fragment view
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // inflate news fragment layout
        View fragmentView = layoutInflater.inflate(R.layout.fragment_news_list,
                container, false);

        // setup list adapter
        mListView = (ListView) fragmentView.findViewById(R.id.content_list);
        // mAdapter already exists here because onAttach runs before onCreateView.
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // update activity action bar
        enableDrawer();

        setTitleRes(R.string.menu_news);

        return fragmentView;
    }

    // prepare options menu
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // get news categories menu item
        MenuItem menuItem = menu.findItem(R.id.menu_news_categories);
        TerminalNews terminal = Terminal.current();
        if (terminal == null || menuItem == null)
            return;

        // update news categories item state
        int categories = terminal.newsGetCategoriesCount();
        menuItem.setEnabled(categories > 0);
    }

    /**
     * The news is reloaded before subscribing; events 12 and 1031 then keep the list current until
     * onStop unsubscribes the same handler instances.
     */
    @Override
    public void onStart() {
        super.onStart();
        setTitleRes(R.string.menu_news);

        // update news list
        refreshAdapter();

        // subscribe to notifications
        Publisher.subscribe((short) 12, mNewsListener);
        Publisher.subscribe((short) 1031, mRefreshListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        // unsubscribe to notifications
        Publisher.unsubscribe((short) 12, mNewsListener);
        Publisher.unsubscribe((short) 1031, mRefreshListener);
    }

    // handle options menu select
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // check menu item
        if (menuItem == null)
            return false;

        // handle menu
        switch (menuItem.getItemId()) {
            case R.id.menu_news_categories:
                openScreenSimple(MainScreen.NEWS_CATEGORIES);
                break;

            default:
                return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    // handle views
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // track window
        AnalyticsEvents.WindowEvent.NEWS.track();
    }

    /**
     * When the selection count equals the terminal's total, one call deletes everything; otherwise
     * each selected id is deleted on its own.
     */
    @Override
    public void onDeleteSelected() {
        TerminalNews terminal = Terminal.current();
        if (terminal == null || mAdapter == null)
            return;

        // delete all news
        if (terminal.newsTotal() == selectedIds.size()) {
            terminal.newsDeleteAll();
        } else {
            for (Long id : selectedIds) {
                terminal.newsDelete(id);
            }
        }

        // reset news message
        if (selectedIds.contains(mAdapter.getSelectedId()))
            openItem(0);

        selectedIds.clear();
        refreshAdapter();
        setSelectionMode(false);
    }

    /**
     * Only counts are compared, not ids; onSelectAll relies on this being true while the selection
     * is incomplete.
     */
    @Override
    protected boolean areAllSelected() {
        return (mAdapter.getCount() != selectedIds.size());
    }


    @Override
    public String getScreenTitle() {
        return "news_list";
    }

    /**
     * count is the value cached at the last notifyDataSetChanged, so the number of rows changes
     * only after a reload, even if the terminal's list has changed.
     */
    private class NewsListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private int count = 0;
        /**
         * -1 means no message is highlighted.
         */
        private long selectedId = -1;
        private ColorStateList textColors;

        // constructor
        NewsListAdapter(Context context) {
            super();

            // With a null context the inflater and colours stay null and no initial reload runs.
            if (context == null)
                return;

            // create layout inflater
            inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            textColors = context.getResources().getColorStateList(R.color.news_message_color);

            // refresh list
            notifyDataSetChanged();
        }

        long getSelectedId() {
            return selectedId;
        }

        void setSelectedId(long id) {
            selectedId = id;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int index) {
            TerminalNews terminal = Terminal.current();
            if (terminal == null)
                return null;

            return terminal.newsGetByPosition(index);
        }

        /**
         * A row with no message, for example when no terminal is current, gets id 0.
         */
        @Override
        public long getItemId(int index) {
            NewsMessage newsMessage = (NewsMessage) getItem(index);
            if (newsMessage == null)
                return 0;

            return newsMessage.id;
        }

        /**
         * A recycled view is reused as given, so the tablet or phone layout is chosen only when a
         * row is first inflated.
         */
        @Override
        public View getView(int index, View view, ViewGroup container) {
            // inflate record
            if (view == null) {
                int layout = (DeviceUtils.isTablet()) ?
                        R.layout.record_news_message_wide :
                        R.layout.record_news_message;

                view = inflater.inflate(layout, container, false);
            }

            // read news message
            NewsMessage newsMessage = (NewsMessage) getItem(index);
            if (newsMessage == null)
                return view;

            // read views
            TextView messageView = view.findViewById(R.id.message);
            if (messageView != null) {
                messageView.setText(newsMessage.payload);

                // Unread messages and the highlighted one use the colour state list; all others
                // use the plain title colour.
                if (newsMessage.isNew || selectedId == newsMessage.id) {
                    messageView.setTextColor(textColors);
                } else {
                    @SuppressWarnings("deprecation")
                    int color = getMainActivity().getResources().getColor(R.color.news_list_title);
                    messageView.setTextColor(color);
                }
            }

            // Produces "author, time", or just the time when the author is empty; for example, an
            // author "Desk" gives "Desk, " followed by the formatted time.
            StringBuilder info = new StringBuilder();
            if (newsMessage.by.length() > 0)
                info.append(newsMessage.by).append(", ");
            info.append(NumberFormatter.formatTime(newsMessage.time));

            TextView timeView = view.findViewById(R.id.message_outer);
            if (timeView != null)
                timeView.setText(info);

            View favoriteView = view.findViewById(R.id.favorite);
            if (favoriteView != null) {
                favoriteView.setVisibility((newsMessage.isFavorite) ?
                        View.VISIBLE : View.GONE);
            }

            // show checkbox
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.delete_checkbox);
            if (checkBox != null) {
                // Checkboxes appear only in selection mode, and they are checked from selectedIds,
                // so every redraw reflects the current selection.
                if (isSelectionMode()) {
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setChecked(selectedIds.contains(newsMessage.id));
                } else {
                    checkBox.setVisibility(View.GONE);
                }
            }

            return view;
        }

        // reload news list
        @Override
        public void notifyDataSetChanged() {
            // Each request to redraw first rebuilds the terminal's news list and caches its count;
            // without a terminal the old count is kept. The empty state is updated here too, so
            // any reload keeps the banner in step.
            TerminalNews terminal = Terminal.current();
            if (terminal != null) {
                terminal.newsRebuild();
                count = terminal.newsGetCount();
                updateEmptyState();
            }

            super.notifyDataSetChanged();
        }
    }
}
