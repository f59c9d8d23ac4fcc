/*
 * Draws a live bid/ask tick chart with a dashed price grid, price boxes on the right, and optional
 * SL, TP and order-price lines taken from a TradeAction. addTick appends each quote to two
 * parallel arrays, one slot per dp of view width; when the arrays are full it shifts them left. It
 * then asks for a redraw, throttled to one per 100 ms. onDraw picks the newest ticks that fit the
 * width, finds their price range (plus order prices), measures the label box, then draws the grid
 * and afterwards the series and levels. The history arrays, their count, the symbol id, the paints
 * and the colors are static, so every instance of this view shares them.
 */
package net.drarefen.transaction.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalSymbols;
import net.drarefen.transaction.types.SelectedRecord;
import net.drarefen.transaction.types.SymbolInfo;
import net.drarefen.transaction.types.TradeAction;

import unnamed.DeviceUtils;

public class TickChartView extends View {

    /**
     * Shared by all instances; each constructor call reconfigures them in setupUI, and draw
     * methods change their color as they go.
     */
    private static final Paint      linePaint = new Paint();
    private static final Paint      dashPaint = new Paint();
    private static final Path       gridPath = new Path();
    /**
     * Parallel buffers with the same length. Entries 0 to historyCount-1 hold ticks from oldest to
     * newest.
     */
    private static double[]         bidHistory = null;
    private static double[]         askHistory = null;
    private static int              historyCount = 0;
    /**
     * -1 means no symbol has been set, so the first setCurrentSymbol call always clears the
     * history.
     */
    private static long             symbolId = -1;    
    private static int              gridColor;
    private static int              askColor;
    private static int              bidColor;
    private static int              slColor;
    private static int              tpColor;
    private static int              textColor;
    private static int              priceColor;
    
    /**
     * Set in onDraw from the label box width, but the tick-count calculation runs before that
     * assignment, so each frame uses the previous frame's value (0 on the first draw).
     */
    private int                     axisWidth = 0;
    /**
     * Visible price range computed by updateVisibleRange; every y mapping divides by maxPrice
     * minus minPrice.
     */
    private double                  maxPrice;
    private double                  minPrice;
    private Rect                    textBounds = new Rect();
    /**
     * Sized for the widest possible current-price label, so all right-edge boxes have the same
     * width.
     */
    private Rect                    labelBounds = new Rect();
    private RectF                   labelRect = new RectF();
    private int                     digits = 1;
    private int                     priceFormat = 0;
    private float                   padding;
    private float                   cornerRadius = 0;
    /**
     * Price of one point, taken from each tick; drawGrid steps grid levels in multiples of five of
     * it.
     */
    private double                  pointSize = 10;
    private TradeAction             tradeAction = null;
    private Handler                 handler = null;
    private Runnable                invalidateTask = null;
    /**
     * While true, a delayed invalidate is queued and further throttled requests are ignored.
     */
    private boolean                 invalidatePending = false;
    private long                    lastDrawTime = 0;
    private String                  priceLabel;
    private String                  orderPriceLabel;


    public TickChartView (Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }
    
    public TickChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }


    /**
     * A flat range returns at once, since every y mapping divides by the range. Bid is drawn
     * before ask, so the ask line and box are painted on top.
     */
    private void drawSeriesAndLevels(Canvas canvas, int x, int y, int w, int h, String bidName, String askName, final int offset)
    {
        double range = this.maxPrice - this.minPrice;
        if (range == 0)
            return;

        linePaint.setColor(bidColor);
        drawSeries(canvas, x, y, w, h, bidHistory, bidName, offset);

        linePaint.setColor(askColor);
        drawSeries(canvas, x, y, w, h, askHistory, askName, offset);
        
        if (this.tradeAction == null) 
            return;
        if (this.tradeAction.sl != 0)
            drawPriceLine(canvas, x, y, w, h, this.tradeAction.sl, slColor, "SL");
        if (this.tradeAction.tp != 0)
            drawPriceLine(canvas, x, y, w, h, this.tradeAction.tp, tpColor, "TP");
        if (this.tradeAction.price != 0 && isPendingOrder(this.tradeAction.action, this.tradeAction.type))
            drawPriceLine(canvas, x, y, w, h, this.tradeAction.price, priceColor, this.priceLabel);
        // The trigger line is drawn only for types 6 and 7, whatever the action.
        if (this.tradeAction.triggerPrice != 0 && (this.tradeAction.type == 7 || this.tradeAction.type == 6))
            drawPriceLine(canvas, x, y, w, h, this.tradeAction.triggerPrice, priceColor, this.orderPriceLabel);
    }

    /**
     * Returns true only when the action is 5 or 7 and the type is one of 2 to 7.
     */
    private static boolean isPendingOrder(int action, int type) {
        if (action != 5 && action != 7) 
            return false;
        if (type == 3 || type == 2 || 
            type == 5 || type == 4 ||
            type == 7 || type == 6)
            return true;
        return false;
    }

    private void drawSeries(Canvas canvas, final int x, final int y, final int w, final int h, final double[] prices, final String label, final int offset)
    {
        double range = this.maxPrice - this.minPrice;
        if (range == 0)
            return;

        // Requires historyCount to be at least 1; onDraw calls this only in that case.
        int lastIdx = this.historyCount - 1;
        
        // Maps a price to a y position with minPrice at the bottom. For example, with min 1.1000,
        // max 1.1010 and h 100, a price of 1.1005 maps to y + 50.
        float lastY = (float)(h - (prices[lastIdx] - this.minPrice) * h / range) + y;
        // Each tick from offset onward is one dp to the right of the previous one, and consecutive
        // ticks are joined by segments.
        for (int i = offset; i + 1 < this.historyCount; i++) {
            float startX = x + DeviceUtils.dpToPx(i - offset);
            float startY = y + (float)(h - (prices[i] - this.minPrice) * h / range);
            float xstop  = x + DeviceUtils.dpToPx(i +1 - offset);
            float stopY  = y + (float)(h - (prices[i+1] - this.minPrice) * h / range);
            canvas.drawLine(startX, startY, xstop, stopY, linePaint);
        }
        int lastIdxOffset = lastIdx - offset;
        float startX = x + DeviceUtils.dpToPx(lastIdxOffset);
        // Extends the newest price horizontally from the last tick to the left edge of the label
        // box at the right.
        canvas.drawLine(startX, lastY, (w - x) - this.labelBounds.width() - this.padding*2, lastY, linePaint);
        // draw labels
        this.labelRect.set((w - x) - this.labelBounds.width() - this.padding*2, 
                           lastY - this.labelBounds.height() / 2 - this.padding,
                           (w - x), 
                           lastY + this.labelBounds.height() - this.labelBounds.height() / 2 + this.padding );
        // The box is filled in the series color, and the label text is then written over it in the
        // text color.
        canvas.drawRoundRect(this.labelRect, this.cornerRadius, this.cornerRadius, linePaint);
        linePaint.setColor(textColor);
        canvas.drawText(label, w-this.labelBounds.width() - this.padding, lastY + this.labelBounds.height() - this.labelBounds.height() / 2, linePaint);
    }
    
    private void drawPriceLine(Canvas canvas, final int x, final int y, final int w, final int h, final double price, final int color, final String label)
    {
        double range = this.maxPrice - this.minPrice;
        if (range == 0)
            return;
        // Same price-to-y mapping as drawSeries. SL and TP are not included in the visible range,
        // so their lines can fall outside the plot and be clipped.
        float levelY = (float)(h - (price - this.minPrice) * h / range) + y;
        // draw labels        
        this.labelRect.set((w - x) - this.labelBounds.width() - this.padding*2, 
                           levelY - this.labelBounds.height() / 2 - this.padding,
                           (w - x), 
                           levelY + this.labelBounds.height() - this.labelBounds.height() / 2 + this.padding );
        //draw horizontal line
        linePaint.setColor(color);
        // The line spans the whole width up to the label box.
        canvas.drawLine(x, levelY, x + w - this.labelBounds.width() - this.padding*2, levelY, linePaint);
        //draw rounded rectangle behind text
        canvas.drawRoundRect(this.labelRect, this.cornerRadius, this.cornerRadius, linePaint);
        //draw price level text
        linePaint.setColor(textColor);
        String priceText = NumberFormatter.formatPrice(price, this.digits, this.priceFormat);        
        canvas.drawText(priceText, w-this.labelBounds.width() - this.padding, levelY + this.labelBounds.height() - this.labelBounds.height() / 2, linePaint);
        //draw caption
        linePaint.setColor(priceColor);
        if (label != null) {
            // The caption is drawn 16 dp from the left edge, just above the line, in the price
            // color.
            canvas.drawText(label, DeviceUtils.dpToPx(16f), levelY - linePaint.getFontMetrics().bottom - DeviceUtils.dpToPx(0f), linePaint);
        }
    }
        
    private void drawGrid(Canvas canvas, int x, int y, int w, int h)
    {            
        // Levels closer than 32 dp to the last drawn one are skipped, so this sets the actual
        // visual spacing.
        int lineStep = (int)DeviceUtils.dpToPx(32f);
        
        float lastDrawY = y + h;
        
        int factor = h - 1;
        
        //distance between lines
        double range  = (int)((maxPrice - minPrice) / pointSize / (h + 1) / 5); 
        range *= 5;
        if (range < 5)
            range = 5;    
        range *= pointSize;    

        // Starts one step above the largest multiple of five points that does not exceed minPrice.
        // For example, with min 1.1003 and point 0.0001, that multiple is 1.1000 and the first
        // level is 1.1005.
        double lvlPrice =  range + ((int)(minPrice / pointSize / 5)) * 5 * pointSize;
        double scalar = (double)factor / (maxPrice - minPrice);
        
        dashPaint.setColor(gridColor);
        linePaint.setColor(priceColor);
        
        while (lvlPrice < maxPrice) {
            int levelY = (y + h - 1) - (int)((lvlPrice - minPrice) * scalar + 0.5);
            // in case of range rounding exceeds bounds
            if (levelY <= y)
                break;
            // skip lines that are drawn close to each other
            if (lastDrawY - levelY < lineStep) {
                lvlPrice += range;
                continue;
            } 

            gridPath.moveTo(x, levelY);
            gridPath.lineTo(x + w - this.axisWidth - DeviceUtils.dpToPx(8f), levelY);            
            canvas.drawPath(gridPath, dashPaint);
            // The path is static and reused, so it is rewound after each line; otherwise earlier
            // lines would be drawn again with each stroke.
            gridPath.rewind();
            
            //draw price level text            
            String priceText = NumberFormatter.formatPrice(lvlPrice, this.digits, this.priceFormat);
            linePaint.getTextBounds(priceText, 0, priceText.length(), this.textBounds);
            canvas.drawText(priceText, w-this.textBounds.width() - this.padding, levelY + this.textBounds.height() - this.textBounds.height() / 2, linePaint);
            
            lastDrawY = levelY;
            lvlPrice += range;
        }
    }
    
    /**
     * Only ever grows: if the current array is already large enough it is returned as is, so
     * shrinking the view keeps the larger buffer.
     */
    private double[] resizeHistory(int newSize, double[] history)
    {
        if (history == null || newSize > history.length) {
            double[] result = new double[newSize];
            if (history != null) {
                // If more ticks exist than fit, the newest ones are kept. For example, with a
                // count of 5 and a new size of 3, history[2..4] is copied.
                if (this.historyCount > newSize) {
                    for (int i = 0; i < newSize; ++i)
                        result[i] = history[i + this.historyCount - newSize];
                } else {
                    for (int i = 0; i < this.historyCount; ++i)
                        result[i] = history[i];
                }
            }
            return result;
        } else
            return history;
    }
    
    /**
     * Does nothing for an empty buffer or for an offset outside 0 to historyCount-1, which leaves
     * the previous range in place.
     */
    private void updateVisibleRange(int offset)
    {
        if (bidHistory == null || askHistory == null) 
            return;
            
        if (bidHistory.length == 0 || askHistory.length == 0 || offset < 0 || offset >= this.historyCount) 
            return;
        
        double lastMaxPrice = bidHistory[offset];
        double lastMinPrice = bidHistory[offset];
        // order levels are only taken into account within a factor of 10 of the last prices
        double topLevel     = askHistory[this.historyCount-1] *10;
        // Example: with last bid 1.1 and last ask 1.1002, only order prices between 0.11 and
        // 11.002 widen the range.
        double bottomLevel  = bidHistory[this.historyCount-1] /10;
        if (tradeAction != null) {
            if (tradeAction.price != 0 && isPendingOrder(tradeAction.action, tradeAction.type) && bottomLevel <= tradeAction.price && tradeAction.price <= topLevel) {
                lastMaxPrice = lastMinPrice = tradeAction.price;
            }
            if (tradeAction.triggerPrice != 0 && (tradeAction.type == 7 || tradeAction.type == 6) && 
                bottomLevel <= tradeAction.triggerPrice && tradeAction.triggerPrice <= topLevel) {
                lastMaxPrice = Math.max(lastMaxPrice, tradeAction.triggerPrice);
                lastMinPrice = Math.min(lastMinPrice, tradeAction.triggerPrice);
            }
        }
        
        // Every visible bid and ask is included, starting from the seed values set above.
        for (int i = offset; i < this.historyCount; ++i) {
            lastMaxPrice = Math.max(Math.max(lastMaxPrice, bidHistory[i]),  askHistory[i]);
            lastMinPrice = Math.min(Math.min(lastMinPrice, bidHistory[i]),  askHistory[i]);
        }
        
        this.maxPrice = lastMaxPrice;
        this.minPrice = lastMinPrice;
        
        updateLabelBounds();
    }
    
    
    /**
     * If the resources are missing, setup stops here and leaves the handler and the invalidate
     * task unset.
     */
    private void setupUI(Context context)
    {    
        final Resources res = context.getResources();
        if (res == null) 
            return;

        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(DeviceUtils.dpToPx(1f));
        linePaint.setTypeface(Typeface.DEFAULT);
        dashPaint.setAntiAlias(true);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setPathEffect(new DashPathEffect(new float[]{DeviceUtils.dpToPx(8f), DeviceUtils.dpToPx(2f)}, 0));
        dashPaint.setStrokeWidth(DeviceUtils.dpToPx(1f));
        this.cornerRadius = DeviceUtils.dpToPx(1f);
        this.padding = DeviceUtils.dpToPx(4f);
        DisplayMetrics dm = res.getDisplayMetrics();
        if (dm != null)
            linePaint.setTextSize(dm.scaledDensity * 12);

        // A missing resource is ignored; any color not yet read keeps its earlier shared value or
        // 0.
        try {
            gridColor   = res.getColor(R.color.tick_chart_line);
            askColor    = res.getColor(R.color.tick_chart_ask);
            bidColor    = res.getColor(R.color.tick_chart_bid);
            tpColor     = res.getColor(R.color.tick_chart_tp);
            slColor     = res.getColor(R.color.tick_chart_sl);
            textColor   = res.getColor(android.R.color.white);
            priceColor  = res.getColor(R.color.tick_chart_price);
            this.priceLabel = res.getString(R.string.price_trade);
            this.orderPriceLabel = res.getString(R.string.order_price_trade);
        } catch (Resources.NotFoundException | NumberFormatException ex) {
        }
        
        // Bound to the looper of the thread that constructs the view.
        this.handler = new Handler();
        this.invalidateTask = new Runnable(){
            public void run() {
                // The flag is cleared before invalidating so that the next throttled request can
                // schedule again.
                invalidatePending = false;
                invalidate();
            }
        };
    }


    public void addTick(final SelectedRecord data)
    {
        if (data == null) 
            return;
        
        // Before onSizeChanged has sized the buffers, one-slot arrays are created with a count of
        // 1. Each later tick then goes through the shift branch, so the single slot always holds
        // the newest quote.
        if (askHistory == null || bidHistory == null) {
            this.askHistory = resizeHistory(1, this.askHistory);
            this.bidHistory = resizeHistory(1, this.bidHistory);
            
            historyCount = 1;
        }

        // Digits and point size follow each tick and feed price formatting and the grid step.
        this.digits = data.digits;
        this.pointSize = data.point;
        
        double lastBid = data.getBid();
        double lastAsk = data.getAsk();
        
        boolean addSuccessful = false;
        
        // The arrays are appended at historyCount while there is room.
        if (this.askHistory.length > 0) {
            if (this.historyCount < this.askHistory.length) {
                this.askHistory[this.historyCount] = lastAsk;                            
                addSuccessful = true;
            } else { // buffer overflow, cycle buffer right-to-left, add newest values to the end of buffer
                // Example: a full buffer [a,b,c] receiving d becomes [b,c,d], and historyCount
                // stays at the length.
                for (int i = 0; i < this.askHistory.length-1; ++i)
                    this.askHistory[i] = this.askHistory[i+1];
                
                this.askHistory[this.askHistory.length-1] = lastAsk;                            
            }
        }
        
        if (this.bidHistory.length > 0) {                  
            if (this.historyCount < this.bidHistory.length) {
                this.bidHistory[this.historyCount] = lastBid;  
                addSuccessful = true;
            } else { // buffer overflow, cycle buffer right-to-left, add newest values to the end of buffer
                for (int i = 0; i < this.bidHistory.length-1; ++i)
                    this.bidHistory[i] = this.bidHistory[i+1];
                
                this.bidHistory[this.bidHistory.length-1] = lastBid;                            
            }
        }
        
        // Incremented once for both arrays, since both are always resized to the same length.
        if (addSuccessful) 
            ++this.historyCount;
        
        invalidateThrottled();
    }

    public void invalidateThrottled() 
    {
        if (this.invalidatePending) 
            return;
        
        final long now = System.currentTimeMillis();
        // At most one immediate invalidate per 100 ms. For example, with the last draw at 1000 and
        // now at 1040, a redraw is posted 60 ms later.
        if (now > this.lastDrawTime + 100) {
            invalidate();
            this.lastDrawTime = now;
        } else {
            this.invalidatePending = true;
            final long delay = this.lastDrawTime + 100 - now;
            this.handler.postDelayed(this.invalidateTask, Math.max(0, delay));
        }
    }
    
    void updateLabelBounds()
    {
        // Measures a placeholder string instead of a real price. It has one '0' per integer digit
        // of the larger newest price, then '.', then one '0' per decimal digit; 1234.56 with two
        // digits gives "0000.00", and a price below 1 gives "0." plus the decimals.
        int maxLabel = 0;
        if (this.historyCount > 0)
            maxLabel = (int)Math.max(bidHistory[historyCount-1], askHistory[historyCount-1]);
        final StringBuilder label = new StringBuilder();
        if (maxLabel == 0) {
            label.append('0');
        }
        for (;maxLabel > 0;) {
            label.append('0');
            maxLabel /= 10;
        }
        label.append('.');
        for (int i = 0; i < this.digits; ++i) {
            label.append('0');
        }
        final String maxLabelStr = label.toString();
        linePaint.getTextBounds(maxLabelStr, 0, maxLabelStr.length(), this.labelBounds);
    }


    @Override
    protected void onDraw(Canvas canvas)
    {
        if (bidHistory == null || askHistory == null) 
            return;
            
        if (bidHistory.length == 0 || askHistory.length == 0) 
            return;
        
        int historyStart = 0;
        
        if (this.historyCount > 0) {
            final int margin = (int)DeviceUtils.dpToPx(16f);
            final int w = getWidth() - margin;
            
            //skip some ticks from left
            int ticksCount = (int)((w - this.axisWidth) / DeviceUtils.dpToPx(1f) - 16 + 1);
            
            historyStart = Math.max(0, historyCount - ticksCount);
            updateVisibleRange(historyStart);
            
            String bidString = NumberFormatter.formatPrice(bidHistory[historyCount-1], this.digits, this.priceFormat);            
            String askString = NumberFormatter.formatPrice(askHistory[historyCount-1], this.digits, this.priceFormat);            

            int gridBottomMargin = (int)(this.labelBounds.height() + this.padding*2);
            this.axisWidth = (int)(this.labelBounds.width() + this.padding*2);
            int halfLabelHeight = gridBottomMargin / 2;
            int gridTopMargin = halfLabelHeight; // add some top offset
            
            // When an order price is at the top of the range, the top margin grows so that its
            // caption above the line stays inside the view.
            if (this.tradeAction != null && tradeAction.price == this.maxPrice) {
                linePaint.getTextBounds(this.priceLabel, 0, this.priceLabel.length(), this.textBounds);
                gridTopMargin = (int)Math.max(gridTopMargin, this.textBounds.height() + linePaint.getFontMetrics().bottom + DeviceUtils.dpToPx(3f));
            }
            if (this.tradeAction != null && tradeAction.triggerPrice == this.maxPrice) {
                linePaint.getTextBounds(this.orderPriceLabel, 0, this.orderPriceLabel.length(), this.textBounds);
                gridTopMargin = (int)Math.max(gridTopMargin, this.textBounds.height() + linePaint.getFontMetrics().bottom + DeviceUtils.dpToPx(3f));
            }
            
            // The grid is drawn first, so the series and level lines are painted over it.
            drawGrid(canvas, 0, gridTopMargin, getWidth() - margin, getHeight() - halfLabelHeight - gridTopMargin);    
            drawSeriesAndLevels(canvas, 0, gridTopMargin, w, getHeight() - halfLabelHeight - gridTopMargin, bidString, askString, historyStart);            
        }
        
        // Also refreshed here, so redraws the system triggers count toward the throttle too.
        this.lastDrawTime = System.currentTimeMillis();
    }
    
    @Override
    protected void onSizeChanged (int width, int height, int old_width, int old_height)
    {
        super.onSizeChanged(width, height, old_width, old_height);

        // One slot per dp of width. For example, 1080 px at density 3 gives 360 slots.
        int historySize = (int)Math.ceil(width / DeviceUtils.dpToPx(1f));
        this.bidHistory = resizeHistory(historySize, this.bidHistory);
        this.askHistory = resizeHistory(historySize, this.askHistory);

        // Keeps the count within the buffer length after resizing.
        this.historyCount = Math.min(this.historyCount, this.bidHistory.length);
        invalidate();
    }

    public void setCurrentSymbol(long new_symbol)
    {
        // Digits are refreshed on every call, even when the symbol has not changed.
        final TerminalSymbols terminal = Terminal.current();
        if (terminal != null) {
            SymbolInfo si = terminal.symbolsInfo(new_symbol); 
            if (si != null) 
                this.digits = si.digits;
        }
        // The id is static, so if another instance already switched to this symbol, this call does
        // not clear the shared history.
        if (symbolId == new_symbol) 
            return;

        symbolId = new_symbol;
        this.historyCount = 0;
        // Resetting the draw time lets the next throttled invalidate draw at once instead of
        // waiting.
        this.lastDrawTime = 0;
        invalidate();
    }


    public void setTradeParams(TradeAction action)
    {
        // Affects both the visible range and the level lines on the next draw; passing null
        // removes all order lines.
        this.tradeAction = action;        
        invalidate();
    }    

}
