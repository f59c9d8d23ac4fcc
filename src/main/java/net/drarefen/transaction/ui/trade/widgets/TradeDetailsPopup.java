/*
 * Shows a popup describing one trade record: an open position, a closed history position, a deal
 * or a pending order. Each public show method clears the other three record fields, sets the
 * history flag and calls its fill method. The fill method rebuilds the two info columns from
 * inflated title/value lines and fills the header, comment and buttons. It then calls
 * refreshValues, recolours the pointer marks, measures the content and widens the columns to fit
 * the action buttons. refreshValues asks the current terminal for fresh figures and rewrites the
 * live views, and onMessage repeats it for the shown symbol while not in history mode.
 * showAsDropDown subscribes to publisher channel 19 and onDismiss unsubscribes, while button
 * clicks go to a weakly held listener and then close the popup.
 */
package net.drarefen.transaction.ui.trade.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import net.drarefen.common.ui.RoundedBackground;
import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalSymbols;
import net.drarefen.transaction.terminal.TerminalTrade;
import net.drarefen.transaction.tools.IconTinter;
import net.drarefen.transaction.types.HistoryPosition;
import net.drarefen.transaction.types.SymbolInfo;
import net.drarefen.transaction.types.TradeDeal;
import net.drarefen.transaction.types.TradeOrder;
import net.drarefen.transaction.types.TradePosition;
import net.drarefen.transaction.ui.trade.TradeFragment;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

import unnamed.DeviceUtils;
import unnamed.MathUtils;

/**
 * Suppression covers the deprecated platform calls used below, such as setWindowLayoutMode,
 * setBackgroundDrawable and Resources.getColor(int).
 */
@SuppressWarnings("deprecation")
public class TradeDetailsPopup extends PopupWindow implements View.OnTouchListener,
        MessageHandler, PopupWindow.OnDismissListener,
        View.OnClickListener {

    /**
     * Paints the small pointer bump that joins the popup to its anchor, a raised cosine curve
     * sampled once per horizontal pixel, with the fill drawn first and the outline drawn over it.
     */
    private static class MarkDrawable extends Drawable {
        /**
         * Used both as the number of curve samples and, through the array length, as the drawn
         * width in pixels; at density 2 this is 36 samples spanning 36 px.
         */
        private static final float segmentCount = 18 * DeviceUtils.getDensity();
        /**
         * Spreads one full cosine period over the samples, so at density 2 each step is pi/18, or
         * 10 degrees.
         */
        private static final float angleStep = (float) (2 * Math.PI / segmentCount);
        private static final float baseSize = 5 * DeviceUtils.getDensity();
        /**
         * Holds the bump height at each x; the static block fills every entry except the last,
         * which stays 0.
         */
        private static final float[] curve = new float[(int)segmentCount];
        private final int gravity;
        private final Paint paint = new Paint();
        private final int fillColor;
        private final int strokeColor;

        private MarkDrawable(int gravity, int fillColor, int strokeColor) {
            this.gravity = gravity;
            this.fillColor = fillColor;
            this.strokeColor = strokeColor;
        }

        static {
            // Computes baseSize/2 * (cos(-pi + step*i) + 1), which rises from 0 at i=0 to baseSize
            // at the midpoint and falls back; at density 2 curve[0]=0 and curve[18]=10.
            for (int i = 0; i < curve.length - 1; i++) {
                curve[i] =
                        (float) (baseSize / 2 * (Math.cos(-Math.PI + angleStep * i) + 1));
            }
        };

        /**
         * The x coordinate is the sample index itself, so the shape is drawn from the left edge of
         * the bounds and ignores the bounds width; only the height is used, to flip the curve for
         * the top mark.
         */
        @Override public void draw(Canvas canvas) {
            Rect rc =  getBounds();
            paint.setColor(fillColor);
            paint.setStrokeWidth(DeviceUtils.getDensity());
            if (gravity == Gravity.BOTTOM) {
                // Fills the area under the bump by joining each sample to its mirror sample (i to
                // length-1-i) with lines one density-pixel wide, so the lines cross the shape.
                for (int i = 0; i < curve.length; i++)
                    canvas.drawLine(
                            i, curve[i],
                            curve.length - 1 - i, curve[curve.length - 1 - i],
                            paint);
            } else {
                // For the top mark every y is measured from the bottom of the bounds, so the bump
                // points downward.
                for (int i = 0; i < curve.length; i++)
                    canvas.drawLine(
                            i, rc.height() - curve[i],
                            curve.length - 1 - i, rc.height() - curve[curve.length - 1 - i],
                            paint);
            }

            // The outline is drawn after the fill with anti-aliasing, so it sits on top; the flag
            // stays set on the shared Paint for later draws.
            paint.setColor(strokeColor);
            paint.setAntiAlias(true);
            if (gravity == Gravity.BOTTOM) {
                // Joins each pair of neighbouring samples into a polyline that traces the curve
                // edge.
                for (int i = 1; i < curve.length; i++)
                    canvas.drawLine(
                            i - 1, curve[i - 1],
                            i, curve[i],
                            paint);
            } else {
                for (int i = 1; i < curve.length; i++)
                    canvas.drawLine(
                            i - 1, rc.height() - curve[i - 1],
                            i, rc.height() - curve[i],
                            paint);
            }
        }

        @Override public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }

        /**
         * Reports translucent because only the curve pixels are painted and the rest of the bounds
         * stays see-through.
         */
        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Horizontal gap, 8 dp in pixels, added to every measured info line and to every visible
     * action button when column widths are computed.
     */
    private final static int spacing = (int)DeviceUtils.dpToPx(8);
    /**
     * These colours are static, so every popup shares them; the constructor overwrites them from
     * resources whenever resources are available.
     */
    private static int growthColor = Color.GREEN;
    private static int fallingColor = Color.RED;
    private static int neutralColor = Color.BLACK;
    /**
     * The blue and red type and profit colours stay 0 until some instance has been built with
     * non-null resources.
     */
    private static int blueColor;
    private static int redColor;
    /**
     * Single-character string built from code point 0x2014; it is shown in place of zero prices,
     * missing IDs and missing tickets.
     */
    protected static final String dashText = new String(Character.toChars(0x2014));

    /**
     * Each show method sets exactly one of these four record fields and nulls the other three, so
     * refreshValues and onClick act only on the record currently shown.
     */
    private TradePosition position;
    private HistoryPosition historyPosition;
    private TradeDeal deal;
    private TradeOrder order;
    private boolean historyMode = false;
    /**
     * A weak reference keeps the popup from holding the listener alive; onClick drops the click
     * when the referent has been collected.
     */
    private WeakReference<TradeFragment.TradeActionListener> listener;

    /**
     * Set from the terminal's symbol info during a fill and compared with incoming message ids in
     * onMessage; it is not reset by the show methods, so a failed lookup keeps the previous id.
     */
    private long symbolId = -1;
    private TextView profitView = null;
    private TextView priceOpenView = null;
    private TextView volumeView = null;
    private TextView priceCloseView = null;
    private ImageView indicatorView = null;
    private TextView percentageView = null;
    private TextView orderPriceView = null;
    private Drawable growthIcon = null;
    private Drawable fallingIcon = null;
    /**
     * Widest info line measured so far, starting at -1; it is never lowered, so across repeated
     * shows it only grows.
     */
    private int maxLineWidth = -1;
    private Context context;
    /**
     * Fixed two-decimal pattern with '.' as separator regardless of locale, so a delta of 1.5
     * prints as "1.50" and -0.123 as "-0.12".
     */
    private DecimalFormat percentFormat;

    /**
     * The context is kept and later cast to Activity when text is measured, so it must be an
     * Activity.
     */
    public TradeDetailsPopup(Context context, TradeFragment.TradeActionListener listener) {
        super(context);
        this.context = context;
        this.listener = new WeakReference<>(listener);
        final View content = View.inflate(context, R.layout.fragment_trade_details, null);

        // If inflation yields nothing, setup stops here, leaving the popup without content,
        // listeners or the percent format.
        if (content == null) return;
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        symbols.setDecimalSeparator('.');
        percentFormat = new DecimalFormat("0.00", symbols);
        // Content must be set before setMarkVisibility, which looks the mark views up inside it.
        setContentView(content);
        // Together with setOutsideTouchable, this routes touches, including ACTION_OUTSIDE, to
        // onTouch, which closes the popup on a tap outside.
        setTouchInterceptor(this);
        setTouchable(true);
        setFocusable(true);
        setOutsideTouchable(true);
        setAnimationStyle(R.style.Animations_PopDownMenu_Center);
        setMarkVisibility(Gravity.BOTTOM);
        setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(1);
        setWidth(1);
        setOnDismissListener(this);

        // The colour lookups write the shared static fields, so constructing a popup changes the
        // colours used by every instance.
        final Resources res = context.getResources();
        if (res != null) {
            setBackgroundDrawable(new RoundedBackground(res, 0, DeviceUtils.dpToPx(4),
                    DeviceUtils.dpToPx(10), DeviceUtils.dpToPx(10)));
            growthColor = res.getColor(R.color.value_growth);
            fallingColor = res.getColor(R.color.value_falling);
            blueColor = res.getColor(R.color.trade_blue);
            redColor = res.getColor(R.color.trade_red);
        }

        // Both tinted icons are built once per popup and reused by updateChangeIndicator on each
        // refresh.
        IconTinter tinter = new IconTinter(content.getContext());
        growthIcon = tinter.tintDrawable(R.drawable.ic_growth, R.color.value_growth);
        fallingIcon = tinter.tintDrawable(R.drawable.ic_falling, R.color.value_falling);
    }

    /**
     * Adds a line in the neutral colour; it returns the value view, or null, exactly as
     * addInfoLineWithColor does.
     */
    private TextView addInfoLine(ViewGroup panel, LayoutInflater inflater, String titleText,
                                 CharSequence valueText) {
        return addInfoLineWithColor(panel, inflater, titleText, valueText, neutralColor);
    }

    /**
     * Inflates one title/value row into a column and returns its value view so callers can rewrite
     * it later. It returns null, adding nothing, when the panel, inflater, title or value is null.
     * An empty value hides the value view but the row is still added. The row width is the title
     * width plus the value width plus spacing; for example 60 + 90 + 16 gives 166. When that width
     * beats maxLineWidth, the column is given that fixed width.
     */
    private TextView addInfoLineWithColor(ViewGroup panel,
                                          LayoutInflater inflater, String titleText, CharSequence valueText, int color) {
        if (panel == null || inflater == null) return null;
        if (titleText == null || valueText == null) return null;

        // Inflating with attachToRoot false and adding the row afterwards lets the panel's layout
        // params apply while the row is added only once.
        final View lineView = inflater.inflate(R.layout.record_trade_info_line, panel, false);
        int width = 0;
        TextView titleView = (TextView)lineView.findViewById(R.id.title);
        if (titleView != null) titleView.setText(titleText);

        // measureTextWidth returns -1 when it cannot measure, which lowers the sum by one instead
        // of failing.
        width += measureTextWidth(titleView, titleText);

        TextView valueView = (TextView)lineView.findViewById(R.id.value);
        if (valueView != null) {
            valueView.setTextColor(color);
            if (TextUtils.isEmpty(valueText))
                valueView.setVisibility(View.GONE);
            else {
                valueView.setVisibility(View.VISIBLE);
                valueView.setText(valueText);
            }
        }

        width += measureTextWidth(valueView, valueText.toString()) + spacing;
        if (maxLineWidth < width) {
            maxLineWidth = width;
            // Only a wider row resets the column params, so each column keeps the widest row
            // measured so far.
            panel.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        panel.addView(lineView);
        return valueView;
    }

    /**
     * Routes a content button to onClick; a missing content view or button is skipped silently.
     */
    private void bindClick(int id) {
        View content = getContentView();
        if (content == null) return;

        View button = content.findViewById(id);
        if (button == null) return;

        button.setOnClickListener(this);
    }

    /**
     * Recolours both pointer marks each time a record is filled. The bottom mark uses the dialog
     * accent colour for live records and white in history mode. The top mark is always white. Fill
     * and outline are given the same colour, so the bump reads as one solid shape.
     */
    private void updateMarks(Resources res) {
        if (res == null) return;
        View content = getContentView();
        if (content == null) return;

        final int accentColor = res.getColor(R.color.dialog_blue_bar);
        final int strokeColor = res.getColor(android.R.color.white);
        View bottomMark = content.findViewById(R.id.bottom_mark);
        if (bottomMark != null) {
            if (historyMode)
                bottomMark.setBackgroundDrawable(new MarkDrawable(Gravity.BOTTOM, strokeColor, strokeColor));
            else
                bottomMark.setBackgroundDrawable(new MarkDrawable(Gravity.BOTTOM, accentColor, accentColor));
        }
        View topMark = content.findViewById(R.id.top_mark);
        if (topMark != null)
            topMark.setBackgroundDrawable(new MarkDrawable(Gravity.TOP, strokeColor, strokeColor));
    }

    /**
     * Returns the dash when the value, reduced to the given number of digits by MathUtils.round,
     * equals 0.0; otherwise it formats the value with that many digits.
     */
    private String formatOrDash(double value, int digits) {
        if (MathUtils.round(value, digits) == 0.0)
            return dashText;
        return NumberFormatter.formatPrice(value, digits, 0);
    }

    /**
     * Shows exactly one pointer mark: TOP shows the top mark and hides the bottom one, and any
     * other gravity does the reverse.
     */
    private void setMarkVisibility(int gravity) {
        View content = getContentView();
        final View bottomMark = content == null ? null :
                content.findViewById(R.id.bottom_mark);
        final View topMark = content == null ? null :
                content.findViewById(R.id.top_mark);
        switch (gravity) {
            case Gravity.TOP:
                if (topMark != null) topMark.setVisibility(View.VISIBLE);
                if (bottomMark != null) bottomMark.setVisibility(View.GONE);
                break;
            case Gravity.BOTTOM:
            default:
                if (topMark != null) topMark.setVisibility(View.GONE);
                if (bottomMark != null) bottomMark.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Builds the view for a single deal. Lines are added only for fields that apply. Stop loss and
     * take profit appear only for live non-asset deals, commission for non-asset deals and price
     * for assets. In history mode only action values 0 and 1 get the type, volume and ID lines.
     */
    private void fillDealDetails() {
        final TerminalSymbols terminal = Terminal.current();
        final View content = getContentView();
        final Context context = content == null ? null : content.getContext();
        final Resources res = context == null ? null : context.getResources();
        final ViewGroup leftColumn = content == null ?
                null : (ViewGroup)content.findViewById(R.id.info_left);
        final ViewGroup rightColumn = content == null ?
                null : (ViewGroup)content.findViewById(R.id.info_right);

        // Every column, header and refresh step below needs the content, the deal and resources,
        // so the method does nothing if any is missing.
        if (content == null || deal == null || res == null) return;

        final LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (leftColumn != null) {
            leftColumn.removeAllViews();
            // Action 1 is coloured red and every other action blue.
            int typeColor = deal.action == 1 ? redColor : blueColor;
            if (historyMode) {
                // In history mode the type line also shows the entry and is added only for action
                // values 0 and 1; live mode shows the action alone.
                if (deal.action <= 1)
                    addInfoLineWithColor(leftColumn, inflater, res.getString(R.string.type),
                            deal.getAction().toUpperCase() + ", " + deal.getEntry(), typeColor);
            } else
                addInfoLineWithColor(leftColumn, inflater, res.getString(R.string.type),
                        deal.getAction().toUpperCase(), typeColor);

            if (!deal.isAsset && !historyMode)
                addInfoLine(leftColumn, inflater, res.getString(R.string.sl_trade),
                        formatOrDash(deal.sl, deal.digits));

            addInfoLine(leftColumn, inflater, res.getString(R.string.time),
                    NumberFormatter.formatDateTime(deal.date));

            // Non-asset deals show commission here; asset deals show their open price instead and
            // keep that value view.
            if (!deal.isAsset)
                addInfoLine(leftColumn, inflater, res.getString(R.string.commission_trade),
                        formatOrDash(deal.commission, deal.digitsCurrency));
            else
                priceOpenView = addInfoLine(leftColumn, inflater, res.getString(R.string.price_trade),
                        NumberFormatter.formatPrice(deal.priceOpen, deal.digits, 0));

            // A history non-asset deal with action 0 or 1 gets its open price as an extra
            // left-column line.
            if (historyMode && deal.action <= 1 && !deal.isAsset)
                priceOpenView = addInfoLine(leftColumn, inflater, res.getString(R.string.price_trade),
                        NumberFormatter.formatPrice(deal.priceOpen, deal.digits, 0));
        }

        if (rightColumn != null) {
            rightColumn.removeAllViews();
            // Deal and order numbers of 0 are treated as absent and get no line.
            if (deal.deal != 0)
                addInfoLine(rightColumn, inflater, res.getString(R.string.deal),
                        String.valueOf(deal.deal));

            if (deal.order != 0)
                addInfoLine(rightColumn, inflater, res.getString(R.string.order),
                        String.valueOf(deal.order));

            if (!historyMode || deal.action <= 1)
                addInfoLine(rightColumn, inflater, res.getString(R.string.volume_trade),
                        NumberFormatter.formatVolume(deal.volume, true));

            if (!deal.isAsset) {
                if (!historyMode)
                    addInfoLine(rightColumn, inflater, res.getString(R.string.tp_trade),
                            formatOrDash(deal.tp, deal.digits));
                addInfoLine(rightColumn, inflater, res.getString(R.string.swap_trade),
                        formatOrDash(deal.swap, deal.digitsCurrency));
            }

            if ((!historyMode || deal.action <= 1) && !TextUtils.isEmpty(deal.externalId))
                addInfoLine(rightColumn, inflater, "ID", deal.externalId);
        }

        TextView symbolView = (TextView)content.findViewById(R.id.symbol);
        if (symbolView != null) {
            // With no symbol, such as a deal with no instrument, the header shows the upper-cased
            // action name instead.
            if (TextUtils.isEmpty(deal.symbol))
                symbolView.setText(deal.getAction().toUpperCase());
            else
                symbolView.setText(deal.symbol);
        }

        TextView desriptionView = (TextView)content.findViewById(R.id.symbol_description);
        if (desriptionView != null && terminal != null) {
            // The terminal lookup supplies the description and the id that later messages are
            // matched against; an unknown symbol clears the description but leaves symbolId
            // unchanged.
            SymbolInfo si = terminal.symbolsInfo(deal.symbol);
            if (si != null) {
                desriptionView.setText(si.description);
                symbolId = si.id;
            }
            else
                desriptionView.setText(null);
        }

        TextView comment = (TextView)content.findViewById(R.id.comment);
        View commentPanel = content.findViewById(R.id.comment_row);
        // The comment row is hidden when the comment is empty; if the comment view itself is
        // missing, the row keeps its previous visibility.
        if (TextUtils.isEmpty(deal.comment) && commentPanel != null)
            commentPanel.setVisibility(View.GONE);
        else if (comment != null && commentPanel != null) {
            comment.setText(deal.comment);
            commentPanel.setVisibility(View.VISIBLE);
        }

        // Re-reading the header views replaces any value views captured from the columns above, so
        // refreshValues writes to the header fields.
        profitView = (TextView)content.findViewById(R.id.profit);
        priceOpenView = (TextView)content.findViewById(R.id.price_open);
        priceCloseView = (TextView)content.findViewById(R.id.price_close);
        indicatorView = (ImageView)content.findViewById(R.id.indicator);
        percentageView = (TextView)content.findViewById(R.id.percentage);
        // No deal branch exists in refreshValues, so this profit text is final; a zero profit
        // hides the view entirely.
        if (deal.profit == 0.0)
            profitView.setVisibility(View.GONE);
        else {
            profitView.setText(NumberFormatter.formatValue(deal.profit, deal.digitsCurrency));
            profitView.setVisibility(View.VISIBLE);
        }

        bindClick(R.id.button_close);
        bindClick(R.id.button_close_by);
        bindClick(R.id.button_modify);
        bindClick(R.id.button_copy);

        // History deals hide the position block and show the order block only for action values 0
        // and 1, filling its volume and price once.
        if (historyMode) {
            setViewVisibility(R.id.position_info, View.GONE);
            orderPriceView = (TextView)content.findViewById(R.id.order_price_open);
            volumeView = (TextView)content.findViewById(R.id.order_volume);
            setViewVisibility(R.id.order_info, deal.action <= 1 ?
                    View.VISIBLE : View.GONE);
            if (volumeView != null)
                volumeView.setText(NumberFormatter.formatVolume(deal.volume, true));
            if (orderPriceView != null)
                orderPriceView.setText(NumberFormatter.formatPrice(deal.priceOpen, deal.digits, 0));
        }

        // For identical ids only the later call counts, so the copy button ends up hidden; with
        // the action panel and every action button gone, a deal offers no actions.
        setViewVisibility(R.id.button_copy, View.VISIBLE);
        setViewVisibility(R.id.button_order_modify, View.GONE);
        setViewVisibility(R.id.button_delete_order, View.GONE);
        setViewVisibility(R.id.action_panel, View.GONE);
        setViewVisibility(R.id.button_copy, View.GONE);
        setViewVisibility(R.id.button_close, View.GONE);
        setViewVisibility(R.id.button_close_by, View.GONE);
        setViewVisibility(R.id.button_modify, View.GONE);
        refreshValues();
        updateMarks(res);
        // The content is measured unconstrained so that adjustColumnWidths can read the measured
        // widths of the action panel's children.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        adjustColumnWidths((ViewGroup)content.findViewById(R.id.action_panel), leftColumn, rightColumn);
    }

    /**
     * Builds the view for a closed position. It shows open and close times, volumes, commission
     * and swap, taken from the storage field. No action buttons are shown.
     */
    private void fillHistoryDetails() {
        final TerminalSymbols terminal = Terminal.current();
        final View content = getContentView();
        final Context context = content == null ? null : content.getContext();
        final Resources res = context == null ? null : context.getResources();
        final ViewGroup leftColumn = content == null ?
                null : (ViewGroup)content.findViewById(R.id.info_left);
        final ViewGroup rightColumn = content == null ?
                null : (ViewGroup)content.findViewById(R.id.info_right);

        if (content == null || historyPosition == null || res == null) return;

        final LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (leftColumn != null) {
            leftColumn.removeAllViews();
            // Type 1 is coloured red, type 0 blue and any other type neutral.
            int typeColor = historyPosition.type == 1 ? redColor :
                    historyPosition.type == 0 ? blueColor : neutralColor;
            addInfoLineWithColor(leftColumn, inflater, res.getString(R.string.type),
                    historyPosition.getType().toUpperCase(), typeColor);
            addInfoLine(leftColumn, inflater, res.getString(R.string.time),
                    NumberFormatter.formatDateTime(historyPosition.openTime));
            // The volume line is skipped when both volumes are 0. When they differ it shows closed
            // over opened, for example closeVolume 0.5 with openVolume 1 shows "0.5/1" in the
            // volume format; otherwise it shows the open volume once.
            if ((historyPosition.openVolume != 0) || (historyPosition.closeVolume != 0))
                addInfoLine(leftColumn, inflater, res.getString(R.string.volume_trade),
                        historyPosition.openVolume != historyPosition.closeVolume ?
                                NumberFormatter.formatVolume(historyPosition.closeVolume, true) + "/" +
                                        NumberFormatter.formatVolume(historyPosition.openVolume, true) :
                                NumberFormatter.formatVolume(historyPosition.openVolume, true));

            addInfoLine(leftColumn, inflater, res.getString(R.string.commission_trade),
                    formatOrDash(historyPosition.commission, historyPosition.digitsCurrency));
        }

        if (rightColumn != null) {
            rightColumn.removeAllViews();
            // An id or close time of 0 is treated as absent and gets no line.
            if (historyPosition.id != 0)
                addInfoLine(rightColumn, inflater, "ID",
                        String.valueOf(historyPosition.id));

            if (historyPosition.closeTime != 0)
                addInfoLine(rightColumn, inflater, res.getString(R.string.time),
                        NumberFormatter.formatDateTime(historyPosition.closeTime));

            addInfoLine(rightColumn, inflater, res.getString(R.string.swap_trade),
                    formatOrDash(historyPosition.storage, historyPosition.digitsCurrency));
        }

        TextView symbolView = (TextView)content.findViewById(R.id.symbol);
        if (symbolView != null) {
            if (TextUtils.isEmpty(historyPosition.symbol))
                symbolView.setText(historyPosition.getType().toUpperCase());
            else
                symbolView.setText(historyPosition.symbol);
        }

        final TextView desriptionView = (TextView)content.findViewById(R.id.symbol_description);
        if (desriptionView != null && terminal != null) {
            SymbolInfo si = terminal.symbolsInfo(historyPosition.symbol);
            if (si != null) {
                desriptionView.setText(si.description);
                symbolId = si.id;
            }
            else
                desriptionView.setText(null);
        }

        TextView comment = (TextView)content.findViewById(R.id.comment);
        final View commentPanel = content.findViewById(R.id.comment_row);
        if (TextUtils.isEmpty(historyPosition.comment) && commentPanel != null)
            commentPanel.setVisibility(View.GONE);
        else if (comment != null && commentPanel != null) {
            comment.setText(historyPosition.comment);
            commentPanel.setVisibility(View.VISIBLE);
        }

        profitView = (TextView)content.findViewById(R.id.profit);
        priceOpenView = (TextView)content.findViewById(R.id.price_open);
        priceCloseView = (TextView)content.findViewById(R.id.price_close);
        indicatorView = (ImageView)content.findViewById(R.id.indicator);
        percentageView = (TextView)content.findViewById(R.id.percentage);
        // Visibility is decided only here because the history branch of refreshValues sets text
        // and colour but not visibility.
        if (historyPosition.profit == 0.0)
            profitView.setVisibility(View.GONE);
        else {
            profitView.setText(NumberFormatter.formatValue(historyPosition.profit,
                    historyPosition.digitsCurrency));
            profitView.setVisibility(View.VISIBLE);
        }

        bindClick(R.id.button_close);
        bindClick(R.id.button_close_by);
        bindClick(R.id.button_modify);
        bindClick(R.id.button_copy);

        // The price and change block is shown only for type values 0 and 1.
        setViewVisibility(R.id.position_info, historyPosition.type <= 1 ?
                View.VISIBLE : View.GONE);
        // The order block is hidden, yet its volume and price views are still filled, so they are
        // ready if it is shown.
        setViewVisibility(R.id.order_info, View.GONE);
        orderPriceView = (TextView)content.findViewById(R.id.order_price_open);
        volumeView = (TextView)content.findViewById(R.id.order_volume);
        if (volumeView != null)
            volumeView.setText(NumberFormatter.formatVolume(historyPosition.openVolume, true));
        if (orderPriceView != null)
            orderPriceView.setText(NumberFormatter.formatPrice(historyPosition.closePrice, historyPosition.digits, 0));
        // For identical ids the later call wins, so the copy button and every other action control
        // end up hidden.
        setViewVisibility(R.id.button_copy, View.VISIBLE);
        setViewVisibility(R.id.button_order_modify, View.GONE);
        setViewVisibility(R.id.button_delete_order, View.GONE);
        setViewVisibility(R.id.action_panel, View.GONE);
        setViewVisibility(R.id.button_copy, View.GONE);
        setViewVisibility(R.id.button_close, View.GONE);
        setViewVisibility(R.id.button_close_by, View.GONE);
        setViewVisibility(R.id.button_modify, View.GONE);
        refreshValues();
        updateMarks(res);
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        adjustColumnWidths((ViewGroup)content.findViewById(R.id.action_panel), leftColumn, rightColumn);
    }

    /**
     * Builds the view for a pending order. The header views are reused as order price, state and
     * volume fields. The delete and modify buttons are shown only when the terminal allows trading
     * and the popup is not in history mode.
     */
    private void fillOrderDetails() {
        final Terminal terminal = Terminal.current();
        final View content = getContentView();
        final Context context = content == null ? null : content.getContext();
        final Resources res = context == null ? null : context.getResources();
        final ViewGroup leftColumn = content == null ?
                null : (ViewGroup) content.findViewById(R.id.info_left);
        final ViewGroup rightColumn = content == null ?
                null : (ViewGroup) content.findViewById(R.id.info_right);

        if (content == null || order == null || res == null) return;

        final LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (leftColumn != null) {
            leftColumn.removeAllViews();
            // Types 0, 2, 4 and 6 are coloured blue and every other type red.
            int typeColor = ((order.type == 0)
                    || (order.type == 2)
                    || (order.type == 4)
                    || (order.type == 6)) ? blueColor : redColor;
            addInfoLineWithColor(leftColumn, inflater, res.getString(R.string.type),
                    order.getType().toUpperCase(), typeColor);
            addInfoLine(leftColumn, inflater, res.getString(R.string.time),
                    NumberFormatter.formatDateTime(order.dateSetup));
            // An empty external id still gets an ID line, showing the dash.
            if (!TextUtils.isEmpty(order.externalId))
                addInfoLine(leftColumn, inflater, "ID", order.externalId);
            else
                addInfoLine(leftColumn, inflater, "ID", dashText);
            // A trigger price line is added only for types 6 and 7.
            if ((order.type == 6) || (order.type == 7))
                addInfoLine(leftColumn, inflater, res.getString(R.string.trigger_price),
                        formatOrDash(order.priceTrigger, order.digits));
        }

        if (rightColumn != null) {
            rightColumn.removeAllViews();
            if (order.order != 0)
                addInfoLine(rightColumn, inflater, res.getString(R.string.order),
                        String.valueOf(order.order));

            addInfoLine(rightColumn, inflater, res.getString(R.string.sl_trade),
                    formatOrDash(order.sl, order.digits));

            addInfoLine(rightColumn, inflater, res.getString(R.string.tp_trade),
                    formatOrDash(order.tp, order.digits));

            // In live mode the current-price value view is kept so refreshValues can update it; in
            // history mode the field is nulled so refresh leaves it alone.
            if (!historyMode)
                orderPriceView = addInfoLine(rightColumn, inflater, res.getString(R.string.price_trade),
                        formatOrDash(order.priceCurrent, order.digits));
            else
                orderPriceView = null;

            // An expiration type of 0 means no expiry line; otherwise the order formats its own
            // expiration text with the context.
            if (order.expirationType != 0)
                addInfoLine(rightColumn, inflater, context.getString(R.string.expiration),
                        order.getExpiration(context));
        }

        TextView symbolView = (TextView)content.findViewById(R.id.symbol);
        if (symbolView != null)
            symbolView.setText(order.symbol);

        TextView desriptionView = (TextView)content.findViewById(R.id.symbol_description);
        if (desriptionView != null && terminal != null) {
            SymbolInfo si = terminal.symbolsInfo(order.symbol);
            if (si != null) {
                desriptionView.setText(si.description);
                symbolId = si.id;
            }
            else
                desriptionView.setText(null);
        }

        TextView comment = (TextView)content.findViewById(R.id.comment);
        final View commentPanel = content.findViewById(R.id.comment_row);
        if (TextUtils.isEmpty(order.comment) && commentPanel != null)
            commentPanel.setVisibility(View.GONE);
        else if (comment != null && commentPanel != null) {
            comment.setText(order.comment);
            commentPanel.setVisibility(View.VISIBLE);
        }

        // For orders, profitView shows the order state text and priceOpenView shows the order's
        // open price, both set in refreshValues.
        profitView = (TextView)content.findViewById(R.id.profit);
        priceOpenView = (TextView)content.findViewById(R.id.order_price_open);
        volumeView = (TextView)content.findViewById(R.id.order_volume);

        // Only the order buttons are wired; position buttons stay bound from an earlier fill but
        // are hidden below.
        bindClick(R.id.button_delete_order);
        bindClick(R.id.button_order_modify);

        setViewVisibility(R.id.position_info, View.GONE);
        setViewVisibility(R.id.order_info, View.VISIBLE);
        setViewVisibility(R.id.button_copy, View.GONE);
        setViewVisibility(R.id.button_modify, View.GONE);
        setViewVisibility(R.id.button_close, View.GONE);
        setViewVisibility(R.id.button_close_by, View.GONE);
        setViewVisibility(R.id.action_panel, historyMode ? View.GONE : View.VISIBLE);
        // With no current terminal, trading counts as not allowed, which hides both order buttons.
        final boolean tradeAllowed = terminal != null && terminal.tradeAllowed();
        setViewVisibility(R.id.button_delete_order,
                tradeAllowed && !historyMode ?
                        View.VISIBLE : View.GONE);
        setViewVisibility(R.id.button_order_modify,
                tradeAllowed && !historyMode && order.canModify ?
                        View.VISIBLE : View.GONE);
        refreshValues();
        updateMarks(res);
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        adjustColumnWidths((ViewGroup)content.findViewById(R.id.action_panel), leftColumn, rightColumn);
    }

    /**
     * Builds the view for an open position, or a position viewed in history mode. It shows the
     * trade fields and a price-change indicator. The close, close-by, modify and copy buttons
     * depend on the terminal's trading permissions and the position's own flags.
     */
    private void fillPositionDetails() {
        final Terminal terminal = Terminal.current();
        final View content = getContentView();
        final Context context = content == null ? null : content.getContext();
        final Resources res = context == null ? null : context.getResources();
        final ViewGroup leftColumn = content == null ?
                null : (ViewGroup)content.findViewById(R.id.info_left);
        final ViewGroup rightColumn = content == null ?
                null : (ViewGroup)content.findViewById(R.id.info_right);

        if (content == null || position == null || res == null) return;

        final LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (leftColumn != null) {
            leftColumn.removeAllViews();
            int typeColor = position.action == 1 ? redColor : blueColor;
            addInfoLineWithColor(leftColumn, inflater, res.getString(R.string.type),
                    position.getAction().toUpperCase(), typeColor);
            if (!position.isAsset && !historyMode)
                addInfoLine(leftColumn, inflater, res.getString(R.string.sl_trade),
                        formatOrDash(position.sl, position.digits));

            addInfoLine(leftColumn, inflater, res.getString(R.string.time),
                    NumberFormatter.formatDateTime(position.date));
            // Asset positions show the open price in the left column with 3 as the formatter's
            // last argument, unlike the 0 used for deals.
            if (position.isAsset)
                priceOpenView = addInfoLine(leftColumn, inflater, res.getString(R.string.price_trade),
                        NumberFormatter.formatPrice(position.priceOpen, position.digits, 3));

            if (historyMode && position.action <= 1 && !position.isAsset)
                priceOpenView = addInfoLine(leftColumn, inflater, res.getString(R.string.price_trade),
                        NumberFormatter.formatPrice(position.priceOpen, position.digits, 3));

            if (!TextUtils.isEmpty(position.externalId))
                addInfoLine(leftColumn, inflater, res.getString(R.string.external_id_trade), position.externalId);
        }

        if (rightColumn != null) {
            rightColumn.removeAllViews();
            // In history mode only action values 0 and 1 get volume and ticket lines; live
            // positions always get them.
            if (!historyMode || position.action <= 1)
                addInfoLine(rightColumn, inflater, res.getString(R.string.volume_trade),
                        NumberFormatter.formatVolume(position.volume, true));

            if (!position.isAsset) {
                if (!historyMode)
                    addInfoLine(rightColumn, inflater, res.getString(R.string.tp_trade),
                            formatOrDash(position.tp, position.digits));
                addInfoLine(rightColumn, inflater, res.getString(R.string.swap_trade),
                        formatOrDash(position.swap, position.digitsCurrency));
            }

            // The else attaches to the inner id test, so an id of 0 shows the dash in the ticket
            // line.
            if (!historyMode || position.action <= 1)
                if (position.id != 0)
                    addInfoLine(rightColumn, inflater, res.getString(R.string.ticket),
                            String.valueOf(position.id));
                else
                    addInfoLine(rightColumn, inflater, res.getString(R.string.ticket),
                            dashText);
        }

        TextView symbolView = (TextView)content.findViewById(R.id.symbol);
        if (symbolView != null) {
            if (TextUtils.isEmpty(position.symbol))
                symbolView.setText(position.getAction().toUpperCase());
            else
                symbolView.setText(position.symbol);
        }

        TextView desriptionView = (TextView)content.findViewById(R.id.symbol_description);
        if (desriptionView != null && terminal != null) {
            SymbolInfo si = terminal.symbolsInfo(position.symbol);
            if (si != null) {
                desriptionView.setText(si.description);
                symbolId = si.id;
            }
            else
                desriptionView.setText(null);
        }

        TextView comment = (TextView)content.findViewById(R.id.comment);
        final View commentPanel = content.findViewById(R.id.comment_row);
        if (TextUtils.isEmpty(position.comment) && commentPanel != null)
            commentPanel.setVisibility(View.GONE);
        else if (comment != null && commentPanel != null) {
            comment.setText(position.comment);
            commentPanel.setVisibility(View.VISIBLE);
        }

        profitView = (TextView)content.findViewById(R.id.profit);
        priceOpenView = (TextView)content.findViewById(R.id.price_open);
        priceCloseView = (TextView)content.findViewById(R.id.price_close);
        indicatorView = (ImageView)content.findViewById(R.id.indicator);
        percentageView = (TextView)content.findViewById(R.id.percentage);
        // A zero profit is made INVISIBLE here, keeping its space; refreshValues then sets
        // visibility again when a terminal is available.
        if (position.profit == 0.0)
            profitView.setVisibility(View.INVISIBLE);
        else
            profitView.setText(NumberFormatter.formatValue(position.profit, position.digitsCurrency));

        bindClick(R.id.button_close);
        bindClick(R.id.button_close_by);
        bindClick(R.id.button_modify);
        bindClick(R.id.button_copy);

        setViewVisibility(R.id.position_info, position.isAsset ? View.GONE : View.VISIBLE);
        setViewVisibility(R.id.order_info, View.GONE);
        setViewVisibility(R.id.button_copy, View.VISIBLE);
        setViewVisibility(R.id.button_order_modify, View.GONE);
        setViewVisibility(R.id.button_delete_order, View.GONE);
        // The && short-circuits, so tradeIsCloseByEnabled is only called when a terminal exists
        // and trading is allowed.
        final boolean tradeAllowed = terminal != null && terminal.tradeAllowed();
        final boolean closeByAllowed = tradeAllowed && terminal.tradeIsCloseByEnabled(position.symbol, position.id);
        // This overrides the VISIBLE set just above, so copy shows only for live tradable
        // positions when trading is allowed.
        setViewVisibility(R.id.button_copy,
                tradeAllowed && !historyMode && position.canTrade ?
                        View.VISIBLE : View.GONE);
        setViewVisibility(R.id.button_close,
                tradeAllowed && !historyMode && position.canTrade ?
                        View.VISIBLE : View.GONE);
        setViewVisibility(R.id.button_close_by,
                closeByAllowed && !historyMode && position.canTrade ?
                        View.VISIBLE : View.GONE);
        setViewVisibility(R.id.button_modify,
                tradeAllowed && !historyMode && position.canModify ?
                        View.VISIBLE : View.GONE);
        // The action panel also requires a non-asset position, so asset positions never show it
        // even when their buttons are visible.
        setViewVisibility(R.id.action_panel,
                tradeAllowed && !historyMode && !position.isAsset && position.canTrade ?
                        View.VISIBLE : View.GONE);
        refreshValues();
        updateMarks(res);
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        adjustColumnWidths((ViewGroup)content.findViewById(R.id.action_panel), leftColumn, rightColumn);
    }

    /**
     * Missing content or an unknown id is ignored, so callers can toggle views the layout may
     * lack.
     */
    private void setViewVisibility(int id, int visibility) {
        View content = getContentView();
        if (content == null) return;
        View view = content.findViewById(id);
        if (view != null) view.setVisibility(visibility);
    }

    /**
     * Returns the pixel extent of the text as drawn with the view's paint, as the bounds width
     * plus its left offset, or -1 when the view, text or context is null. The context must be an
     * Activity because of the cast.
     */
    private int measureTextWidth(TextView view, String text) {
        Activity activity = (Activity)context;
        if(view != null && text != null && activity != null) {
            Paint textPaint = view.getPaint();
            Rect bounds = new Rect();
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            return bounds.width() + bounds.left;
        }
        return -1;
    }

    /**
     * Pulls live figures from the current terminal and writes them into the captured views; it
     * does nothing without a terminal. Since the show methods keep only one record non-null, only
     * one branch runs per call.
     */
    private void refreshValues() {
        final TerminalTrade terminal = Terminal.current();
        if (terminal == null) return;

        if (position != null) {
            // The terminal updates the position before it is read, so the profit and prices below
            // are current.
            terminal.tradePositionUpdate(position);
            if (profitView != null) {
                profitView.setText(NumberFormatter.formatValue(position.profit, position.digitsCurrency));
                // A negative profit is red; zero and positive profits are blue.
                if (position.profit < 0)
                    profitView.setTextColor(redColor);
                else
                    profitView.setTextColor(blueColor);
                // This reduces to hiding the profit when the position is an asset or when in
                // history mode with action 0 or 1; otherwise it is shown.
                if (position.isAsset || !(!historyMode || position.action > 1))
                    profitView.setVisibility(View.GONE);
                else
                    profitView.setVisibility(View.VISIBLE);
            }

            if (priceOpenView != null)
                priceOpenView.setText(NumberFormatter.formatPrice(position.priceOpen, position.digits, 3));
            if (priceCloseView != null)
                priceCloseView.setText(NumberFormatter.formatPrice(position.priceClose, position.digits, 0));
            // The change is the percent move from open to close, for example open 1.2000 and close
            // 1.2120 give 1.0. An open price of 0 gives infinity or NaN, and NaN fails both sign
            // tests and hides the indicator.
            updateChangeIndicator(!position.isAsset,
                    (position.priceClose / position.priceOpen - 1.0) * 100.0);
        }

        // History positions are not updated through the terminal, so this branch rewrites the
        // stored figures unchanged.
        if (historyPosition != null) {
            if (profitView != null) {
                profitView.setText(NumberFormatter.formatValue(historyPosition.profit, historyPosition.digitsCurrency));
                if (historyPosition.profit < 0)
                    profitView.setTextColor(redColor);
                else
                    profitView.setTextColor(blueColor);
            }

            if (priceOpenView != null)
                priceOpenView.setText(NumberFormatter.formatPrice(historyPosition.openPrice, historyPosition.digits, 0));
            if (priceCloseView != null)
                priceCloseView.setText(NumberFormatter.formatPrice(historyPosition.closePrice, historyPosition.digits, 0));
            updateChangeIndicator(true,
                    (historyPosition.closePrice / historyPosition.openPrice - 1.0) * 100.0);
        }

        if (order != null) {
            // The terminal updates the order first; the profit view then shows the order state
            // text instead of money.
            terminal.tradeOrderUpdate(order);
            if (profitView != null)
                profitView.setText(order.getState());
            if (priceOpenView != null) {
                // An open price of 0 or below is shown as the literal word "market".
                if (order.priceOpen > 0.0)
                    priceOpenView.setText(NumberFormatter.formatPrice(order.priceOpen, order.digits, 0));
                else
                    priceOpenView.setText("market");
            }
            if (volumeView != null)
                volumeView.setText(NumberFormatter.formatFilledVolume(order.volumeInitial, order.volumeCurrent));
            // This overwrites the dash that formatOrDash may have put in the live price line,
            // since formatPrice is used here.
            if (orderPriceView != null)
                orderPriceView.setText(NumberFormatter.formatPrice(order.priceCurrent, order.digits, 0));
        }
    }

    /**
     * Shows the growth or falling icon and a coloured percentage by the sign of delta, for example
     * -0.5 becomes "-0.50%" in the falling colour. Zero, NaN or a false showDelta hide the icon
     * and clear the text. It does nothing until both views have been captured.
     */
    private void updateChangeIndicator(boolean showDelta, double delta) {
        if (percentageView == null || indicatorView == null) return;

        if (showDelta) {
            if (delta > 0.0) {
                indicatorView.setVisibility(View.VISIBLE);
                indicatorView.setImageDrawable(growthIcon);
                percentageView.setTextColor(growthColor);
                percentageView.setText(percentFormat.format(delta) + "%");
                return;
            }
            if (delta < 0.0) {
                indicatorView.setVisibility(View.VISIBLE);
                indicatorView.setImageDrawable(fallingIcon);
                percentageView.setTextColor(fallingColor);
                percentageView.setText(percentFormat.format(delta) + "%");
                return;
            }
        }

        // INVISIBLE keeps the icon's space so the header does not shift when the indicator appears
        // later.
        indicatorView.setVisibility(View.INVISIBLE);
        percentageView.setText(null);
    }

    /**
     * Widens both info columns so they can share the width of the action buttons. It sums each
     * visible button's measured width plus spacing, halves it and subtracts the content area's
     * horizontal padding. For example, buttons of 200 and 180 with 16 spacing give 412, half is
     * 206, and padding of 10+10 leaves 186. That value is applied only when it exceeds the widest
     * info line. The content must already be measured.
     */
    private void adjustColumnWidths(ViewGroup panel, ViewGroup leftColumn, ViewGroup rightColumn) {
        final View content = getContentView();
        if (content == null) return;

        if (panel == null || leftColumn == null || rightColumn == null) return;

        View contentArea = content.findViewById(R.id.content_center);
        if (contentArea == null) return;

        int totalWidth = 0;
        for (int i = 0; i < panel.getChildCount(); i++) {
            final View child = panel.getChildAt(i);
            // Only the children's own visibility is checked, not the panel's, so GONE buttons add
            // nothing.
            if (child.getVisibility() == View.VISIBLE)
                totalWidth += child.getMeasuredWidth() + spacing;
        }

        final int itemWidth = totalWidth/2 - contentArea.getPaddingRight() - contentArea.getPaddingLeft();
        if (itemWidth > maxLineWidth) {
            // One params object is shared by both columns, giving them the same fixed width.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            leftColumn.setLayoutParams(lp);
            rightColumn.setLayoutParams(lp);
        }
    }

    /**
     * Clearing the other three records keeps refreshValues and onClick from acting on a record
     * shown earlier.
     */
    public void showDeal(TradeDeal deal, boolean history) {
        position = null;
        historyPosition = null;
        this.deal = deal;
        order = null;
        historyMode = history;
        fillDealDetails();
    }

    public void showOrder(TradeOrder order, boolean history) {
        position = null;
        historyPosition = null;
        deal = null;
        this.order = order;
        historyMode = history;
        fillOrderDetails();
    }

    public void showHistory(HistoryPosition position) {
        this.position = null;
        this.historyPosition = position;
        deal = null;
        order = null;
        historyMode = true;
        fillHistoryDetails();
    }

    public void showPosition(TradePosition position, boolean history) {
        this.position = position;
        historyPosition = null;
        deal = null;
        order = null;
        historyMode = history;
        fillPositionDetails();
    }

    /**
     * Refreshes only for messages whose id equals the shown symbol's id, and never in history
     * mode, where the figures are static.
     */
    @Override public void onMessage(int id, int arg1, Object params) {
        if (id == symbolId && !historyMode)
            refreshValues();
    }

    /**
     * Forwards a button to the listener with the shown position's symbol and id, or the order
     * number. Clicks on position buttons do nothing when an order is shown, and the reverse. The
     * popup is dismissed after any handled id, but an early return on a missing listener leaves it
     * open.
     */
    @Override public void onClick(View v) {
        if (v == null) return;
        if (listener == null) return;

        final TradeFragment.TradeActionListener listener = this.listener.get();
        if (listener == null) return;

        switch (v.getId()) {
            case R.id.button_modify:
                if (position != null)
                    listener.modifyStops(position.symbol, position.id);
                break;

            case R.id.button_copy:
                if (position != null)
                    listener.newOrderFromPosition(position.symbol, position.id);
                break;

            case R.id.button_close:
                if (position != null)
                    listener.closePosition(position.symbol, position.id);
                break;

            case R.id.button_close_by:
                if (position != null)
                    listener.closePositionBy(position.symbol, position.id);
                break;

            case R.id.button_order_modify:
                if (order != null)
                    listener.modifyOrder(order.order);
                break;

            case R.id.button_delete_order:
                if (order != null)
                    listener.deleteOrder(order.order);
                break;

            default:
                break;
        }
        dismiss();
    }

    /**
     * Pairs with the subscribe in showAsDropDown, so refresh messages stop once the popup is gone.
     */
    @Override public void onDismiss() {
        Publisher.unsubscribe((short) 19, this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Outside taps close the popup and are consumed; every other event returns false and
        // continues normally.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            dismiss();
            return true;
        }
        return false;
    }

    /**
     * When the offset reaches past the anchor's height, the popup is shifted and points back with
     * the top mark. For example, anchor 50, yoff -300 and content 200 give min = 300 - 440 = -140,
     * so yoff becomes -440, then -240 after adding the content height. It then shows, hides the
     * soft keyboard and subscribes to refresh messages.
     */
    @Override public void showAsDropDown(View anchor, int xoff, int yoff) {
        final int height = anchor.getMeasuredHeight();
        if (height < Math.abs(yoff)) {
            final View content = getContentView();
            if (content != null) {
                // Uses the content's measured height, so a fill method must have measured the
                // content before this call.
                final int min = Math.abs(yoff) - (content.getMeasuredHeight() + 20)*2;
                if (min < 0) yoff += min;
                yoff += content.getMeasuredHeight();
                setMarkVisibility(Gravity.TOP);
            }
        }

        super.showAsDropDown(anchor, xoff, yoff);
        final Context context = anchor.getContext();
        if (context != null) {
            final InputMethodManager imm = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(anchor.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Subscribing after the window is shown starts live refreshes through onMessage until
        // onDismiss unsubscribes.
        Publisher.subscribe((short) 19, this);
    }
}
