/*
 * Maps one HistoryPosition onto the thirteen columns of the row's column adapter whenever a tag is
 * set. Rows with a type above 1 leave the trade-only cells empty.
 */
package unnamed;

import android.content.Context;

import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.HistoryPosition;
import net.drarefen.transaction.ui.history.PositionsAdapter;
import net.drarefen.transaction.ui.trade.widgets.TradeTableRowView;

/**
 * Table row (tablets) of one history position, filled from its tag in the columns of
 * PositionsAdapter.ColumnAdapter.
 */
public class PositionRowView extends TradeTableRowView {
	public PositionRowView(Context context) {
		super(context);
		setAdapter(new PositionsAdapter.ColumnAdapter(context));
	}

	@Override
	public void setTag(Object tag) {
		super.setTag(tag);
		if (!(tag instanceof HistoryPosition))
			return;
		HistoryPosition position = (HistoryPosition) tag;
		StringBuilder volume = new StringBuilder();
		// A partly closed position shows closed/open volume, for example 0.5/1; a fully closed one
		// shows only the open volume.
		if (position.closeVolume != position.openVolume) {
			NumberFormatter.appendVolume(volume, position.closeVolume, true);
			volume.append('/');
		}
		NumberFormatter.appendVolume(volume, position.openVolume, true);
		// Types 0 and 1 are trades; only these show volume, symbol, open price and close price.
		final boolean trade = position.type <= 1;
		setCell(0, position.openTime > 0 ? NumberFormatter.formatDateTime(position.openTime) : "");
		setCell(1, String.valueOf(position.id));
		// Type 1 is red and every other type is blue.
		setCell(2, position.getType(), position.type == 1 ? getResources().getColor(R.color.trade_red) : getResources().getColor(R.color.trade_blue));
		// Volume is built first even when it is not shown.
		setCell(3, trade ? volume.toString() : "");
		setCell(4, trade ? position.symbol : "");
		setCell(5, trade ? NumberFormatter.formatPrice(position.openPrice, position.digits, 0) : "");
		setCell(6, position.sl != 0 ? NumberFormatter.formatPrice(position.sl, position.digits, 0) : "");
		setCell(7, position.tp != 0 ? NumberFormatter.formatPrice(position.tp, position.digits, 0) : "");
		setCell(8, position.closeTime > 0 ? NumberFormatter.formatDateTime(position.closeTime) : "");
		setCell(9, trade ? NumberFormatter.formatPrice(position.closePrice, position.digits, 0) : "");
		setCell(10, NumberFormatter.formatValue(position.commission, position.digitsCurrency));
		setCell(11, NumberFormatter.formatValue(position.storage, position.digitsCurrency));
		// Profit is red below zero and blue at zero or above.
		setCell(12, NumberFormatter.formatValue(position.profit, position.digitsCurrency),
		        getResources().getColor(position.profit < 0 ? R.color.trade_red : R.color.trade_blue));
	}
}
