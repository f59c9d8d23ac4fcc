/*
 * Shows trade history totals in one of three modes: positions, orders or deals. loadSummaries asks
 * the current terminal to fill the three records held here. setMode then picks which lines of the
 * inflated layout are visible and writes their values, so it must be called after loading to show
 * fresh figures. Money lines are hidden when their value is exactly zero, and profit is red when
 * negative and blue otherwise.
 */
package net.drarefen.transaction.ui.history;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalTrade;
import net.drarefen.transaction.types.DealsInfoRecord;
import net.drarefen.transaction.types.HistoryInfoRecord;
import net.drarefen.transaction.types.PositionViewInfo;

public class HistoryPeriodInfoView extends FrameLayout {

    /**
     * These records are reused and filled in place by loadSummaries; the show methods only read
     * them.
     */
    private final HistoryInfoRecord orderInfo = new HistoryInfoRecord();
    private final DealsInfoRecord dealsInfo = new DealsInfoRecord();
    private final PositionViewInfo positionInfo = new PositionViewInfo();
    private int redColor;
    private int blueColor;

    public HistoryPeriodInfoView(Context context) {
        super(context);
        inflateLayout();
    }

    /**
     * Hides the whole line when the value is exactly 0.0; for example, a period with no deposits
     * drops the deposit line. Otherwise it shows the line and writes the value with the given
     * number of digits.
     */
    private void setLineValue(int line, int control, double value, int digits) {
        // Show line
        setLineVisible(line, (value == 0.0)?View.GONE:View.VISIBLE);
        // Set control value
        final TextView txt = (TextView)findViewById(control);
        if (txt != null) {
            txt.setText(NumberFormatter.formatPrice(value, digits));
        }
    }

    /**
     * Does nothing for ids not found in the inflated layout.
     */
    private void setLineVisible(int id, int mode) {
        final View line = findViewById(id);
        if (line != null)
            line.setVisibility(mode);
    }

    private void inflateLayout() {
        // Inflate layout
        final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated straight into this FrameLayout, so this view's findViewById finds every line
        // and value.
        inflater.inflate(R.layout.control_history_period_info, this);

        // Style
        final Resources res = getResources();
        blueColor = res.getColor(R.color.trade_blue);
        redColor = res.getColor(R.color.trade_red);
    }

    /**
     * Deals mode shows the record's buysell field as profit, along with the money lines, each
     * hidden when zero, and hides the order counts.
     */
    private void showDealsInfo() {
        // Show deals attributes
        setLineVisible(R.id.total_line, View.GONE);
        setLineVisible(R.id.filled_line, View.GONE);
        setLineVisible(R.id.canceled_line, View.GONE);

        setLineVisible(R.id.profit_line, View.VISIBLE);

        // Show profit
        final TextView profitTxt = (TextView)findViewById(R.id.profit);
        if (profitTxt != null) {
            profitTxt.setText(NumberFormatter.formatPrice(dealsInfo.buysell, dealsInfo.digits));
            if (dealsInfo.buysell < 0)
                profitTxt.setTextColor(redColor);
            else
                profitTxt.setTextColor(blueColor);
        }

        // Show credit attributes
        final int digits = dealsInfo.digits;
        setLineValue(R.id.credit_line, R.id.credit, dealsInfo.credit, digits);
        setLineValue(R.id.deposit_line, R.id.deposit, dealsInfo.deposit, digits);
        setLineValue(R.id.withdrawal_line, R.id.withdrawal, dealsInfo.withdrawal, digits);
        setLineValue(R.id.swap_line, R.id.swap, dealsInfo.swap, digits);
        setLineValue(R.id.commission_line, R.id.commission, dealsInfo.commission, digits);
        setLineValue(R.id.balance_line, R.id.balance, dealsInfo.balance, digits);
    }

    /**
     * Orders mode shows only the total, filled and canceled counts, written as plain integers.
     */
    private void showOrderInfo() {
        // Hide deals attributes
        setLineVisible(R.id.profit_line, View.GONE);
        setLineVisible(R.id.credit_line, View.GONE);
        setLineVisible(R.id.deposit_line, View.GONE);
        setLineVisible(R.id.withdrawal_line,View.GONE);
        setLineVisible(R.id.swap_line, View.GONE);
        setLineVisible(R.id.commission_line, View.GONE);
        setLineVisible(R.id.balance_line, View.GONE);

        // Show order attributes
        setLineVisible(R.id.total_line, View.VISIBLE);
        setLineVisible(R.id.filled_line, View.VISIBLE);
        setLineVisible(R.id.canceled_line, View.VISIBLE);

        final TextView totalTxt = (TextView)findViewById(R.id.total);
        if (totalTxt != null) {
            totalTxt.setText(String.valueOf(orderInfo.total));
        }

        final TextView filledTxt = (TextView)findViewById(R.id.filled);
        if (filledTxt != null) {
            filledTxt.setText(String.valueOf(orderInfo.filled));
        }

        final TextView canceledTxt = (TextView)findViewById(R.id.canceled);
        if (canceledTxt != null) {
            canceledTxt.setText(String.valueOf(orderInfo.canceled));
        }
    }

    /**
     * Every money line is first made visible, and setLineValue then hides those whose value is
     * zero; digits come from digitsCurrency.
     */
    private void showPositionInfo() {
        // Show deals attributes
        setLineVisible(R.id.profit_line, View.VISIBLE);

        // Show credit attributes
        setLineVisible(R.id.credit_line, View.VISIBLE);
        setLineVisible(R.id.deposit_line, View.VISIBLE);
        setLineVisible(R.id.withdrawal_line,View.VISIBLE);
        setLineVisible(R.id.swap_line, View.VISIBLE);
        setLineVisible(R.id.commission_line, View.VISIBLE);
        setLineVisible(R.id.balance_line, View.VISIBLE);

        // Hide order attributes
        setLineVisible(R.id.total_line, View.GONE);
        setLineVisible(R.id.filled_line, View.GONE);
        setLineVisible(R.id.canceled_line, View.GONE);

        // Set values
        final int digits = positionInfo.digitsCurrency;

        final TextView profitTxt = (TextView)findViewById(R.id.profit);
        if (profitTxt != null) {
            profitTxt.setText(NumberFormatter.formatPrice(positionInfo.profit, digits));
            // Zero profit is drawn blue.
            if (positionInfo.profit<0)
                profitTxt.setTextColor(redColor);
            else
                profitTxt.setTextColor(blueColor);
        }

        setLineValue(R.id.credit_line, R.id.credit, positionInfo.credit, digits);
        setLineValue(R.id.deposit_line, R.id.deposit, positionInfo.deposit, digits);
        setLineValue(R.id.withdrawal_line, R.id.withdrawal, positionInfo.withdrawal, digits);
        setLineValue(R.id.swap_line, R.id.swap, positionInfo.swap, digits);
        setLineValue(R.id.commission_line, R.id.commission, positionInfo.commission, digits);
        setLineValue(R.id.balance_line, R.id.balance, positionInfo.balance, digits);
    }

    /**
     * 0 selects positions, 1 orders and 2 deals; any other value leaves the lines as they are. The
     * view is then measured with no size limit (a spec of 0 is MeasureSpec.UNSPECIFIED) and
     * redrawn so the new line visibility takes effect.
     */
    public void setMode(int pageMode) {
        // Update display
        switch (pageMode) {
            case 0:
                showPositionInfo();
                break;
            case 1:
                showOrderInfo();
                break;
            case 2:
                showDealsInfo();
                break;
        }
        // Redraw control
        measure(0, 0);
        invalidate();
    }

    /**
     * Loads orders, then deals, then positions; && stops at the first failure, so the later
     * records keep their previous contents and false is returned.
     */
    public boolean loadSummaries() {
        final TerminalTrade trade = Terminal.current();
        if (trade == null)
            return false;
        return trade.tradeHistoryOrdersSummary(orderInfo) &&
                trade.tradeHistoryDealsSummary(dealsInfo) &&
                trade.tradeHistoryPositionsSummary(positionInfo);
    }
}
