/*
 * Maps one TradeOrder's fields onto the ten columns of the row's column adapter whenever a tag is
 * set. Empty strings fill cells whose value is unset.
 */
package unnamed;

import android.content.Context;

import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.TradeOrder;
import net.drarefen.transaction.ui.history.HistoryOrdersAdapter;
import net.drarefen.transaction.ui.trade.widgets.TradeTableRowView;

/**
 * Table row (tablets) of one history order, filled from its tag in the columns of
 * HistoryOrdersAdapter.OrdersColumnAdapter.
 */
public class OrderRowView extends TradeTableRowView {
	public OrderRowView(Context context) {
		super(context);
		setAdapter(new HistoryOrdersAdapter.OrdersColumnAdapter());
	}

	@Override
	public void setTag(Object tag) {
		super.setTag(tag);
		// Other tags, null included, are stored but leave the cells as they were.
		if (!(tag instanceof TradeOrder))
			return;
		TradeOrder order = (TradeOrder) tag;
		// Odd type codes are coloured red and even ones blue, with OP_CLOSE_BY always blue: type 1
		// is red and type 0 is blue.
		final boolean sell = order.type % 2 == 1 && order.type != TradeOrder.OP_CLOSE_BY;
		setCell(0, NumberFormatter.formatDateTime(order.dateSetup));
		setCell(1, String.valueOf(order.order));
		setCell(2, order.symbol);
		setCell(3, order.getType(), getResources().getColor(sell ? R.color.trade_red : R.color.trade_blue));
		setCell(4, NumberFormatter.formatFilledVolume(order.volumeInitial, order.volumeCurrent));
		// A zero price, stop loss or take profit means unset and shows an empty cell, as a zero or
		// negative dateDone does.
		setCell(5, order.priceOpen != 0 ? NumberFormatter.formatPrice(order.priceOpen, order.digits, 0) : "");
		setCell(6, order.sl != 0 ? NumberFormatter.formatPrice(order.sl, order.digits, 0) : "");
		setCell(7, order.tp != 0 ? NumberFormatter.formatPrice(order.tp, order.digits, 0) : "");
		setCell(8, order.dateDone > 0 ? NumberFormatter.formatDateTime(order.dateDone) : "");
		setCell(9, order.getState());
	}
}
