/*
 * Supplies tinted icon views for the chart menu actions, where each adapter position equals a
 * MenuAction ordinal, so fromOrdinal turns a clicked position back into an action. The icon table
 * is filled once in the constructor. Later, only the periods-and-symbols slot changes, through
 * toggleSymbolIcon, which also tells attached views to redraw.
 */
package net.drarefen.transaction.ui.charts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import net.drarefen.transaction.R;
import net.drarefen.transaction.tools.IconTinter;

class MenuIconAdapter extends BaseAdapter {
    /**
     * Constants up to CHART_LINE line up with adapter positions, and UNKNOWN must stay last
     * because the icon table leaves out only the final constant.
     */
    public enum MenuAction
    {
        NEW_ORDER,
        SETTINGS,
        PERIODS_AND_SYMBOLS,
        ADD_INDICATOR,
        CHART_OBJECTS,
        SHOW_CROSS,

        CHART_BARS,
        CHART_CANDLESTICKS,
        CHART_LINE,

        UNKNOWN;

        static public MenuAction fromOrdinal(int value)
        {
            MenuAction[] actions = MenuAction.values();
            // Any value outside the enum, such as -1 or 42, yields UNKNOWN instead of throwing.
            // UNKNOWN's own ordinal, 9, also returns UNKNOWN.
            if (0 > value || value >= actions.length) { return UNKNOWN; }
            return actions[value];
        }
    }

    // Values are arranged to match MenuAction types
    private int[] iconIds;

    /**
     * Starts equal to the slot's initial drawable, so the first toggle switches the slot to
     * ic_time.
     */
    private int iconState = R.drawable.ic_change_symbol;
    private IconTinter iconCache;

    private final Context context;
    private float density;

    MenuIconAdapter(Context ctx)
    {
        this.context = ctx;
        this.iconCache = new IconTinter(ctx);
        // scaledDensity includes the user's font scale, so icon padding grows with larger text
        // settings.
        this.density = ctx.getResources().getDisplayMetrics().scaledDensity;

        // One slot per constant except UNKNOWN, which gives nine entries indexed by ordinal.
        this.iconIds = new int[MenuAction.values().length-1];

        this.iconIds[MenuAction.NEW_ORDER.ordinal()] = R.drawable.ic_new_order;
        this.iconIds[MenuAction.SETTINGS.ordinal()] = R.drawable.ic_settings;
        this.iconIds[MenuAction.PERIODS_AND_SYMBOLS.ordinal()] = R.drawable.ic_change_symbol;
        this.iconIds[MenuAction.ADD_INDICATOR.ordinal()] = R.drawable.ic_indicator;
        this.iconIds[MenuAction.CHART_OBJECTS.ordinal()] = R.drawable.ic_objects;
        this.iconIds[MenuAction.SHOW_CROSS.ordinal()] = R.drawable.ic_cross;
        this.iconIds[MenuAction.CHART_BARS.ordinal()] = R.drawable.ic_chart_bars;
        this.iconIds[MenuAction.CHART_CANDLESTICKS.ordinal()] = R.drawable.ic_chart_candles;
        this.iconIds[MenuAction.CHART_LINE.ordinal()] = R.drawable.ic_chart_lines;
    }

    void toggleSymbolIcon()
    {
        if (iconState == R.drawable.ic_time)
        {
            iconState = R.drawable.ic_change_symbol;
        }
        else
        {
            iconState = R.drawable.ic_time;
        }

        iconIds[MenuAction.PERIODS_AND_SYMBOLS.ordinal()] = iconState;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return iconIds.length;
    }

    @Override
    public Object getItem(int position) {
        return iconIds[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
        {
            convertView = new ImageView(context);
        }

        if (convertView instanceof  ImageView)
        {
            ((ImageView)convertView).setImageDrawable(iconCache.tintToolbarIcon(iconIds[position]));
            // Eight scaled pixels on every side; with a scaledDensity of 2.0 this is 16 px, and
            // the cast truncates any fraction.
            int padding = (int) (8*density);
            convertView.setPadding(padding, padding, padding, padding);
        }

        return convertView;
    }
}
