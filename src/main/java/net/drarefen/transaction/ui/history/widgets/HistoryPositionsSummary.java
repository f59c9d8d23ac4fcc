/*
 * Shows a wide strip of closed-position totals. setInfo clears the old items and adds profit,
 * colored by its sign, followed by credit, deposit, withdrawal and balance, each formatted to
 * info.digitsCurrency. The colors are read from resources once, at construction.
 */
package net.drarefen.transaction.ui.history.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.PositionViewInfo;
import net.drarefen.transaction.ui.trade.widgets.InfoViewWide;

public class HistoryPositionsSummary extends InfoViewWide {
    private int positiveColor;
    private int negativeColor;

    public HistoryPositionsSummary(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupUi(context);
    }

    /**
     * The colors stay 0 when the context or its resources are null.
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

    public HistoryPositionsSummary(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupUi(context);
    }

    public void setInfo(PositionViewInfo info) {
        // Cleared first, so a missing context or a null info leaves an empty strip rather than old
        // figures.
        super.clearItems();

        Context context = getContext();
        if (context == null) {
            return;
        }

        Resources resources = context.getResources();
        if ((resources != null) && (info != null)) {
            // Only a strictly negative value is drawn in negativeColor; exactly 0.0 uses
            // positiveColor.
            if (info.buysell < 0.0d) {
                addColoredItem(resources.getString(R.string.profit), NumberFormatter.formatValue(info.buysell, info.digitsCurrency), negativeColor);
            } else {
                addColoredItem(resources.getString(R.string.profit), NumberFormatter.formatValue(info.buysell, info.digitsCurrency), positiveColor);
            }
            addItem(resources.getString(R.string.credit), NumberFormatter.formatValue(info.credit, info.digitsCurrency));
            addItem(resources.getString(R.string.deposit), NumberFormatter.formatValue(info.deposit, info.digitsCurrency));
            addItem(resources.getString(R.string.withdrawal), NumberFormatter.formatValue(info.withdrawal, info.digitsCurrency));
            addItem(resources.getString(R.string.balance), NumberFormatter.formatValue(info.balance, info.digitsCurrency));

            invalidate();
        }
    }
}
