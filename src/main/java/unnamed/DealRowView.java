/*
 * Fills a table row from a TradeDeal set as its tag: setTag calls super, then writes eleven cells,
 * from date and ticket through commission, swap and profit, into the columns of the adapter
 * installed in the constructor.
 */
package unnamed;

import android.content.Context;

import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.TradeDeal;
import net.drarefen.transaction.ui.history.HistoryDealsAdapter;
import net.drarefen.transaction.ui.trade.widgets.TradeTableRowView;

/**
 * Table row (tablets) of one history deal, filled from its tag in the columns of
 * HistoryDealsAdapter.DealsColumnAdapter.
 */
public class DealRowView extends TradeTableRowView {
	public DealRowView(Context context) {
		super(context);
		setAdapter(new HistoryDealsAdapter.DealsColumnAdapter(context));
	}

	@Override
	public void setTag(Object tag) {
		super.setTag(tag);
		// Any other tag leaves the cells showing the previous deal.
		if (!(tag instanceof TradeDeal))
			return;
		TradeDeal deal = (TradeDeal) tag;
		// Actions above 1 leave symbol, entry, volume and price blank.
		final boolean trade = deal.action <= 1;
		setCell(0, NumberFormatter.formatDateTime(deal.date));
		setCell(1, String.valueOf(deal.deal));
		// An order number of 0 is shown as an empty cell.
		setCell(2, deal.order != 0 ? String.valueOf(deal.order) : "");
		setCell(3, trade ? deal.symbol : "");
		// Action 1 is drawn red and all others blue; below, a profit under zero is red, while zero
		// and above are blue.
		setCell(4, deal.getAction(), getResources().getColor(deal.action == 1 ? R.color.trade_red : R.color.trade_blue));
		setCell(5, trade ? deal.getEntry() : "");
		setCell(6, trade ? NumberFormatter.formatVolume(deal.volume, true) : "");
		setCell(7, trade ? NumberFormatter.formatPrice(deal.priceOpen, deal.digits, 0) : "");
		setCell(8, NumberFormatter.formatValue(deal.commission, deal.digitsCurrency));
		setCell(9, NumberFormatter.formatValue(deal.swap, deal.digitsCurrency));
		setCell(10, NumberFormatter.formatValue(deal.profit, deal.digitsCurrency),
		        getResources().getColor(deal.profit < 0 ? R.color.trade_red : R.color.trade_blue));
	}
}
