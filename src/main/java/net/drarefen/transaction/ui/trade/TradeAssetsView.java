package net.drarefen.transaction.ui.trade;

import android.content.Context;

import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalTrade;

/**
 * Differs from TradeProfitView only in method refresh.
 */
public class TradeAssetsView extends TradeProfitView {
    public TradeAssetsView(Context context) {
        super(context);
    }

    /**
     * When there is no current trade or its info request fails, the info view is cleared.
     * Otherwise setAssets fills it.
     */
    @Override
    public void refresh() {
        TerminalTrade trade = Terminal.current();
        if (trade == null || !trade.tradeGetInfo(info)) {
            infoView.setInfo(null);
        }
        else if (infoView != null) {
            infoView.setAssets(info);
        }
        invalidate();
    }
}
