/*
 * Shows the overall profit line on the trade screen. The constructor inflates the wide info layout
 * and calls refresh. refresh fills the shared info record from the current terminal, hands it to
 * the info view, then colours and formats the profit text. Callers call refresh again to update
 * the line.
 */
package net.drarefen.transaction.ui.trade;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalTrade;
import net.drarefen.transaction.types.TradeInfoRecord;

/**
 * Overall profit info lines for trade screen
 */

public class TradeProfitView extends FrameLayout {
	/**
	 * Reused on every refresh; when tradeGetInfo fails it keeps whatever values it last held, and
	 * the profit text is still formatted from them.
	 */
	protected final TradeInfoRecord info = new TradeInfoRecord();
	public TradeInfoViewWide infoView;
	private TextView profitView;
	private Context context;

	public TradeProfitView(Context context) {
		super(context);
		setupUI(context);
	}

	private void setupUI(Context context) {
		View.inflate(context, R.layout.trade_list_info_wide, this);
		infoView = findViewById(R.id.info);
		profitView = findViewById(R.id.profit);

		// Stored before refresh because refresh needs it for the profit colours; with no context
		// the colour is left unchanged.
		this.context = context;
		refresh();
	}
	public void refresh() {
		final TerminalTrade terminal = Terminal.current();
		if (terminal == null || !terminal.tradeGetInfo(info)) {
			infoView.setInfo(null);
		}
		else if (infoView != null) {
			infoView.setInfo(info);
		}

		final Resources resources = context != null?context.getResources():null;

		if (resources != null) {
			// When trading is allowed, a profit of 0 or more uses the up colour and below 0 the
			// down colour; otherwise the neutral colour is used whatever the sign.
			if (terminal != null && terminal.tradeAllowed()) {
				if (info.profit >= 0) {
					profitView.setTextColor(
							resources.getColor(R.color.color_direction_up)
					);
				}
				else {
					profitView.setTextColor(
							resources.getColor(R.color.color_direction_down)
					);
				}
			}
			else {
				profitView.setTextColor(
						resources.getColor(R.color.color_direction_none)
				);
			}
		}

		profitView.setText(NumberFormatter.formatValue(info.profit, info.digits));

		invalidate();
	}
}
