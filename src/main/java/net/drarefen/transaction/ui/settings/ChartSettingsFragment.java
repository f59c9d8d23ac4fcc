/*
 * Lets the user edit the colors of the terminal's selected history chart, either by choosing a
 * preset scheme in a spinner or by picking single colors from a list. When the view is created,
 * the current colors are read from the Terminal into a shared ChartColorInfo, and the list adapter
 * mirrors it. A color pick writes into that object and forces the custom type. A scheme selection
 * replaces the object with preset colors or with saved custom colors. A suppress flag shared by
 * the two callbacks stops spinner selections made by code from reloading colors, and saving pushes
 * the result back to the terminal.
 */
package net.drarefen.transaction.ui.settings;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.drarefen.common.ui.MetaTraderSpinner;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.tools.ThemePrefs;
import net.drarefen.transaction.types.ChartColorInfo;
import net.drarefen.transaction.ui.common.BaseDialogFragment;
import net.drarefen.transaction.ui.indicators.view.ColorsPallet;
import net.drarefen.transaction.ui.indicators.view.LineStyleView;
import net.drarefen.transaction.ui.widgets.ColorPickerFragment;
import net.drarefen.ui.Publisher;

import unnamed.DeviceUtils;

/**
 * Chart settings/parameters fragment.
 *
 */
@SuppressLint("ParcelCreator")
public class ChartSettingsFragment extends BaseDialogFragment implements View.OnClickListener {

    /**
     * Constant order is the spinner's order, because getTitles walks values(), so a spinner
     * position equals an ordinal.
     */
    private enum ColorScheme {
        COLOR_ON_WHITE,
        GREEN_ON_BLACK,
        BLACK_ON_WHITE,
        CUSTOM;

        static int getTitleResId(ColorScheme scheme) {
            switch (scheme) {
                case COLOR_ON_WHITE:
                    return R.string.chart_color_scheme_light;
                case GREEN_ON_BLACK:
                    return R.string.chart_color_scheme_black;
                case BLACK_ON_WHITE:
                    return R.string.chart_color_scheme_white;
                default:
                    return R.string.chart_color_scheme_custom;
            }
        }

        /**
         * Maps a ChartColorInfo type code to its scheme. Codes 4, 1 and 2 are presets, and every
         * other code, 3 included, yields CUSTOM; for example, type 1 gives GREEN_ON_BLACK, ordinal
         * 1.
         */
        private static ColorScheme fromCode(int code) {
            switch (code) {
                case 4:
                    return COLOR_ON_WHITE;
                case 1:
                    return GREEN_ON_BLACK;
                case 2:
                    return BLACK_ON_WHITE;
                default:
                    return CUSTOM;
            }
        }

        /**
         * Inverse of fromCode for a spinner position; for example, position 0 gives COLOR_ON_WHITE
         * and returns code 4, while CUSTOM or any out-of-range position returns 3.
         */
        static int toPresetCode(int which) {
            ColorScheme scheme = fromIndex(which);
            switch (scheme) {
                case COLOR_ON_WHITE:
                    return 4;
                case GREEN_ON_BLACK:
                    return 1;
                case BLACK_ON_WHITE:
                    return 2;
                default:
                    return 3;
            }
        }

        static String[] getTitles(Context context) {
            ColorScheme[] roList = ColorScheme.values();
            String[] titles = new String[roList.length];
            for (int i = 0; i < roList.length; i++) {
                titles[i] = context.getString(ColorScheme.getTitleResId(roList[i]));
            }
            return titles;
        }

        /**
         * Bounds-checked lookup, so a negative position such as -1 falls back to CUSTOM instead of
         * throwing.
         */
        static ColorScheme fromIndex(int index) {
            ColorScheme[] roList = ColorScheme.values();
            if (index >= 0 && index < roList.length) {
                return roList[index];
            }
            return CUSTOM;
        }
    }

    /**
     * One list row; id names which ChartColorInfo field the row edits and equals its index in the
     * adapter.
     */
    private static class ColorItem {

        int id;
        int color; // current color
        int titleResId; // title

        ColorItem(int id, int color, int titleResId) {
            this.id = id;
            this.color = color;
            this.titleResId = titleResId;
        }

    }

    /**
     * Opens a color picker seeded with the clicked row's color, and on a pick hands the row id and
     * the new color to onColorChanged before closing the picker.
     */
    private abstract static class ColorItemClickListener implements AdapterView.OnItemClickListener {

        private BaseDialogFragment fragment;

        ColorItemClickListener(BaseDialogFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            final ColorItem item = (ColorItem) parent.getItemAtPosition(position);
            final ColorPickerFragment dialog = new ColorPickerFragment();

            dialog.setSelectedColor(item.color);
            dialog.show(fragment.getFragmentManager(), "");

            dialog.setColorListener(new ColorsPallet.ColorSelectListener() {
                @Override
                public void onColorSelected(int color) {
                    onColorChanged(item.id, color);
                    dialog.dismiss();
                }
            });
        }

        public abstract void onColorChanged(int id, int color);

    }

    private abstract static class SchemeSelectionListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            onSchemeSelected(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // do nothing
        }

        abstract void onSchemeSelected(int position);

    }

    /**
     * Holds its own int copies of the colors, so whenever chartColors changes or is replaced,
     * applyColors and notifyDataSetChanged must be called to keep the rows in step.
     */
    private static class ChartColorAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ColorItem[] items;

        ChartColorAdapter(Context context, ChartColorInfo colors) {
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = buildItems(colors);
        }

        /**
         * Builds exactly twelve rows; each id matches the array index that applyColors and
         * onColorChanged use for the same field.
         */
        private ColorItem[] buildItems(ChartColorInfo colors) {

            ArrayList<ColorItem> items = new ArrayList<>(12);

            // As indices of items depend on this order (see "applyColors"), make sure
            //   that the set of items below corresponds with the order.

            items.add(new ColorItem(0, colors.foreground, R.string.chart_color_foreground));

            items.add(new ColorItem(1, colors.grid, R.string.chart_color_grid));

            items.add(new ColorItem(2, colors.chartUp, R.string.chart_color_bar_up));

            items.add(new ColorItem(3, colors.chartDown, R.string.chart_color_bar_down));

            items.add(new ColorItem(4, colors.bullCandle, R.string.chart_color_bull_candle));

            items.add(new ColorItem(5, colors.bearCandle, R.string.chart_color_bear_candle));

            items.add(new ColorItem(6, colors.chartLine, R.string.chart_color_chart_line));

            items.add(new ColorItem(7, colors.volume, R.string.chart_color_volume));

            items.add(new ColorItem(8, colors.bid, R.string.chart_color_bid));

            items.add(new ColorItem(9, colors.ask, R.string.chart_color_ask));

            items.add(new ColorItem(10, colors.last, R.string.chart_color_last));

            items.add(new ColorItem(11, colors.stopLevel, R.string.chart_color_stop_levels));

            return items.toArray(new ColorItem[0]);

        }

        /**
         * Updates colors in place by fixed index, so it depends on the order from buildItems; it
         * does not redraw, so callers follow it with notifyDataSetChanged.
         */
        void applyColors(ChartColorInfo colors) {
            items[0].color = colors.foreground;
            items[1].color = colors.grid;
            items[2].color = colors.chartUp;
            items[3].color = colors.chartDown;
            items[4].color = colors.bullCandle;
            items[5].color = colors.bearCandle;
            items[6].color = colors.chartLine;
            items[7].color = colors.volume;
            items[8].color = colors.bid;
            items[9].color = colors.ask;
            items[10].color = colors.last;
            items[11].color = colors.stopLevel;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            // The row id is its index, 0 to 11, the same value passed to onColorChanged.
            return items[position].id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses convertView when given and inflates only when it is null; both views are
            // rebound on every call, so a recycled row never keeps another row's color or title.
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.record_param_chart, parent, false);
            }

            LineStyleView colorPointer = (LineStyleView) view.findViewById(R.id.param_line);
            TextView titleView = (TextView) view.findViewById(R.id.title);

            ColorItem item = items[position];

            colorPointer.setColor(item.color);
            titleView.setText(item.titleResId);

            return view;
        }
    }

    /**
     * Set just before a spinner selection made by code; the next onItemSelected clears it instead
     * of applying a scheme.
     */
    private boolean suppressSchemeChange = false; // true means selection change is to be ignored
    /**
     * Working set of colors shared by both callbacks and saveSettings; the scheme listener may
     * replace the whole object, not only its fields.
     */
    private ChartColorInfo chartColors;

    private Terminal terminalHistory;
    private ChartColorAdapter colorAdapter;
    private MetaTraderSpinner schemeSpinner;
    private ThemePrefs colorManager;

    /**
     * Does nothing if the colors were never loaded, for example when no Terminal was current.
     * Custom colors are first stored through ThemePrefs so the custom scheme can reload them
     * later. The colors are then applied to the selected chart for the current theme, and
     * Publisher.publish(1003) is called.
     */
    public void saveSettings() {

        if (chartColors == null) {
            return;
        }

        if (chartColors.type == 3) {
            colorManager.saveColors(chartColors);
        }

        boolean isDarkTheme = ThemePrefs.isDarkTheme(getMetaTraderActivity());
        terminalHistory.historyChartSetColorScheme(terminalHistory.historySelectedChart(), chartColors, isDarkTheme);

        Publisher.publish(1003);
    }

    @Override
    public void onCreateMenu(Menu menu, MenuInflater inflater) {
        MenuItem doneItem = menu.add(0, R.id.menu_done, 0, R.string.button_done);
        if (doneItem != null) {
            doneItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        // Back closes without saving; done saves, then dismisses on tablets and navigates back
        // elsewhere.
        switch (view.getId()) {
            case R.id.button_back:
                dismiss();
                break;
            case R.id.button_done:
                saveSettings();
                if (DeviceUtils.isTablet()) {
                    dismiss();
                } else {
                    navigateBack();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chart_settings, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Same save-and-close path as the done button, but the item is still passed to the
        // superclass.
        if (item.getItemId() == R.id.menu_done) {
            saveSettings();
            if (DeviceUtils.isTablet()) {
                dismiss();
            } else {
                navigateBack();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Toolbar setup runs on every start, so the title and the hidden back arrow come back
        // after the fragment is restarted.
        showBackButton(false);
        setTitle(R.string.menu_settings);
        refreshToolbar();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a current Terminal the method returns before any listener is attached and
        // chartColors stays null, which makes saveSettings a no-op.
        terminalHistory = Terminal.current();
        if (terminalHistory == null) {
            return;
        }

        // When shown as a dialog: transparent background and no window title
        if (getDialog() != null) {
            Dialog dialog = getDialog();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            // Hides the dialog's own title bar; the layout's title view is used instead on
            // tablets.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        Context context = view.getContext();

        View backButton = view.findViewById(R.id.button_back);
        View doneButton = view.findViewById(R.id.button_done);
        View title = view.findViewById(R.id.title);

        ListView list = (ListView) view.findViewById(R.id.settings_list);

        colorManager = new ThemePrefs(context);

        // Colors are read from the chart selected right now, and the same chart index is used
        // again by saveSettings.
        chartColors = terminalHistory.historyChartGetCurrentColors(terminalHistory.historySelectedChart());

        backButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        // The inline done button and title show only on tablets; on other devices the done item
        // added in onCreateMenu closes the screen.
        doneButton.setVisibility(DeviceUtils.isTablet() ? View.VISIBLE : View.GONE);
        title.setVisibility(DeviceUtils.isTablet() ? View.VISIBLE : View.GONE);

        list.setAdapter(colorAdapter = new ChartColorAdapter(context, chartColors));

        // A color pick edits chartColors directly and then moves the spinner to Custom without
        // reloading anything.
        list.setOnItemClickListener(new ColorItemClickListener(this) {

            @Override
            public void onColorChanged(int id, int newColor) {
                // Any manual color change switches the scheme to "custom".
                chartColors.type = 3;

                // Each case matches a row id from buildItems; an unknown id changes no field but
                // still sets the type to custom.
                switch (id) {
                    case 0:
                        chartColors.foreground = newColor;
                        break;
                    case 1:
                        chartColors.grid = newColor;
                        break;
                    case 2:
                        chartColors.chartUp = newColor;
                        break;
                    case 3:
                        chartColors.chartDown = newColor;
                        break;
                    case 4:
                        chartColors.bullCandle = newColor;
                        break;
                    case 5:
                        chartColors.bearCandle = newColor;
                        break;
                    case 6:
                        chartColors.chartLine = newColor;
                        break;
                    case 7:
                        chartColors.volume = newColor;
                        break;
                    case 8:
                        chartColors.bid = newColor;
                        break;
                    case 9:
                        chartColors.ask = newColor;
                        break;
                    case 10:
                        chartColors.last = newColor;
                        break;
                    case 11:
                        chartColors.stopLevel = newColor;
                        break;
                }

                // Suppress only when setSelection will really move the spinner. For example, from
                // position 1 (green on black) to CUSTOM's ordinal 3, the flag is true and the
                // resulting notification is swallowed, so saved custom colors do not overwrite the
                // pick. If the spinner is already at 3, no notification arrives, and a stale true
                // flag would swallow the user's next real choice.
                suppressSchemeChange = schemeSpinner.getSelectedItemPosition() != ColorScheme.fromCode(chartColors.type).ordinal();
                // Set spinner's position; only a change of position produces a notification, which is ignored.
                schemeSpinner.setSelection(ColorScheme.fromCode(chartColors.type).ordinal());

                // The adapter keeps copies, so the new color shows only after this resync.
                colorAdapter.applyColors(chartColors);
                colorAdapter.notifyDataSetChanged();
            }
        });

        // Titles are added in ordinal order, so the selected position can go straight to fromIndex
        // and toPresetCode.
        MetaTraderSpinner.HintAdapter<String> adapter = new MetaTraderSpinner.HintAdapter<>(context,
                R.layout.record_param_spinner, R.id.param_title);
        adapter.setDropDownViewResource(R.layout.record_param_spinner_dropdown);
        adapter.setHintResource(R.string.chart_color_scheme);
        adapter.addAll(ColorScheme.getTitles(context));

        schemeSpinner = (MetaTraderSpinner) view.findViewById(R.id.scheme_type);

        schemeSpinner.setAdapter(adapter);

        schemeSpinner.setOnItemSelectedListener(new SchemeSelectionListener() {
            @Override
            void onSchemeSelected(int which) {
                // A notification caused by code only resets the flag; only real user choices
                // change colors.
                if (!suppressSchemeChange) {
                    applySchemeChange(which);
                } else {
                    suppressSchemeChange = false;
                }
            }

            private void applySchemeChange(int which) {

                boolean isDarkTheme = ThemePrefs.isDarkTheme(getMetaTraderActivity());

                // For example, position 2 gives BLACK_ON_WHITE and preset code 2; position 3 gives
                // code 3, the custom scheme.
                int chartScheme = ColorScheme.toPresetCode(which);

                // A preset replaces chartColors with the terminal's defaults for that code and the
                // current theme. Custom asks ThemePrefs to fill the existing object, and when it
                // reports nothing saved, the selected chart's current colors are reloaded instead.
                if (chartScheme != 3) {
                    // Obtain scheme colors.
                    chartColors = terminalHistory.historyChartGetDefaultColors(chartScheme, isDarkTheme);
                } else {
                    // Load saved custom colors. If there is no entry, use current chart colors.
                    if (!colorManager.loadColors(chartColors)) {
                        chartColors = terminalHistory.historyChartGetCurrentColors(terminalHistory.historySelectedChart());
                    }
                }

                // chartColors may now be a new object, so the adapter's copies are refreshed from
                // it.
                colorAdapter.applyColors(chartColors);
                colorAdapter.notifyDataSetChanged();
            }
        });

        // Set to current scheme; the first selection notification is ignored.
        suppressSchemeChange = true;
        // Shows the scheme matching the loaded colors' type, with the flag already set so that
        // this selection's notification does not replace the colors just loaded.
        schemeSpinner.setSelection(ColorScheme.fromCode(chartColors.type).ordinal());
    }

    @Override
    public String getScreenName() {
        // Fixed screen identifier for this settings screen.
        return "chart_settings";
    }

}
