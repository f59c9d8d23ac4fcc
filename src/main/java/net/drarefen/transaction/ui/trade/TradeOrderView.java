/*
 * Draws one order row from the TradeOrder stored in the view's tag; a view with no such tag draws
 * nothing. onDraw paints the background, the symbol, a type label coloured by side, a title with
 * the volumes and the price, and the order state on the right. It then rebuilds the info rows with
 * bindData and draws them. bindData sizes the rows as two base rows plus one each for a non-empty
 * date and comment title, an external id and an expiration.
 */
package net.drarefen.transaction.ui.trade;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;

import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.TradeOrder;

import unnamed.MathUtils;

public class TradeOrderView extends TradeRecordView {
    /**
     * Kept between draws and reused while the row count stays the same; getInfoLinesCount reports
     * its length.
     */
    private InfoRow[] infoLines;

    @Override
    protected int getInfoLinesCount() {
        return (infoLines == null) ? 0 : infoLines.length;
    }

    protected void drawBackground(Canvas canvas, TradeOrder order) {
        // Uses only the default background colour, so pressed or selected states do not change it.
        // When drawing is set, a divider strip scaledDensity tall is painted along the bottom
        // edge.
        canvas.drawColor(itemBackgroundColors.getDefaultColor());
        if(drawing) {
            textPaint.setColor(dividerColor);
            canvas.drawRect(0
                            , canvas.getHeight() - scaledDensity
                            , canvas.getWidth()
                            , canvas.getHeight(), textPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Object tag = getTag();
        if(tag != null && tag instanceof TradeOrder) {
            TradeOrder order = (TradeOrder) tag;
            float margin;
            int color;
            StringBuilder sb = new StringBuilder();

            drawBackground(canvas, order);
            margin = drawCapitalizedText(order.symbol + ", ", canvas);

            // buy-side order types are drawn blue, the rest red
            switch (order.type) {
                case 0:
                case 2:
                case 4:
                case 6:
                    color = blueColor;
                    break;
                default:
                    color = redColor;
                    break;
            }
            drawLabel(order.getType(), margin, color, canvas);

            sb.setLength(0);
            NumberFormatter.appendVolumes(sb, order.volumeInitial, order.volumeCurrent);
            sb.append(" at ");
            // A positive open price is formatted with the order's digits; zero or less prints
            // "market", giving for example "<volumes> at market".
            if (order.priceOpen > 0)
                sb.append(NumberFormatter.formatValue(order.priceOpen, order.digits));
            else
                sb.append("market");

            drawTitle(sb.toString(), canvas);

            drawRightCenteredText(order.getState(), grayColor, canvas);

            // The rows are rebuilt from the current tag on every draw, so they match the order
            // being shown.
            bindData(getTag());
            drawInfoRows(infoLines, canvas);
        }
    }

    @Override
    protected void bindData(Object data) {
        Context context = getContext();
        if(context == null || data == null || !(data instanceof TradeOrder))
            return;
        TradeOrder order = (TradeOrder)data;
        String text, title;
        int lines, row;

        // For example, a title plus an external id and no expiration gives 4 rows: the title, SL
        // with price, TP with the order number, and the external id.
        title = formatInfoText(order.dateSetup, order.comment);
        lines = 2;

        if(!TextUtils.isEmpty(order.externalId))
            lines++;
        if(order.expirationType != 0)
            lines++;
        if(title != null && !title.isEmpty())
            lines++;

        // A new array is made only when the count changes. Otherwise existing InfoRow objects are
        // overwritten, and missing entries are created below.
        if(infoLines == null || infoLines.length != lines)
            infoLines = new InfoRow[lines];

        for(int i = 0; i < lines; ++i)
            if(infoLines[i] == null)
                infoLines[i] = new InfoRow();

        row = 0;
        if(title != null && !title.isEmpty())
            infoLines[row++].setLeft(title, null);

        // A stop loss that rounds to 0 at the order's digits is shown as a dash instead of a
        // price; the take profit below follows the same rule.
        text = (MathUtils.round(order.sl, order.digits) == 0.0)?emDash:NumberFormatter.formatPrice(order.sl, order.digits, 0);
        infoLines[row].setLeft(context.getString(R.string.sl), text);

        infoLines[row++].setRight(context.getString(R.string.price)
         , NumberFormatter.formatPrice(order.priceCurrent, order.digits, 0));

        text = (MathUtils.round(order.tp, order.digits) == 0.0)?emDash:NumberFormatter.formatPrice(order.tp, order.digits, 0);
        infoLines[row].setLeft(context.getString(R.string.tp), text);

        infoLines[row++].setRight(null, "#" + order.order);

        // The length checks keep the optional rows inside the array even if the counts above and
        // below ever differ.
        if(!TextUtils.isEmpty(order.externalId)
           && infoLines.length > row)
            infoLines[row++].setLeft(context.getString(R.string.external_id)
                                     , order.externalId);

        if(order.expirationType != 0
           && infoLines.length > row)
            infoLines[row++].setLeft(context.getString(R.string.expiration)
                                     + ": "
                                     + order.getExpiration(context), null);
    }

    public TradeOrderView(Context context) {
        super(context);
    }

    public TradeOrderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TradeOrderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
