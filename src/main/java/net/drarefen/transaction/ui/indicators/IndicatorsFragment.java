/*
 * Lists the indicators the current terminal offers, grouped in an expandable list, for the chart
 * whose id comes in the "chart" argument. reload fills groups and children in parallel: each
 * description goes into the list whose index matches its group name in groups, and groups keep
 * first-seen order. onViewCreated loads the data before attaching the adapter and expands every
 * group, and group clicks are consumed so groups never collapse. A child click asks the terminal
 * to create that indicator type on the chart and, on success, opens the inputs screen with its
 * name and the chart id.
 */
package net.drarefen.transaction.ui.indicators;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalHistory;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.types.IndicatorDescription;
import net.drarefen.transaction.ui.common.BaseFragment;

/**
 * The indicators that can be added to a chart (INDICATORS_LIST {"chart"}), grouped as the
 * terminal lists them. Picking one creates it on the chart and opens its inputs in place of this
 * list.
 */
public class IndicatorsFragment extends BaseFragment implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {
	/**
	 * -1 until the arguments are read, and also when none are given.
	 */
	private int chartId = -1;
	private final List<String> groups = new ArrayList<>();
	/**
	 * children.get(i) holds the indicators of groups.get(i); the two lists are always cleared and
	 * extended together.
	 */
	private final List<List<IndicatorDescription>> children = new ArrayList<>();

	public IndicatorsFragment() {
		super(2);
	}

	private void reload() {
		groups.clear();
		children.clear();
		TerminalHistory t = Terminal.current();
		List<IndicatorDescription> all = new ArrayList<>();
		// With no terminal or a failed query both lists stay empty and the list shows nothing.
		if (t == null || !t.historyIndicatorsGet(all))
			return;
		for (IndicatorDescription d : all) {
			// indexOf scans by name, so a group seen before keeps its place; items in groups A, B,
			// A give [A, B] with the third item added to A.
			int g = groups.indexOf(d.group);
			if (g < 0) {
				groups.add(d.group);
				children.add(new ArrayList<IndicatorDescription>());
				g = groups.size() - 1;
			}
			children.get(g).add(d);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_object, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle args = getArguments();
		chartId = args == null ? -1 : args.getInt("chart", -1);
		// Must run before setAdapter and the expand loop, which both read groups.
		reload();
		ExpandableListView list = (ExpandableListView) view.findViewById(R.id.params_list);
		list.setAdapter(adapter);
		for (int i = 0; i < groups.size(); i++)
			list.expandGroup(i);
		list.setOnChildClickListener(this);
		list.setOnGroupClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		setTitleRes(R.string.indicators);
		disableDrawer();
	}

	/**
	 * The new indicator waits in the terminal until its inputs screen adds it (or drops it).
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		IndicatorDescription d = children.get(groupPosition).get(childPosition);
		TerminalHistory t = Terminal.current();
		// A result of 0 is taken as failure: the click is consumed and nothing opens.
		if (t == null || t.historyIndicatorCreate(chartId, d.type, "") == 0)
			return true;
		Bundle args = new Bundle();
		args.putString("name", d.name);
		args.putInt("chart", chartId);
		openScreen(MainScreen.INDICATOR_PARAMS, args);
		return true;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Expanding and returning true suppresses the default toggle, so tapping a header never
		// collapses it.
		parent.expandGroup(groupPosition);
		return true;
	}

	@Override
	public String getScreenTitle() {
		return "indicators_list";
	}

	private final BaseExpandableListAdapter adapter = new BaseExpandableListAdapter() {
		private LayoutInflater inflater() {
			return (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return children.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return children.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// The indicator type serves as the child id, matching hasStableIds returning true.
			return children.get(groupPosition).get(childPosition).type;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView : inflater().inflate(R.layout.record_indicators_group, parent, false);
			String group = groups.get(groupPosition);
			((TextView) view.findViewById(R.id.caption)).setText(TextUtils.isEmpty(group) ? "" : group.toUpperCase());
			return view;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView : inflater().inflate(R.layout.record_add_object, parent, false);
			((TextView) view.findViewById(R.id.name)).setText(children.get(groupPosition).get(childPosition).name);
			((ImageView) view.findViewById(R.id.obj_icon)).setImageResource(R.drawable.ic_indicator);
			// The description field of the shared row layout is not used here.
			view.findViewById(R.id.description).setVisibility(View.GONE);
			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	};
}
