/*
 * Renders one closed trade deal as a list row: onDraw paints from the TradeDeal held in the view's
 * tag, and bindData builds the InfoRow array that onDraw passes to drawInfoRows. The rows field is
 * the only state the two share, and getInfoLinesCount reports its size, so until bindData has run
 * for a deal the row counts zero info lines. Deals whose action is above 1 get one capitalized
 * caption plus a profit figure. Buy and sell deals get the symbol, a colored action/entry label,
 * and a volume-at-price title.
 */
package net.drarefen.transaction.ui.history.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;

import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.TradeDeal;
import net.drarefen.transaction.ui.trade.TradeRecordView;

public class HistoryDealView extends TradeRecordView {
    private InfoRow[] rows;

    public HistoryDealView(Context context) {
        super(context);
    }

    @Override
    protected int getInfoLinesCount() {
        if (rows == null) {
            return 0;
        }

        return rows.length;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Object tag = getTag();
        // Any tag that is not a TradeDeal, including null, draws nothing, not even the background
        // and divider painted by drawReasonBar.
        if ((tag == null) || !(tag instanceof TradeDeal)) {
            return;
        }

        TradeDeal deal = (TradeDeal) tag;
        StringBuilder stringBuilder = new StringBuilder();

        drawReasonBar(canvas, deal);

        // Action 0 is blue, 1 is red, and a negative action falls to gray; for example, action 2
        // takes the caption-only branch and action -1 is drawn gray.
        if (deal.action > 1) {
            drawCapitalizedText(deal.getAction(), canvas);
        } else {
            int color;
            if (deal.action == 1) {
                color = redColor;
            } else if (deal.action == 0) {
                color = blueColor;
            } else {
                color = grayColor;
            }

            stringBuilder.setLength(0);
            stringBuilder.append(deal.symbol).append(", ");
            float measuredWidth = drawCapitalizedText(stringBuilder.toString(), canvas);

            stringBuilder.setLength(0);
            stringBuilder.append(deal.getAction()).append(", ").append(deal.getEntry());
            drawLabel(stringBuilder.toString(), measuredWidth, color, canvas);
        }

        drawRightText(NumberFormatter.formatDate(deal.date), canvas);

        stringBuilder.setLength(0);
        // The volume-at-price title appears only for actions 0, 1 and negative values, so an
        // action-2 deal shows only its caption, date and profit.
        if (deal.action <= 1) {
            NumberFormatter.appendVolume(stringBuilder, deal.volume, true);
            stringBuilder.append(" at ").append(NumberFormatter.formatPrice(deal.priceOpen, deal.digits, 0));
            drawTitle(stringBuilder.toString(), canvas);
        }

        // A plain deal with entry 0 shows no profit, while action 1 with entry 1 does; zero profit
        // counts as non-negative and is drawn blue.
        if (deal.action > 1 || deal.entry != 0) {
            int color = (deal.profit >= 0) ? blueColor : redColor;
            String profitString = NumberFormatter.formatValue(deal.profit, deal.digitsCurrency);
            drawUpperRightText(profitString, color, canvas);
        }

        drawInfoRows(rows, canvas);
    }

    @Override
    protected void bindData(Object data) {
        Context context = getContext();
        if ((context == null) || (data == null) || !(data instanceof TradeDeal)) {
            return;
        }

        int index = 0;
        TradeDeal deal = (TradeDeal) data;

        // Two rows are always present: deal number with swap, and order number with charges. For
        // example, with both a comment and an external id, the comment goes in row 0, deal in row
        // 1, order in row 2 and external id in row 3.
        int rowCount = 2;
        if ((deal.comment != null) && !deal.comment.isEmpty()) {
            rowCount++;
        }
        if (!TextUtils.isEmpty(deal.externalId)) {
            rowCount++;
        }

        rows = new InfoRow[rowCount];

        for (int i = 0; i < rows.length; i++) {
            rows[i] = new InfoRow();
        }

        // This test must stay the same as the counting test above; otherwise index would skip or
        // overrun the array slots.
        if ((deal.comment != null) && !deal.comment.isEmpty()) {
            rows[index].setLeft(deal.comment, null);
            index++;
        }

        rows[index].setLeft(context.getString(R.string.deal_with_dots), String.valueOf(deal.deal));
        // index moves on only after the right half is set, so each of these two rows carries a
        // left and a right pair.
        rows[index++].setRight(context.getString(R.string.swap), NumberFormatter.formatPrice(deal.swap, deal.digitsCurrency, 0));
        rows[index].setLeft(context.getString(R.string.order_with_dots), String.valueOf(deal.order));
        rows[index++].setRight(context.getString(R.string.charges), NumberFormatter.formatPrice(deal.commission, deal.digitsCurrency, 0));

        // Matches the counting test, so index now points at the last slot.
        if (!TextUtils.isEmpty(deal.externalId)) {
            rows[index].setLeft(context.getString(R.string.external_id), deal.externalId);
        }
    }

    /**
     * Fills the whole canvas with the background color for the current drawable state (pressed,
     * selected and so on) first, because drawColor covers everything. Then it paints a left stripe
     * 4 scaled pixels wide, red for order_reason 3 and green for 4, with no stripe for other
     * values, and finally a one-scaled-pixel divider along the bottom. The shared textPaint is
     * left set to dividerColor.
     */
    protected void drawReasonBar(Canvas canvas, TradeDeal deal) {
        canvas.drawColor(itemBackgroundColors.getColorForState(getDrawableState(), itemBackgroundColors.getDefaultColor()));

        switch (deal.order_reason) {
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
