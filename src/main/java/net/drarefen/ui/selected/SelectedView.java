/*
 * Draws the compact one-line market watch row, 48 scaled pixels tall, on top of the base corner
 * marker. The ask is at the right edge, the bid one column to its left, and the symbol runs from
 * the left padding to the leftmost price. All three share one vertically centered baseline at 22
 * scaled pixels.
 */
package net.drarefen.ui.selected;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;

import net.drarefen.common.ui.FontLoader;
import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.types.SelectedRecord;

public class SelectedView extends BaseSelectedView {

    public SelectedView(Context context) {
        super(context);
    }

    /**
     * Direction 0 paints with upColor, 1 with downColor, and any other value with normalColor.
     */
    private void setTextColor(int flag) {
        switch (flag){
        case 0: {
            paint.setColor(upColor);
            break;
        }
        case 1: {
            paint.setColor(downColor);
            break;
        }
        default: paint.setColor(normalColor);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        SelectedRecord record = (SelectedRecord) getTag();

        float outer = horizontalPadding;
        float rightBorder = getMeasuredWidth();
        float columnWidth = SelectedView.columnWidth;
        float inner = outer / 2f;
        // Stays at the full width when neither price is drawn, so the symbol may then span the
        // row.
        float left = rightBorder;

        super.onDraw(canvas);

        if (record == null || canvas == null) {
            return;
        }

        paint.setTextSize(22 * scaledDensity);
        paint.setTypeface(FontLoader.getTypeface(2, getContext()));
        textPaint.set(paint);

        float textHeight = paint.descent() - paint.ascent();
        // Centers the text box: with a height of 96 px and a text box of 60 px, the box top is 18
        // px down and the baseline is one ascent below that.
        float baseLine = (getMeasuredHeight() - textHeight) / 2f - paint.ascent();

        if (record.getAsk() != 0) {
            setTextColor(record.getDirectionAsk());
            String text = NumberFormatter.formatPrice(record.getAsk(), record.digits, 0);
            // The ask must fit its column minus one and a half paddings, and is right-aligned one
            // padding in from the view's edge.
            text = TextUtils.ellipsize(text, textPaint, columnWidth - outer - inner, TextUtils.TruncateAt.END).toString();

            left = rightBorder - outer - paint.measureText(text);

            canvas.drawText(text, left, baseLine, paint);
        }

        if (record.getBid() != 0) {
            // The bid's right edge sits columnWidth plus half a padding left of the full width:
            // with a width of 720, columnWidth 220 and padding 32, at 484 px.
            rightBorder -= columnWidth + inner;

            setTextColor(record.getDirectionBid());
            String text = NumberFormatter.formatPrice(record.getBid(), record.digits, 0);
            text = TextUtils.ellipsize(text, textPaint, columnWidth - outer, TextUtils.TruncateAt.END).toString();

            left = rightBorder - paint.measureText(text);

            canvas.drawText(text, left, baseLine, paint);
        }

        String text = record.symbol;
        if (text == null) {
            return;
        }

        // The symbol's width limit ends one padding short of the leftmost price drawn.
        rightBorder = left - outer;
        text = TextUtils.ellipsize(text, textPaint, rightBorder, TextUtils.TruncateAt.END).toString();

        // Untradable symbols use defaultColor instead of textColor.
        paint.setColor(this.tradable ? textColor : defaultColor);
        textPaint.set(paint);
        canvas.drawText(text, outer, baseLine, textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Fixed height of 96 px at scaledDensity 2; the width comes from the parent's spec.
        setMeasuredDimension(getMeasuredWidth(), (int) (48 * scaledDensity));
    }

    public SelectedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
