// Part of the plain stand-in for the app's native trading engine (not a rebuild of it):
// the chart list with each chart's settings, colours and indicators as handed in; nothing is drawn.
package engine;

import net.drarefen.transaction.types.*;
import net.drarefen.ui.Publisher;
import java.util.ArrayList;
import java.util.List;

public final class TerminalHistory {
	private static final int PERIOD_H1 = 16385;
	/** Name, group, window (0 the price chart, 1 one of its own), default data, graphs, levels. */
	private static final String[][] INDICATORS = {
		{"Moving Average", "Trend", "0", "14,0", "1", ""},
		{"Bollinger Bands", "Trend", "0", "20,0,2.0", "3", ""},
		{"Envelopes", "Trend", "0", "14,0,0.1", "2", ""},
		{"Standard Deviation", "Trend", "1", "20,0", "1", ""},
		{"Ichimoku Kinko Hyo", "Trend", "0", "9,26,52", "5", ""},
		{"Parabolic SAR", "Trend", "0", "0.02,0.2", "1", ""},
		{"Average Directional Movement Index", "Trend", "1", "14", "3", ""},
		{"Average True Range", "Oscillators", "1", "14", "1", ""},
		{"Bears Power", "Oscillators", "1", "13", "1", ""},
		{"Bulls Power", "Oscillators", "1", "13", "1", ""},
		{"Commodity Channel Index", "Oscillators", "1", "14", "1", "-100,100"},
		{"DeMarker", "Oscillators", "1", "14", "1", "0.3,0.7"},
		{"Force Index", "Oscillators", "1", "13,0,0", "1", ""},
		{"Momentum", "Oscillators", "1", "14", "1", ""},
		{"Moving Average of Oscillator", "Oscillators", "1", "12,26,9", "1", ""},
		{"MACD", "Oscillators", "1", "12,26,9", "2", ""},
		{"Relative Strength Index", "Oscillators", "1", "14", "1", "30,70"},
		{"Relative Vigor Index", "Oscillators", "1", "10", "2", ""},
		{"Stochastic Oscillator", "Oscillators", "1", "5,3,3,0,0", "2", "20,80"},
		{"Williams' Percent Range", "Oscillators", "1", "14", "1", "-80,-20"},
		{"Accumulation/Distribution", "Volumes", "1", "0", "1", ""},
		{"Money Flow Index", "Volumes", "1", "14,0", "1", "20,80"},
		{"On Balance Volume", "Volumes", "1", "0", "1", ""},
		{"Volumes", "Volumes", "1", "0", "1", ""},
		{"Accelerator Oscillator", "Bill Williams", "1", "", "1", ""},
		{"Alligator", "Bill Williams", "0", "13,8,8,5,5,3,2", "3", ""},
		{"Awesome Oscillator", "Bill Williams", "1", "", "1", ""},
		{"Fractals", "Bill Williams", "0", "", "2", ""},
		{"Gator Oscillator", "Bill Williams", "1", "13,8,8,5,5,3,2", "2", ""},
		{"Market Facilitation Index", "Bill Williams", "1", "0", "1", ""},
	};

	private static final class Indicator {
		int type;
		final IndicatorInfo info = new IndicatorInfo();
	}

	private static final class Chart {
		int id;
		long symbol;
		int period = PERIOD_H1;
		int mode = 1;
		int volumes;
		int cursor;
		int scale = 4;
		boolean trade = true;
		boolean objShared;
		boolean dataWindow;
		boolean lastLine;
		boolean askLine;
		boolean separator;
		boolean ohlc;
		boolean dark;
		ChartColorInfo colors = colors(ChartColorInfo.SCHEME_COLOR_ON_WHITE, false);
		final List<List<Indicator>> windows = new ArrayList<>();

		Chart() {
			windows.add(new ArrayList<>());
		}
	}

	private static final List<Chart> _sCharts = new ArrayList<>();
	private static int _sSelected = -1;
	private static int _sMaximized = -1;
	private static int _sNextId;
	private static Indicator _sPending;

	//--- helpers

	/** The data file's colours of the preset and theme; a code with no preset (custom) gets the first line's. */
	private static ChartColorInfo colors(int scheme, boolean dark) {
		String[] f = null;
		for (String[] line : Data.lines("colors"))
			if (line[1].equals(dark ? "1" : "0") && (f == null || line[0].equals(String.valueOf(scheme))))
				f = line;
		ChartColorInfo c = new ChartColorInfo();
		c.type = scheme;
		c.foreground = argb(f[2]);
		c.background = argb(f[3]);
		c.ask = argb(f[4]);
		c.bid = argb(f[5]);
		c.last = argb(f[6]);
		c.stopLevel = argb(f[7]);
		c.bullCandle = argb(f[8]);
		c.bearCandle = argb(f[9]);
		c.chartUp = argb(f[10]);
		c.chartDown = argb(f[11]);
		c.chartLine = argb(f[12]);
		c.volume = argb(f[13]);
		c.grid = argb(f[14]);
		return c;
	}

	private static int argb(String hex) {
		return (int) Long.parseLong(hex, 16);
	}

	private static ChartColorInfo copy(ChartColorInfo src) {
		ChartColorInfo c = new ChartColorInfo();
		c.type = src.type;
		c.foreground = src.foreground;
		c.background = src.background;
		c.ask = src.ask;
		c.bid = src.bid;
		c.last = src.last;
		c.stopLevel = src.stopLevel;
		c.bullCandle = src.bullCandle;
		c.bearCandle = src.bearCandle;
		c.chartUp = src.chartUp;
		c.chartDown = src.chartDown;
		c.chartLine = src.chartLine;
		c.volume = src.volume;
		c.grid = src.grid;
		return c;
	}

	private static void copy(IndicatorInfo src, IndicatorInfo dst) {
		dst.canCalculateFromBase = src.canCalculateFromBase;
		dst.canCalculateFromPrevious = src.canCalculateFromPrevious;
		dst.apply = src.apply;
		dst.data = src.data == null ? new byte[256] : src.data.clone();
		dst.graph.clear();
		for (IndicatorInfo.GraphInfo g : src.graph) {
			IndicatorInfo.GraphInfo one = new IndicatorInfo.GraphInfo();
			one.copy(g);
			dst.graph.add(one);
		}
		dst.levels.clear();
		for (IndicatorInfo.LevelInfo l : src.levels)
			dst.levels.add(new IndicatorInfo.LevelInfo(l.name, l.level, l.color, l.width, l.style));
	}

	/**
	 * Default settings: the data of the table (ints, or doubles for values with a point, one after
	 * another in native byte order), its graphs and its levels.
	 */
	private static void defaults(Indicator indicator, boolean settings, boolean levels) {
		IndicatorInfo info = indicator.info;
		String[] row = INDICATORS[indicator.type];
		if (settings) {
			info.canCalculateFromBase = true;
			info.canCalculateFromPrevious = false;
			info.apply = 0;
			info.data = new byte[256];
			java.nio.ByteBuffer data = java.nio.ByteBuffer.wrap(info.data).order(java.nio.ByteOrder.nativeOrder());
			for (String value : row[3].isEmpty() ? new String[0] : row[3].split(","))
				if (value.contains("."))
					data.putDouble(Double.parseDouble(value));
				else
					data.putInt(Integer.parseInt(value));
			info.graph.clear();
			for (int i = 0, n = Integer.parseInt(row[4]); i < n; i++) {
				IndicatorInfo.GraphInfo g = new IndicatorInfo.GraphInfo();
				g.name = n == 1 ? row[0] : row[0] + " " + (i + 1);
				g.width = 1;
				g.colorsTotal = 1;
				g.colors[0] = 0xFF2962FF;
				info.graph.add(g);
			}
		}
		if (levels) {
			info.levels.clear();
			for (String value : row[5].isEmpty() ? new String[0] : row[5].split(","))
				info.levels.add(new IndicatorInfo.LevelInfo("", Double.parseDouble(value), 0xFF808080, 1, 2));
		}
	}

	/** The chart with this id; -1 (or any negative) means the selected chart. */
	static Chart chart(int index) {
		return byId(index < 0 ? selected() : index);
	}

	private static Chart byId(int id) {
		for (Chart c : _sCharts)
			if (c.id == id)
				return c;
		return null;
	}

	static synchronized int chartId(int index) {
		Chart c = chart(index);
		return c == null ? -1 : c.id;
	}

	private static int selected() {
		if (byId(_sSelected) == null && !_sCharts.isEmpty())
			_sSelected = _sCharts.get(0).id;
		return _sSelected;
	}

	private static Chart alloc() {
		Chart c = new Chart();
		c.id = _sNextId++;
		Chart current = chart(-1);
		if (current != null) {
			c.symbol = current.symbol;
			c.period = current.period;
			c.colors = copy(current.colors);
			c.dark = current.dark;
		} else {
			List<SelectedRecord> records = new ArrayList<>();
			TerminalSelected.selectedGet(null, records);
			List<TerminalSymbols.Sym> symbols = TerminalSymbols.symbols();
			c.symbol = !records.isEmpty() ? records.get(0).id : symbols.isEmpty() ? 0 : symbols.get(0).id;
		}
		_sCharts.add(c);
		return c;
	}

	private static Indicator indicator(int index, int window, int number) {
		Chart c = chart(index);
		if (c == null || window < 0 || window >= c.windows.size() || number < 0 || number >= c.windows.get(window).size())
			return null;
		return c.windows.get(window).get(number);
	}

	//--- OpenGL and touches: nothing is drawn

	public static boolean initializeOpenGL() {
		return false;
	}

	public static void shutdownOpenGL() {
	}

	public static boolean drawOpenGl(int index, int state, int ticks) {
		return false;
	}

	public static boolean historyChartClick(Object self, int index, float x, float y) {
		String name;
		int type;
		synchronized (TerminalHistory.class) {
			Chart c = chart(index);
			if (c == null || c.cursor != 1000)
				return false;
			c.cursor = 0;
			TerminalSymbols.Sym s = TerminalSymbols.find(c.symbol);
			type = TerminalObject.objectSelected(self);
			name = TerminalObject.place(c.id, s == null ? "" : s.name);
		}
		if (name == null)
			return false;
		Publisher.pumpMessage(1019, type, index, null);
		Publisher.pumpMessage(1014, 0, index, name);
		return true;
	}

	public static boolean historyChartPointerDown(Object self, int index, float x, float y) {
		return false;
	}

	public static boolean historyChartPointerUp(Object self, int index, float x, float y) {
		return false;
	}

	public static boolean historyChartRuler(Object self, int index, int quickStep, float x, float y) {
		return false;
	}

	public static boolean historyChartMove(Object self, int index, float x, float y, float dx, float dy, float vx, float vy) {
		return false;
	}

	public static void historyChartStopMove(Object self, int index) {
	}

	public static float[] historyChartWindowRect(Object self, int index, int window) {
		return new float[4];
	}

	public static int historyChartBorderRight(Object self, int index) {
		return 0;
	}

	//--- per chart flags

	public static synchronized boolean historyChartTrade(Object self, int index, boolean enable) {
		Chart c = chart(index);
		if (c != null)
			c.trade = enable;
		return c != null;
	}

	public static synchronized boolean historyChartTrade(Object self, int index) {
		Chart c = chart(index);
		return c != null && c.trade;
	}

	public static synchronized boolean historyChartObjShared(Object self, int index, boolean enable) {
		Chart c = chart(index);
		if (c != null)
			c.objShared = enable;
		return c != null;
	}

	public static synchronized boolean historyChartObjShared(Object self, int index) {
		Chart c = chart(index);
		return c != null && c.objShared;
	}

	public static synchronized boolean historyChartDataWindow(Object self, int index, boolean enable) {
		Chart c = chart(index);
		if (c != null)
			c.dataWindow = enable;
		return c != null;
	}

	public static boolean historyChartDataWindow(Object self, int index, List<DataWindowRecord> dataLabels) {
		return true;
	}

	public static synchronized boolean historyChartDataWindow(Object self, int index) {
		Chart c = chart(index);
		return c != null && c.dataWindow;
	}

	public static synchronized boolean historyChartLastLine(Object self, int index, boolean enable) {
		Chart c = chart(index);
		if (c != null)
			c.lastLine = enable;
		return c != null;
	}

	public static synchronized boolean historyChartLastLine(Object self, int index) {
		Chart c = chart(index);
		return c != null && c.lastLine;
	}

	public static synchronized boolean historyChartAskLine(Object self, int index, boolean enable) {
		Chart c = chart(index);
		if (c != null)
			c.askLine = enable;
		return c != null;
	}

	public static synchronized boolean historyChartAskLine(Object self, int index) {
		Chart c = chart(index);
		return c != null && c.askLine;
	}

	public static synchronized boolean historyChartSeparator(Object self, int index, boolean enable) {
		Chart c = chart(index);
		if (c != null)
			c.separator = enable;
		return c != null;
	}

	public static synchronized boolean historyChartSeparator(Object self, int index) {
		Chart c = chart(index);
		return c != null && c.separator;
	}

	public static synchronized boolean historyChartOHLC(Object self, int index, boolean enable) {
		Chart c = chart(index);
		if (c != null)
			c.ohlc = enable;
		return c != null;
	}

	public static synchronized boolean historyChartOHLC(Object self, int index) {
		Chart c = chart(index);
		return c != null && c.ohlc;
	}

	//--- colours

	/** The one caller passes the preset scheme's code and the dark-theme flag. */
	public static synchronized ChartColorInfo historyChartGetDefaultColors(Object self, int index, boolean ignoreColorScheme) {
		return colors(index, ignoreColorScheme);
	}

	public static synchronized ChartColorInfo historyChartGetCurrentColors(Object self, int index) {
		Chart c = chart(index);
		return c == null ? colors(ChartColorInfo.SCHEME_COLOR_ON_WHITE, false) : copy(c.colors);
	}

	/** The flag the callers pass is the dark theme; index -1 sets every chart. */
	public static synchronized void historyChartSetColorScheme(Object self, int index, int colorScheme, boolean makeDefault) {
		for (Chart c : _sCharts) {
			if (index < 0 || c.id == index) {
				c.dark = makeDefault;
				c.colors = colors(colorScheme, makeDefault);
			}
		}
	}

	public static synchronized void historyChartSetColorScheme(Object self, int index, ChartColorInfo newColorScheme, boolean makeDefault) {
		for (Chart c : _sCharts) {
			if (index < 0 || c.id == index) {
				c.dark = makeDefault;
				c.colors = copy(newColorScheme);
			}
		}
	}

	//--- period, mode, volumes, cursor, scale, symbol

	public static synchronized void historyChartPeriod(Object self, int index, int period) {
		Chart c = chart(index);
		if (c != null) {
			c.period = period;
			net.drarefen.transaction.ui.charts.ChartSurface.onStateChanged(0, c.id);
		}
	}

	public static synchronized int historyChartPeriod(Object self, int index) {
		Chart c = chart(index);
		return c == null ? PERIOD_H1 : c.period;
	}

	public static synchronized void historyChartMode(Object self, int index, int mode) {
		Chart c = chart(index);
		if (c != null)
			c.mode = mode;
	}

	public static synchronized int historyChartMode(Object self, int index) {
		Chart c = chart(index);
		return c == null ? 1 : c.mode;
	}

	public static synchronized void historyChartVolumes(Object self, int index, int volumes) {
		Chart c = chart(index);
		if (c != null)
			c.volumes = volumes;
	}

	public static synchronized int historyChartVolumes(Object self, int index) {
		Chart c = chart(index);
		return c == null ? 0 : c.volumes;
	}

	public static synchronized void historyChartCursorMode(Object self, int index, int flags) {
		Chart c = chart(index);
		if (c != null)
			c.cursor = flags;
	}

	public static synchronized int historyChartCursorMode(Object self, int index) {
		Chart c = chart(index);
		return c == null ? 0 : c.cursor;
	}

	public static void historyChartScale(Object self, int index, float step, int centerPos) {
	}

	public static synchronized void historyChartScaleSet(Object self, int index, float step) {
		Chart c = chart(index);
		if (c != null)
			c.scale = Math.round(step);
	}

	public static synchronized int historyChartScale(Object self, int index) {
		Chart c = chart(index);
		return c == null ? 4 : c.scale;
	}

	/** Publishes 1004 with code 0 (symbol changed), param the chart id. */
	public static void historyChartSymbol(Object self, int index, int symbolIndex) {
		int id;
		synchronized (TerminalHistory.class) {
			Chart c = chart(index);
			if (c == null || TerminalSymbols.find(symbolIndex) == null)
				return;
			c.symbol = symbolIndex;
			id = c.id;
		}
		Publisher.pumpMessage(1004, 0, id, null);
		net.drarefen.transaction.ui.charts.ChartSurface.onStateChanged(0, id);
	}

	public static synchronized String historyChartSymbol(Object self, int index) {
		Chart c = chart(index);
		TerminalSymbols.Sym s = c == null ? null : TerminalSymbols.find(c.symbol);
		return s == null ? null : s.name;
	}

	public static synchronized int historyChartState(Object self, int index) {
		return chart(index) == null ? 1 : 2;
	}

	//--- chart list

	/** Moves the chart at position index by from places (the caller passes position and delta). */
	public static synchronized boolean historyChartShift(Object self, int index, int from) {
		int to = index + from;
		if (index < 0 || index >= _sCharts.size() || to < 0 || to >= _sCharts.size())
			return false;
		_sCharts.add(to, _sCharts.remove(index));
		return true;
	}

	public static synchronized int historySelectedChart(Object self) {
		return selected();
	}

	public static synchronized int historyMaximizedChart(Object self) {
		return _sMaximized;
	}

	public static synchronized boolean historyChartWindows(Object self, int index, List<ChartWindowInfo> array) {
		Chart c = chart(index);
		if (c == null)
			return false;
		for (List<Indicator> window : c.windows) {
			String[] names = new String[window.size()];
			for (int i = 0; i < names.length; i++)
				names[i] = INDICATORS[window.get(i).type][0];
			array.add(TerminalSymbols.construct(ChartWindowInfo.class, (Object) names));
		}
		return true;
	}

	public static synchronized int[] historyChartsList(Object self) {
		int[] ids = new int[_sCharts.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = _sCharts.get(i).id;
		return ids;
	}

	public static synchronized boolean historySelectChart(Object self, int index) {
		if (chart(index) == null)
			return false;
		_sSelected = index;
		return true;
	}

	public static synchronized void historyMaximizeChart(Object self, int index) {
		_sMaximized = index;
	}

	public static synchronized int historyAllocChart(Object self) {
		return alloc().id;
	}

	public static synchronized boolean historyFreeChart(Object self, int index) {
		Chart c = chart(index);
		if (c == null || index < 0)
			return false;
		_sCharts.remove(c);
		TerminalObject.forget(c.id);
		return true;
	}

	public static void historyClearCache(Object self, String path) {
	}

	public static void historyBaseShutdown(Object self) {
	}

	/** The first load makes one chart on the first selected symbol and asks shown chart groups to rebuild (1023). */
	public static boolean historyInitialize(Object self, String path, int cacheSize) {
		boolean first;
		synchronized (TerminalHistory.class) {
			first = _sCharts.isEmpty();
			if (first)
				_sSelected = alloc().id;
		}
		if (first)
			Publisher.pumpMessage(1023, 0, 0, null);
		return true;
	}

	public static boolean chartLoad(Object self, String data) {
		return true;
	}

	public static boolean historyChartSave(Object self) {
		return true;
	}

	//--- indicators: a pending one (create, info, update, add or delete) and those on the charts

	public static boolean historyIndicatorsGet(Object self, List<IndicatorDescription> array) {
		for (int i = 0; i < INDICATORS.length; i++)
			array.add(new IndicatorDescription(INDICATORS[i][0], i, INDICATORS[i][1]));
		return true;
	}

	public static synchronized int historyIndicatorCreate(Object self, int index, int indicatorType, String data) {
		if (chart(index) == null || indicatorType < 0 || indicatorType >= INDICATORS.length)
			return 0;
		_sPending = new Indicator();
		_sPending.type = indicatorType;
		defaults(_sPending, true, true);
		return 1;
	}

	/** Trend indicators go on the price window, the others each in a window of their own. */
	public static synchronized int historyIndicatorAdd(Object self, int index, boolean full) {
		Chart c = chart(index);
		if (c == null || _sPending == null)
			return 0;
		if ("0".equals(INDICATORS[_sPending.type][2])) {
			c.windows.get(0).add(_sPending);
		} else {
			List<Indicator> window = new ArrayList<>();
			window.add(_sPending);
			c.windows.add(window);
		}
		_sPending = null;
		return 1;
	}

	public static synchronized boolean historyIndicatorDelete(Object self, int index, int window, int number) {
		Indicator indicator = indicator(index, window, number);
		if (indicator == null)
			return false;
		Chart c = chart(index);
		c.windows.get(window).remove(number);
		if (window > 0 && c.windows.get(window).isEmpty())
			c.windows.remove(window);
		Publisher.pumpMessage(1022, c.id, window, null);
		return true;
	}

	public static synchronized boolean historyIndicatorDelete(Object self) {
		_sPending = null;
		return true;
	}

	public static synchronized boolean historyIndicatorUpdate(Object self, int index, int window, int number, IndicatorInfo indicatorInfo) {
		Indicator indicator = indicator(index, window, number);
		if (indicator == null)
			return false;
		copy(indicatorInfo, indicator.info);
		return true;
	}

	public static synchronized boolean historyIndicatorUpdate(Object self, int index, IndicatorInfo indicatorInfo) {
		if (_sPending == null)
			return false;
		copy(indicatorInfo, _sPending.info);
		return true;
	}

	public static synchronized boolean historyIndicatorInfo(Object self, int index, int window, int number, IndicatorInfo indicatorInfo) {
		Indicator indicator = indicator(index, window, number);
		if (indicator == null)
			return false;
		copy(indicator.info, indicatorInfo);
		return true;
	}

	public static synchronized boolean historyIndicatorInfo(Object self, int index, IndicatorInfo indicatorInfo) {
		if (_sPending == null)
			return false;
		copy(_sPending.info, indicatorInfo);
		return true;
	}

	public static synchronized boolean historyIndicatorSettingsDefault(Object self, int index, int window, int number) {
		Indicator indicator = indicator(index, window, number);
		if (indicator != null)
			defaults(indicator, true, false);
		return indicator != null;
	}

	public static synchronized boolean historyIndicatorSettingsDefault(Object self, int index) {
		if (_sPending != null)
			defaults(_sPending, true, false);
		return _sPending != null;
	}

	public static synchronized boolean historyIndicatorLevelsDefault(Object self, int index, int window, int number) {
		Indicator indicator = indicator(index, window, number);
		if (indicator != null)
			defaults(indicator, false, true);
		return indicator != null;
	}

	public static synchronized boolean historyIndicatorLevelsDefault(Object self, int index) {
		if (_sPending != null)
			defaults(_sPending, false, true);
		return _sPending != null;
	}

	public static boolean indicatorsInitialize(Object self, String data) {
		return true;
	}
}
