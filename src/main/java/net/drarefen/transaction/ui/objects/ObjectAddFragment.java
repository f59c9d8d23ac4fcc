/*
 * Presents a fixed table of chart object type codes as an always-expanded list of groups and, on a
 * tap, arms the chart to add an object of that type. Each row of TYPE_GROUPS is one group, and the
 * group caption is derived from its first type code. A child tap reads the code from the adapter,
 * validates it with the terminal, stores it in Settings and switches to the chart screen. On
 * tablets that switch also refreshes the object icon of the charts fragment.
 */
package net.drarefen.transaction.ui.objects;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import net.drarefen.tools.Settings;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.types.ObjectInfo;
import net.drarefen.transaction.ui.charts.ChartsFragment;
import net.drarefen.transaction.ui.common.BaseFragment;

import unnamed.DeviceUtils;

/**
 * Fragment contains list of objects that are available for adding to the chart
 */
public class ObjectAddFragment extends BaseFragment implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {
    /**
     * Data set for the object select table.
     */
    public static final Integer[][] TYPE_GROUPS = {
            {0, 1, 2, 3, 4, 5},

            {6, 7, 8, 9},

            {10, 11, 12},

            {13, 14, 15, 16, 17, 18},

            {19, 20},

            {21, 22, 23}
    };
    /**
     * An adapter for the "add object" table.
     */
    final BaseExpandableListAdapter adapter = new BaseExpandableListAdapter() {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Positions outside the table give null instead of an exception; getChildView and
            // onChildClick then treat the row as empty.
            try {
                return TYPE_GROUPS[groupPosition][childPosition];
            } catch (NullPointerException | ArrayIndexOutOfBoundsException ignored) {
            }
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The type code doubles as the child id, which makes ids stable, as hasStableIds
            // declares.
            return TYPE_GROUPS[groupPosition][childPosition];
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, final boolean
                isLastChild, View convertView, final ViewGroup parent) {

            if (convertView == null) {
                final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.record_add_object, parent, false);
            }
            //-- getting the object to be added
            final Integer type = (Integer) getChild(groupPosition, childPosition);
            // An out-of-range child keeps the inflated row without filling it.
            if (type == null) {
                return convertView;
            }
            //-- finding text view to display the name of the object type
            final TextView name = (TextView) convertView.findViewById(R.id.name);
            if (name != null) {
                name.setText(ObjectInfo.getType(getActivity(), type));
            }
            final ImageView ic = (ImageView) convertView.findViewById(R.id.obj_icon);
            if (ic != null) {
                int resId = ObjectInfo.getIcon(type);
                // A result of -1 means the type has no icon, and the row's image is left
                // untouched.
                if (resId != -1) {
                    ic.setImageResource(resId);
                }
            }
            // hide the description
            final View desc = convertView.findViewById(R.id.description);
            if (desc != null) {
                desc.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            try {
                // An unknown group reports zero children instead of failing.
                return TYPE_GROUPS[groupPosition].length;
            } catch (ArrayIndexOutOfBoundsException ignored) {
            }
            return 0;
        }

        @Override
        public Object getGroup(int position) {
            // The group's caption comes from its first type code, so every code in a row is
            // expected to belong to the same group.
            final Integer child = (Integer) getChild(position, 0);
            return child != null ? ObjectInfo.getGroup(getActivity(), child) : null;
        }

        @Override
        public int getGroupCount() {
            return TYPE_GROUPS.length;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup
                parent) {

            if (convertView == null) {
                final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.record_indicators_group, parent, false);
            }
            //-- finding text view to display the name of the group
            final TextView name = (TextView) convertView.findViewById(R.id.caption);
            if (name != null) {
                name.setText(getGroup(groupPosition).toString().toUpperCase());
            }
            return convertView;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // The group index is its id, which stays stable because the table never changes.
            return groupPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    };

    public ObjectAddFragment() {
        super(2);
    }

    /**
     * Opens on the chart an object of the specified type.
     */
    private void openObjectChart(final int objectType) {
        final Terminal terminal = Terminal.current();
        //-- checking object type
        if (!terminal.objectSelect(objectType)) {
            throw new IllegalStateException("Illegal type of object: " + objectType);
        }
        //-- sets the type of object that can be added on the chart
        Settings.setObjectType(objectType);
        // The type is saved in Settings before the chart opens.
        terminal.historyChartCursorMode(-1, 1000);
        //-- switch the user to the chart screen
        if (DeviceUtils.isTablet()) {
            // showRoot is called only in this branch.
            showRoot();
            openScreenSimple(MainScreen.CHART);
            // call method of the chart fragment changing icon
            final ChartsFragment chartsFragment = (ChartsFragment) MainScreen.CHART.getFragment(false);
            chartsFragment.updateCurrentObjectIcon();
        } else {
            openScreenSimple(MainScreen.CHART);
        }
    }

    @Override
    public boolean onChildClick(final ExpandableListView parent, final View v, final int
            groupPosition, final int childPosition, final long id) {

        final Integer objectType = (Integer) adapter.getChild(groupPosition, childPosition);
        if (objectType == null) {
            // Returning true even for an empty row consumes the click.
            return true;
        }

        openObjectChart(objectType);

        return true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final
    Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_objects, container, false);
    }

    @Override
    public boolean onGroupClick(final ExpandableListView parent, final View v, final int
            groupPosition, final long id) {

        if (parent != null) {
            // Expanding and returning true consumes the click, which stops the list's default
            // toggle, so groups can never be collapsed.
            parent.expandGroup(groupPosition);
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        setTitleRes(R.string.object_add_title);
        disableDrawer();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a current terminal the list is left without an adapter, so no type can be
        // picked.
        if (Terminal.current() == null) {
            return;
        }
        final ExpandableListView list = (ExpandableListView) view.findViewById(R.id.properties);
        //-- setting up a table with the object type list
        if (list != null) {
            list.setAdapter(adapter);
            // Every group starts expanded, and onGroupClick keeps them that way.
            for (int i = 0; i < TYPE_GROUPS.length; i++) {
                list.expandGroup(i);
            }
            list.setOnChildClickListener(this);
            list.setOnGroupClickListener(this);
        }
    }

    @Override
    public String getScreenTitle() {
        return "object_add";
    }

}
