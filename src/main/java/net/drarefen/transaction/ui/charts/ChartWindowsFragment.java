/*
 * Shows the windows of one chart as groups that always stay expanded, with their indicators as
 * children, read from the current TerminalHistory. The adapter holds the window list; reload
 * refills it and expands every group, and runs on start and after a deletion. A tap either opens
 * an indicator's inputs or, in selection mode, toggles that child's id in selectedIds. Deletion
 * works through those ids and then publishes event 1003.
 */
package net.drarefen.transaction.ui.charts;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalHistory;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.types.ChartWindowInfo;
import net.drarefen.transaction.ui.common.BaseListFragment;
import net.drarefen.ui.Publisher;

/**
 * The windows of one chart ("chart" argument) with the indicators in each. A tap on an indicator
 * opens its inputs, the add button of a window opens the indicator list for that window, and
 * selection mode deletes indicators. Selection ids are window << 16 | indicator number.
 */
public class ChartWindowsFragment extends BaseListFragment implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

    /**
     * Stays -1 when there are no arguments or the "chart" argument is missing.
     */
    private int chartId = -1;
    private WindowsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chart_windows, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        if (args != null) chartId = args.getInt("chart", -1);
        adapter = new WindowsAdapter(view.getContext());
        ExpandableListView list = (ExpandableListView) view.findViewById(R.id.params_list);
        list.setAdapter(adapter);
        list.setOnChildClickListener(this);
        list.setOnGroupClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitleRes(R.string.indicators);
        disableDrawer();
        // Reloaded on every start, so returning from the inputs or the indicator list shows the
        // current windows.
        reload();
    }

    private void reload() {
        adapter.reload();
        View view = getView();
        // The adapter is refreshed even without a view; only expanding the groups needs the list.
        if (view == null) return;
        ExpandableListView list = (ExpandableListView) view.findViewById(R.id.params_list);
        // Every group is expanded; together with onGroupClick consuming clicks, groups never
        // collapse.
        for (int i = 0; i < adapter.getGroupCount(); i++) list.expandGroup(i);
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Consuming the click keeps a tap on a window header from collapsing or expanding it.
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        if (isSelectionMode()) {
            // id is the value from getChildId, the same one that onSelectAll and the checkboxes
            // use.
            toggleSelection(id);
            adapter.notifyDataSetChanged();
            return true;
        }
        Bundle args = new Bundle();
        // window and indicator are positions in the current list, passed along with the indicator
        // name.
        args.putString("name", (String) adapter.getChild(groupPosition, childPosition));
        args.putInt("chart", chartId);
        args.putInt("window", groupPosition);
        args.putInt("indicator", childPosition);
        openScreenWith(MainScreen.INDICATOR_PARAMS, args);
        return true;
    }

    private void openIndicators(int window) {
        Bundle args = new Bundle();
        args.putInt("chart", chartId);
        args.putInt("window", window);
        openScreenWith(MainScreen.INDICATORS_LIST, args);
    }

    @Override
    protected boolean setSelectionMode(boolean enter) {
        if (!super.setSelectionMode(enter)) return false;
        // Entering or leaving selection mode always starts with an empty selection; if the change
        // is refused, the selection is left untouched.
        selectedIds.clear();
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    protected boolean areAllSelected() {
        // Compares counts only, so it relies on selectedIds holding only child ids from the
        // current list.
        return selectedIds.size() == adapter.getIndicatorCount();
    }

    @Override
    protected void onSelectAll() {
        // Acts as a toggle: a full selection is cleared, otherwise every child id is added.
        if (areAllSelected()) {
            selectedIds.clear();
        } else {
            for (int w = 0; w < adapter.getGroupCount(); w++)
                for (int n = 0; n < adapter.getChildrenCount(w); n++) selectedIds.add(adapter.getChildId(w, n));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDeleteSelected() {
        TerminalHistory history = Terminal.current();
        // Does nothing without a current history or without a selection.
        if (history == null || selectedIds.isEmpty()) return;
        // From the last window and indicator backwards, so the numbers still to delete stay valid.
        for (int w = adapter.getGroupCount() - 1; w >= 0; w--)
            for (int n = adapter.getChildrenCount(w) - 1; n >= 0; n--)
                if (selectedIds.contains(adapter.getChildId(w, n))) history.historyIndicatorDelete(chartId, w, n);
        // Cleared after deleting, so old ids cannot point at indicators that have moved to other
        // positions.
        selectedIds.clear();
        // Event 1003 is published once for the whole batch, and then the list is reloaded from the
        // history.
        Publisher.publish(1003);
        reload();
    }

    @Override
    public String getScreenTitle() {
        return "chart_windows";
    }

    private class WindowsAdapter extends BaseExpandableListAdapter {
        private final LayoutInflater inflater;
        private final List<ChartWindowInfo> windows = new ArrayList<>();

        WindowsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        void reload() {
            windows.clear();
            TerminalHistory history = Terminal.current();
            // A failed read empties the list instead of showing partial windows.
            if (history != null && !history.historyChartWindows(chartId, windows)) windows.clear();
            notifyDataSetChanged();
        }

        int getIndicatorCount() {
            int count = 0;
            // Total number of children over all windows; for example, windows with 2 and 3
            // indicators give 5.
            for (ChartWindowInfo window : windows) count += window.indicators.length;
            return count;
        }

        @Override
        public int getGroupCount() {
            return windows.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return windows.get(groupPosition).indicators.length;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return windows.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return windows.get(groupPosition).indicators[childPosition];
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Packs the window and indicator into one id; for example, window 2 and indicator 3
            // give 2 << 16 | 3 = 131075. Indicator numbers must stay below 65536 for ids to stay
            // distinct.
            return ((long) groupPosition << 16) | childPosition;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions, not identities, so they shift when indicators are deleted.
            return false;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A recycled view may have shown another window, so the name and the button listener
            // are set again every time.
            View view = convertView != null ? convertView : inflater.inflate(R.layout.record_chart_window, parent, false);
            TextView name = (TextView) view.findViewById(R.id.window_name);
            // Window 0 is the price chart itself; the others are indicator subwindows.
            name.setText(groupPosition == 0 ? getString(R.string.chart) : getString(R.string.chart_window) + " " + groupPosition);
            // The listener captures this group's position, so the add button opens the indicator
            // list for this window.
            view.findViewById(R.id.add_indicator).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openIndicators(groupPosition);
                }
            });
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView : inflater.inflate(R.layout.record_object, parent, false);
            ((ImageView) view.findViewById(R.id.obj_icon)).setImageResource(R.drawable.ic_indicator);
            ((TextView) view.findViewById(R.id.name)).setText((String) getChild(groupPosition, childPosition));
            // The description line of the shared row layout is not used for indicators.
            view.findViewById(R.id.description).setVisibility(View.GONE);
            CheckBox check = (CheckBox) view.findViewById(R.id.check);
            // The checkbox appears only in selection mode and shows whether this child's id is
            // selected.
            check.setVisibility(isSelectionMode() ? View.VISIBLE : View.GONE);
            check.setChecked(selectedIds.contains(getChildId(groupPosition, childPosition)));
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children must be selectable for onChildClick to be called.
            return true;
        }
    }
}
