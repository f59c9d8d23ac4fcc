/*
 * Lists the symbols of one folder or of a search, and adds tapped symbols to the selection.
 * onStart reads SELECTED_FILTER or SELECTED_FOLDER from the arguments and starts FindTask through
 * beginSearch or GetTask through loadGroup, preferring the filter when both are set. Each task's
 * onPreExecute detaches the list adapter and shows progress. Its onPostExecute refills the shared
 * SymbolsAdapter and reattaches it with a subtitle. A tapped row is added to the selection, fades
 * out through RemovingAnimation, and is dropped from the adapter when AnimationEndListener sees
 * the fade end; the screen goes back once nothing is left.
 */
package net.drarefen.transaction.ui.symbols;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.drarefen.mql5.ApiService;
import net.drarefen.tools.Journal;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalSelected;
import net.drarefen.transaction.terminal.TerminalSymbols;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.types.SymbolRecord;
import net.drarefen.transaction.ui.common.BaseFragment;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

public class SymbolsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    //--- Symbol record and it's anim

    private static class SymbolsAdapter extends ArrayAdapter<SymbolRecord> {

        // --- Main worker methods

        public SymbolsAdapter(Context context) {
            // ArrayAdapter fills symbol_name with each item's toString(); getView adds the
            // description.
            super(context, R.layout.record_symbol, R.id.symbol_name);
        }

        // --- Methods from ArrayAdapter<SymbolRecord>

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // Sets the description on the row the base class has already built and filled.
            if (view != null) {
                final SymbolRecord record = getItem(position);
                final TextView descrview = (TextView) view.findViewById(R.id.symbol_description);
                descrview.setText(record.description);
            }
            return view;
        }
    }

    // --- Реализация асинхронной загрузки

    private class GetTask extends AsyncTask<String, Void, List<SymbolRecord>> {

        // --- Running parameters

        private String group;

        public GetTask() {
            super();
        }

        // --- Методы AsyncTask

        @Override
        protected List<SymbolRecord> doInBackground(String... filters) {
            List<SymbolRecord> result = new ArrayList<SymbolRecord>();

            TerminalSymbols mbase = Terminal.current();
            if (mbase == null) return null;

            // The folder path comes from the first argument, which loadGroup always supplies.
            group = filters[0]; // сохраним запрос
            if (!mbase.symbolsGet(group, result, false)) {
                Journal.add("SymbolsList", "Symbols base returned error, while trying to get symbols list");
                // Null tells onPostExecute to leave the screen as it is.
                return null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<SymbolRecord> result) {
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing() || result == null)
                return;
            try {
                // Заполняем адаптер
                adapter.clear();
                for (SymbolRecord record : result)
                    adapter.add(record);

                // Reattaching with a non-null adapter hides progress, and the folder path becomes
                // the subtitle.
                updateResults(adapter, group);
            } catch (WindowManager.BadTokenException badToken) {
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                // A null adapter detaches the list and shows the progress indicator while loading.
                updateResults(null, null);
            } catch (WindowManager.BadTokenException badToken) {
            }
        }
    }

    //--- Реализация поиска символов

    private class FindTask extends AsyncTask<String, Void, List<SymbolRecord>> {

        // --- Running parameters

        private String query;

        public FindTask() {
            super();
        }

        // --- Методы AsyncTask

        @Override
        protected List<SymbolRecord> doInBackground(String... filters) {
            List<SymbolRecord> result = new ArrayList<SymbolRecord>();

            TerminalSymbols mbase = Terminal.current();
            if (mbase == null || filters == null)
                return null;

            query = filters[0]; // сохраним запрос
            if (TextUtils.isEmpty(query))
                return null;

            if (!mbase.symbolsFind(query, result)) {
                Journal.add("Selected", "Symbols base returned error, while trying to find symbols list");
                return null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<SymbolRecord> result) {
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                // findTask is cleared on every exit path, so beginSearch can start a later search.
                findTask = null;
                return;
            }

            // A null result (no terminal, empty query or lookup error) skips refilling the
            // adapter.
            if (result != null) try {
                adapter.clear();
                for (SymbolRecord record : result)
                    adapter.add(record);

                if (query != null) {
                    final Resources resources = activity.getResources();
                    // The caption is the search_result_for text, a space and the query, for
                    // example that text followed by " usd".
                    if (resources != null && isAdded())
                        showResults(adapter, resources.getString(R.string.search_result_for) + " " + query);
                }
            } catch (WindowManager.BadTokenException badToken) {
            }
            findTask = null;
        }

        @Override
        protected void onPreExecute() {
            try {
                updateResults(null, null);
            } catch (WindowManager.BadTokenException badToken) {
            }
        }
    }

    //--- Animation on selected symbol

    public static class RemovingAnimation extends AlphaAnimation {
        public final SymbolRecord record;

        public RemovingAnimation(SymbolRecord target) {
            // Fades the row from opaque to transparent over 100 milliseconds; the record travels
            // with the animation, so the listener knows which item to remove.
            super(1.0f, 0.0f);
            setDuration(100);
            record = target;
        }
    }

    //--- Animation listener

    private class AnimationEndListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            // Only removal fades lead to a list change; other animations are ignored.
            if (!(animation instanceof RemovingAnimation))
                return;

            try { // Все, больше символ не нужен
                adapter.remove(((RemovingAnimation) animation).record);

                // Once every listed symbol has been added, the screen closes itself through
                // handleBack.
                if (adapter.getCount() == 0)
                    handleBack(); // Завершаем работу
            } catch (WindowManager.BadTokenException badToken) {
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    //--- Символы для добавления

    private boolean selectionChanged = false;
    /**
     * Built in onViewCreated and attached to the list only by showResults or updateResults.
     */
    private SymbolsAdapter adapter;

    /**
     * Created up front so loadGroup can check its status; an AsyncTask runs only once, so finished
     * or cancelled ones are replaced.
     */
    private GetTask getTask = new GetTask();
    /**
     * Non-null while a search runs, which makes beginSearch refuse a second one.
     */
    private FindTask findTask = null;

    private final AnimationEndListener animationListener = new AnimationEndListener();
    private final MessageHandler publisherListener = new MessageHandler() {
        @Override
        public void onMessage(int objectId, int messageId, Object args) {
            // Shown for any message on the subscribed id; the message arguments are ignored.
            Toast.makeText(getActivity(), R.string.marketwatch_full, Toast.LENGTH_SHORT).show();
        }
    };

    //--- Fragment lifecycle

    @Override
    public void addMenuItems(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add(0, R.id.menu_symbols_find, 1, R.string.search_symbols);
        item.setIcon(loadIconDrawable(R.drawable.ic_search));
        // Always in the action bar, with its text when there is room.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    //--- Helper worker methods

    private void loadGroup(String path) {
        AsyncTask.Status status = getTask.getStatus();
        // A PENDING task is started as it is; a RUNNING one is cancelled and replaced; a FINISHED
        // one needs a new instance, because execute cannot be called twice.
        if (status == AsyncTask.Status.RUNNING) {
            getTask.cancel(true);
            getTask = new GetTask();
        } else if (status == AsyncTask.Status.FINISHED)
            getTask = new GetTask();

        getTask.execute(path);
    }

    /**
     * Like updateResults, but always hides progress; used when search results arrive.
     */
    private void showResults(ListAdapter adapter, String caption) {
        final View view = getView();
        if (view == null)
            return;

        final ListView list = (ListView) view.findViewById(R.id.symbols_list);
        final View empty = view.findViewById(R.id.empty_content_mark);
        final View progress = view.findViewById(R.id.search_progress);

        // The empty mark is hidden only while shown; INVISIBLE keeps its layout space.
        if (empty != null && empty.isShown())
            empty.setVisibility(View.INVISIBLE);
        if (list != null)
            list.setAdapter(adapter);
        if (progress != null)
            progress.setVisibility(View.GONE);

        setSubtitle(caption);
    }

    private void updateResults(ListAdapter adapter, String caption) {
        final View view = getView();
        if (view == null)
            return;

        final ListView list = (ListView) view.findViewById(R.id.symbols_list);
        final View empty = view.findViewById(R.id.empty_content_mark);
        final View progress = view.findViewById(R.id.search_progress);

        if (empty != null && empty.isShown())
            empty.setVisibility(View.INVISIBLE);
        if (list != null)
            list.setAdapter(adapter);
        if (progress != null)
            progress.setVisibility(adapter == null ? View.VISIBLE : View.GONE);

        setSubtitle(caption);
    }

    //--- Поиск символов в данном цикле приложения

    public boolean beginSearch(String filter) {
        // Returns false while an earlier search is still running, leaving that search to finish.
        if (findTask != null)
            return false;

        findTask = new FindTask();
        findTask.execute(filter);
        return true;
    }

    //--- Lifecycle and other

    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        // A system search intent moves to the search screen with the query under SELECTED_FILTER,
        // the key onStart reads.
        if (Intent.ACTION_SEARCH.equals(action)) {
            final Bundle args = new Bundle();
            args.putString("SELECTED_FILTER", intent.getStringExtra(SearchManager.QUERY));
            openScreenWith(MainScreen.SELECTED_SEARCH, args);
            return;
        }
        super.onNewIntent(intent);
    }

    //--- Основные методы BaseFragment

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_symbols, container, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final TerminalSelected mselect = Terminal.current();
        if (mselect == null || adapter == null)
            return;

        final SymbolRecord record = adapter.getItem(position);
        // A symbol that could not be added stays in the list with no animation.
        if (!mselect.selectedAdd(record.symbol))
            return;

        // Log the event
        ApiService.logEvent("selected add", record.symbol);
        // Marks the selection for saving in onPause.
        selectionChanged = true;

        // Показать анимацию перехода
        Animation animation = new RemovingAnimation(record);
        animation.setAnimationListener(animationListener);
        // The row leaves the adapter only when the fade ends, so the view fades before the data
        // changes.
        view.startAnimation(animation);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null)
            return false;

        final int itemId = item.getItemId();
        if (itemId == R.id.menu_symbols_find) {
            final Activity activity = getActivity();
            // Opens the system search UI rather than an inline box, which onViewCreated hides.
            if (activity != null)
                activity.startSearch(null, false, null, false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        final TerminalSelected mselect = Terminal.current();
        // Saves once per pause, and only if onItemClick has added something.
        if (mselect != null && selectionChanged)
            mselect.selectedSave();
        // Pairs with the subscribe in onResume, so toasts appear only while the screen is in the
        // foreground.
        Publisher.unsubscribe((short) 1006, publisherListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        Publisher.subscribe((short) 1006, publisherListener);
    }

    //--- Work with subtitle

    @Override
    public void onStart() {
        super.onStart();
        setTitleRes(R.string.add_symbol);
        disableDrawer();

        final Bundle args = getArguments();
        String group = null;
        String filter = null;

        if (args != null) {
            group = args.getString("SELECTED_FOLDER");
            filter = args.getString("SELECTED_FILTER");
        }

        // The filter takes priority: arguments holding both keys run a search and ignore the
        // folder.
        if (filter != null) {
            setSubtitle(getString(R.string.search_result_for) + " " + filter);
            beginSearch(filter);
        } else if (group != null)
            loadGroup(group);
    }

    //--- Lifecycle

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Подключим список символов
        adapter = new SymbolsAdapter(getActivity());
        ListView list = (ListView) view.findViewById(R.id.symbols_list);
        if (list != null)
            list.setOnItemClickListener(this);
        View filter = view.findViewById(R.id.filter);
        if (filter != null)
            filter.setVisibility(View.GONE);
    }

    //--- Controls

    @Override
    public boolean hasCustomBack() {
        return true;
    }

    @Override
    public String getScreenTitle() {
        return "symbol_add";
    }

}
