/*
 * Shows symbol folders as an expandable list with a search box, fetches a folder's symbols when
 * its group is clicked, and adds a tapped symbol to the selection. Typing goes through
 * QueryListener to filterSymbols. That starts either GroupsTask (empty text, folder names only) or
 * SearchTask (symbols matching the text, grouped by path). Each start cancels the task held in
 * loadTask, so only the newest task's results reach the shared adapter. Both tasks hand their
 * results to the adapter on the main thread and then call updateViewState, which toggles the list,
 * the search box and the empty mark.
 */
package net.drarefen.transaction.ui.symbols;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SearchView;

import java.util.ArrayList;
import java.util.List;

import net.drarefen.mql5.ApiService;
import net.drarefen.tools.Journal;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalSelected;
import net.drarefen.transaction.terminal.TerminalSymbols;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.types.SymbolGroup;
import net.drarefen.transaction.types.SymbolRecord;
import net.drarefen.transaction.ui.common.BaseFragment;

@SuppressLint("ParcelCreator")
public class SymbolsFoldersFragment extends BaseFragment {

    //--- Search callback

    private interface QueryCallback {
        void onTextChanged(String newText);
    }

    /**
     * Bridges SearchView's listener to the one-method QueryCallback; only text changes are
     * forwarded.
     */
    private static class QueryListener implements SearchView.OnQueryTextListener {

        private QueryCallback callback;

        QueryListener(QueryCallback callback) {
            super();
            this.callback = callback;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            callback.onTextChanged(newText);
            return true; // false to let default handler do it's work
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Submitting adds nothing, because each text change has already started a search.
            return true; // false to let default handler do it's work
        }
    }

    //--- Background tasks

    private class GroupsTask extends AsyncTask<Void, Void, List<String>> {

        public GroupsTask() {
            super();
        }

        // --- Методы AsyncTask

        @Override
        protected List<String> doInBackground(Void... none) {
            final ArrayList<String> groups = new ArrayList<String>();

            TerminalSymbols mbase = Terminal.current();
            // A missing terminal or a failed fetch yields null, which onPostExecute treats as a
            // load error, leaving the list as it was.
            if (mbase == null || !mbase.symbolsGetGroups(groups))
                return null;

            return groups;
        }

        @Override
        protected void onPostExecute(List<String> groups) {
            final Activity activity = getActivity();
            if (activity == null || activity.isFinishing())
                return;

            // Clears the field only if no newer task has replaced this one; a cancelled task does
            // not reach onPostExecute, because AsyncTask calls onCancelled instead.
            if (loadTask == this)
                loadTask = null;

            if (progressView != null)
                progressView.setVisibility(View.GONE);

            // Ошибка загрузки
            if (groups == null)
                return;
            // Преобразуем в иерархию
            final List<SymbolGroup> sgroups = new ArrayList<SymbolGroup>(groups.size());
            // Each folder starts without records; loadGroupSymbols fills them when the group is
            // clicked.
            for (final String path : groups)
                sgroups.add(new SymbolGroup(path));
            // Выводим
            adapter.setData(sgroups, null);
            adapter.notifyDataSetChanged();
            updateViewState(adapter);
        }

        @Override
        protected void onPreExecute() {
            try {
                // Runs on the main thread before the fetch, so the screen reflects the adapter's
                // current contents; a BadTokenException while the window is going away is ignored.
                updateViewState(adapter);
            }
            catch (WindowManager.BadTokenException badToken) {
            }
        }
    }

    private class SearchTask extends AsyncTask<String, Void, List<SymbolGroup>> {

        // --- Running parameters

        private String query;

        public SearchTask() {
            super();
        }

        // --- Методы AsyncTask

        @Override
        protected List<SymbolGroup> doInBackground(String... filters) {
            final TerminalSymbols mbase = Terminal.current();
            if (mbase == null || filters == null)
                return null;

            // Kept in the task so onPostExecute can pass it to the adapter as the highlight text.
            query = filters[0]; // сохраним запрос
            // Empty text returns null, so the list keeps its previous contents.
            if (TextUtils.isEmpty(query))
                return null;

            final ArrayList<SymbolRecord> result = new ArrayList<SymbolRecord>();
            if (!mbase.symbolsFind(query, result)) {
                Journal.add("Selected", "Symbols base returned error, while trying to find symbols list");
                return null;
            }

            // Flat matches are regrouped into folders, so the expandable list can show them under
            // their paths.
            return SymbolGroup.groupByPath(result);
        }

        @Override
        protected void onPostExecute(List<SymbolGroup> result) {
            final Activity activity = getActivity();
            if (activity == null || activity.isFinishing())
                return;

            if (loadTask == this)
                loadTask = null;

            if (progressView != null)
                progressView.setVisibility(View.GONE);

            // Ничего не нашли
            if (result == null)
                return;
            try {
                // Выводим
                adapter.setData(result, query);
                adapter.notifyDataSetChanged();
                // updateViewState reads the fragment's view and search box, so it is skipped once
                // the fragment is detached.
                if (isAdded())
                    updateViewState(adapter);
            }
            catch (WindowManager.BadTokenException badToken) {
            }
        }
    }

    //--- UI controls and parameters

    private SearchView searchView;

    private ExpandableListView listView;

    private View emptyView;

    private View progressView;

    //--- Workers and runtime params

    private SymbolGroupAdapter adapter;

    /**
     * The one running task, either GroupsTask or SearchTask; starting a new one cancels it.
     */
    private AsyncTask loadTask = null;

    //--- Lifecycle

    public SymbolsFoldersFragment() {
        super(2);
    }

    //--- Основные методы BaseFragment

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_symbols_folder, container, false);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        // System search intents pass the query to the search screen under the same SELECTED_FILTER
        // key that SymbolsFragment.onStart reads.
        if (Intent.ACTION_SEARCH.equals(action)) {
            final Bundle args = new Bundle();
            args.putString("SELECTED_FILTER", intent.getStringExtra(SearchManager.QUERY));
            openScreenWith(MainScreen.SELECTED_SEARCH, args);
            return;
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set static title
        setTitleRes(R.string.add_symbol);
        disableDrawer();
        // Update list and selection with current query
        searchView.setQuery("", true);
    }

    //--- Lifecycle

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get access to controls
        searchView = (SearchView)view.findViewById(R.id.filter);
        emptyView = view.findViewById(R.id.empty_content_mark);
        progressView = view.findViewById(R.id.search_progress);
        // Stays visible until the first task's onPostExecute hides it.
        progressView.setVisibility(View.VISIBLE);

        // Set adapter (later - call setData)
        adapter = new SymbolGroupAdapter(getActivity());
        listView = (ExpandableListView)view.findViewById(R.id.symbols_list);
        listView.setAdapter(adapter);

        // Set up child and groups click
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView elv, View view, int groupPos, int childPos, long id) {
                // Returning true tells the list the click was handled.
                return addSymbolToSelected(groupPos, childPos);
            }
        });
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView elv, View view, int groupPos, long id) {
                // A false result lets the list apply its default expand or collapse toggle.
                return loadGroupSymbols(groupPos);
            }
        });

        // Prepare callback for search query
        searchView.clearFocus();
        searchView.setFocusableInTouchMode(true);
        searchView.setOnQueryTextListener(new QueryListener(new QueryCallback() {
            @Override
            public void onTextChanged(String newText) {
                filterSymbols(newText);
            }
        }));

        // first req
        loadGroups();
    }

    //--- UI update state

    private void updateViewState(ExpandableListAdapter adapter) {
        final View root = getView();
        // Tasks can finish after the view is destroyed; without a root there is nothing to update.
        if (root == null || listView == null)
            return;
        if (adapter == null || adapter.getGroupCount() == 0) {
            final CharSequence filter = searchView.getQuery();
            listView.setVisibility(View.GONE);
            // With no groups, the search box stays visible only while it holds text, so a search
            // that found nothing can still be edited; with no text it is hidden along with the
            // list.
            searchView.setVisibility((filter != null && filter.length() != 0) ? View.VISIBLE : View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        listView.setVisibility(View.VISIBLE);
        // Expand all groups
        final int groupCount = adapter.getGroupCount();
        // Every group is expanded so search matches show at once; folder groups have no records
        // yet and show only their headers.
        for (int i = 0; i < groupCount; i++)
            listView.expandGroup(i);

        searchView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    //--- Read corresponding symbols from framework

    private void runSearch(String query) {
        // Cancelling with interruption keeps a slower earlier task from overwriting newer results.
        if (loadTask != null)
            loadTask.cancel(true);

        final SearchTask task = new SearchTask();
        task.execute(query);
        loadTask = task;
    }

    private void loadGroups() {
        // stop any running tasks
        if (loadTask != null)
            loadTask.cancel(true);

        final GroupsTask task = new GroupsTask();
        task.execute();
        loadTask = task;
    }

    /**
     * Null or empty text goes back to folders; anything else starts a symbol search.
     */
    private void filterSymbols(String query) {
        if (TextUtils.isEmpty(query))
            loadGroups();
        else
            runSearch(query);
    }

    private boolean loadGroupSymbols(int groupPos) {
        final CharSequence filter = searchView.getQuery();
        // While a query is active, groups already hold their matches, so the click falls through
        // to the default toggle.
        if (filter != null && filter.length() != 0)
            return false;

        final SymbolGroup group = adapter.getGroupItem(groupPos);
        // Any records already present mean the folder was fetched, so it is not fetched twice.
        if (!group.records.isEmpty())
            return false; // already loaded

        final TerminalSymbols mbase = Terminal.current();
        final List<SymbolRecord> result = new ArrayList<SymbolRecord>();
        // The fetch runs inside the click handler; on failure it is only logged and the result
        // stays empty, so the group keeps no records and a later click tries again.
        if (mbase == null || !mbase.symbolsGet(group.path, result, false))
            Journal.add("SymbolsList", "Symbols base returned error, while trying to get symbols list");

        for (final SymbolRecord record : result)
            group.addRecord(record);
        adapter.notifyDataSetChanged();

        // The click is consumed even when nothing was loaded, so the list does not toggle the
        // group.
        return true;
    }

    //--- Work with options menu and controls

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_symbols_find) {
            // Focuses the inline search box, where SymbolsFragment opens the system search
            // instead.
            searchView.requestFocus();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //--- Working with selection

    private boolean addSymbolToSelected(int groupPosition, int childPosition) {
        final TerminalSelected mselect = Terminal.current();
        final SymbolGroup group = adapter.getGroupItem(groupPosition);
        final SymbolRecord record = group.records.get(childPosition);
        // If selectedAdd returns false, the symbol stays in the list and the click falls through.
        if (record == null || mselect == null || !mselect.selectedAdd(record.symbol))
            return false; // not added

        // Log the event
        ApiService.logEvent("selected add", record.symbol);
        // Save current selection
        mselect.selectedSave();
        // Все, больше символ не нужен
        group.records.remove(childPosition);
        adapter.notifyDataSetChanged();

        return true; // event processed
    }

    //--- Controls

    @Override
    public boolean hasCustomBack() {
        return true;
    }

    @Override
    public String getScreenTitle() {
        return "symbol_list";
    }

}
