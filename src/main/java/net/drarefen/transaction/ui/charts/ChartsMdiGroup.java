/*
 * Arranges the current terminal's charts as child views of one container and keeps them in step
 * with the terminal. reloadCharts builds one ChartView per chart id from the terminal and hides
 * all but a saved maximized chart. The publisher listeners registered by subscribeEvents trigger
 * reloads or per-chart commands. onMeasure and onLayout both use getActualMode to place the
 * visible charts as stacked rows, side-by-side columns or a recursive grid. dispatchDraw paints a
 * shadow ring behind each chart when several are visible. The layout mode and the maximized chart
 * id are kept in Settings, so they survive recreation.
 */
package net.drarefen.transaction.ui.charts;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

import net.drarefen.tools.Journal;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalHistory;
import net.drarefen.transaction.tools.ThemePrefs;
import net.drarefen.transaction.types.ChartColorInfo;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

import unnamed.DeviceUtils;

public class ChartsMdiGroup extends ViewGroup {

    /**
     * Used when inflated from XML; it delegates with a default style of 0, so all setup happens in
     * the three-argument constructor.
     */
    public ChartsMdiGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Requested mode, restored from Settings in the constructor: 0 follows the device default, 1
     * flips it, and 2 asks for the grid. getActualMode maps it to the mode that onMeasure and
     * onLayout apply (0 rows, 1 columns, 2 grid).
     */
    private int layoutMode = 0;

    private boolean fullscreen = false;

    /**
     * Scratch rectangles reused on every draw pass instead of being allocated per frame; bounds
     * holds a child's shadow area and arcRect the corner square.
     */
    private final RectF bounds = new RectF();
    private final RectF arcRect = new RectF();

    /**
     * Held weakly so the group does not keep the listener alive; it is read again whenever new
     * ChartViews are created.
     */
    private WeakReference<ChartSurface.ToolbarListener> toolbarListenerRef;

    /**
     * Rebuilds every chart view, whatever chart id, type or data the message carries.
     */
    private MessageHandler reloadListener = new MessageHandler() {
        @Override
        public void onMessage(int chartId, int messageType, Object data) {
            reloadCharts();
        }
    };

    private MessageHandler commandListener = new MessageHandler() {
        @Override
        public void onMessage(int chartId, int messageType, Object data) {

            // Command codes: 1 removes the chart, 2 and 3 allow or forbid its cross cursor, 4
            // redraws, 5 maximizes it (or restores all charts for -1), and 6 resets cursor mode
            // through the terminal. Any other code is ignored.
            switch (messageType) {
                case 1:
                    removeChart(chartId);
                    break;

                case 2:
                    setChartCursorMode(chartId, true);
                    break;

                case 3:
                    setChartCursorMode(chartId, false);
                    break;

                case 4:
                    invalidate();
                    break;

                case 5:
                    maximizeChart(chartId);
                    break;

                case 6: {
                    TerminalHistory terminal = Terminal.current();
                    if (terminal == null) {
                        return;
                    }

                    // Passes -1 and mode 0 to the terminal instead of a single chart id; the call
                    // is skipped when no terminal is active.
                    terminal.historyChartCursorMode(-1, 0);
                    break;
                }
            }
        }
    };

    /**
     * Start color of the selected chart's glow; each gradient fades from it to fully transparent.
     */
    private static int shadowColor = 0xff7bb9ff;

    /**
     * Pair of paints for one shadow style: a radial shader for the quarter-circle corners and a
     * linear shader for the straight edges.
     */
    static class ShadowPaints {

        final Paint cornerPaint;
        final Paint edgePaint;

        ShadowPaints() {
            cornerPaint = new Paint();
            edgePaint = new Paint();
        }
    }

    /**
     * Static and shared by every instance. Their shaders are set in the constructor, and the
     * selected style's shaders are set again in updateColors. The normal style's gradients run
     * from transparent to transparent, so only the selected chart shows a visible glow.
     */
    private static final ShadowPaints selectedShadow = new ShadowPaints();
    private static final ShadowPaints normalShadow = new ShadowPaints();

    /**
     * Draws a ring of thickness radius just inside the outer edge of bounds. Each corner is drawn
     * with the origin moved to a point radius inside that corner, so the radial shader centered at
     * the origin fades outward; arcRect is the 2*radius square around that origin. The edge strip
     * spans y from -radius to 0, matching the linear shader that fades toward -radius. Rotating
     * turns that same strip onto the right, left and bottom sides, so it always fades away from
     * the chart.
     */
    private void drawShadow(Canvas canvas, RectF bounds, float radius, ShadowPaints persistentData) {

        arcRect.left = -radius;
        arcRect.top = -radius;
        arcRect.right = radius;
        arcRect.bottom = radius;

        // borders and corners now
        canvas.save();
        canvas.translate(bounds.left + radius, bounds.top + radius);
        // Starting at 270 (top) and sweeping -90 covers the top-left quarter; the other corners
        // use 270..360, 180..90 and 0..90.
        canvas.drawArc(arcRect, 270f, -90f, true, persistentData.cornerPaint);
        // Top edge: it runs between the two top corner centers, hence the length width - 2 *
        // radius.
        canvas.drawRect(0, -radius, bounds.width() - 2 * radius, 0, persistentData.edgePaint);
        canvas.restore();

        canvas.save();
        canvas.translate(bounds.right - radius, bounds.top + radius);
        canvas.drawArc(arcRect, 270f, 90f, true, persistentData.cornerPaint);
        // Rotating 90 degrees makes the strip run downward along the right side and extend outward
        // to the right.
        canvas.rotate(90);
        canvas.drawRect(0, -radius, bounds.height() - 2 * radius, 0, persistentData.edgePaint);
        canvas.restore();

        canvas.save();
        canvas.translate(bounds.left + radius, bounds.bottom - radius);
        canvas.drawArc(arcRect, 180, -90, true, persistentData.cornerPaint);
        // Rotating 270 degrees makes the strip run upward from the bottom-left corner and extend
        // outward to the left.
        canvas.rotate(270);
        canvas.drawRect(0, -radius, bounds.height() - 2 * radius, 0, persistentData.edgePaint);
        canvas.restore();

        canvas.save();
        canvas.translate(bounds.right - radius, bounds.bottom - radius);
        canvas.drawArc(arcRect, 0, 90, true, persistentData.cornerPaint);
        // Rotating 180 degrees makes the strip run leftward from the bottom-right corner and
        // extend downward.
        canvas.rotate(180);
        canvas.drawRect(0, -radius, bounds.width() - 2 * radius, 0, persistentData.edgePaint);
        canvas.restore();
    }

    /**
     * Falls back to portrait (false) and logs when the resources cannot report an orientation.
     */
    private boolean isLandscape() {
        try {
            return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        } catch (IllegalStateException ise) {
            Journal.add("Charts", "get screen orientation failed [" + ise.getMessage() + ']');
            return false;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        final TerminalHistory terminal = Terminal.current();

        // Shadows are drawn only when more than one chart is visible, so a single or maximized
        // chart fills the area without a frame.
        if (getVisibleCount() > 1) {
            // draw shadows
            final int childCount = getChildCount();
            // Bounds grow by 4dp while the ring is 3dp thick, so with drawShadow's inset the glow
            // covers the band from 1dp to 4dp outside each chart edge.
            final int fatRadius = (int) DeviceUtils.dpToPx(4f);
            final int thinRadius = (int) DeviceUtils.dpToPx(3f);

            for (int childIndex = 0; childIndex < childCount; ++childIndex) {
                final View child = getChildAt(childIndex);
                if (child.getVisibility() != View.VISIBLE) {
                    continue;
                }

                bounds.left = child.getLeft() - fatRadius;
                bounds.right = child.getRight() + fatRadius;
                bounds.top = child.getTop() - fatRadius;
                bounds.bottom = child.getBottom() + fatRadius;

                // use selected shadow for active chart
                if ((child instanceof ChartView) && terminal != null && terminal.historySelectedChart() == ((ChartView) child).getChartId()) {
                    drawShadow(canvas, bounds, thinRadius, selectedShadow);
                } else {
                    drawShadow(canvas, bounds, thinRadius, normalShadow);
                }
            }
        }

        // Children are drawn after the shadows so they paint over them.
        super.dispatchDraw(canvas);
    }

    /**
     * The device default is 1 (columns) when exactly one of landscape and tablet holds, and 0
     * (rows) otherwise. For example, a phone in landscape gives 1 and a tablet in landscape gives
     * 0. The ^ binds tighter than ?:, so the ternary tests the XOR result.
     */
    public int getActualMode() {
        int defaultLayout = (isLandscape() ^ DeviceUtils.isTablet() ? 1 : 0);

        // mode 0 uses the orientation-based default
        if (layoutMode == 0) {
            return defaultLayout;
        }

        // mode 1 uses the flipped default
        if (layoutMode == 1) {
            return defaultLayout ^ 1;
        }

        // The grid needs at least three visible charts; with one or two it returns the flipped
        // default, as mode 1 does (default 1 gives 0). Values outside 0..2 are returned unchanged.
        if (layoutMode == 2) {
            final int visibleCount = getVisibleCount();

            if (visibleCount <= 2) {
                // grid with 2 or less items falls back to the flipped default
                return (defaultLayout != 0) ? 0 : 1;
            } else {
                return layoutMode;
            }
        } else {
            return layoutMode;
        }
    }

    /**
     * Passing -1 shows all charts; any other id shows only the ChartView with that id, and if no
     * child matches, every child ends up hidden. The terminal is told the same id, and it is saved
     * under Chart.MDI.Maximized for reloadCharts to restore. Nothing happens without an active
     * terminal.
     */
    public void maximizeChart(int chartId) {
        TerminalHistory terminal = Terminal.current();

        if (terminal == null) {
            return;
        }

        if (chartId == -1) {
            // make everything visible
            for (int childIndex = 0; childIndex < getChildCount(); ++childIndex) {
                getChildAt(childIndex).setVisibility(View.VISIBLE);
            }

            terminal.historyMaximizeChart(-1);
        } else {
            // hide everything besides chart one
            for (int childIndex = 0; childIndex < getChildCount(); ++childIndex) {
                View view = getChildAt(childIndex);
                view.setVisibility(View.GONE);

                if (view instanceof ChartView) {
                    if (((ChartView) view).getChartId() == chartId) {
                        view.setVisibility(View.VISIBLE);
                    }
                }
            }

            terminal.historyMaximizeChart(chartId);
        }

        Settings.putInt("Chart.MDI.Maximized", chartId);
        // Visibility changes alter the visible count, which drives both the shadows and the slice
        // sizes, so both a redraw and a new layout pass are requested.
        invalidate();
        requestLayout();
    }

    /**
     * Applies to the last ChartView with a matching id; an unknown id does nothing.
     */
    private void setChartCursorMode(int chartId, boolean enabled) {
        View chart = null;

        for (int childIndex = 0; childIndex < getChildCount(); ++childIndex) {
            View child = getChildAt(childIndex);
            if (child instanceof ChartView && ((ChartView) child).getChartId() == chartId) {
                chart = child;
            }
        }

        if (chart == null) {
            return;
        }

        ((ChartView) chart).setCrossAllowed(enabled);
    }

    /**
     * Listens to event code 1023 for reloads and 1024 for chart commands. It builds the charts if
     * the group is still empty, for example when the constructor ran before a terminal was
     * available.
     */
    public void subscribeEvents() {
        // subscribe on reload event
        Publisher.subscribe((short) 1023, reloadListener);
        Publisher.subscribe((short) 1024, commandListener);

        if (getChildCount() == 0) {
            reloadCharts();
        }
    }

    /**
     * Besides unregistering both listeners, resets every chart's cursor mode to 0 in the terminal;
     * that step is skipped without an active terminal.
     */
    public void unsubscribeEvents() {
        // cleanup listeners
        Publisher.unsubscribe((short) 1023, reloadListener);
        Publisher.unsubscribe((short) 1024, commandListener);

        final TerminalHistory history = Terminal.current();
        if (history == null) {
            return;
        }

        for (int childIndex = 0; childIndex < getChildCount(); ++childIndex) {
            View child = getChildAt(childIndex);

            if (!(child instanceof ChartView)) {
                continue;
            }

            history.historyChartCursorMode(((ChartView) child).getChartId(), 0);
        }
    }

    /**
     * Rebuilds the children from the terminal's chart list, in list order. Views are removed
     * first, so the group stays empty when there is no terminal, no context or no charts. Negative
     * ids are skipped. A saved maximized id is passed back to the terminal, and all other charts
     * start GONE. Does nothing in the layout editor preview (edit mode).
     */
    public void reloadCharts() {
        if (isInEditMode()) {
            return;
        }

        removeAllViews();

        Context context = this.getContext();
        Terminal history = Terminal.current();
        ChartSurface.ToolbarListener listener = toolbarListenerRef == null ? null : toolbarListenerRef.get();

        if (history == null || context == null) {
            return;
        }

        int[] chartIds = history.historyChartsList();
        if (chartIds == null || chartIds.length < 1) {
            return;
        }

        int maximized = Settings.getInt("Chart.MDI.Maximized", -1);

        if (maximized != -1) {
            // tell core which chart is maximized
            history.historyMaximizeChart(maximized);
        }

        ThemePrefs.applyDefaultScheme(history, context);

        for (int chartId : chartIds) {
            if (chartId < 0) {
                continue;
            }

            ChartView chart = new ChartView(context);
            chart.setChartId(chartId);
            chart.setToolbarListener(listener);

            if (maximized != -1 && chartId != maximized) {
                chart.setVisibility(GONE);
            }

            addView(chart);
        }

        // Also sets the background, which depends on whether any chart was added.
        updateColors();
    }

    /**
     * The start index and a signed offset are passed to the terminal; moving index 3 to 1 sends a
     * shift of -2. The views are then rebuilt to follow the new order. Out-of-range indexes, or
     * fewer than two children, are ignored.
     */
    public void moveChart(int startIndex, int destinationIndex) {
        int chartsCount = getChildCount();

        if (chartsCount < 2 || startIndex < 0 || startIndex >= chartsCount || destinationIndex >= chartsCount || destinationIndex < 0) {
            return;
        }

        TerminalHistory history = Terminal.current();
        if (history != null) {
            history.historyChartShift(startIndex, destinationIndex - startIndex);
            reloadCharts(); // must reorder views
        }
    }

    /**
     * An empty group is transparent; otherwise it takes the dialog background loaded in the
     * constructor. Each chart's cross-off button gets alpha 0.8 when its color info has type 1 and
     * 0.4 otherwise. A null color info or a missing button throws NullPointerException, which is
     * caught so that chart is skipped. Finally, the selected shadow shaders are rebuilt at 3dp.
     */
    public void updateColors() {
        TerminalHistory history = Terminal.current();

        if (getChildCount() == 0) {
            setBackgroundColor(Color.TRANSPARENT);
            return;
        } else {
            setBackgroundColor(backgroundColor);
        }

        for (int childIndex = 0; childIndex < getChildCount(); ++childIndex) {
            View chart = getChildAt(childIndex);
            if (!(chart instanceof ChartView)) {
                continue;
            }

            ChartColorInfo info = history.historyChartGetCurrentColors(((ChartView) chart).getChartId());

            try {
                float alpha = info.type == 1 ? 0.8f : 0.4f;
                chart.findViewById(R.id.chart_button_cross_off).setAlpha(alpha);
            } catch (NullPointerException npe) {
                // no colors or no button: skip it
            }
        }

        selectedShadow.cornerPaint.setShader(new RadialGradient(0, 0, DeviceUtils.dpToPx(3f), new int[]{shadowColor, 0x0}, new float[]{0f, 1f}, Shader.TileMode.CLAMP));
        selectedShadow.edgePaint.setShader(new LinearGradient(0, 0, 0, -DeviceUtils.dpToPx(3f), new int[]{shadowColor, 0x0}, new float[]{0f, 1f}, Shader.TileMode.CLAMP));
    }

    /**
     * Forces at least one pixel of width and height, so a slice narrower than the 2*step inset
     * becomes 1px wide instead of inverted.
     */
    private void layoutChild(View child, int x1, int y1, int x2, int y2) {
        if (x2 <= x1) {
            x2 = x1 + 1;
        }
        if (y2 <= y1) {
            y2 = y1 + 1;
        }

        child.layout(x1, y1, x2, y2);
    }

    /**
     * Lays out or measures children startIndex..endIndex-1 in the given rectangle by halving both
     * the index range and the rectangle, alternating the split direction at each level. Mode 0
     * cuts into left and right halves, mode 1 into top and bottom. With three children in a wide
     * area, the index split at 1 puts child 0 on the left half, and children 1 and 2 share the
     * right half, split vertically with 1 above 2. With an odd count, the first half gets fewer
     * children but the same area.
     */
    private void distributeGrid(int startIndex, int endIndex, int mode, int left, int right, int top, int bottom, boolean measure) {
        if (startIndex >= endIndex) {
            return;
        }

        // Leaf case: the child is inset by 4dp on each side, and measure and layout use the same
        // rectangle so the two passes agree.
        if (startIndex + 1 == endIndex) {
            // single child left: measure or lay it out
            int padding = (int) DeviceUtils.dpToPx(4f);
            View view = getChildAt(startIndex);

            if (measure) {
                int actualWidth = right - left;
                int actualHeight = bottom - top;
                measureChildExactly(view, actualWidth - padding * 2, actualHeight - padding * 2);
            } else {
                layoutChild(view, left + padding, top + padding, right - padding, bottom - padding);
            }

            return;
        }

        if (mode == 0) {
            // split horizontally
            int splitIndex = (startIndex + endIndex) / 2;
            int splitAt = (left + right) / 2;
            distributeGrid(startIndex, splitIndex, 1, left, splitAt, top, bottom, measure);
            distributeGrid(splitIndex, endIndex, 1, splitAt, right, top, bottom, measure);
        } else {
            // split vertically
            int splitIndex = (startIndex + endIndex) / 2;
            int splitAt = (top + bottom) / 2;
            distributeGrid(startIndex, splitIndex, 0, left, right, top, splitAt, measure);
            distributeGrid(splitIndex, endIndex, 0, left, right, splitAt, bottom, measure);
        }
    }

    /**
     * Dialog background color, read in the constructor before reloadCharts so that updateColors
     * can use it.
     */
    private int backgroundColor;

    /**
     * Rows and columns share the content box equally among visible children: child i of n gets the
     * slice from size*i/n to size*(i+1)/n, multiplying first so the last slice ends exactly at the
     * edge. Each slice is inset by step, which is 4dp when several charts are visible and 0 for
     * one. With height 900, three charts and step 8, the middle chart spans 300..600 and is placed
     * at 308..592.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getMeasuredWidth() - getPaddingRight();
        int bottom = getMeasuredHeight() - getPaddingBottom();

        int width = right - left;
        int height = bottom - top;

        final int childCount = getChildCount();
        final int visibleCount = getVisibleCount();
        if (visibleCount == 0) {
            // nothing to lay out
            return;
        }

        int chartIndex = 0;
        final int actualMode = getActualMode();
        final int step = (visibleCount == 1 ? 0 : (int) DeviceUtils.dpToPx(4f));

        for (int childIndex = 0; childIndex < childCount; ++childIndex) {
            final View child = getChildAt(childIndex);
            if (child.getVisibility() == GONE) {
                continue;
            }

            switch (actualMode) {
                case 0: {
                    int y1step = height * chartIndex / visibleCount;
                    int y2step = height * (chartIndex + 1) / visibleCount;
                    layoutChild(child, step, y1step + step, width - step, y2step - step);
                    break;
                }

                case 1: {
                    int x1step = width * chartIndex / visibleCount;
                    int x2step = width * (chartIndex + 1) / visibleCount;
                    layoutChild(child, x1step + step, step, x2step - step, height - step);
                }
            }

            // fill chart index only on visible/non-hidden/whatever charts
            ++chartIndex;
        }

        // The grid is placed after the loop because distributeGrid walks the children itself; it
        // splits left-right first when the view is wider than tall.
        switch (actualMode) {
            case 2: {
                boolean isHorizontal = (getMeasuredWidth() > getMeasuredHeight());
                distributeGrid(0, getChildCount(), isHorizontal ? (0) : (1), 0, r - l, 0, b - t, false);
                break;
            }
        }
    }

    /**
     * Counts children that are not GONE; INVISIBLE ones still count and keep their slice.
     */
    private int getVisibleCount() {
        // get visible children count
        int childCount = 0;

        int count = getChildCount();

        for (int childIndex = 0; childIndex < count; ++childIndex) {
            if (getChildAt(childIndex).getVisibility() != GONE) {
                ++childCount;
            }
        }

        return childCount;
    }

    /**
     * Clamps both sizes to at least 1px and measures with EXACTLY, so each chart takes exactly the
     * slice it is given.
     */
    private void measureChildExactly(View child, int w, int h) {
        if (w <= 0) {
            w = 1;
        }
        if (h <= 0) {
            h = 1;
        }

        child.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
    }

    /**
     * Mirrors onLayout's slicing so the measured sizes match the rectangles later given to
     * layoutChild; the grid is measured by the same distributeGrid call with measure set to true.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();

        final int childCount = getChildCount();
        final int visibleCount = getVisibleCount();

        if (visibleCount == 0) {
            return;
        }

        int chartIndex = 0;
        final int actualMode = getActualMode();
        final int step = (visibleCount == 1 ? 0 : (int) DeviceUtils.dpToPx(4f));

        for (int childIndex = 0; childIndex < childCount; ++childIndex) {
            View child = getChildAt(childIndex);

            if (child.getVisibility() == GONE) {
                continue;
            }

            switch (actualMode) {
                case 0:
                case 1: {
                    int y1step = height * chartIndex / visibleCount;
                    int y2step = height * (chartIndex + 1) / visibleCount;

                    if (actualMode == 0) {
                        // in stacked mode, everyone get same space
                        measureChildExactly(child, width - 2 * step, y2step - y1step - 2 * step);
                    } else {
                        // in summed mode, every one gets all height

                        int x1step = width * chartIndex / visibleCount;
                        int x2step = width * (chartIndex + 1) / visibleCount;
                        measureChildExactly(child, x2step - x1step - step * 2, height - step * 2);
                    }
                    break;
                }

                case 2:
                    break;
            }

            // use this counter ONLY in modes with correct chart order
            ++chartIndex;
        }

        switch (actualMode) {
            case 2: {
                boolean isHorizontal = (getMeasuredWidth() > getMeasuredHeight());
                distributeGrid(0, getChildCount(), isHorizontal ? (0) : (1), 0, width, 0, height, true);
                break;
            }
        }
    }

    /**
     * Sets specific mode for showing charts
     *
     * @param newMode to set
     */

    public void setChartLayoutMode(int newMode) {
        // Values other than 0, 1 and 2 are ignored. An accepted mode first restores all charts and
        // is then saved under Chart.MDI.Layout, which the constructor reads.
        if (newMode == 0 || newMode == 1 || newMode == 2) {
            // show all charts on any layout mode switching
            maximizeChart(-1);
            layoutMode = newMode;
            Settings.putInt("Chart.MDI.Layout", newMode);
            invalidate();
            requestLayout();
        }
    }

    /**
     * Stores the flag and passes it to every existing ChartView.
     */
    public void setFullscreenMode(boolean on) {
        fullscreen = on;

        for (int childIndex = 0; childIndex < getChildCount(); ++childIndex) {
            View view = getChildAt(childIndex);
            if (view instanceof ChartView) {
                ((ChartView) view).setFullscreenMode(fullscreen);
            }
        }
    }

    /**
     * Restores all charts first, then asks the terminal for a new chart id; a negative id means
     * none was allocated, and nothing is added. On non-tablet devices the new chart copies the
     * selected chart's colors, applied for the current dark or light theme.
     */
    public void addChart() {
        TerminalHistory history = Terminal.current();

        if (history == null) {
            return;
        }

        maximizeChart(-1);

        ChartSurface.ToolbarListener listener = toolbarListenerRef == null ? null : toolbarListenerRef.get();

        int chartId = history.historyAllocChart();
        if (chartId < 0) {
            return;
        }

        ChartView view = new ChartView(getContext());
        view.setChartId(chartId);
        view.setToolbarListener(listener);
        addView(view);

        if (!DeviceUtils.isTablet()) {
            // copy colors of the selected chart
            int primaryChartId = history.historySelectedChart();
            ChartColorInfo info = history.historyChartGetCurrentColors(primaryChartId);

            if (info != null) {
                boolean dark = ThemePrefs.isDarkTheme(getContext());
                history.historyChartSetColorScheme(view.getChartId(), info, dark);
            }
        }

        updateColors();
    }

    /**
     * Frees the chart in the terminal, shows all charts again and rebuilds the views from the
     * terminal's updated list.
     */
    public void removeChart(int chartId) {
        TerminalHistory history = Terminal.current();

        if (history == null) {
            return;
        }

        history.historyFreeChart(chartId);
        maximizeChart(-1);
        reloadCharts();
    }

    /**
     * Existing charts get the listener directly; charts created later read it from the weak
     * reference.
     */
    public void setToolbarListener(ChartSurface.ToolbarListener listener) {
        toolbarListenerRef = new WeakReference<>(listener);

        int childCount = getChildCount();
        for (int childIndex = 0; childIndex < childCount; ++childIndex) {
            View child = getChildAt(childIndex);

            if (child instanceof ChartView) {
                ((ChartView) child).setToolbarListener(listener);
            }
        }
    }

    /**
     * backgroundColor must be read before reloadCharts, since reloadCharts may call updateColors.
     * The normal shadow shaders are set only here, while updateColors also rebuilds the selected
     * ones. Because the paints are static, every new instance resets them.
     */
    public ChartsMdiGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        layoutMode = Settings.getInt("Chart.MDI.Layout", layoutMode);
        backgroundColor = context.getResources().getColor(R.color.background_dialog);

        reloadCharts();

        // prepare shadows
        normalShadow.cornerPaint.setShader(new RadialGradient(0, 0, DeviceUtils.dpToPx(3f), new int[]{0x0, 0x0}, new float[]{0f, 1f}, Shader.TileMode.CLAMP));
        normalShadow.edgePaint.setShader(new LinearGradient(0, 0, 0, -DeviceUtils.dpToPx(3f), new int[]{0x0, 0x0}, new float[]{0f, 1f}, Shader.TileMode.CLAMP));
        selectedShadow.cornerPaint.setShader(new RadialGradient(0, 0, DeviceUtils.dpToPx(3f), new int[]{shadowColor, 0x0}, new float[]{0f, 1f}, Shader.TileMode.CLAMP));
        selectedShadow.edgePaint.setShader(new LinearGradient(0, 0, 0, -DeviceUtils.dpToPx(3f), new int[]{shadowColor, 0x0}, new float[]{0f, 1f}, Shader.TileMode.CLAMP));

    }
}
