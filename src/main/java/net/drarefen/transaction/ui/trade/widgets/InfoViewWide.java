/*
 * Draws label and value pairs in a flow that wraps onto a new line when the next pair would not
 * fit, with labels in a default color and each value in its own color. onMeasure runs the same
 * wrapping to find the height, and onDraw repeats it to place the text; both share one Paint and
 * two bounds rectangles. clearItems creates the item list, so it has to run before addItem or
 * addColoredItem, and until then measuring and drawing do nothing.
 */
package net.drarefen.transaction.ui.trade.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;

import net.drarefen.common.ui.FontLoader;
import net.drarefen.transaction.R;

import unnamed.DeviceUtils;

public class InfoViewWide extends View {
    /**
     * One pair: the value can change, while the label and color stay fixed.
     */
    static class InfoItem {
        final String label;
        String value;
        final int color;
        InfoItem(String label, String value, int color) {
            this.label = label;
            this.value = value;
            this.color = color;
        }
    }

    private ArrayList<InfoItem> items;
    private int defaultColor;
    private int lineHeight;

    private final Paint paint = new Paint();
    private final Rect labelBounds = new Rect();
    private final Rect valueBounds = new Rect();

    /**
     * Text is 14 scaled pixels when resources exist. Each line is at least 30 dp tall, or as tall
     * as the text size if that is larger.
     */
    private void setupUi(Context context) {
        paint.setTypeface(FontLoader.getTypeface(Typeface.BOLD, context));
        Resources res = getResources();
        if (res != null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            paint.setTextSize(metrics.scaledDensity * 14);
            defaultColor = res.getColor(R.color.info_view_wide_text);
        } else {
            paint.setTextSize(DeviceUtils.dpToPx(14));
            defaultColor = 0xFF000000;
        }
        paint.setAntiAlias(true);
        lineHeight = (int) Math.max(DeviceUtils.dpToPx(30), paint.getTextSize());
    }

    protected void addItem(String label, String value) {
        items.add(new InfoItem(label, value, defaultColor));
    }

    protected void addColoredItem(String label, String value, int color) {
        items.add(new InfoItem(label, value, color));
    }

    public void clearItems() {
        if (items == null) {
            items = new ArrayList<InfoItem>();
        } else {
            items.clear();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (labelBounds == null || valueBounds == null || paint == null || items == null) {
            return;
        }
        int x = getPaddingLeft();
        int baseX = x;
        int y = lineHeight;
        int rightpad = getPaddingRight();
        // Offset that centers text in a line: with lineHeight 90 and text size 42 it is 24, so
        // each baseline sits 24 px above the line's bottom.
        int half = (int) (y - paint.getTextSize()) / 2;
        for (int index = 0; index < items.size(); index++) {
            InfoItem i = items.get(index);
            if (i == null) {
                continue;
            }
            paint.getTextBounds(i.label, 0, i.label.length(), labelBounds);
            paint.getTextBounds(i.value, 0, i.value.length(), valueBounds);
            // A pair needs the label width, an 8 dp gap and the value width. If that plus 10 dp
            // after it and the right padding reaches the view width, drawing moves down a line and
            // back to the left padding.
            int required = (int) DeviceUtils.dpToPx(8) + labelBounds.width() + valueBounds.width();
            if (x + required + (int) DeviceUtils.dpToPx(10) + rightpad >= getWidth()) {
                y += lineHeight;
                x = baseX;
            }
            paint.setColor(defaultColor);
            canvas.drawText(i.label, x, y - half, paint);
            x += (int) (labelBounds.width() + DeviceUtils.dpToPx(8));
            paint.setColor(i.color);
            canvas.drawText(i.value, x, y - half, paint);
            x += valueBounds.width() + (int) DeviceUtils.dpToPx(10);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height grows by one line at each wrap, judged against the width measured by super;
        // wrapped lines restart at zero rather than at the left padding.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (labelBounds == null || valueBounds == null || paint == null || items == null) {
            return;
        }
        int rightpad = getPaddingRight();
        int width = getPaddingLeft();
        int height = lineHeight;
        for (InfoItem i : items) {
            if (i == null) {
                continue;
            }
            paint.getTextBounds(i.label, 0, i.label.length(), labelBounds);
            paint.getTextBounds(i.value, 0, i.value.length(), valueBounds);
            int labelWidth = (int) DeviceUtils.dpToPx(8) + labelBounds.width() + valueBounds.width();
            labelWidth += (int) DeviceUtils.dpToPx(10);

            if (width + labelWidth + rightpad >= getMeasuredWidth()) {
                width = 0;
                height += lineHeight;
            }
            width += labelWidth;
        }
        setMeasuredDimension(widthMeasureSpec, height);
    }

    public InfoViewWide(Context context) {
        super(context);
        setupUi(context);
    }

    public InfoViewWide(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUi(context);
    }

    public InfoViewWide(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUi(context);
    }

}
