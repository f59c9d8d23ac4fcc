/*
 * Feeds a popup list with the sort choices of one trade table and keeps the current mode and
 * direction. The constructor picks the item set by table index and loads the state: table 3 reads
 * it from the settings keys, the other tables ask the current terminal and keep the defaults (mode
 * 2, not reversed) when there is none. setSortState replaces that state, saves it only for table 3
 * and redraws, so getView moves the check mark to the item whose mode matches.
 */
package net.drarefen.transaction.ui.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import net.drarefen.tools.Settings;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;

/**
 * Sort choices of a trade table for a popup list: 0 history positions, 1 history orders, 2
 * history deals, 3 the trade list. Modes are the terminal's sort keys (1 ticket, 2 time, 3 type,
 * 4 volume, 5 symbol, 12 profit or state, 13 deal). The current choice is checked.
 */
public class SortAdapter extends BaseAdapter
{
	/**
	 * One choice: the terminal sort key and the string resource shown for it.
	 */
	public static class SortItem
	{
		public final int mode;
		public final int title;

		SortItem(int mode, int title)
		{
			this.mode = mode;
			this.title = title;
		}
	}

	private final Context context;
	private final int table;
	private final SortItem[] items;
	/**
	 * Time order by default; a history table keeps it when no terminal exists.
	 */
	private int sortMode = 2;
	private boolean reversed = false;

	/**
	 * The trade list's state comes from the settings, a history table's from the terminal.
	 */
	public SortAdapter(Context context, int table)
	{
		this.context = context;
		this.table = table;
		// Any index other than 0, 1 or 2 gets the trade list's choices, so table 3 and unknown
		// values share them. Time is always the first item.
		switch (table) {
			case 0:
				items = new SortItem[] { new SortItem(2, R.string.time), new SortItem(1, R.string.ticket),
					new SortItem(5, R.string.symbol), new SortItem(3, R.string.type),
					new SortItem(4, R.string.volume_trade), new SortItem(12, R.string.profit_trade) };
				break;
			case 1:
				items = new SortItem[] { new SortItem(2, R.string.time), new SortItem(1, R.string.order),
					new SortItem(5, R.string.symbol), new SortItem(3, R.string.type),
					new SortItem(4, R.string.volume_trade), new SortItem(12, R.string.state_trade) };
				break;
			case 2:
				items = new SortItem[] { new SortItem(2, R.string.time), new SortItem(13, R.string.deal),
					new SortItem(1, R.string.order), new SortItem(5, R.string.symbol),
					new SortItem(3, R.string.type), new SortItem(4, R.string.volume_trade),
					new SortItem(12, R.string.profit_trade) };
				break;
			default:
				items = new SortItem[] { new SortItem(2, R.string.time), new SortItem(1, R.string.ticket),
					new SortItem(5, R.string.symbol), new SortItem(3, R.string.type),
					new SortItem(4, R.string.volume_trade), new SortItem(12, R.string.profit_trade) };
				break;
		}
		if (table == 3) {
			sortMode = Settings.getInt("Trade.SortMode", 2);
			reversed = Settings.getBoolean("Trade.SortDirection", false);
		} else {
			Terminal terminal = Terminal.current();
			if (terminal != null) {
				sortMode = terminal.tradeHistorySortMode(table);
				reversed = terminal.tradeHistorySortDirection(table);
			}
		}
	}

	public int getSortMode()
	{
		return sortMode;
	}

	public boolean isReversed()
	{
		return reversed;
	}

	/**
	 * Marks the given mode and direction as current; the trade list's choice is saved.
	 */
	public void setSortState(int mode, boolean reversed)
	{
		this.sortMode = mode;
		this.reversed = reversed;
		if (table == 3) {
			Settings.putInt("Trade.SortMode", mode);
			Settings.setBoolean("Trade.SortDirection", reversed);
		}
		// Redraws the rows so the check mark follows the new mode; the direction itself is not
		// shown in this list.
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return items.length;
	}

	@Override
	public Object getItem(int position)
	{
		// Out-of-range positions give null instead of throwing.
		if (position < 0 || position >= items.length)
			return null;
		return items[position];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		// A recycled row is refilled; only a missing one is inflated from record_sorting_field.
		if (view == null)
			view = LayoutInflater.from(context).inflate(R.layout.record_sorting_field, parent, false);
		SortItem item = items[position];
		TextView title = (TextView) view.findViewById(R.id.title);
		if (title != null)
			title.setText(item.title);
		View check = view.findViewById(R.id.check);
		// Only the mode is compared, so the checked row is the same in both directions, and a mode
		// absent from items leaves every row unchecked.
		if (check != null)
			check.setVisibility(item.mode == sortMode ? View.VISIBLE : View.INVISIBLE);
		return view;
	}
}
