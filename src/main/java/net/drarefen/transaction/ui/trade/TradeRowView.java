/*
 * A fixed-style text row used as a list section label: the constructor sets the shared row id,
 * padding, vertical centring, sp text size, header colour and all caps, and redraw later
 * re-measures and repaints it.
 */
package net.drarefen.transaction.ui.trade;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import net.drarefen.transaction.R;

import unnamed.DeviceUtils;

/**
 * Section label row of the phone trade list ("Positions", "Orders"). It carries the id
 * trade_record, like the record rows, so the list finds it the same way.
 */
public class TradeRowView extends TextView {

    public TradeRowView(Context context) {
        super(context);
        setId(R.id.trade_record);
        // Horizontal padding is 14 dp and vertical padding half of that, converted to pixels once
        // for this device.
        final int padding = (int) DeviceUtils.dpToPx(14, getResources());
        setPadding(padding, padding / 2, padding, padding / 2);
        setGravity(Gravity.CENTER_VERTICAL);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        setTextColor(getResources().getColor(R.color.trade_header_title));
        setAllCaps(true);
    }

    /**
     * Draws the label again with its current text.
     */
    public void redraw() {
        requestLayout();
        invalidate();
    }
}
