/*
 * Shows three order counts (total, filled and canceled) as plain decimal strings in a wide info
 * strip, with no coloring. setInfo clears the old items before adding new ones.
 */
package net.drarefen.transaction.ui.history.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import net.drarefen.transaction.R;
import net.drarefen.transaction.types.HistoryInfoRecord;
import net.drarefen.transaction.ui.trade.widgets.InfoViewWide;

public class HistoryOrdersSummary extends InfoViewWide {
    public HistoryOrdersSummary(Context context) {
        super(context);
    }

    public HistoryOrdersSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HistoryOrdersSummary(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setInfo(HistoryInfoRecord info) {
        // Emptied first, so a null info or missing context leaves no stale counts behind.
        super.clearItems();

        Context context = getContext();
        if (context == null) {
            return;
        }

        Resources resources = context.getResources();
        if ((resources != null) && (info != null)) {
            addItem(resources.getString(R.string.orders_total), String.valueOf(info.total));
            addItem(resources.getString(R.string.orders_filled), String.valueOf(info.filled));
            addItem(resources.getString(R.string.orders_canceled), String.valueOf(info.canceled));
        }
    }
}
