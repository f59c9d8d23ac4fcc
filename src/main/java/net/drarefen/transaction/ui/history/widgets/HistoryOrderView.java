/*
 * Renders one historical order as a list row. onDraw reads the TradeOrder in the view's tag and
 * draws symbol, a type label colored by direction, volumes with price, the order state and the
 * completion date. bindData prepares two or three InfoRows for stop loss, take profit, external id
 * and order number, and getInfoLinesCount reports how many. The rows field is the only state that
 * links binding to drawing.
 */
package net.drarefen.transaction.ui.history.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;

import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.TradeOrder;
import net.drarefen.transaction.ui.trade.TradeRecordView;

import unnamed.MathUtils;

public class HistoryOrderView extends TradeRecordView {
    private InfoRow[] rows;

    public HistoryOrderView(Context context) {
        super(context);
    }

    @Override
    protected int getInfoLinesCount() {
        if (rows == null) {
            return 0;
        }

        return rows.length;
    }

    protected void onDraw(Canvas canvas) {
        Object tag = getTag();
        // A tag that is not a TradeOrder, including null, draws nothing at all.
        if ((tag == null) || !(tag instanceof TradeOrder)) {
            return;
        }

        TradeOrder order = (TradeOrder) tag;
        StringBuilder stringBuilder = new StringBuilder();

        drawReasonBar(canvas, order);

        stringBuilder.setLength(0);
        stringBuilder.append(order.symbol).append(", ");
        float measuredWidth = drawCapitalizedText(stringBuilder.toString(), canvas);

        int color;
        // Types 0, 2, 4 and 6 are drawn blue; every other value, including negative ones, is drawn
        // red.
        switch (order.type) {
            case 0:
            case 2:
            case 4:
            case 6:
                color = blueColor;
                break;
            default:
                color = redColor;
        }
        drawLabel(order.getType(), measuredWidth, color, canvas);

        stringBuilder.setLength(0);
        NumberFormatter.appendVolumes(stringBuilder, order.volumeInitial, order.volumeCurrent);
        // An open price of zero or below prints as "at market"; for example, a pending market
        // order prints its volumes followed by " at market".
        if (order.priceOpen > 0.0) {
            stringBuilder.append(" at ").append(NumberFormatter.formatValue(order.priceOpen, order.digits));
        } else {
            stringBuilder.append(" at ").append("market");
        }
        drawTitle(stringBuilder.toString(), canvas);

        String keyCaption = order.getState();

        // The state caption is drawn at 16 scaled pixels in bold, set on the shared textPaint just
        // before drawing it.
        textPaint.setTextSize(16 * scaledDensity);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        drawUpperRightText(keyCaption, grayColor, canvas);

        drawRightText(NumberFormatter.formatDate(order.dateDone), canvas);

        drawInfoRows(rows, canvas);
    }

    @Override
    protected void bindData(Object data) {
        Context context = getContext();
        if ((context == null) || (data == null) || !(data instanceof TradeOrder)) {
            return;
        }

        TradeOrder order = (TradeOrder) data;
        int index;
        // A non-empty combined setup-date and comment text takes row 0, which shifts the SL and TP
        // rows to indices 1 and 2; otherwise the array has exactly two rows.
        String dateSetup = formatInfoText(order.dateSetup, order.comment);
        if ((dateSetup != null) && !(dateSetup.isEmpty())) {
            rows = new InfoRow[3];
            rows[0] = new InfoRow();
            rows[0].setLeft(dateSetup, null);
            index = 1;
        } else {
            rows = new InfoRow[2];
            index = 0;
        }

        rows[index] = new InfoRow();
        // A stop loss that MathUtils.round brings to 0 at the order's digits is shown as emDash
        // instead of a price.
        String stopLossString = (MathUtils.round(order.sl, order.digits) == 0) ? emDash : NumberFormatter.formatPrice(order.sl, order.digits, 0);
        rows[index].setLeft(context.getString(R.string.sl), stopLossString);
        // The external id fills the right half of the SL row only when it is non-empty; otherwise
        // that half stays unset.
        if (!order.externalId.isEmpty()) {
            rows[index].setRight(context.getString(R.string.external_id), order.externalId);
        }

        index++;
        rows[index] = new InfoRow();
        String takeProfitString = (MathUtils.round(order.tp, order.digits) == 0) ? emDash : NumberFormatter.formatPrice(order.tp, order.digits, 0);
        rows[index].setLeft(context.getString(R.string.tp), takeProfitString);
        // The right half has no label, just the order number after a '#', for example "#12345".
        rows[index].setRight(null, "#" + order.order);
    }

    /**
     * Same layering as the deal row: state-colored background, a reason stripe (red for reason 3,
     * green for 4), then the bottom divider, here keyed on order.reason.
     */
    protected void drawReasonBar(Canvas canvas, TradeOrder order) {
        canvas.drawColor(itemBackgroundColors.getColorForState(getDrawableState(), itemBackgroundColors.getDefaultColor()));

        switch (order.reason) {
            case 3:
                textPaint.setColor(indicatorRedColor);
                canvas.drawRect(0, 0, 4 * scaledDensity, canvas.getHeight(), textPaint);
                break;
            case 4:
                textPaint.setColor(indicatorGreenColor);
                canvas.drawRect(0, 0, 4 * scaledDensity, canvas.getHeight(), textPaint);
                break;
        }

        textPaint.setColor(dividerColor);
        canvas.drawRect(0,
                canvas.getHeight() - scaledDensity,
                canvas.getWidth(),
                canvas.getHeight(),
                textPaint);
    }
}
