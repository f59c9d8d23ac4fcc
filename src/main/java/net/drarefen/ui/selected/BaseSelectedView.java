/*
 * Draws the shared base of a market watch row. Every row runs setupUI when it is built; it loads
 * the colors and rewrites the static paint, corner triangle path, paddings, column width and text
 * sizes that all rows and subclasses read. A SelectedRecord is attached as the view tag, and
 * setTag then calls refreshColor. refreshColor asks the current Terminal for profit info and
 * tradability of the record's symbol, and invalidates only when the corner color or the tradable
 * flag changed. onDraw paints the triangle in that color, then sets the paint back to defaultColor
 * so subclass drawing starts from a known color.
 */
package net.drarefen.ui.selected;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import net.drarefen.transaction.R;
import net.drarefen.common.ui.FontLoader;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.types.SelectedInfo;
import net.drarefen.transaction.types.SelectedRecord;

import unnamed.DeviceUtils;

public abstract class BaseSelectedView extends View {

    /**
     * Built from code point 0x2014, the em dash, which subclasses draw in place of a missing
     * price.
     */
    protected static final String emDash = new String(Character.toChars(0x2014));

    /**
     * The static sizing state below is shared by every row and rewritten by each constructor;
     * until the first setupUI it stays 0, so text sizes and heights derived from it are 0.
     */
    protected static float scaledDensity = 0;

    /**
     * One Paint is shared by all rows, so each drawing step sets the color, size and typeface it
     * needs, because the previous row leaves its own settings behind.
     */
    protected static final Paint paint = new Paint();
    protected static final TextPaint textPaint = new TextPaint(paint);

    protected static final Path cornerPath = new Path();

    protected static float verticalPadding = 0f;
    protected static float horizontalPadding = 0f;

    protected static float columnWidth = 0f;

    // sizes
    protected static float largeTextSize = 0;
    protected static float mediumTextSize = 0;
    protected static float smallTextSize = 0;

    // colors
    protected int normalColor = Color.WHITE;
    protected int upColor = Color.WHITE;
    protected int downColor = Color.WHITE;
    protected int defaultColor = Color.WHITE;
    protected int textColor = Color.WHITE;

    // State
    protected boolean tradable = true;
    /**
     * Reused by refreshColor on each call; it is passed to the terminal together with the tagged
     * symbol and then read for the profit state.
     */
    protected SelectedInfo info = new SelectedInfo();

    static {
        BaseSelectedView.paint.setAntiAlias(true);
    }

    public BaseSelectedView(Context context) {
        super(context);

        setupUI(context);
    }

    private void setupUI(Context context) {
        Resources resources = context.getResources();
        // Without resources the colors stay white and the static sizes keep whatever an earlier
        // row set.
        if (resources == null) {
            return;
        }

        normalColor = resources.getColor(R.color.market_watch_normal);
        upColor = resources.getColor(R.color.color_direction_up);
        downColor = resources.getColor(R.color.color_direction_down);
        textColor = resources.getColor(R.color.market_watch_text);

        defaultColor = normalColor;

        horizontalPadding = DeviceUtils.dpToPx(16);
        verticalPadding = DeviceUtils.dpToPx(8);
        columnWidth = DeviceUtils.dpToPx(110);


        BaseSelectedView.paint.setAntiAlias(true);
        BaseSelectedView.paint.setTypeface(FontLoader.getTypeface(2, getContext()));

        // triangle in the top-left corner that marks open positions or orders
        int cornerSize = (int) DeviceUtils.dpToPx(16);
        // Right triangle anchored at the top-left corner with both legs cornerSize long; the path
        // is reset first because every new row rebuilds the same static path.
        BaseSelectedView.cornerPath.reset();
        BaseSelectedView.cornerPath.setFillType(Path.FillType.EVEN_ODD);
        BaseSelectedView.cornerPath.moveTo(0, 0);
        BaseSelectedView.cornerPath.lineTo(cornerSize, 0);
        BaseSelectedView.cornerPath.lineTo(0, cornerSize);
        BaseSelectedView.cornerPath.lineTo(0, 0);
        BaseSelectedView.cornerPath.close();


        try {
            DisplayMetrics metrics = resources.getDisplayMetrics();

            BaseSelectedView.scaledDensity = metrics.scaledDensity;

            // Sizes are in scaled pixels: at scaledDensity 2, large is 52 px, medium 36 px and
            // small 26 px.
            BaseSelectedView.largeTextSize = 26 * scaledDensity;
            BaseSelectedView.mediumTextSize = 18 * scaledDensity;
            BaseSelectedView.smallTextSize = 13 * scaledDensity;
        } catch (NullPointerException ignored) {
            // Missing display metrics set every text size to 0.
            BaseSelectedView.scaledDensity = 0;

            BaseSelectedView.largeTextSize = 0;
            BaseSelectedView.mediumTextSize = 0;
            BaseSelectedView.smallTextSize = 0;
        }
    }

    public void refreshColor() {
        // Rows without a record have no corner color to compute.
        SelectedRecord tag = (SelectedRecord) getTag();
        if (tag == null) {
            return;
        }

        // Without a terminal the row counts as tradable and info keeps the values from the
        // previous call.
        boolean tradable = true;

        Terminal terminal = Terminal.current();
        int color = profitColor;
        if (terminal != null) {
            terminal.tradeGetProfit(info, tag.symbol);
            tradable = terminal.selectedIsTradable(tag.symbol);
        }

        // Profit above 0 gives upColor, below 0 gives downColor, and exactly 0 gives normalColor;
        // with no positions or pending orders, or with info not actual, TRANSPARENT hides the
        // triangle.
        if (info.actual && (info.positions > 0 || info.pending > 0)) {
            if (info.profit > 0) {
                color = upColor;
            } else if (info.profit < 0) {
                color = downColor;
            } else if (info.positions > 0 || info.pending > 0) {
                color = normalColor;
            }
        } else {
            color = Color.TRANSPARENT;
        }

        // Invalidating only on a change keeps frequent profit events from redrawing rows whose
        // look stayed the same.
        if (profitColor != color || this.tradable != tradable) {
            profitColor = color;
            this.tradable = tradable;
            super.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (profitColor != Color.TRANSPARENT) {
            BaseSelectedView.paint.setColor(profitColor);
            BaseSelectedView.paint.setStyle(Paint.Style.FILL_AND_STROKE);
            BaseSelectedView.paint.setAntiAlias(true);
            canvas.drawPath(cornerPath, BaseSelectedView.paint);
        }

        // Leaves the shared paint in the row's default color for the subclass text drawn after
        // this call.
        BaseSelectedView.paint.setColor(defaultColor);
    }

    @Override
    public void setTag(Object tag) {
        // Setting a record triggers refreshColor, so rows recycled by an adapter pick up the new
        // symbol's corner color at once.
        super.setTag(tag);

        refreshColor();
    }

    public BaseSelectedView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupUI(context);
    }

    public BaseSelectedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupUI(context);
    }

    // profit background color
    private int profitColor = Color.TRANSPARENT;
}
