/*
 * Shows a wide strip of deal totals. setInfo clears the old items and adds profit, colored by its
 * sign, followed by credit, deposit, withdrawal and balance, all formatted to info.digits. The two
 * colors are read once when the view is constructed.
 */
package net.drarefen.transaction.ui.history.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.DealsInfoRecord;
import net.drarefen.transaction.ui.trade.widgets.InfoViewWide;

public class HistoryDealsSummary extends InfoViewWide {
    private int positiveColor;
    private int negativeColor;

    public HistoryDealsSummary(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupUi(context);
    }

    /**
     * If the context or its resources are null, both colors keep their int default of 0.
     */
    private void setupUi(Context context) {
        if (context == null) {
            return;
        }

        Resources resources = context.getResources();
        if (resources != null) {
            positiveColor = resources.getColor(R.color.trade_blue);
            negativeColor = resources.getColor(R.color.trade_red);
        }
    }

    public HistoryDealsSummary(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupUi(context);
    }

    public void setInfo(DealsInfoRecord info) {
        // Clearing comes first, so a missing context or a null info leaves the strip empty instead
        // of showing the previous record.
        super.clearItems();

        Context context = getContext();
        if (context == null) {
            return;
        }

        Resources resources = context.getResources();
        if ((resources != null) && (info != null)) {
            // Only a strictly negative value uses negativeColor; 0.0 is shown in positiveColor,
            // and -0.01 in negativeColor.
            if (info.buysell < 0.0d) {
                addColoredItem(resources.getString(R.string.profit), NumberFormatter.formatValue(info.buysell, info.digits), negativeColor);
            } else {
                addColoredItem(resources.getString(R.string.profit), NumberFormatter.formatValue(info.buysell, info.digits), positiveColor);
            }
            addItem(resources.getString(R.string.credit), NumberFormatter.formatValue(info.credit, info.digits));
            addItem(resources.getString(R.string.deposit), NumberFormatter.formatValue(info.deposit, info.digits));
            addItem(resources.getString(R.string.withdrawal), NumberFormatter.formatValue(info.withdrawal, info.digits));
            addItem(resources.getString(R.string.balance), NumberFormatter.formatValue(info.balance, info.digits));

            invalidate();
        }
    }
}
