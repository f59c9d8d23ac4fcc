/*
 * Draws the extended market watch row, 66 scaled pixels tall, on top of the base corner marker.
 * The rightmost column holds the ask price, split into parts by NumberFormatter.splitPrice, with
 * the High label below it. The next column to the left holds the bid with the Low label. The
 * remaining left area shows the symbol at the top, the spread at the bottom and, when a time is
 * set, the quote time between them. onDraw reuses one static RectF, StringBuilder and part array
 * and reshapes the bounds before each block, so the blocks must run in this order.
 */
package net.drarefen.ui.selected;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;

import net.drarefen.transaction.R;
import net.drarefen.common.ui.FontLoader;
import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.types.SelectedRecord;

public class SelectedExtView extends BaseSelectedView {

    public SelectedExtView(Context context) {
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
        default : paint.setColor(normalColor);
        }
    }

    /**
     * Draws up to three price parts right-aligned inside bounds, moving leftwards: part 2 small
     * and top-aligned, part 1 large, part 0 medium. Returns the left x of the last part drawn, or
     * 0 when part 0 is null.
     */
    protected float drawColumns(Canvas canvas, RectF bounds, String[] columns, int columnCount) {
        if (columns[0] == null) {
            return 0f;
        }

        paint.setTypeface(FontLoader.getTypeface(3, getContext()));
        float right = bounds.right;
        paint.setTextSize(largeTextSize);
        // base is the large-text baseline plus one large descent; subtracting a large descent
        // below puts parts 0 and 1 on the same baseline even though part 0 is medium.
        float base = bounds.top - paint.ascent() + paint.descent();
        if (columnCount > 2) {
            // One scaled pixel above the small size; drawn at top minus ascent, so its top lines
            // up with bounds.top.
            paint.setTextSize(smallTextSize + scaledDensity);

            right -= paint.measureText(columns[2]);
            canvas.drawText(columns[2], right, bounds.top - paint.ascent(), paint);
        }

        if (columnCount > 1) {
            paint.setTextSize(largeTextSize);

            right -= paint.measureText(columns[1]);
            canvas.drawText(columns[1], right, base - paint.descent(), paint);
        }

        // Read while the paint still has the large size, so part 0 shares part 1's baseline.
        float descent = paint.descent();

        if (columnCount > 0) {
            paint.setTextSize(mediumTextSize);

            right -= paint.measureText(columns[0]);
            canvas.drawText(columns[0], right, base - descent, paint);
        }

        return right;
    }

    /**
     * Scratch objects shared by all extended rows and overwritten on every draw, so nothing in
     * them carries over between calls.
     */
    private static final StringBuilder builder = new StringBuilder();
    private static final RectF bounds = new RectF();
    private static final String[] textParts = new String[3];
    static {
        SelectedExtView.builder.ensureCapacity(128);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        SelectedRecord record = (SelectedRecord) getTag();

        super.onDraw(canvas);

        if (record == null) {
            return;
        }

        // Bounds start as the view inset by the paddings, and each block below narrows them.
        SelectedExtView.bounds.top = verticalPadding;
        SelectedExtView.bounds.left = horizontalPadding;
        SelectedExtView.bounds.bottom = getMeasuredHeight() - verticalPadding;
        SelectedExtView.bounds.right = getMeasuredWidth() - horizontalPadding;

        if (record.getAsk() != 0) {
            int rspColumnCount = NumberFormatter.splitPrice(record.getAsk(), record.digits, SelectedExtView.textParts);
            if (rspColumnCount > 0) {
                // The ask takes the last columnWidth: with a width of 720 px, columnWidth 220 px
                // and padding 32 px, it spans 500 to 688.
                SelectedExtView.bounds.left = getMeasuredWidth() - columnWidth;

                setTextColor(record.getDirectionAsk());

                drawColumns(canvas, SelectedExtView.bounds, SelectedExtView.textParts, rspColumnCount);
            }
        }

        // Set again because the ask block is skipped when the ask is 0 or splits into no parts.
        SelectedExtView.bounds.left = getMeasuredWidth() - columnWidth;

        paint.setColor(defaultColor);
        paint.setTextSize(smallTextSize);
        paint.setTypeface(FontLoader.getTypeface(0, getContext()));
        // ellipsize measures with textPaint, so textPaint is synced to paint before each ellipsize
        // call.
        textPaint.set(paint);

        builder.setLength(0);
        builder.append(getContext().getString(R.string.high))
                .append(": ");
        if (record.getHigh() != 0) {
            builder.append(NumberFormatter.formatPrice(record.getHigh(), record.digits, 0));
        } else {
            builder.append(emDash);
        }

        String value = SelectedExtView.builder.toString();
        value = TextUtils.ellipsize(value, SelectedExtView.textPaint, SelectedExtView.bounds.right - SelectedExtView.bounds.left, TextUtils.TruncateAt.END).toString();

        float baseLine = SelectedExtView.bounds.bottom - paint.descent();
        canvas.drawText(value, SelectedExtView.bounds.right - paint.measureText(value), baseLine, paint);

        // Left limit for the symbol area when no bid is drawn.
        float defaultRight = SelectedExtView.bounds.right;

        if (record.getBid() != 0) {
            int rspColumnCount = NumberFormatter.splitPrice(record.getBid(), record.digits, SelectedExtView.textParts);
            if (rspColumnCount > 0) {
                // The bid column is one columnWidth further left and ends half a padding before
                // the ask column: with the numbers above, 280 to 484.
                SelectedExtView.bounds.left = getMeasuredWidth() - columnWidth * 2f;
                SelectedExtView.bounds.right = getMeasuredWidth() - columnWidth - horizontalPadding / 2f;

                setTextColor(record.getDirectionBid());

                defaultRight = drawColumns(canvas, SelectedExtView.bounds, SelectedExtView.textParts, rspColumnCount) - horizontalPadding / 2f;
            }
        }

        // Set again for the same reason as the ask column, so Low is placed even without a bid.
        SelectedExtView.bounds.left = getMeasuredWidth() - columnWidth * 2f;
        SelectedExtView.bounds.right = getMeasuredWidth() - columnWidth - horizontalPadding / 2f;

        builder.setLength(0);
        builder.append(getContext().getString(R.string.low))
                .append(": ");
        if (record.getLow() != 0) {
            builder.append(NumberFormatter.formatPrice(record.getLow(), record.digits, 0));
        } else {
            builder.append(emDash);
        }

        paint.setTextSize(smallTextSize);
        paint.setTypeface(FontLoader.getTypeface(0, getContext()));
        paint.setColor(defaultColor);
        textPaint.set(paint);

        baseLine = SelectedExtView.bounds.bottom - paint.descent();
        value = builder.toString();
        value = TextUtils.ellipsize(value, SelectedExtView.textPaint, SelectedExtView.bounds.right - SelectedExtView.bounds.left, TextUtils.TruncateAt.END).toString();
        canvas.drawText(value, SelectedExtView.bounds.right - paint.measureText(value), baseLine, paint);

        // The symbol area ends half a padding before whichever lies further left, the Low label or
        // the bid price.
        SelectedExtView.bounds.right = Math.min(SelectedExtView.bounds.right - paint.measureText(value) - horizontalPadding / 2f, defaultRight);

        SelectedExtView.bounds.left = horizontalPadding;

        // Untradable symbols are drawn in normalColor instead of textColor.
        paint.setColor(this.tradable ? textColor : normalColor);
        paint.setTextSize(mediumTextSize);
        paint.setTypeface(FontLoader.getTypeface(2, getContext()));
        textPaint.set(paint);

        baseLine = SelectedExtView.bounds.top - paint.ascent();

        value = TextUtils.ellipsize(record.symbol, SelectedExtView.textPaint, SelectedExtView.bounds.right - SelectedExtView.bounds.left, TextUtils.TruncateAt.END).toString();
        canvas.drawText(value, SelectedExtView.bounds.left, baseLine, SelectedExtView.textPaint);

        paint.setTextSize(smallTextSize);
        paint.setTypeface(FontLoader.getTypeface(0, getContext()));
        textPaint.set(paint);
        paint.setColor(defaultColor);

        // bounds.bottom is still the view height minus padding here, so the spread sits one small
        // descent above it.
        float bottom = SelectedExtView.bounds.bottom - paint.descent();
        builder.setLength(0);
        builder.append(getContext().getString(R.string.spread))
                .append(" ")
                .append(record.getSpread());

        value = builder.toString();

        // MIDDLE truncation keeps both the label start and the spread value end visible.
        value = TextUtils.ellipsize(value, SelectedExtView.textPaint, SelectedExtView.bounds.right - SelectedExtView.bounds.left, TextUtils.TruncateAt.MIDDLE).toString();
        canvas.drawText(value, SelectedExtView.bounds.left, bottom, paint);

        if (record.getTime() != 0) {
            // bounds.bottom becomes the spread baseline plus two small ascents. The time then goes
            // one line above the spread, raised by half of any positive gap between that point and
            // the symbol baseline.
            SelectedExtView.bounds.top = baseLine;
            SelectedExtView.bounds.bottom -= (paint.descent() - paint.ascent());
            SelectedExtView.bounds.bottom += paint.ascent();

            if (SelectedExtView.bounds.bottom > SelectedExtView.bounds.top) {
                bottom -= (SelectedExtView.bounds.bottom - SelectedExtView.bounds.top) / 2f;
            }

            value = NumberFormatter.formatTime(record.getTime());
            canvas.drawText(value, SelectedExtView.bounds.left, bottom + paint.ascent(), paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Height is fixed at 66 scaled pixels, 132 px at scaledDensity 2; the width comes from the
        // parent's spec.
        setMeasuredDimension(getMeasuredWidth(), (int) (66 * scaledDensity));
    }

    public SelectedExtView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectedExtView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
