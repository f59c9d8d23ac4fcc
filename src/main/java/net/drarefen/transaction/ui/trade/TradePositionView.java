/*
 * Draws one position row from the TradePosition stored in the view's tag. The background can carry
 * a coloured left strip marking whichever of stop loss or take profit is nearer, within a limit.
 * The label shows the action and volume in the action's colour. Non-asset positions also show
 * profit on the right, an open-to-close price title, and the info rows that bindData last built;
 * asset positions show only the close price and cannot be expanded. bindData builds a fresh row
 * array each call: two base rows plus one each for a non-empty title and external id.
 */
package net.drarefen.transaction.ui.trade;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;

import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.TradePosition;

import unnamed.MathUtils;
import unnamed.TradeDescriptions;

public class TradePositionView extends TradeRecordView {
    private InfoRow[] infoLines;

    @Override
    protected int getInfoLinesCount() {
        return (infoLines == null)?0:infoLines.length;
    }

    protected void drawBackground(Canvas canvas, TradePosition position)
    {
        // Unlike the order row, this background follows the view's drawable state, such as
        // pressed.
        canvas.drawColor(itemBackgroundColors.getColorForState(getDrawableState()
                         , itemBackgroundColors.getDefaultColor()));
        long pts, pts_sl, pts_tp, pow;

        // The value from getPowerOfTen for the price digits is the limit; a distance in points at
        // or above it draws no strip.
        pow = getPowerOfTen(position.digits);
        pts_sl = TradeDescriptions.getStopLossPoints(position);
        pts_tp = TradeDescriptions.getTakeProfitPoints(position);
        // Stop loss wins only when it is strictly nearer than take profit and under the limit;
        // otherwise take profit is drawn if under the limit. For example, 30 stop-loss points and
        // 80 take-profit points give a red strip. Zero or fewer points give yellow.
        if(pts_sl < pts_tp && pts_sl < pow)
        {
            pts = pts_sl;
            textPaint.setColor((pts <= 0)?indicatorYellowColor:indicatorRedColor);

            canvas.drawRect(0, 0, scaledDensity*4, getMeasuredHeight(), textPaint);
        }
        else if(pts_tp < pow)
        {
            pts = pts_tp;
            textPaint.setColor((pts <= 0)?indicatorYellowColor:indicatorGreenColor);
            canvas.drawRect(0, 0, scaledDensity*4, getMeasuredHeight(), textPaint);
        }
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
        if(tag != null && tag instanceof TradePosition) {
            TradePosition position = (TradePosition)tag;
            float margin;
            int color;
            StringBuilder sb = new StringBuilder();

            drawBackground(canvas, position);
            margin = drawCapitalizedText(position.symbol+", ", canvas);

            // Action 1 is red, action 0 is blue, and any other action is gray.
            if(position.action == 1)
                color = redColor;
            else if(position.action == 0)
                color = blueColor;
            else
                color = grayColor;

            sb.append(position.getAction());
            sb.append(" ");
            NumberFormatter.appendVolume(sb, position.volume, true);
            drawLabel(sb.toString(), margin, color, canvas);
            // Profit text is blue when zero or positive and red when negative, formatted with the
            // currency digits.
            if(!position.isAsset) {
                color = (position.profit >= 0) ? blueColor : redColor;
                drawRightCenteredText(NumberFormatter.formatValue(position.profit, position.digitsCurrency)
                 , color
                 , canvas);
            }

            String open = NumberFormatter.formatPrice(position.priceOpen, position.digits, 3);
            String close = NumberFormatter.formatPrice(position.priceClose, position.digits, 0);
            sb.setLength(0);
            // Assets show only the close price. Other positions show "open arrow close", with the
            // open price formatted in mode 3 and the close price in mode 0.
            if(position.isAsset)
                sb.append(close);
            else {
                sb.append(open);
                sb.append(" ");
                sb.append(arrow);
                sb.append(" ");
                sb.append(close);
            }
            drawTitle(sb.toString(), canvas);

            if(!position.isAsset)
                drawInfoRows(infoLines, canvas);
        }
    }

    /**
     * Only non-asset positions expand, since assets have no info rows. A view whose tag is not a
     * TradePosition does not toggle either.
     */
    @Override
    public void toggleExpanded() {
        Object tag = getTag();
        if(tag instanceof TradePosition && !((TradePosition)tag).isAsset)
            super.toggleExpanded();
    }

    @Override
    protected void bindData(Object data) {
        Context context = getContext();
        if(context == null || data == null || !(data instanceof TradePosition))
            return;
        TradePosition position = (TradePosition)data;
        // For an asset position, infoLines keeps whatever it held before.
        if(position.isAsset)
            return;
        String text, title, external = position.externalId;
        int lines, row;

        title = formatInfoText(position.date, position.comment);

        // Both a title and an external id give 4 rows, neither gives 2, and exactly one gives 3.
        // The two fixed rows are SL with swap, and TP with the position id.
        if(!TextUtils.isEmpty(title) && !TextUtils.isEmpty(external))
            lines = 3 + 1;
        else if(TextUtils.isEmpty(title) && TextUtils.isEmpty(external))
            lines = 3 - 1;
        else
            lines = 3;

        row = 0;
        // A new array is made on each call, so no rows are carried over from an earlier position.
        infoLines = new InfoRow[lines];
        if(!TextUtils.isEmpty(title)) {
            infoLines[row] = new InfoRow();
            infoLines[row++].setLeft(title, null);
        }

        if(!TextUtils.isEmpty(external)) {
            infoLines[row] = new InfoRow();
            infoLines[row++].setLeft(external, null);
        }

        infoLines[row] = new InfoRow();
        text = (MathUtils.round(position.sl, position.digits) == 0.0)?emDash
               :NumberFormatter.formatPrice(position.sl, position.digits, 0);
        infoLines[row].setLeft(context.getString(R.string.sl), text);
        infoLines[row++].setRight(context.getString(R.string.swap)
         , NumberFormatter.formatPrice(position.swap, position.digitsCurrency, 0));

        infoLines[row] = new InfoRow();
        text = (MathUtils.round(position.tp, position.digits) == 0.0)?emDash
               :NumberFormatter.formatPrice(position.tp, position.digits, 0);
        infoLines[row].setLeft(context.getString(R.string.tp), text);
        // The position number is added on the right only for a non-zero id. For example, id 77
        // shows "#77".
        if(position.id != 0)
            infoLines[row++].setRight("", "#" + position.id);
    }

    public TradePositionView(Context context) {
        super(context);
    }

    public TradePositionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TradePositionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
