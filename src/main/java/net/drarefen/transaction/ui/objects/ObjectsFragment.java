/*
 * Lists the graphical objects on the current terminal's chart (chosen by chartIndex) in an
 * expandable list grouped by symbol. A leading group 0 holds one row of recently used object
 * types, which open the chart to draw that type. ObjectAdapter.reload fetches the objects, groups
 * and sorts them, and expandGroups reloads and then expands every group. Selection and deletion
 * use flat ids that count objects across groups in display order. While started with objects
 * present, the fragment listens for message 1014 and refreshes, returning back once the list
 * becomes empty.
 */
package net.drarefen.transaction.ui.objects;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.drarefen.mql5.ApiService;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalObject;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.types.ObjectInfo;
import net.drarefen.transaction.types.ObjectInfoLight;
import net.drarefen.transaction.ui.charts.ChartsFragment;
import net.drarefen.transaction.ui.common.BaseListFragment;
import net.drarefen.ui.Publisher;
import net.drarefen.ui.MessageHandler;

import unnamed.DeviceUtils;

public class ObjectsFragment extends BaseListFragment implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener{

    /**
     * Chart passed to object queries, deletions and the object info screen; -1 is kept when no
     * "chart" argument is supplied.
     */
    private int chartIndex = -1;
    private ObjectAdapter adapter;
   

    /**
     * Reload must come first so getGroupCount reflects the new groups; group 0 is expanded too so
     * the recent-types row is visible.
     */
    private void expandGroups() {
        adapter.reload();
        final View view = getView();
        // The listener can call this when no view exists; the adapter is still reloaded, so counts
        // stay current.
        if (view == null) return;
        final ExpandableListView list = (ExpandableListView) view.findViewById(R.id.params_list);
        if (list != null)
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                list.expandGroup(i);
            }
    }


    /**
     * Toggles between selecting every object and none; ids come from getObjectId, so each one
     * equals the object's flat position (0 to objectCount-1).
     */
    @Override
    protected void onSelectAll() {
        if (adapter == null || (adapter.getObjectCount() == 0))
            return;
        // With objects present this is true only when the selection size equals the object count.
        if (areAllSelected()) {
            selectedIds.clear();
        } else {
            int objectCount = adapter.getObjectCount();
            for (int i = 0; i < objectCount; i++) {
                Long id = adapter.getObjectId(i);
                selectedIds.add(id);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected boolean setSelectionMode(boolean mode) {
        // Selection is cleared only when the base class accepts the mode change, and the list is
        // redrawn so checkboxes appear or hide.
        if (!super.setSelectionMode(mode)) return false;
        selectedIds.clear();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        return true;
    }


    @Override
    public void addMenuItems(Menu menu, MenuInflater inflater) {
        super.addMenuItems(menu, inflater);
        MenuItem item = menu.add(0, R.id.add_object, 0, R.string.object_add_title);
        item.setIcon(this.loadIconDrawable(R.drawable.ic_add));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The id here is the adapter's getChildId value, the same flat id used by onSelectAll and
        // onDeleteSelected; group 0 never toggles selection.
        if (isSelectionMode() && groupPosition > 0) {
            super.toggleSelection(id);
            adapter.notifyDataSetChanged();
        } else {
            final ObjectInfoLight item = (ObjectInfoLight) adapter.getChild(groupPosition, childPosition);
            // Group 0 has no ObjectInfoLight child, so a tap on the recent-types row ends here;
            // its icons handle clicks themselves.
            if (item == null) return true;
            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_OBJECT_NAME", item.name);
            bundle.putInt("chart", chartIndex);
            openScreenWith(MainScreen.OBJECT_INFO, bundle);
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_object, container, false);
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        parent.expandGroup(groupPosition);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.add_object) {
            openScreenSimple(MainScreen.OBJECT_ADD);
            return true;
        }
        // Other menu actions may change the selection, so the list is redrawn to update the
        // checkboxes.
        boolean ok = super.onOptionsItemSelected(item);
        if (ok) {
            adapter.notifyDataSetChanged();
        }
        return ok;
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitleRes(R.string.objects_title);
        this.disableDrawer();
        // The adapter is created in onViewCreated, which runs before onStart, so it is non-null
        // here.
        expandGroups();
        // With no objects the add screen opens instead and the listener is not subscribed; onStop
        // still unsubscribes in both cases.
        if (adapter.getObjectCount() == 0) {
            openScreen(MainScreen.OBJECT_ADD, null);
        } else {
            Publisher.subscribe((short) 1014, objectsListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Publisher.unsubscribe((short) 1014, objectsListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Stays -1 when arguments exist but lack "chart".
            chartIndex = args.getInt("chart", -1);
        }
        adapter = new ObjectAdapter(getActivity());
        final ExpandableListView list = (ExpandableListView) view.findViewById(R.id.params_list);
        list.setAdapter(adapter);
        list.setOnChildClickListener(this);
        list.setOnGroupClickListener(this);
    }

    @Override
    protected void onDeleteSelected() {
        final TerminalObject t = Terminal.current();
        if (t != null) {
            // Each selected id is a flat position across groups, converted back to an object by
            // getObjectAt; ids beyond the current list give null and are skipped.
            for (long selected : selectedIds) {
                final ObjectInfoLight object = adapter.getObjectAt((int) selected);
                if (object == null) {
                    continue;
                }
                // Logs the deletion with the object type and this screen's title string as labels.
                ApiService.logEventTriple(ObjectInfo.getType(object.type), "delete", this.getScreenTitle());
                t.objectDelete(chartIndex, object.name);
            }
            // Published once after all deletions rather than per object.
            Publisher.publish(1003);
        }
        // Selection is cleared and the list reloaded even when no terminal is available.
        selectedIds.clear();
        expandGroups();
    }

    @Override
    protected boolean areAllSelected() {
        // Works because each selected id is a distinct flat position, so a full selection has
        // exactly objectCount entries; with no objects and no selection it returns true.
        return adapter.getObjectCount() == selectedIds.size();
    }
    /**
     * Runs on message 1014: reloads the list, goes back when no objects remain, then redraws.
     */
    private MessageHandler objectsListener = new MessageHandler() {
        @Override
        public void onMessage(int msg, int chart, Object param) {
            if (adapter != null) {
                expandGroups();
                if (adapter.getObjectCount() == 0) {
                    handleBack();
                }
                adapter.notifyDataSetChanged();
            }
        }
    };
    public ObjectsFragment() {
        super(2);
    }

    @Override
    public String getScreenTitle() {
        // Used as the screen label in event logging on delete.
        return "object_list";
    }
    /**
     * Objects sharing one symbol; an empty symbol marks objects shown under the independent-charts
     * header.
     */
    private static class SymbolGroup {
        final ArrayList<ObjectInfoLight> objects = new ArrayList<>();
        String symbol = "";
    }

    /**
     * Group positions are shifted by one: position 0 is the recent-types row and position n maps
     * to groups[n-1]. Child ids are flat positions across all symbol groups.
     */
    private class ObjectAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
        final LayoutInflater inflater;
        /**
         * Flat list filled by the terminal; getObjectCount counts this list, while display and id
         * lookups walk groups.
         */
        ArrayList<ObjectInfoLight> objects = new ArrayList<>();
        ArrayList<SymbolGroup> groups = new ArrayList<>();

        public ObjectAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Finds the group with the same symbol by linear search, creating and appending one if
         * absent; nothing is added when there is no current terminal.
         */
        private void addToGroup(ObjectInfoLight item) {
            final Terminal t = Terminal.current();
            if (item == null || t == null) {
                return;
            }
            final String symbol = item.symbol;
            SymbolGroup group = null;
            for (SymbolGroup current : groups) {
                if (TextUtils.equals(symbol, current.symbol))
                    group = current;
            }
            if (group == null) {
                group = new SymbolGroup();
                group.symbol = symbol;
                groups.add(group);
            }
            group.objects.add(item);
        }

        /**
         * Asks the terminal to select the object type as the drawing mode and fails loudly if it
         * refuses, then switches to the chart screen.
         */
        private void openChart(int mode) {
            final Terminal t = Terminal.current();
            if (!t.objectSelect(mode)) {
                throw new IllegalStateException("Illegal type of object: " + mode);
            }
            t.historyChartCursorMode(-1, 1000);
            // On tablets the root is shown first and the charts fragment's current-object icon is
            // refreshed after opening it.
            if (DeviceUtils.isTablet()) {
                showRoot();
                ObjectsFragment.this.openScreenSimple(MainScreen.CHART);
                final ChartsFragment chartsFragment = (ChartsFragment) MainScreen.CHART.getFragment(false);
                chartsFragment.updateCurrentObjectIcon();
            } else {
                ObjectsFragment.this.openScreenSimple(MainScreen.CHART);
            }
        }

        public int getObjectCount() {
            return objects.size();
        }

        /**
         * Walks groups in display order, subtracting each group's size until the position falls
         * inside one. Example: sizes 2 and 3, position 3 becomes 1 in the second group; position 5
         * or more returns null.
         */
        public ObjectInfoLight getObjectAt(int position) {
            for (int i = 0; i < groups.size(); i++) {
                final SymbolGroup group = groups.get(i);
                if (group != null) {
                    if (position >= group.objects.size()) {
                        position -= group.objects.size();
                    } else {
                        return group.objects.get(position);
                    }
                }
            }
            return null;
        }

        /**
         * Same walk as getObjectAt, but it returns the id getChildId gives for the found group and
         * child, which equals the input position; past the end it returns 0.
         */
        public long getObjectId(int position) {
            for (int i = 0; i < groups.size(); i++) {
                final SymbolGroup group = groups.get(i);
                if (group != null) {
                    if (position >= group.objects.size()) {
                        position -= group.objects.size();
                    } else {
                        // Adds one because getChildId expects list group positions, where the
                        // symbol groups start at 1.
                        final int groupId = i + 1;
                        final int childId = position;
                        return getChildId(groupId, childId);
                    }
                }
            }
            return 0;
        }

        /**
         * Both lists are cleared first, so a missing terminal or a failed query leaves the list
         * empty rather than stale.
         */
        public void reload() {
            objects.clear();
            groups.clear();
            final TerminalObject t = Terminal.current();
            if (t != null) {
                final boolean ok = t.objectsInfoGet(chartIndex, objects);
                if (ok) {
                    for (ObjectInfoLight item : objects) {
                        addToGroup(item);
                    }
                }
            }
            // Empty-symbol groups sort first, others by String.compareTo, which is case-sensitive;
            // e.g. "" < "EURUSD" < "GBPUSD" < "eurusd".
            Collections.sort(groups, new Comparator<SymbolGroup>() {
                @Override
                public int compare(SymbolGroup lhs, SymbolGroup rhs) {
                    if (TextUtils.isEmpty(lhs.symbol) && TextUtils.isEmpty(rhs.symbol)) {
                        return 0;
                    } else if (TextUtils.isEmpty(lhs.symbol) && !TextUtils.isEmpty(rhs.symbol)) {
                        return -1;
                    } else if (!TextUtils.isEmpty(lhs.symbol) && TextUtils.isEmpty(rhs.symbol)) {
                        return 1;
                    }
                    return lhs.symbol.compareTo(rhs.symbol);
                }
            });
            this.notifyDataSetChanged();
        }

        @Override
        public boolean hasStableIds() {
            // Ids are derived from positions, so they only stay valid until the next reload.
            return true;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Group 0 has no object children, so it and out-of-range positions give null.
            final int group = groupPosition - 1;
            if (group < 0 || group >= groups.size()) {
                return null;
            }
            final SymbolGroup pg = groups.get(group);
            if (pg == null || childPosition < 0 || childPosition >= pg.objects.size()) {
                return null;
            }
            return pg.objects.get(childPosition);
        }

        // Group 0 holds the single row of recently used object types
        @Override
        public int getChildType(int groupPosition, int childPosition) {
            return groupPosition == 0 ? 0 : 1;
        }

        @Override
        public int getChildTypeCount() {
            return 2;
        }

        /**
         * Returns the flat position: sizes of all earlier symbol groups plus childPosition.
         * Example: sizes 2 and 3, group 2 child 1 gives 2 + 1 = 3. For group 0 the loop does not
         * run and the id is childPosition.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            groupPosition -= 1;
            long res = 0;
            for (int i = 0; i < groupPosition; i++) {
                final SymbolGroup pg = groups.get(i);
                if (pg == null) continue;
                res += pg.objects.size();
            }
            res += childPosition;
            return res;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Object rows reuse convertView; the recent-types row below is always freshly inflated
            // with its own layout.
            View view = convertView;

            if (view == null) {
                view = inflater.inflate(R.layout.record_object, parent, false);
            }

            final int type = this.getChildType(groupPosition, childPosition);

            if (type == 1) {
                if (view == null) {
                    view = inflater.inflate(R.layout.record_object, parent, false);
                }
                ObjectInfoLight item = (ObjectInfoLight) getChild(groupPosition, childPosition);
                ImageView icon = (ImageView) view.findViewById(R.id.obj_icon);
                icon.setImageResource(ObjectInfo.getIcon(item.type));
                TextView text = (TextView) view.findViewById(R.id.name);
                text.setText(item.name);
                text = (TextView) view.findViewById(R.id.description);
                text.setText(ObjectInfo.getType(getActivity(), item.type));
                CheckBox check = (CheckBox) view.findViewById(R.id.check);

                if (check != null) {
                    if (isSelectionMode()) {
                        check.setVisibility(View.VISIBLE);
                        // Checked state is looked up by the same flat id that onChildClick
                        // toggles.
                        check.setChecked(selectedIds.contains(getChildId(groupPosition, childPosition)));
                    } else {
                        check.setVisibility(View.GONE);
                    }
                }
            }

            if (type == 0) {
                view = inflater.inflate(R.layout.record_favorite_object, parent, false);
                final List<Integer> arr = Settings.getLastUsedObjectTypes();
                // At most six recent types are shown; slots without an entry are hidden.
                final int[] favs = new int[]{R.id.first_fav, R.id.second_fav, R.id.third_fav, R.id.fourth_fav, R.id.fifth_fav, R.id.six_fav};
                for (int i = 0; i < 6; i++) {
                    final ImageView fav = (ImageView) view.findViewById(favs[i]);
                    if (fav != null) {
                        if (arr != null && arr.size() > i) {
                            fav.setVisibility(View.VISIBLE);
                            // The tag carries the object type read back in onClick.
                            fav.setTag(arr.get(i));
                            fav.setImageResource(ObjectInfo.getIcon(arr.get(i)));
                        } else {
                            fav.setVisibility(View.GONE);
                        }
                        fav.setOnClickListener(this);
                    }
                }
            }

            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The recent-types group always has exactly one child, even when there are no recent
            // types.
            if (groupPosition == 0) {
                return 1;
            }
            if (groupPosition < 1 || groupPosition > groups.size()) {
                return 0;
            }
            SymbolGroup pg = groups.get(groupPosition - 1);
            return pg.objects.size();
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public Object getGroup(int groupPosition) {
            if (groupPosition < 1 || groupPosition > groups.size()) {
                return null;
            }
            return groups.get(groupPosition - 1);
        }

        @Override
        public int getGroupCount() {
            // One extra group for the recent-types row ahead of the symbol groups.
            return groups.size() + 1;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A null group means position 0, titled as last used; an empty symbol gets the
            // independent-charts title.
            final SymbolGroup pg = (SymbolGroup) getGroup(groupPosition);
            // A new header view is inflated on each call; convertView is not reused.
            final View view = inflater.inflate(R.layout.record_chart_window, parent, false);
            TextView text = (TextView) view.findViewById(R.id.window_name);
            final View indicator = view.findViewById(R.id.add_indicator);
            if (text != null) {
                if (pg == null) {
                    text.setText(R.string.objects_last_used);
                } else if (TextUtils.isEmpty(pg.symbol)) {
                    text.setText(R.string.objects_independent_charts);
                } else {
                    text.setText(pg.symbol);
                }
            }
            if (indicator != null) {
                indicator.setVisibility(View.INVISIBLE);
            }
            return view;
        }

        @Override
        public void onClick(View v) {
            // Only recent-type icons register this listener, and each carries an Integer type tag.
            final Integer index = (Integer) v.getTag();
            if (index != null) {
                openChart(index);
            }
        }
    }
}
