/*
 * Renders one closed position as a list row. onDraw reads the HistoryPosition in the view's tag,
 * and bindData always builds three InfoRows: SL with TP, open time with swap, and id with
 * commission. Unlike the deal and order rows, the divider and the close-reason stripe are drawn
 * last, on top of the content, and no background fill is drawn first. The rows field is the only
 * state shared between binding and drawing.
 */
package net.drarefen.transaction.ui.history.widgets;

import android.content.Context;
import android.graphics.Canvas;

import java.util.ArrayList;

import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.HistoryPosition;
import net.drarefen.transaction.ui.trade.TradeRecordView;

import unnamed.MathUtils;

public class HistoryPositionView extends TradeRecordView {
    private InfoRow[] rows;

    public HistoryPositionView(Context context) {
        super(context);
    }

    /**
     * Paints a full-height bar 4 scaled pixels wide at the left edge, and leaves textPaint set to
     * the given color.
     */
    private void drawStripe(int color, Canvas canvas) {
        textPaint.setColor(color);
        canvas.drawRect(0, 0, 4 * scaledDensity, canvas.getHeight(), textPaint);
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
        if ((tag == null) || !(tag instanceof HistoryPosition)) {
            return;
        }

        HistoryPosition position = (HistoryPosition) tag;
        StringBuilder stringBuilder = new StringBuilder();

        // Type 0 is blue, 1 is red and negative types are gray; types above 1 get only a
        // capitalized caption with no symbol or volume.
        if (position.type > 1) {
            drawCapitalizedText(position.getType(), canvas);
        } else {
            int color;
            if (position.type == 1) {
                color = redColor;
            } else if (position.type == 0) {
                color = blueColor;
            } else {
                color = grayColor;
            }

            stringBuilder.setLength(0);
            stringBuilder.append(position.symbol).append(", ");
            float measuredWidth = drawCapitalizedText(stringBuilder.toString(), canvas);
            stringBuilder.setLength(0);
            stringBuilder.append(position.getType()).append(' ');

            // A partly closed position shows the closed and opened volumes separated by '/', for
            // example the closed volume 0.5 followed by the opened volume 1; equal volumes print
            // once.
            if (position.closeVolume == position.openVolume) {
                NumberFormatter.appendVolume(stringBuilder, position.openVolume, true);
            } else {
                NumberFormatter.appendVolume(stringBuilder, position.closeVolume, true);
                stringBuilder.append('/');
                NumberFormatter.appendVolume(stringBuilder, position.openVolume, true);
            }

            drawLabel(stringBuilder.toString(), measuredWidth, color, canvas);
        }

        // A close time of zero or less leaves the date slot empty.
        if (position.closeTime > 0) {
            drawRightText(NumberFormatter.formatDate(position.closeTime), canvas);
        }

        stringBuilder.setLength(0);
        // Open and close prices are both formatted to the position's digits and joined by the
        // arrow symbol; types above 1 skip this title.
        if (position.type <= 1) {
            String openPrice = NumberFormatter.formatPrice(position.openPrice, position.digits, 0);
            String closePrice = NumberFormatter.formatPrice(position.closePrice, position.digits, 0);

            stringBuilder.setLength(0);
            stringBuilder.append(openPrice).append(" ").append(TradeRecordView.arrow).append(" ").append(closePrice);
            drawTitle(stringBuilder.toString(), canvas);
        }

        // Profit is always drawn, whatever the type; zero counts as non-negative and is drawn
        // blue.
        int color = (position.profit >= 0) ? blueColor : redColor;
        String keyCaption = NumberFormatter.formatValue(position.profit, position.digitsCurrency);
        drawUpperRightText(keyCaption, color, canvas);

        drawInfoRows(rows, canvas);

        textPaint.setColor(dividerColor);
        canvas.drawRect(
                0,
                canvas.getHeight() - scaledDensity,
                canvas.getWidth(),
                canvas.getHeight(),
                textPaint);

        // Close reason 3 gives a red stripe and 4 a green one, painted over whatever is already at
        // the left edge; other reasons add none.
        switch (position.closeReason) {
            case 3:
                drawStripe(indicatorRedColor, canvas);
                break;
            case 4:
                drawStripe(indicatorGreenColor, canvas);
                break;
        }
    }

    @Override
    protected void bindData(Object data) {
        Context context = getContext();
        HistoryPosition position = (HistoryPosition) data;

        // With a null context or data, the previous rows stay in place.
        if ((context == null) || (data == null)) {
            return;
        }

        ArrayList<InfoRow> infoRows = new ArrayList<>(3);

        // A one-character placeholder built from a code point, shown when a level rounds to zero.
        final String EMPTY_VALUE = new String(Character.toChars(8212));

        boolean hasStopLoss = MathUtils.round(position.sl, position.digits) != 0;
        boolean hasTakeProfit = MathUtils.round(position.tp, position.digits) != 0;
        // Non-zero levels go through Double.toString, not the price formatter, so digits are not
        // applied; for example, 1.1 prints as "1.1" and 0.0001 prints as "1.0E-4".
        String stopLoss = (hasStopLoss) ? Double.toString(position.sl) : EMPTY_VALUE;
        String takeProfit = (hasTakeProfit) ? Double.toString(position.tp) : EMPTY_VALUE;

        InfoRow infoRow = new InfoRow();
        infoRow.setLeft(context.getString(R.string.sl), stopLoss);
        infoRow.setRight(context.getString(R.string.tp), takeProfit);
        infoRows.add(infoRow);

        infoRow = new InfoRow();
        // When the open time is zero or below, the left half stays empty, but swap is still shown
        // on the right.
        if (position.openTime > 0) {
            infoRow.setLeft(context.getString(R.string.time_trade_open_short), NumberFormatter.formatDate(position.openTime));
        }
        infoRow.setRight(context.getString(R.string.swap), NumberFormatter.formatPrice(position.storage, position.digitsCurrency, 0));
        infoRows.add(infoRow);

        infoRow = new InfoRow();
        // The "Id:" label is a literal string, not a string resource.
        infoRow.setLeft("Id:", "#" + position.id);
        infoRow.setRight(context.getString(R.string.commission), NumberFormatter.formatPrice(position.commission, position.digitsCurrency, 0));
        infoRows.add(infoRow);

        // The result always holds exactly three rows.
        rows = infoRows.toArray(new InfoRow[0]);
    }
}
