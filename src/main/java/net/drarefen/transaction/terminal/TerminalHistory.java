/*
 * Declares the native chart, indicator and history bindings; most of them take a chart index from
 * historyAllocChart or historyChartsList. On the Java side, the constructor sizes a history cache
 * from available memory, and initHistory passes that size to native initialization. Saved charts
 * load at most once per subscription. subscribeChart registers for message 1007 and tries a load
 * straight away. Each later 1007 message retries until a load succeeds, and unsubscribeChart
 * clears the flag so the next subscription loads again. timeframeToPeriod maps timeframe names to
 * the native period codes.
 */
package net.drarefen.transaction.terminal;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

import net.drarefen.tools.DeviceInfo;
import net.drarefen.transaction.types.ChartColorInfo;
import net.drarefen.transaction.types.ChartWindowInfo;
import net.drarefen.transaction.types.DataWindowRecord;
import net.drarefen.transaction.types.IndicatorDescription;
import net.drarefen.transaction.types.IndicatorInfo;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

/**
 * Mobile terminal history methods.
 */

public abstract class TerminalHistory extends TerminalTrade {

    /**
     * Set only when chartLoad succeeds; it makes loadChart a no-op until unsubscribeChart resets
     * it.
     */
    private boolean chartLoaded = false;
    /**
     * Entry count computed once in the constructor and passed to native code by initHistory.
     */
    private final int cacheSize;

    public static native boolean initializeOpenGL();

    public static native void shutdownOpenGL();

    public static native boolean drawOpenGl(final int index, final int state, final int ticks);

    public final native boolean historyChartTrade(final int index, boolean enable);

    public final native boolean historyChartTrade(final int index);

    public final native boolean historyChartObjShared(final int index, final boolean enable);

    public final native boolean historyChartObjShared(final int index);

    public final native int historyChartBorderRight(final int index);

    public final native boolean historyChartDataWindow(final int index, final boolean enable);

    public final native boolean historyChartDataWindow(final int index, final List<DataWindowRecord> dataLabels);

    public final native boolean historyChartDataWindow(final int index);

    public final native boolean historyChartClick(final int index, final float x, final float y);

    public final native boolean historyChartPointerDown(final int index, final float x, final float y);

    public final native boolean historyChartPointerUp(final int index, final float x, final float y);

    public final native ChartColorInfo historyChartGetDefaultColors(final int index, final boolean ignoreColorScheme);

    public final native ChartColorInfo historyChartGetCurrentColors(final int index);

    public final native boolean historyChartLastLine(final int index, final boolean enable);

    public final native boolean historyChartLastLine(final int index);

    public final native void historyChartPeriod(final int index, final int period);

    public final native int historyChartPeriod(final int index);

    public final native void historyChartMode(final int index, final int mode);

    public final native int historyChartMode(final int index);

    public final native void historyChartVolumes(final int index, final int volumes);

    public final native int historyChartVolumes(final int index);

    public final native void historyChartCursorMode(final int index, final int flags);

    public final native int historyChartCursorMode(final int index);

    public final native void historyChartScale(final int index, final float step, final int centerPos);

    public final native void historyChartScaleSet(final int index, final float step);

    public final native int historyChartScale(final int index);

    public final native void historyChartSetColorScheme(final int index, final int colorScheme, final boolean
        makeDefault);

    public final native void historyChartSetColorScheme(final int index, final ChartColorInfo newColorScheme, final
        boolean makeDefault);

    public native boolean historyChartShift(final int index, final int from);

    public final native boolean historyChartRuler(final int index, final int quickStep, final float x, final float y);

    public final native boolean historyChartAskLine(final int index, final boolean enable);

    public final native boolean historyChartAskLine(final int index);

    public final native boolean historyChartSeparator(final int index, final boolean enable);

    public final native boolean historyChartSeparator(final int index);

    public native int historySelectedChart();

    public native int historyMaximizedChart();

    public final native boolean historyChartOHLC(final int index, final boolean enable);

    public final native boolean historyChartOHLC(final int index);

    public final native float[] historyChartWindowRect(final int index, final int window);

    public final native boolean historyChartWindows(final int index, final List<ChartWindowInfo> array);

    public native int[] historyChartsList();

    public native boolean historySelectChart(final int index);

    public native void historyMaximizeChart(final int index);

    public final native boolean historyChartMove(final int index, final float x, final float y, final float dx, final
        float dy, final float vx, final float vy);

    public final native void historyChartStopMove(final int index);

    public final native boolean historyIndicatorDelete(final int index, final int window, final int number);

    public final native boolean historyIndicatorDelete();

    public native int historyAllocChart();

    public native boolean historyFreeChart(final int index);

    protected native void historyClearCache(final String path);

    protected native void historyBaseShutdown();

    private native boolean historyInitialize(final String path, final int cacheSize);

    private native boolean chartLoad(final String data);

    public final native void historyChartSymbol(final int index, final int symbolIndex);

    public final native String historyChartSymbol(final int index);

    public final native boolean historyIndicatorsGet(final List<IndicatorDescription> array);

    public final native boolean historyChartSave();

    public final native int historyIndicatorCreate(final int index, final int indicatorType, final String data);

    public final native int historyIndicatorAdd(final int index, boolean full);

    public final native boolean historyIndicatorUpdate(final int index, final int window, final int number, final
        IndicatorInfo indicatorInfo);

    public final native boolean historyIndicatorUpdate(final int index, final IndicatorInfo indicatorInfo);

    public final native boolean historyIndicatorInfo(final int index, final int window, final int number, final
        IndicatorInfo indicatorInfo);

    public final native boolean historyIndicatorInfo(final int index, final IndicatorInfo indicatorInfo);

    public final native boolean historyIndicatorSettingsDefault(final int index, final int window, final int number);

    public final native boolean historyIndicatorSettingsDefault(final int index);

    public final native boolean historyIndicatorLevelsDefault(final int index, final int window, final int number);

    public final native boolean historyIndicatorLevelsDefault(final int index);

    protected native boolean indicatorsInitialize(final String data);

    public final native int historyChartState(final int index);

    public TerminalHistory(final Context context) {
        super(context);
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        // Free memory is taken in whole MiB. Its natural log minus 4, times 1000, gets a floor of
        // 1500 and is then tripled. With 2048 MiB free: ln 2048 ≈ 7.62, minus 4 gives 3.62, times
        // 1000 gives 3624, so the size is 10872. With 64 MiB free: ln 64 ≈ 4.16, which gives 158,
        // so the floor applies and the size is 4500. Under 1 MiB gives log(0) = -Infinity, which
        // casts to Integer.MIN_VALUE and also ends at 4500.
        cacheSize = Math.max((int) ((Math.log(mi.availMem / 1048576L) - 4) * 1000), 1500) * 3;
    }

    /**
     * Every message it receives, whatever the parameters, just triggers loadChart, which ignores
     * it once charts are loaded.
     */
    private final MessageHandler chartListener = new MessageHandler() {
        @Override
        public void onMessage(int message, int wParam, Object lParam) {
            loadChart();
        }
    };

    private void loadChart() {
        if (chartLoaded) {
            return;
        }
        StringBuilder path = DeviceInfo.chartsPath();
        if (path == null) {
            return;
        }
        // A failed load leaves the flag false, so the next 1007 message tries again; a null charts
        // path skips loading without setting the flag.
        chartLoaded = chartLoad(path.toString());
    }

    /**
     * Converts a timeframe name to the native period code
     */
    public static int timeframeToPeriod(final String timeframe, final int wantsTicks) {
        // Matching ignores case, so "h1" returns 16385. Any name not in the list returns
        // wantsTicks unchanged, so callers choose the fallback. A null timeframe throws
        // NullPointerException.
        switch (timeframe.toUpperCase()) {
            case "M1":
                return 1;
            case "M5":
                return 5;
            case "M15":
                return 15;
            case "M30":
                return 30;
            case "H1":
                return 16385;
            case "H4":
                return 16388;
            case "D1":
                return 16408;
            case "W1":
                return 32769;
            case "MN":
                return 49153;
            default:
                return wantsTicks;
        }
    }

    protected void subscribeChart() {
        // Subscribing happens before the direct load, so a message that arrives after this call
        // still triggers loadChart.
        Publisher.subscribe((short) 1007, chartListener);
        loadChart();
    }

    protected void unsubscribeChart() {
        Publisher.unsubscribe((short) 1007, chartListener);
        // Resetting the flag after unsubscribing makes the next subscribeChart load the charts
        // again.
        chartLoaded = false;
    }

    protected boolean initHistory(final String path) {
        return historyInitialize(path, cacheSize);
    }
}
