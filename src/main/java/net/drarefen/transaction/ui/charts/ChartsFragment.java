/*
 * Hosts the chart views of the terminal's history data and turns user actions into calls on the
 * selected chart: symbol, period, drawing mode, cursor mode, indicators, objects and settings.
 * Action-bar items, the ring menu shown on a chart tap, and the contextual action mode shown on an
 * object tap are all driven by callbacks from ChartsMdiGroup. On phones in landscape the fragment
 * runs in fullscreen: it hides the action bar and system bars, and shows a toolbar list and a
 * period/symbol list on tap that hide again after eight seconds through a main-thread Handler. The
 * lifecycle sets things up in order: onCreateView computes the fullscreen flag, onViewCreated
 * wires adapters and the chart group, onStart applies fullscreen and subscribes the group,
 * onResume re-applies colors and subscribes six Publisher listeners that onPause removes, and
 * onStop saves the charts. The shared Terminal.current() instance is queried on every action, and
 * a null terminal makes most actions return without effect.
 */
package net.drarefen.transaction.ui.charts;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.IllegalFormatException;

import net.drarefen.common.ui.BaseActivity;
import net.drarefen.mql5.ApiService;
import net.drarefen.tools.Journal;
import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalHistory;
import net.drarefen.transaction.terminal.TerminalObject;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.tools.ThemePrefs;
import net.drarefen.transaction.types.ChartColorInfo;
import net.drarefen.transaction.types.ObjectInfo;
import net.drarefen.transaction.ui.common.BaseFragment;
import net.drarefen.transaction.ui.common.MetaTraderBaseActivity;
import net.drarefen.transaction.ui.selected.SelectedFragment;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

import unnamed.DeviceUtils;
import unnamed.ListPopup;

/**
 * Implements ChartSurface.ToolbarListener so the chart group can report scrolls, zooms, taps,
 * cursor starts, chart selection and object taps back here; onViewCreated registers this fragment
 * with setToolbarListener(this).
 */
public class ChartsFragment extends BaseFragment implements ChartSurface.ToolbarListener
{

    // true when colors are applied to current chart
    private static boolean colorSchemeApplied = false;
    /**
     * Both flags are static, so they are shared by every instance and outlive fragment recreation;
     * applyChartColors compares lastDarkScheme with the current theme to decide whether the
     * default color scheme must be applied again.
     */
    private static boolean lastDarkScheme     = false;

    // true on phones in landscape orientation
    private boolean fullscreen;

    // ActionMode instance when object is selected in the chart
    private ActionMode actionMode;

    // handler for delayed toolbar hiding
    private final Handler handler = new Handler(Looper.getMainLooper());

    // symbol list adapter
    private RecordAdapter symbolAdapter = null;

    // adapter for period selection
    private PeriodAdapter periodAdapter;

    // adapter of menu icons for toolbar
    private MenuIconAdapter toolbarAdapter;

    // chart period and symbols icon list/adapter mode
    // 0 - chart period list, 1 - symbols list
    private int periodListMode = 0;

    // ring menu popup
    private RingMenuPopup ringMenu = null;

    // settings menu
    ChartSettingsPopup settingsMenu = null;

    /**
     * Used only in fullscreen; it shows either periodAdapter or symbolAdapter depending on
     * periodListMode, and setToolbarVisible shows and hides it together with the toolbar list.
     */
    private ListView periodList;
    /**
     * Content view of the hosting BaseActivity, set in onViewCreated; setFullscreenUi hides it in
     * fullscreen and shows it otherwise.
     */
    private View     toolbarView = null;

    /**
     * Found by id in onViewCreated and stays null when the layout has no such view, so each use
     * checks it first.
     */
    private ChartsMdiGroup chartGroup = null;

    // icon with current selected object indicator
    private ImageView currentObjectIcon = null;

    /**
     * Creates ChartsFragment object
     */
    public ChartsFragment() {
        super(2);
    }

    /**
     * Builds action-bar items from the selected chart, and adds nothing beyond the base items when
     * no terminal exists. Items that need chart data are enabled only when the chart state is
     * above 1: state 2 enables them, while 0 or 1 leaves them disabled. The windows item needs a
     * nonzero account login, and the new-order item needs connection status 4, trading allowed and
     * a tradable chart symbol.
     */
    @Override
    public void addMenuItems(Menu menu, MenuInflater menuInflater)
    {
        super.addMenuItems(menu, menuInflater);

        Terminal terminal = Terminal.current();

        if (terminal == null) return;

        final int chartState = terminal.historyChartState(terminal.historySelectedChart());

        // Cross and indicator buttons are added only on phones; on tablets the same actions stay
        // reachable from the ring menu.
        if (!DeviceUtils.isTablet()) {
            MenuItem item = menu.add(Menu.NONE, R.id.menu_cross, Menu.NONE, R.string.cross);
            // The icon reflects cursor mode: ic_move while the mode is 1 and ic_cross otherwise.
            // onOptionsItemSelected toggles the mode and calls refreshOptionsMenu, so the icon is
            // rebuilt after each toggle.
            final boolean isCrossed = terminal.historyChartCursorMode(terminal.historySelectedChart()) == 1;
            item.setIcon(loadIconDrawable(isCrossed ? R.drawable.ic_move : R.drawable.ic_cross));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setEnabled(chartState > 1);

            item = menu.add(Menu.NONE, R.id.menu_indicators, Menu.NONE, R.string.indicators);
            item.setIcon(loadIconDrawable(R.drawable.ic_indicator));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setEnabled(chartState > 1);
        }

        MenuItem item = menu.add(Menu.NONE, R.id.chart_symbol, Menu.NONE, R.string.symbol);
        item.setIcon(loadIconDrawable(R.drawable.ic_change_symbol));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setEnabled(chartState > 1);

        item = menu.add(Menu.NONE, R.id.chart_windows, Menu.NONE, R.string.chart_window);
        item.setIcon(loadIconDrawable(R.drawable.ic_windows));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setEnabled(terminal.networkAccountLogin() != 0);

        item = menu.add(Menu.NONE, R.id.menu_new_order, Menu.NONE, R.string.new_order);
        item.setIcon(loadIconDrawable(R.drawable.ic_new_order));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setEnabled(terminal.networkConnectionStatus() == 4 &&
            terminal.tradeAllowed() && terminal.selectedIsTradable(
            terminal.historyChartSymbol(terminal.historySelectedChart())));
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        int orientation = Configuration.ORIENTATION_UNDEFINED;

        // getResources throws IllegalStateException when the fragment is not attached; the
        // orientation then stays undefined, which leaves fullscreen false.
        try {
            orientation = getResources().getConfiguration().orientation;
        } catch (IllegalStateException e) {
            Journal.add("Charts", "get screen orientation failed [" + e.getMessage() + "]");
        }

        // Phone in landscape gives true, phone in portrait gives false, and a tablet in either
        // orientation gives false; updateFullscreen recomputes the same rule on later
        // configuration changes.
        fullscreen = !DeviceUtils.isTablet() && orientation == Configuration.ORIENTATION_LANDSCAPE;

        // select layout for tablets or phones
        if (DeviceUtils.isTablet()) {
            return inflater.inflate(R.layout.fragment_charts_widescreen, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_charts, container, false);
        }
    }

    /**
     * Processes selected item in action bar
     *
     * @param item menu item to process
     *
     * @return true to consume the click, or false to allow normal menu processing to proceed
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Terminal terminal = Terminal.current();

        if (terminal == null) return false;

        // Returns true for each handled id except a new-order request that could not open an order
        // screen; false lets normal menu processing continue.
        switch (item.getItemId()) {
            case R.id.menu_cross:
                // Cursor mode 1 switches to 0 and any other value switches to 1; the event is
                // logged only when entering mode 1, tagged with the ActionBar source.
                if (terminal.historyChartCursorMode(terminal.historySelectedChart()) == 1)
                {
                    terminal.historyChartCursorMode(
                        terminal.historySelectedChart(), 0);
                } else {
                    terminal.historyChartCursorMode(
                        terminal.historySelectedChart(), 1);
                    ApiService.logEventDetails("cross", null, "ActionBar");
                }
                refreshOptionsMenu();
                return true;
            case R.id.menu_indicators:
                openChartWindows(-1);
                return true;
            case R.id.menu_new_order:
                // Opens an order only if the connection status is 4, trading is allowed, the
                // activity implements SelectedFragment.SymbolActions and the chart symbol is
                // non-null and tradable; otherwise falls through to return false.
                if (terminal.networkConnectionStatus() == 4 &&
                    terminal.tradeAllowed())
                {
                    Activity activity = getActivity();
                    if (activity != null) {
                        if (activity instanceof SelectedFragment.SymbolActions) {
                            SelectedFragment.SymbolActions symbolActions = (SelectedFragment.SymbolActions) activity;
                            String symbol =
                                terminal.historyChartSymbol(terminal.historySelectedChart());
                            if (symbol != null && terminal.selectedIsTradable(symbol)) {
                                symbolActions.openNewOrder(symbol);
                                return true;
                            }
                        }
                    }
                }
                return false;
            case R.id.chart_symbol:
                showSymbolMenu();
                return true;
            // showPeriodMenu anchors its popup to the view with this id.
            case R.id.chart_period:
                showPeriodMenu();
                return true;
            case R.id.chart_windows:
                showWindowsPopup();
                return true;
            default:
                break;
        }

        return false;
    }

    @Override
    public void onChartScrolled()
    {
        // hide toolbar in fullscreen mode
        if (fullscreen) {
            setToolbarVisible(false);
        }
    }

    @Override
    public void onScaleChanged()
    {
        // hide toolbar in fullscreen mode
        if (fullscreen) {
            setToolbarVisible(false);
        }
    }

    @Override
    public void onCursorStart()
    {
        // current object indicator
        if (currentObjectIcon != null) {
            currentObjectIcon.setVisibility(View.GONE);
        }
    }

    /**
     * With no terminal the cursor mode counts as 0. In fullscreen a tap toggles the toolbar only
     * in scroll mode (0). Outside fullscreen the ring menu opens when there is no terminal, or
     * when the mode is 0 and the chart state is exactly 2. The tap is always reported as consumed.
     */
    @Override
    public boolean onChartTapped(final ChartSurface surface, float x, float y)
    {
        TerminalHistory history = Terminal.current();
        int cursorMode;
        if (history == null) {
            cursorMode = 0;
        } else {
            cursorMode = history.historyChartCursorMode(history.historySelectedChart());
        }

        // empty area in fullscreen mode - toggle toolbar visibility
        if (fullscreen) {
            if (history == null || cursorMode == 0) {
                setToolbarVisible(!isToolbarVisible());
            }
            // empty area in cursor mode - do nothing
        } else {
            // show ring menu in the scroll mode when the chart is ready
            if (history == null || (cursorMode == 0 &&
                history.historyChartState(history.historySelectedChart()) == 2))
            {
                if (surface != null) {
                    View view = getView();
                    int[] out = new int[2];

                    // get surface coordinates
                    surface.getLocationInWindow(out);
                    x += out[0];
                    y += out[1];

                    // subtract group view coordinates
                    if (view != null) {
                        view.getLocationInWindow(out);
                        x -= out[0];
                        y -= out[1];
                    }
                }

                showChartMenu(surface, x, y);
            }
        }

        return true;
    }

    @Override
    public void onChartSelected()
    {
        refreshOptionsMenu();
    }

    /**
     * Starts a contextual action mode with Edit and Delete for the tapped object's name and keeps
     * it in actionMode so consumeTouchDown and onStop can finish it; returns false without an
     * activity or surface.
     */
    @Override
    public boolean onObjectTapped(final ChartSurface surface, final String object)
    {
        Activity activity = getActivity();
        if (activity == null || surface == null) return false;

        actionMode = activity.startActionMode(new ActionMode.Callback()
        {
            // true, if full-screen mode should be restored on leaving the action mode
            private boolean restoreFullscreen = true;

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem)
            {
                if (menuItem == null) return false;

                TerminalObject objects = Terminal.current();
                ObjectInfo info;

                switch (menuItem.getItemId()) {
                    case R.id.action_mode_edit:
                        if (object != null) {
                            Bundle extra = new Bundle();

                            extra.putString("EXTRA_OBJECT_NAME", object);
                            extra.putInt("chart", surface.getChartId());

                            openScreenWith(MainScreen.OBJECT_INFO, extra);

                            // The field is cleared before finish(); onDestroyActionMode clears it
                            // as well, so it is null either way once the mode ends.
                            ChartsFragment.this.actionMode = null;
                            restoreFullscreen = false;
                            actionMode.finish();
                        }
                        return true;
                    case R.id.menu_action_delete:
                        if (objects != null && object != null) {
                            // The object's info is read before objectDelete and is used only for
                            // logging; the delete goes ahead when info is null, it is just not
                            // logged.
                            info = objects.objectInfoGet(surface.getChartId(), object);
                            objects.objectDelete(surface.getChartId(), object);

                            // log the event
                            if (info != null) {
                                ApiService.logEventTriple(
                                    ObjectInfo.getType(info.type),
                                    "delete",
                                    getScreenTitle());
                            }

                            // update object window
                            Publisher.publish(1003);

                            actionMode.finish();
                            ChartsFragment.this.actionMode = null;
                        }
                        return true;
                }

                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu)
            {
                actionMode.setTitle(object);

                // Edit button
                MenuItem item = menu.add(Menu.NONE, R.id.action_mode_edit, Menu.NONE, R.string.menu_edit);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(loadDrawable(R.drawable.ic_edit));

                // Delete button
                item = menu.add(Menu.NONE, R.id.menu_action_delete, Menu.NONE, R.string.delete);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(loadDrawable(R.drawable.ic_delete));

                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode)
            {
                // hide action bar in fullscreen mode
                if (fullscreen && restoreFullscreen) {
                    hideActionBar();
                }
                ChartsFragment.this.actionMode = null;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu)
            {
                return true;
            }
        });

        // The action bar is shown so the action mode is visible in fullscreen; onDestroyActionMode
        // hides it again unless Edit cleared restoreFullscreen.
        showActionBar();
        return true;
    }

    @Override
    public String getScreenTitle()
    {
        // full-screen title only on phones in fullscreen mode
        return DeviceUtils.isTablet() || !fullscreen ? "chart" : "chart_full";
    }

    /**
     * Returns true only when this call closed an open action mode, and false when there was
     * nothing to close.
     */
    @Override
    public boolean consumeTouchDown()
    {
        // finish CAB mode
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
            return true;
        }

        return false;
    }

    public void onContentLoaded()
    {
    }

    public void onContentReady()
    {
    }

    /**
     * A negative chartId means the selected chart: the action bar and toolbar pass -1, and the
     * ring menu passes the tapped surface's id. The id goes to CHART_WINDOWS in the "chart" extra.
     */
    private void openChartWindows(int chartId)
    {
        TerminalHistory history = Terminal.current();
        if (history == null) return;

        Bundle extra = new Bundle();

        if (chartId < 0) {
            extra.putInt("chart", history.historySelectedChart());
        } else {
            extra.putInt("chart", chartId);
        }

        openScreenWith(MainScreen.CHART_WINDOWS, extra);
    }

    private void selectSymbol(int position)
    {
        // The adapter's item id serves as the symbol id and is set on the selected chart;
        // symbolAdapter must already exist, which onViewCreated ensures.
        int symbol = (int) symbolAdapter.getItemId(position);

        TerminalHistory history = Terminal.current();
        if (history == null) return;

        history.historyChartSymbol(history.historySelectedChart(), symbol);

        refreshOptionsMenu();
    }

    /**
     * Maps the list position to a MenuAction by ordinal, so the order of MenuIconAdapter's items
     * must match the enum order. Every action except PERIODS_AND_SYMBOLS ends by hiding the
     * toolbar.
     */
    private class ToolbarItemClickListener implements ListView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            Terminal terminal = Terminal.current();

            switch (MenuIconAdapter.MenuAction.fromOrdinal(position)) {
                case NEW_ORDER:
                    Activity activity = getActivity();

                    if (terminal != null && activity != null) {
                        if (activity instanceof SelectedFragment.SymbolActions) {
                            SelectedFragment.SymbolActions symbolActions = (SelectedFragment.SymbolActions) activity;
                            String symbol = terminal.historyChartSymbol(terminal.historySelectedChart());
                            if (symbol != null && terminal.selectedIsTradable(symbol))
                                symbolActions.openNewOrder(symbol);
                        }
                    }
                    break;
                case PERIODS_AND_SYMBOLS:
                    // Flips the fullscreen list between periods and symbols: mode 0 calls
                    // showSymbolMenu, which sets mode 1, and mode 1 calls showPeriodMenu, which
                    // sets mode 0. The icon is toggled to match, and the early return keeps the
                    // toolbar visible.
                    if (periodListMode == 0) {
                        showSymbolMenu();
                    } else {
                        showPeriodMenu();
                    }
                    if (toolbarAdapter != null) {
                        toolbarAdapter.toggleSymbolIcon();
                    }
                    return;
                case ADD_INDICATOR:
                    openChartWindows(-1);
                    break;
                case SHOW_CROSS:
                    if (terminal == null) break;

                    // Same 1-to-0 and other-to-1 toggle as the action bar, logged with the Chart
                    // source. In fullscreen the toolbar is then hidden.
                    if (terminal.historyChartCursorMode(terminal.historySelectedChart()) == 1)
                    {
                        terminal.historyChartCursorMode(
                            terminal.historySelectedChart(), 0);
                    } else {
                        ApiService.logEventDetails("cross", null, "Chart");
                        terminal.historyChartCursorMode(
                            terminal.historySelectedChart(), 1);
                    }

                    // in fullscreen mode switch of cursor mode hides the scroller immediately
                    if (fullscreen) {
                        setToolbarVisible(false);
                    }
                    break;
                case CHART_BARS:
                    if (terminal != null) {
                        // Chart modes 0, 1 and 2 correspond to the bars, candlesticks and line
                        // items, and the same number is passed to trackChartLineType.
                        terminal.historyChartMode(
                            terminal.historySelectedChart(), 0);
                        ApiService.trackChartLineType(getScreenTitle(), 0);
                    }
                    break;
                case CHART_CANDLESTICKS:
                    if (terminal != null) {
                        terminal.historyChartMode(
                            terminal.historySelectedChart(), 1);
                        ApiService.trackChartLineType(getScreenTitle(), 1);
                    }
                    break;
                case CHART_LINE:
                    if (terminal != null) {
                        terminal.historyChartMode(
                            terminal.historySelectedChart(), 2);
                        ApiService.trackChartLineType(getScreenTitle(), 2);
                    }
                    break;
                case CHART_OBJECTS:
                    openObjectsList(-1);
                    break;
                case SETTINGS:
                    showSettings(-1, -1);
                    break;
            }

            // hide the list
            setToolbarVisible(false);
        }
    }

    /**
     * Reads the Integer period at the clicked position from periodAdapter, sets it on the selected
     * chart, logs it formatted and hides the toolbar.
     */
    private class PeriodItemClickListener implements ListView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            if (periodAdapter == null) return;

            Integer period = (Integer) periodAdapter.getItem(position);
            TerminalHistory history = Terminal.current();
            if (history == null) return;

            history.historyChartPeriod(history.historySelectedChart(), period);

            // log selected period
            ApiService.trackPeriod(NumberFormatter.formatPeriod(period), getScreenTitle());

            // hide the list
            setToolbarVisible(false);
        }
    }

    /**
     * Same convention as openChartWindows: a negative chartId selects the current chart; the id
     * goes to OBJECTS_LIST.
     */
    private void openObjectsList(int chartId)
    {
        TerminalHistory history = Terminal.current();
        if (history == null) return;

        Bundle extra = new Bundle();

        if (chartId < 0) {
            extra.putInt("chart", history.historySelectedChart());
        } else {
            extra.putInt("chart", chartId);
        }

        openScreenWith(MainScreen.OBJECTS_LIST, extra);
    }

    /**
     * When the chart has current colors, applies the default scheme the first time in the process,
     * and again whenever the theme differs from lastDarkScheme. Example: first call with a light
     * theme applies it, a second light call skips it, and switching to dark applies it again. On
     * phones the action-bar style is reset and the chart group is recolored; with null colors
     * nothing happens.
     */
    private void applyChartColors()
    {
        TerminalHistory history = Terminal.current();
        if (history == null) return;

        ChartColorInfo colors =
            history.historyChartGetCurrentColors(history.historySelectedChart());
        boolean darkTheme = ThemePrefs.isDarkTheme(getMainActivity());
        // lastDarkScheme starts as false, so the first call under a dark theme also counts as
        // changed.
        boolean changed = lastDarkScheme != darkTheme; 

        // apply default colors from theme
        if (colors != null && (!colorSchemeApplied || changed)) {
            history.historyChartSetColorScheme(-1, colors.type, darkTheme);
            colorSchemeApplied = true;
            lastDarkScheme = darkTheme;
        }

        // update colors
        if (colors != null) {
            // apply only on phones
            if (!DeviceUtils.isTablet()) {
                resetActionBarStyle();
            }

            if (chartGroup != null) {
                chartGroup.updateColors();
            }
        }
    }

    /**
     * Shows chart periods.
     *
     * In fullscreen mode fills the period list with periods, otherwise shows a popup with periods.
     */
    private void showPeriodMenu()
    {
        // In fullscreen the period list is reloaded with periods and switched to mode 0 instead of
        // showing a popup; a missing list or adapter falls through to the popup.
        if (fullscreen && periodList != null && periodAdapter != null) {
            periodList.setAdapter(periodAdapter);
            periodList.setOnItemClickListener(new PeriodItemClickListener());
            periodListMode = 0;
            return;
        }

        Activity activity = getActivity();
        if (activity == null) return;

        // Popup row i is the formatted periods[i], so the selected position indexes the same
        // array; the bounds check rejects positions outside it.
        final int[] periods = PeriodAdapter.getPeriods();
        View anchor = getActivity().findViewById(R.id.chart_period);
        ListPopup listPopup = new ListPopup(activity);
        ArrayAdapter<String> adapter =
            new ArrayAdapter<>(activity, R.layout.record_text, R.id.content);

        // add periods
        for (int period : periods) {
            adapter.add(NumberFormatter.formatPeriod(period));
        }

        listPopup.setAdapter(adapter);
        listPopup.setOnItemSelectListener(new ListPopup.ItemSelectListener() {
            @Override
            public void onItemSelected(int position)
            {
                // change period
                TerminalHistory history = Terminal.current();

                if (history == null || position < 0 || position >= periods.length) return;

                history.historyChartPeriod(history.historySelectedChart(), periods[position]);

                // log selected period
                ApiService.trackPeriod(
                    NumberFormatter.formatPeriod(periods[position]),
                    getScreenTitle());
            }
        });

        showPopupAt(listPopup, anchor);
    }

    /**
     * Shows chart symbols.
     *
     * In fullscreen mode fills the period list with symbols, otherwise shows a popup with symbols.
     */
    private void showSymbolMenu()
    {
        Activity activity = getActivity();
        // symbolAdapter is null until onViewCreated runs, so an earlier call does nothing.
        if (activity == null || symbolAdapter == null) return;

        // in fullscreen mode show symbols in the period list
        if (fullscreen && periodList != null) {
            // The same adapter serves both the fullscreen list and the popup; header style is set
            // on each switch, true for the list and false for the popup.
            symbolAdapter.setHeaderStyle(true);
            periodList.setAdapter(symbolAdapter);
            periodList.setOnItemClickListener(new ListView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    selectSymbol(position);

                    // hide the list
                    setToolbarVisible(false);
                }
            });
            // Mode 1 is recorded only on the fullscreen path; showing the popup leaves
            // periodListMode unchanged.
            periodListMode = 1;
            return;
        }
        // otherwise show a popup

        symbolAdapter.setHeaderStyle(false);

        // anchor popup to symbol icon
        View anchor = activity.findViewById(R.id.chart_symbol);

        // create new listPopup
        ListPopup listPopup = new ListPopup(activity);

        listPopup.setAdapter(symbolAdapter);
        listPopup.setOnItemSelectListener(new ListPopup.ItemSelectListener() {
            @Override
            public void onItemSelected(int position)
            {
                selectSymbol(position);
            }
        });

        showPopupAt(listPopup, anchor);
    }

    /**
     * Returns maximum number of chart windows
     *
     * @return number of windows, 6 on tablets and 2 otherwise.
     */
    private int getMaxWindows()
    {
        return DeviceUtils.isTablet() ? 6 : 2;
    }

    /**
     * Shows popup menu with chart window layouts
     */
    private void showWindowsPopup()
    {
        Activity activity = getActivity();
        Terminal terminal = Terminal.current();

        if (activity == null || chartGroup == null || terminal == null) return;

        View anchor = getActivity().findViewById(R.id.chart_windows);
        // True while the group has fewer children than getMaxWindows(), e.g. a phone with 1 window
        // gives true and with 2 windows gives false.
        boolean hasChartWindows = chartGroup.getChildCount() < getMaxWindows();
        PopupWindow popup = new ChartLayoutsPopup(activity, chartGroup, hasChartWindows);

        // The x offset of -popupWidth + anchorWidth lines up the popup's right edge with the
        // anchor's, and -anchorHeight shifts it up by the anchor's height. The popup is shown only
        // for that activity type and when the anchor view exists.
        if (activity instanceof MetaTraderBaseActivity && anchor != null) {
            ((MetaTraderBaseActivity) activity).anchorPopupWithOffset(popup, anchor,
                -popup.getWidth() + anchor.getWidth(), -anchor.getHeight());
        }
    }

    /**
     * Switches chart cursor and scroll working modes
     *
     * Activates the cursor mode if the scroll mode was active previously, and deactivates if
     * it was active.
     */
    private void toggleCrosshair()
    {
        TerminalHistory history = Terminal.current();
        if (history == null) return;

        // Same 1-to-0 and other-to-1 toggle as the action bar and toolbar, differing in the
        // RingMenu label logged when entering mode 1.
        if (history.historyChartCursorMode(history.historySelectedChart()) == 1) {
            // set scroll mode
            history.historyChartCursorMode(
                history.historySelectedChart(),
                0);
        } else {
            // log the event before activating the cross
            ApiService.logEventDetails("cross", null, "RingMenu");

            history.historyChartCursorMode(
                history.historySelectedChart(),
                1);
        }

        // update options menu
        refreshOptionsMenu();

        // hide toolbar
        if (fullscreen) {
            setToolbarVisible(false);
        }
    }

    /**
     * Shows ring menu popup on chart tap
     *
     * @param x horizontal coordinate where the menu has been requested.
     * @param y vertical coordinate where the menu has been requested.
     */
    private void showChartMenu(final ChartSurface surface, float x, float y)
    {
        View view = getView();
        // RingMenuPopup.isMenuShowing() is a static check, so a second tap while any ring menu is
        // open does nothing.
        if (view == null || RingMenuPopup.isMenuShowing()) return;

        Activity activity = getActivity();
        if (activity == null || surface == null) return;

        // convert coordinates to int, we need them later as integers
        final int menuX = (int) x;
        final int menuY = (int) y;

        // margin kept from the view edges
        final float offset = DeviceUtils.dpToPx(120.0F, activity.getResources());

        // check if popup goes off view area and adjust x and y if so
        if (x < offset)  x = offset;
        if (x > view.getWidth() - offset)  x = view.getWidth() - offset;
        if (y < offset)  y = offset;
        if (y > view.getHeight() - offset)  y = view.getHeight() - offset;

        // create new menu
        ringMenu = new RingMenuPopup(activity, surface.getPeriod());
        ringMenu.setListener(new RingMenuPopup.RingMenuListener()
        {
            @Override
            public void onItemSelected(int item)
            {
                String period = null;

                // Each period item sets a fixed period code directly on the tapped surface and
                // logs the same code formatted. Other items leave period null, so nothing is
                // logged for them.
                switch (item) {
                    case R.id.menu_settings:
                        // show preferences
                        showSettings(menuX, menuY);
                        break;
                    case R.id.menu_cross:
                        // toggle cross-hair
                        toggleCrosshair();
                        break;
                    case R.id.menu_objects:
                        // show objects screen
                        openObjectsList(surface.getChartId());
                        break;
                    case R.id.menu_indicators:
                        // show indicators
                        openChartWindows(surface.getChartId());
                        break;
                    case R.id.submenu_period_m1:
                        surface.setPeriod(1);
                        period = NumberFormatter.formatPeriod(1);
                        break;
                    case R.id.submenu_period_m5:
                        surface.setPeriod(5);
                        period = NumberFormatter.formatPeriod(5);
                        break;
                    case R.id.submenu_period_m15:
                        surface.setPeriod(15);
                        period = NumberFormatter.formatPeriod(15);
                        break;
                    case R.id.submenu_period_m30:
                        surface.setPeriod(30);
                        period = NumberFormatter.formatPeriod(30);
                        break;
                    case R.id.submenu_period_h1:
                        surface.setPeriod(16385);
                        period = NumberFormatter.formatPeriod(16385);
                        break;
                    case R.id.submenu_period_h4:
                        surface.setPeriod(16388);
                        period = NumberFormatter.formatPeriod(16388);
                        break;
                    case R.id.submenu_period_d1:
                        surface.setPeriod(16408);
                        period = NumberFormatter.formatPeriod(16408);
                        break;
                    case R.id.submenu_period_w1:
                        surface.setPeriod(32769);
                        period = NumberFormatter.formatPeriod(32769);
                        break;
                    case R.id.submenu_period_mn:
                        surface.setPeriod(49153);
                        period = NumberFormatter.formatPeriod(49153);
                        break;
                }

                // log selected period
                if (!TextUtils.isEmpty(period)) {
                    ApiService.trackPeriod(period, "RingMenu");
                }
            }
        });

        ringMenu.showRingMenu(activity.getResources(), view, x, y);
    }

    /**
     * Shows full-size or tooltip settings
     *
     * Opens chart settings screen in regular mode and settings popup in tablet mode.
     *
     * @param x horizontal coordinate of ring menu position.
     * @param y vertical coordinate of ring menu position.
     */
    private void showSettings(int x, int y)
    {
        Activity activity = getActivity();
        if (activity == null) return;

        // Phones open the settings screen and ignore x and y. Tablets show a popup shifted left by
        // 120dp, e.g. at 2 px per dp x 500 becomes 260. With null resources no shift is applied.
        if (!DeviceUtils.isTablet()) {
            openScreenWith(MainScreen.CHART_SETTINGS, null);
        } else {
            settingsMenu = new ChartSettingsPopup(activity);

            // coordinates should be moved to left by width of menu
            Resources resources = activity.getResources();
            float menuWidth = resources == null ? 0.0F : DeviceUtils.dpToPx(120.0F, resources);

            // show settings popup
            settingsMenu.showAtAnchor(getView(), (int)(x - menuWidth), y);
        }
    }

    /**
     * Changes visibility of symbol and period list and bottom toolbar at the same time.
     *
     * @param visible true to make views visible.
     */
    private void setToolbarVisible(boolean visible)
    {
        View view = getView();

        if (view == null) return;

        View toolbarList = view.findViewById(R.id.toolbar_list);

        if (!visible) {
            if (periodList != null) {
                periodList.setVisibility(View.GONE);
            }
            if (toolbarList != null) {
                toolbarList.setVisibility(View.GONE);
            }

            // remove hide callback
            handler.removeCallbacks(hideToolbarRunnable);
        } else {
            // already visible
            if (isToolbarVisible()) return;

            if (periodList != null) {
                periodList.setVisibility(View.VISIBLE);
            }
            if (toolbarList != null) {
                toolbarList.setVisibility(View.VISIBLE);
            }

            // post delayed runnable for hiding
            handler.postDelayed(hideToolbarRunnable, 8 * 1_000);
        }
    }

    /**
     * Kept as one instance so removeCallbacks can match the runnable posted in setToolbarVisible.
     */
    private Runnable hideToolbarRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            setToolbarVisible(false);
        }
    };

    /**
     * Find if both the toolbar and the periods list are showing.
     *
     * @return true if both areas are visible to the user.
     */
    private boolean isToolbarVisible()
    {
        View view = getView();

        if (view == null) return false;

        if (periodList == null || !periodList.isShown()) return false;

        View toolbarList = view.findViewById(R.id.toolbar_list);

        return toolbarList != null && toolbarList.isShown();
    }

    /**
     * Shows or hides the system bars and the toolbar.
     *
     * @param fullscreen changes ui between fullscreen and regular.
     */
    private void setFullscreenUi(boolean fullscreen)
    {
        Activity activity = getActivity();
        if (activity == null) return;

        Window window = activity.getWindow();
        if (window == null) return;

        // correct toolbar state
        if (toolbarView != null) {
            toolbarView.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        }

        View decor = window.getDecorView();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && decor != null) {
            // set flags fullscreen to the activity window
            try {
                // use system ui flags on new versions
                if (fullscreen) {
                    decor.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                } else {
                    decor.setSystemUiVisibility(0);
                }
            } catch (NullPointerException ignored) {
            }
        } else {
            // older versions use window flags
            if (fullscreen) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            // additionally request refresh for activity decor
            if (decor != null) {
                decor.requestLayout();
            }
        }
    }

    /**
     * Shows the icon only while the selected chart's cursor mode is 1000, with the image chosen
     * from terminal.objectSelected(); any other mode or no terminal hides it. Clicking the icon
     * (wired in onViewCreated) sets mode 0 and hides it.
     */
    public void updateCurrentObjectIcon()
    {
        Terminal terminal = Terminal.current();

        if (currentObjectIcon == null) return;

        if (terminal != null &&
            terminal.historyChartCursorMode(terminal.historySelectedChart()) == 1000) {
            try {
                currentObjectIcon.setImageResource(ObjectInfo.getIcon(terminal.objectSelected()));
            } catch (NullPointerException ignored) {
            }
            // The top margin comes from rect[1] of the chart's sub-window 0, e.g. 48.0 gives a
            // 48px margin. The right margin is 63dp plus one pixel.
            float[] rect = terminal.historyChartWindowRect(terminal.historySelectedChart(), 0);

            currentObjectIcon.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp =
                ((RelativeLayout.LayoutParams) currentObjectIcon.getLayoutParams());
            if (lp != null && rect != null) {
                // place the icon at the top of the chart window
                lp.setMargins(0, (int)rect[1], (int)(DeviceUtils.dpToPx(63.0F) + 1.0F), 0);
                currentObjectIcon.setLayoutParams(lp);
            }
        } else {
            currentObjectIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Updates fullscreen state on orientation change
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // On phones fullscreen is recomputed before the screen is logged, so the logged name
        // matches the new orientation; tablets only get the object icon update.
        super.onConfigurationChanged(newConfig);

        // if the device is not tablet set fullscreen flag
        if (!DeviceUtils.isTablet()) {
            updateFullscreen();
            // hide scrollers on device rotation
            setToolbarVisible(false);
        }

        updateCurrentObjectIcon();

        if (!DeviceUtils.isTablet()) {
            // track landscape view
            ApiService.logMessage(fullscreen ? "chart_full" : "chart");
        }
    }

    private void updateFullscreen()
    {
        // Recomputes the flag from the current orientation, then syncs the action bar, system bars
        // and chart group with it, and dismisses a showing ring menu.
        fullscreen = isLandscape() && !DeviceUtils.isTablet();

        if (fullscreen) {
            hideActionBar();
            setFullscreenUi(true);
        } else {
            showActionBar();
            setFullscreenUi(false);
        }

        // set to chart object
        if (chartGroup != null) {
            chartGroup.setFullscreenMode(fullscreen);
        }

        // close ring menu
        if (ringMenu != null && ringMenu.isShowing()) {
            ringMenu.dismiss();
        }
    }

    private boolean isLandscape()
    {
        // Returns false when the fragment is detached and getResources throws.
        try {
            return getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
        } catch (IllegalStateException e) {
            Journal.add("Charts", "get screen orientation failed [" + e.getMessage() + "]");
        }

        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        Activity activity = getActivity();

        if (activity == null) return;

        // The host activity is cast to BaseActivity, so hosting this fragment in any other
        // activity throws ClassCastException.
        ListView toolbarList = (ListView) view.findViewById(R.id.toolbar_list);

        // view hidden in fullscreen mode
        toolbarView = ((BaseActivity) activity).getContentView();

        // menu icons adapter
        toolbarAdapter = new MenuIconAdapter(activity);
        if (toolbarList != null) {
            toolbarList.setAdapter(toolbarAdapter);
            toolbarList.setOnItemClickListener(new ToolbarItemClickListener());
        }

        // create symbol and period adapters
        symbolAdapter = new RecordAdapter(activity);
        periodAdapter = new PeriodAdapter(activity);

        periodList = (ListView) view.findViewById(R.id.period_list);
        if (periodList != null) {
            // periodListMode is a fragment field, so a recreated view restores the list in the
            // mode it was in. For mode 1 the freshly made toolbar adapter's icon is toggled once
            // to match, as PERIODS_AND_SYMBOLS toggles it on every switch.
            if (periodListMode == 0) {
                periodList.setAdapter(periodAdapter);
                periodList.setOnItemClickListener(new PeriodItemClickListener());
            } else if (periodListMode == 1) {
                symbolAdapter.setHeaderStyle(true);
                symbolAdapter.reload();
                periodList.setAdapter(symbolAdapter);
                periodList.setOnItemClickListener(new ListView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        selectSymbol(position);

                        // hide the list
                        setToolbarVisible(false);
                    }
                });

                toolbarAdapter.toggleSymbolIcon();
            }
        }

        // current object indicator
        currentObjectIcon = (ImageView) view.findViewById(R.id.icon_current_object);

        if (currentObjectIcon != null) {
            currentObjectIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    TerminalHistory history = Terminal.current();
                    if (history != null) {
                        history.historyChartCursorMode(
                            -1 /* current chart */, 0);
                        v.setVisibility(View.GONE);
                    }
                }
            });
        }

        // chart container
        chartGroup = (ChartsMdiGroup) view.findViewById(R.id.chart_container);

        if (chartGroup != null) {
            chartGroup.setToolbarListener(this);
            // Passes the fullscreen flag computed in onCreateView; updateFullscreen updates the
            // group again in onStart and on rotation.
            chartGroup.setFullscreenMode(fullscreen);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Order matters here: fullscreen is applied first, the toolbar starts hidden, the object
        // icon is refreshed from the terminal, and only then does the chart group subscribe to its
        // events.
        enableDrawer();

        updateFullscreen();
        // hide scrollers when bringing window to foreground
        setToolbarVisible(false);

        updateCurrentObjectIcon();

        if (chartGroup != null) {
            chartGroup.subscribeEvents();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        TerminalHistory history = Terminal.current();

        // save charts on exiting
        if (history != null) {
            // Chart state is saved on every stop; then the group unsubscribes, a fullscreen phone
            // gets its action bar back, and any open action mode is closed.
            history.historyChartSave();
        }

        if (chartGroup != null) {
            chartGroup.unsubscribeEvents();
        }

        if (fullscreen) {
            showActionBar();
        }

        // finish CAB mode
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // unsubscribe listeners
        Publisher.unsubscribe((short) 1004, chartStateListener);
        Publisher.unsubscribe((short) 9, symbolListListener);
        Publisher.unsubscribe((short) 1018, limitListener);
        Publisher.unsubscribe((short) 1019, objectAddListener);
        Publisher.unsubscribe((short) 1029, refreshListener);
        Publisher.unsubscribe((short) 1024, stateRefreshListener);

        TerminalHistory history = Terminal.current();
        if (history != null) {
            // Resets the current chart to cursor mode 0 on each pause, so the chart is in scroll
            // mode when resumed.
            history.historyChartCursorMode(-1/* current chart */, 0);
        }

        if (!DeviceUtils.isTablet()) {
            showActionBar();
            setFullscreenUi(false);
        }
    }

    /**
     * Colors are reapplied for every state, but the options menu is rebuilt only for states 0 and
     * 2.
     */
    private void onChartStateChanged(int state)
    {
        // apply new chart colors to window
        applyChartColors();

        if (state == 0 || state == 2) {
            refreshOptionsMenu();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // check if colors are changed
        TerminalHistory history = Terminal.current();
        if (history != null) {
            onChartStateChanged(history.historyChartState(history.historySelectedChart()));
        }

        updateCurrentObjectIcon();

        // reload symbols
        if (symbolAdapter != null) {
            symbolAdapter.reload();
        }

        // enable state and symbol list listener
        Publisher.subscribe((short) 1004, chartStateListener);
        Publisher.subscribe((short) 9, symbolListListener);
        Publisher.subscribe((short) 1018, limitListener);
        Publisher.subscribe((short) 1019, objectAddListener);
        Publisher.subscribe((short) 1029, refreshListener);
        Publisher.subscribe((short) 1024, stateRefreshListener);

        // The same event id is published after an object is deleted, where it is commented as
        // updating the object window.
        Publisher.publish(1003);
    }

    private MessageHandler chartStateListener = new MessageHandler() {
        @Override
        public void onMessage(int what, int status, Object text)
        {
            // The event's what value is passed as the chart state.
            ChartsFragment.this.onChartStateChanged(what);
        }
    };

    private MessageHandler symbolListListener = new MessageHandler() {
        @Override
        public void onMessage(int what, int notificationId, Object obj)
        {
            // Reloads only while the fragment is attached and the adapter exists.
            if (symbolAdapter != null && isAdded()) {
                symbolAdapter.reload();
            }
        }
    };

    private MessageHandler limitListener = new MessageHandler() {
        @Override
        public void onMessage(int what, int result, Object info)
        {
            final Activity activity = getActivity();
            if (activity == null) return;

            // Posts to the UI thread to show a long toast from the object_add_limit string, with
            // its placeholder filled with 512. NullPointerException and IllegalFormatException are
            // ignored, so a bad format shows nothing.
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try {
                        final String text = String.format(activity.getString(R.string.object_add_limit), 512);
                        if (text == null) return;

                        final Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);

                        if (toast != null) {
                            toast.show();
                        }
                    } catch (NullPointerException | IllegalFormatException ignored) {
                    }
                }
            });
        }
    };

    private MessageHandler objectAddListener = new MessageHandler() {
        @Override
        public void onMessage(int what, int status, Object info)
        {
            // The event's what value is read as an object type code and logged as an add event
            // with no screen label.
            String type = ObjectInfo.getType(what);

            ApiService.logEventTriple(type, "add", null);
        }
    };

    private MessageHandler refreshListener = new MessageHandler()
    {
        @Override
        public void onMessage(int what, int resolution, Object errorText)
        {
            refreshOptionsMenu();
        }
    };

    private MessageHandler stateRefreshListener = new MessageHandler()
    {
        @Override
        public void onMessage(int what, int state, Object errorText)
        {
            // Rebuilds the options menu only for states 2 and 3; any other state is ignored.
            if (state != 2 && state != 3) return;

            refreshOptionsMenu();
        }
    };
}
