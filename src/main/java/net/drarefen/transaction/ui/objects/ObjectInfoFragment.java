/*
 * Edits the properties of one chart object taken from the current terminal. onStart reads the
 * object name and chart id from the arguments and loads an ObjectInfo only on the first start,
 * guarded by a flag in the arguments. It copies the object's periods into a boolean array and
 * binds an expandable list whose inner adapter builds the parameter, view, style and optional
 * levels rows. Every row editor and dialog writes straight into that shared objectInfo. The Done
 * item validates the name, then saveObject turns the boolean array back into period values and
 * stores the object; a 1014 publisher subscription from onStart to onStop closes the screen when a
 * message carries this object's name.
 */
package net.drarefen.transaction.ui.objects;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.drarefen.common.ui.MetaTraderSpinner;
import net.drarefen.mql5.ApiService;
import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.TerminalObject;
import net.drarefen.transaction.terminal.TerminalSelected;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.types.ObjectInfo;
import net.drarefen.transaction.types.SelectedRecord;
import net.drarefen.transaction.ui.charts.PeriodAdapter;
import net.drarefen.transaction.ui.common.BaseListFragment;
import net.drarefen.transaction.ui.indicators.view.ColorsPallet;
import net.drarefen.transaction.ui.indicators.view.LineStyleView;
import net.drarefen.transaction.ui.widgets.ColorPickerFragment;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

public class ObjectInfoFragment extends BaseListFragment implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, TextWatcher {

    public ObjectInfoFragment()
    {
        super(2);
    }

    /**
     * 0 shows the properties list and 1 shows the levels tab; addMenuItems also reads it to choose
     * which action items to add.
     */
    private int currentTab = 0;

    private ExpandableListView propertiesList;
    private View levelsTab;

    /**
     * Stays -1 when there are no arguments; it is passed as the chart id to every terminal call.
     */
    private int chartId = -1;
    private String objectName;
    /**
     * Shared mutable state: the row views, listeners, dialogs and the levels screen all edit this
     * one instance, and most methods bail out while it is null.
     */
    private ObjectInfo objectInfo;

    /**
     * Parallel to PeriodAdapter.periods, so index i true means periods[i] is chosen. It is filled
     * in onStart, toggled by the timeframe dialog, read when the hint is drawn and compacted by
     * saveObject.
     */
    private boolean[] selectedPeriods = new boolean[PeriodAdapter.periods.length];
    /**
     * Refilled by createSymbolView; spinner position p maps to index p - 1 because position 0 is
     * the "all symbols" entry.
     */
    final List<SelectedRecord> selectedRecords = new ArrayList<>();
    /**
     * One picker is reused for every color tap; its listener is replaced on each tap.
     */
    private final ColorPickerFragment colorPicker = new ColorPickerFragment();
    private MessageHandler publisherListener = new MessageHandler() {
        @Override
        public void onMessage(int msg, int arg, Object obj) {
            // Only messages whose payload equals this screen's object name matter; clearing
            // objectInfo first makes later saveObject and isInputValid calls return false.
            if (obj != null && obj.equals(objectName)) {
                objectInfo = null;
                handleBack();
            }
        }
    };

    /**
     * Returns false without saving when there is no terminal or no object, or when objectSave
     * fails; the event is logged only after a successful save.
     */
    private boolean saveObject() {
        TerminalObject terminal = Terminal.current();
        if (terminal == null)
            return false;
        if (objectInfo == null)
            return false;
        // copy selected timeframes to set it later
        int selectedCount = 0;
        // Two passes size the array exactly. For example, with flags {true, false, true}, periods
        // becomes {periods[0], periods[2]}; with no flags set it becomes an empty array, which
        // onStart later reads as all timeframes.
        for (int i = 0; i < selectedPeriods.length; i++) {
            if (selectedPeriods[i])
                selectedCount++;
        }
        objectInfo.periods = new int[selectedCount];
        for (int i = 0, l = 0; i < selectedPeriods.length; i++) {
            if (selectedPeriods[i])
                objectInfo.periods[l++] = PeriodAdapter.periods[i];
        }
        // save object info in terminal
        if (!terminal.objectSave(chartId, objectName, objectInfo))
            return false;
        ApiService.logEventTriple(ObjectInfo.getType(objectInfo.type),
                "change", null);
        return true;
    }

    /**
     * Four width entries where position p stands for a line width of p + 1, the mapping
     * createStyleView relies on.
     */
    public static MetaTraderSpinner.HintAdapter createPixelSpinnerAdapter(Context context) {
        MetaTraderSpinner.HintAdapter adapter = new MetaTraderSpinner.HintAdapter(context, R.layout.record_param_spinner, R.id.param_title);
        adapter.setDropDownViewResource(R.layout.record_param_spinner_dropdown);
        adapter.add(context.getString(R.string.pixel_1));
        adapter.add(context.getString(R.string.pixel_2));
        adapter.add(context.getString(R.string.pixel_3));
        adapter.add(context.getString(R.string.pixel_4));
        return adapter;
    }

    /**
     * The tab is stored even before the views exist, so onStart can apply it later. Values other
     * than 0 and 1 leave visibility unchanged but still refresh the menu.
     */
    private void showTab(int type) {
        currentTab = type;
        if (propertiesList == null)
            return;
        if (currentTab == 1) {
            propertiesList.setVisibility(View.GONE);
            levelsTab.setVisibility(View.VISIBLE);
        } else if (currentTab == 0) {
            propertiesList.setVisibility(View.VISIBLE);
            levelsTab.setVisibility(View.GONE);
        }
        refreshOptionsMenu();
    }

    /**
     * A name the terminal rejects is still accepted when it equals the name the screen was opened
     * with. This keeps Done enabled for an object whose name has not been edited.
     */
    private boolean isInputValid() {
        TerminalObject terminal = Terminal.current();
        if (terminal == null)
            return false;
        if (objectInfo == null)
            return false;
        if (!terminal.objectValidateName(chartId, objectInfo.name)) {
            if (objectName == null || !objectName.equals(objectInfo.name))
                return false;
        }
        return true;
    }

    /**
     * Builds the style row: a color line that opens the shared picker and a width spinner. Both
     * write to objectInfo as soon as the user picks a value.
     */
    protected View createStyleView(LayoutInflater inflater, ViewGroup group) {
        if (inflater == null)
            return null;
        if (objectInfo == null)
            return null;
        // create view with line link
        View view = inflater.inflate(R.layout.param_line, group, false);
        final LineStyleView lineView = (LineStyleView)view.findViewById(R.id.param_line);
        lineView.setColor(objectInfo.color);
        lineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts on the current color. The new listener captures this row's
                // lineView, so a pick updates both the model and the visible swatch before the
                // picker is dismissed.
                colorPicker.setSelectedColor(objectInfo.color);
                colorPicker.show(getFragmentManager(), "");
                colorPicker.setColorListener(new ColorsPallet.ColorSelectListener() {
                    @Override
                    public void onColorSelected(int color) {
                        objectInfo.color = color;
                        lineView.setColor(color);
                        colorPicker.dismiss();
                    }
                });
            }
        });
        // create spinner with pixel style
        final MetaTraderSpinner spinner = (MetaTraderSpinner)view.findViewById(R.id.param_value);
        final MetaTraderSpinner.HintAdapter adapter = createPixelSpinnerAdapter(getActivity());
        adapter.setHintResource(R.string.objects_style);
        spinner.setAdapter(adapter);
        // update current selected width
        if (objectInfo.width < 1 || objectInfo.width > adapter.getCount())
            objectInfo.width = 1;
        // Widths outside 1..count, such as 0 or 7, were reset to 1 just above, so the selection
        // index here is always between 0 and count - 1.
        spinner.setSelection(objectInfo.width - 1);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Spinner position 0 stores width 1, position 3 stores width 4.
                objectInfo.width = position + 1;
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                objectInfo.width = 1;
            }
        });
        return view;
    }

    /**
     * Builds the symbol row each time it is drawn and refreshes selectedRecords from the terminal
     * first. It returns null when the inflater, object, terminal or activity is missing.
     */
    protected View createSymbolView(LayoutInflater inflater, ViewGroup group) {
        TerminalSelected terminal = Terminal.current();
        Context context = getActivity();
        if (inflater == null)
            return null;
        if (objectInfo == null)
            return null;
        if (terminal == null)
            return null;
        if (context == null)
            return null;
        // clear items
        selectedRecords.clear();
        terminal.selectedGet(selectedRecords);
        // create spinner with symbols
        View view = inflater.inflate(R.layout.param_spinner, group, false);
        MetaTraderSpinner spinner = (MetaTraderSpinner)view.findViewById(R.id.param_value);
        MetaTraderSpinner.HintAdapter adapter = new MetaTraderSpinner.HintAdapter(context, R.layout.record_param_spinner, R.id.param_title);
        adapter.setDropDownViewResource(R.layout.record_param_spinner_dropdown);
        // clear items
        adapter.clear();
        // Entry 0 means no symbol filter; selecting it leaves objectInfo.symbol null.
        adapter.add(context.getString(R.string.all_symbols));
        // add items from terminal
        for (int i = 0; i < selectedRecords.size(); i++) {
            SelectedRecord selected = selectedRecords.get(i);
            if (selected == null)
                continue;
            if (selected.symbol == null)
                continue;
            adapter.add(selected.symbol);
        }
        adapter.setHintResource(R.string.objects_symbol);
        // set adapter
        spinner.setAdapter(adapter);
        // Defaults to "all symbols"; the loop below moves the selection to i + 1 when the record
        // at index i matches the object's symbol.
        spinner.setSelection(0);
        // update current selected symbol
        for (int i = 0; i < selectedRecords.size(); i++) {
            SelectedRecord selected = selectedRecords.get(i);
            if (selected == null)
                continue;
            if (selected.symbol == null)
                continue;
            if (TextUtils.equals(selected.symbol, objectInfo.symbol))
                spinner.setSelection(i + 1);
        }
        // listen spinner item selection
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Resetting to null first means every early return below leaves the object on "all
                // symbols".
                objectInfo.symbol = null;
                if (position <= 0)
                    return;
                if (position - 1 >= selectedRecords.size())
                    return;
                SelectedRecord selected = selectedRecords.get(position - 1);
                if (selected == null)
                    return;
                if (selected.symbol == null)
                    return;
                objectInfo.symbol = selected.symbol;
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                objectInfo.symbol = null;
            }
        });
        return view;
    }

    @Override
    public void onShowing() {
        // Each time the screen is shown again it returns to the properties tab.
        showTab(0);
    }

    @Override
    public void addMenuItems(Menu menu, MenuInflater inflater) {
        if (currentTab == 0) {
            MenuItem item = menu.add(0, R.id.menu_done, 0, R.string.button_done);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                item.setEnabled(isInputValid());
            }
        } else if (currentTab == 1) {
            MenuItem item = menu.add(0, R.id.menu_add_level, 0, R.string.menu_add);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(loadIconDrawable(R.drawable.ic_add));
                item.setEnabled(isInputValid());
                super.addMenuItems(menu, inflater);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Name edits go straight into the object. The menu is refreshed so Done follows the
        // validity of the new name as the user types.
        if (s != null)
            objectInfo.name = s.toString();
        refreshOptionsMenu();
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
        if (groupPosition == 3) {
            // show levels parameters screen
            openScreenWith(MainScreen.OBJECT_LEVELS, getArguments());
            // The levels screen gets the same objectInfo instance, so the level edits it makes
            // become part of what Done saves on this screen.
            ObjectLevelsFragment fragment = (ObjectLevelsFragment)MainScreen.OBJECT_LEVELS.getFragment(false);
            if (fragment != null)
                fragment.setObjectInfo(objectInfo);
        } else if (groupPosition == 1 && childPosition == 1) {
            // fill time frame titles
            CharSequence[] listPeriods = new CharSequence[PeriodAdapter.periods.length];
            for (int i = 0; i < listPeriods.length; i++)
                listPeriods[i] = NumberFormatter.formatPeriod(PeriodAdapter.periods[i]);
            // create multi choice dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The dialog starts checked from selectedPeriods, and each toggle is written back at
            // once. The chosen periods therefore change even if the dialog is dismissed without
            // OK; OK only redraws the hint.
            builder.setTitle(R.string.time_frames_title).setMultiChoiceItems(listPeriods, selectedPeriods, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    if (which < selectedPeriods.length)
                        selectedPeriods[which] = isChecked;
                }
            }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Redraws the rows so the timeframe hint shows the new choice.
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            });
            // create and show dialog
            Dialog dialog = builder.create();
            if (dialog != null) {
                dialog.show();
            }
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_objects, container, false);
    }

    @Override
    public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
        // Expands the group and returns true, so a tapped group is never collapsed.
        if (expandableListView != null)
            expandableListView.expandGroup(groupPosition);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // While the name is invalid the screen stays open. Otherwise it returns to the root screen
        // whether or not saveObject succeeded.
        if (item.getItemId() == R.id.menu_done) {
            if (!isInputValid())
                return true;
            if (adapter != null)
                saveObject();
            showRoot();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDeleteSelected() {
    }

    @Override
    protected boolean areAllSelected() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        int i;
        Bundle args = getArguments();
        objectName = args != null ? args.getString("EXTRA_OBJECT_NAME", null) : null;
        chartId = args == null ? -1 : args.getInt("chart", -1);
        if (objectName != null && !objectName.isEmpty()) {
            TerminalObject object = Terminal.current();
            if (object != null) {
                if (!args.getBoolean("EXTRA_OBJECT_MODIFIED", false)) {
                    objectInfo = object.objectInfoGet(chartId, objectName);
                    args.putBoolean("EXTRA_OBJECT_MODIFIED", true);
                }
                // The subscription is made only when a name and a terminal exist; onStop removes
                // it.
                Publisher.subscribe((short) 1014, publisherListener);
                adapter.notifyDataSetChanged();
            }
        }
        // Without an object there is nothing to edit, so the screen goes back before any view
        // setup.
        if (objectInfo == null) {
            handleBack();
            return;
        }
        // update selected timeframe list
        for (i = 0; i < selectedPeriods.length; i++)
            selectedPeriods[i] = false;
        // Each stored period value sets the flag at its index in PeriodAdapter.periods; values not
        // in that table are ignored. A null or empty array selects every timeframe.
        if (objectInfo.periods != null && objectInfo.periods.length > 0) {
            for (i = 0; i < objectInfo.periods.length; i++) {
                int j;
                for (j = 0; j < PeriodAdapter.periods.length; j++) {
                    if (PeriodAdapter.periods[j] == objectInfo.periods[i])
                        if (j < selectedPeriods.length)
                            selectedPeriods[j] = true;
                }
            }
        } else {
            for (i = 0; i < selectedPeriods.length; i++)
                selectedPeriods[i] = true;
        }
        // setup properties list
        if (propertiesList != null) {
            propertiesList.setAdapter(adapter);
            propertiesList.setOnGroupClickListener(this);
            propertiesList.setOnChildClickListener(this);
            // Every group starts expanded, and onGroupClick keeps them that way.
            for (i = 0; i < adapter.getGroupCount(); i++)
                propertiesList.expandGroup(i);
            // Lets the name EditText inside a child row take focus.
            propertiesList.setDescendantFocusability(ExpandableListView.FOCUS_AFTER_DESCENDANTS);
            adapter.notifyDataSetInvalidated();
        }
        setTitle(objectName);
        disableDrawer();
        // While this screen is visible the keyboard pans the window instead of resizing it, and
        // onStop restores resize mode. The catch covers a missing activity or window.
        try {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } catch (NullPointerException ex) {
        }
        refreshOptionsMenu();
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } catch (NullPointerException ex) {
        }
        // Matches the subscribe in onStart, so removed screens no longer receive 1014 messages.
        Publisher.unsubscribe((short) 1014, publisherListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Captured here for showTab and onStart, which skip list setup while they are null.
        propertiesList = (ExpandableListView)view.findViewById(R.id.properties);
        levelsTab = view.findViewById(R.id.tab_levels);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Group 0 holds the name plus the property rows, group 1 holds symbol and timeframes, group 2
     * holds style, and group 3 holds levels. Group 3 exists only when the object has levels.
     */
    final BaseExpandableListAdapter adapter = new BaseExpandableListAdapter() {
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return objectInfo;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Every case below inflates or builds a new view, so convertView is not reused for
            // child rows.
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = convertView;
            switch (groupPosition) {
                case 0: {
                    if (childPosition == 0) {
                        view = inflater.inflate(R.layout.param_text, parent, false);
                        TextView title = (TextView) view.findViewById(R.id.param_title);
                        title.setText(R.string.objects_name);
                        EditText edittext = (EditText) view.findViewById(R.id.param_value);
                        edittext.setText(objectInfo.name);
                        edittext.setInputType(EditorInfo.TYPE_CLASS_TEXT);
                        // Names are capped at 63 characters. Each new EditText registers this
                        // fragment as its watcher, so any of them writes into objectInfo.name.
                        edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(63)});
                        edittext.addTextChangedListener(ObjectInfoFragment.this);
                        break;
                    }
                    // Children after the name row are handed to props with a zero-based index,
                    // bounded by the same getTypeId() that getChildrenCount uses. Out of range,
                    // the view is null.
                    view = null;
                    if (objectInfo.props != null && (childPosition - 1) < objectInfo.props.getTypeId())
                        view = objectInfo.props.createView(inflater, parent, childPosition - 1);
                    break;
                }
                case 1: {
                    if (childPosition == 0) {
                        view = createSymbolView(inflater, parent);
                    } else {
                        view = inflater.inflate(R.layout.record_levels_button, parent, false);
                        TextView title = (TextView) view.findViewById(R.id.param_title);
                        if (title != null)
                            title.setText(R.string.time_frames);
                        TextView hint = (TextView) view.findViewById(R.id.hint);
                        if (hint != null && selectedPeriods != null) {
                            // calculate selected timeframes count
                            StringBuilder str = new StringBuilder();
                            int selectedCount = 0;
                            for (int i = 0; i < selectedPeriods.length; i++) {
                                if (selectedPeriods[i])
                                    selectedCount++;
                            }
                            // if all timeframes are selected, the hint shows "all"
                            if (selectedCount == PeriodAdapter.periods.length) {
                               // do nothing
                            } else {
                                boolean added = false;
                                for (int i = 0; i < selectedPeriods.length; i++) {
                                    if (selectedPeriods[i]) {
                                        if (added)
                                            str.append(", ");
                                        else
                                            added = true;
                                        str.append(NumberFormatter.formatPeriod(PeriodAdapter.periods[i]));
                                    }
                                }
                            }
                            if (str.length() == 0)
                                hint.setText(R.string.all);
                            else
                                hint.setText(str.toString());
                        }
                    }
                    break;
                }
                case 2: {
                    view = createStyleView(inflater, parent);
                    break;
                }
                case 3: {
                    view = inflater.inflate(R.layout.record_levels_button, parent, false);
                    TextView hint = (TextView)view.findViewById(R.id.hint);
                    // The hint lists each level formatted with 6 digits and separated by ", ".
                    if (hint != null && objectInfo.levels != null) {
                        StringBuilder str = new StringBuilder();
                        for (int i = 0; i < objectInfo.levels.size(); i++) {
                            ObjectInfo.Level level = objectInfo.levels.get(i);
                            if (level == null)
                                continue;
                            if (i > 0)
                                str.append(", ");
                            str.append(NumberFormatter.format(level.level, 6, true));
                        }
                        hint.setText(str.toString());
                    }
                    break;
                }
            }
            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (groupPosition == 0) {
                if (objectInfo != null && objectInfo.props != null)
                    return 1 + objectInfo.props.getTypeId();
                return 1;
            } else if (groupPosition == 1) {
                // Symbol row at child 0 and timeframe row at child 1, which matches the dialog
                // branch in onChildClick.
                return 2;
            } else if (groupPosition == 2) {
                return 1;
            } else if (groupPosition == 3) {
                return 1;
            }
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            switch (groupPosition) {
                case 0: {
                    // Group titles come from string resources; getGroupView shows them in upper
                    // case.
                    return getActivity().getString(R.string.params);
                }
                case 1: {
                    return getActivity().getString(R.string.view);
                }
                case 2: {
                    return getActivity().getString(R.string.style);
                }
                case 3: {
                    return getActivity().getString(R.string.objects_level);
                }
            }
            return null;
        }

        @Override
        public int getGroupCount() {
            // The levels group appears only when hasLevels() is true. Only then can onChildClick
            // open the levels screen.
            return objectInfo != null && objectInfo.hasLevels() ? 4 : 3;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Group headers reuse convertView when it is given, unlike the child rows.
            View view = convertView != null ? convertView : ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.record_indicators_group, parent, false);
            TextView caption = (TextView) view.findViewById(R.id.caption);
            if (caption != null) {
                Object group = getGroup(groupPosition);
                if (group != null)
                    caption.setText(group.toString().toUpperCase());
            }
            return view;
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

    @Override
    public String getScreenTitle() {
        // The same fixed key is returned for every object opened on this screen.
        return "object_params";
    }
}
