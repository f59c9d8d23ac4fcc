// Part of the plain stand-in for the app's native trading engine (not a rebuild of it):
// the chart objects of each chart, kept as handed in and given back.
package engine;

import net.drarefen.transaction.types.*;
import net.drarefen.ui.Publisher;
import java.util.ArrayList;
import java.util.List;

public final class TerminalObject {
	private static final int DATA_SIZE = 128;
	private static final double[] FIBO = {0, 23.6, 38.2, 50, 61.8, 100};

	private static final class Obj {
		int chart;
		String name;
		int type;
		int color;
		int width;
		byte[] data;
		List<ObjectInfo.Level> levels;
		String symbol;
		int[] periods;
	}

	private static final List<Obj> _sObjects = new ArrayList<>();
	private static int _sSelectedType = ObjectInfo.OBJ_TYPE_TREND;
	private static int _sCounter;

	private static List<ObjectInfo.Level> levels(int type) {
		List<ObjectInfo.Level> levels = new ArrayList<>();
		if (type >= ObjectInfo.OBJ_TYPE_FIBO && type <= ObjectInfo.OBJ_TYPE_FIBO_EXPANSION)
			for (double level : FIBO)
				levels.add(new ObjectInfo.Level(String.valueOf(level), level / 100, 0xFF808080, 1, 0));
		return levels;
	}

	private static List<ObjectInfo.Level> copy(List<ObjectInfo.Level> src) {
		List<ObjectInfo.Level> levels = new ArrayList<>();
		if (src != null)
			for (ObjectInfo.Level l : src)
				levels.add(new ObjectInfo.Level(l.name, l.level, l.color, l.width, l.style));
		return levels;
	}

	private static Obj find(int chart, String name) {
		for (Obj o : _sObjects)
			if (o.chart == chart && o.name.equals(name))
				return o;
		return null;
	}

	private static byte[] data(byte[] bytes) {
		byte[] data = new byte[Math.max(DATA_SIZE, bytes == null ? 0 : bytes.length)];
		if (bytes != null)
			System.arraycopy(bytes, 0, data, 0, bytes.length);
		return data;
	}

	/**
	 * Adds an object of the selected type on a chart (a tap in object-placing mode); returns its name,
	 * or null with event 1018 when the chart has its 512 objects already.
	 */
	static synchronized String place(int chart, String symbol) {
		if (_sObjects.stream().filter(o -> o.chart == chart).count() >= 512) {
			Publisher.pumpMessage(1018, 0, chart, null);
			return null;
		}
		Obj o = new Obj();
		o.chart = chart;
		o.type = _sSelectedType;
		o.name = ObjectInfo.getType(o.type) + " " + (++_sCounter);
		o.color = 0xFFD50000;
		o.width = 1;
		o.data = new byte[DATA_SIZE];
		o.levels = levels(o.type);
		o.symbol = symbol;
		o.periods = new int[0];
		_sObjects.add(o);
		return o.name;
	}

	static synchronized void forget(int chart) {
		_sObjects.removeIf(o -> o.chart == chart);
	}

	public static String objectTapTest(Object self, int current, float x, float y) {
		return null;
	}

	public static ObjectInfo objectInfoGet(Object self, int current, String name) {
		int chart = TerminalHistory.chartId(current);
		synchronized (TerminalObject.class) {
			Obj o = find(chart, name);
			return o == null ? null : new ObjectInfo(o.name, o.type, o.color, o.width, o.data.clone(), copy(o.levels), o.symbol, o.periods.clone());
		}
	}

	public static ObjectInfo objectDefaultGet(Object self, int current, String name) {
		int chart = TerminalHistory.chartId(current);
		synchronized (TerminalObject.class) {
			Obj o = find(chart, name);
			return o == null ? null : new ObjectInfo(o.name, o.type, 0xFFD50000, 1, o.data.clone(), levels(o.type), o.symbol, new int[0]);
		}
	}

	public static boolean objectsInfoGet(Object self, int current, List<ObjectInfoLight> objs) {
		int chart = TerminalHistory.chartId(current);
		synchronized (TerminalObject.class) {
			for (Obj o : _sObjects)
				if (o.chart == chart)
					objs.add(new ObjectInfoLight(o.name, o.type, o.symbol));
		}
		return true;
	}

	public static synchronized boolean objectSelect(Object self, int current) {
		if (current < ObjectInfo.OBJ_TYPE_LINE_VERTICAL || current > ObjectInfo.OBJ_TYPE_SHAPE_ELLIPSE)
			return false;
		_sSelectedType = current;
		return true;
	}

	/** Stores info under its (possibly new) name in place of the object called name. */
	public static boolean objectUpdate(Object self, int current, String name, ObjectInfo info, byte[] bytes) {
		int chart = TerminalHistory.chartId(current);
		synchronized (TerminalObject.class) {
			Obj o = find(chart, name);
			if (o == null) {
				o = new Obj();
				o.chart = chart;
				_sObjects.add(o);
			}
			o.name = info.name == null || info.name.isEmpty() ? name : info.name;
			o.type = info.type;
			o.color = info.color;
			o.width = info.width;
			o.data = data(bytes);
			o.levels = copy(info.levels);
			o.symbol = info.symbol;
			o.periods = info.periods == null ? new int[0] : info.periods.clone();
		}
		return true;
	}

	public static synchronized int objectSelected(Object self) {
		return _sSelectedType;
	}

	public static boolean internalObjectDelete(Object self, int current, String name) {
		int chart = TerminalHistory.chartId(current);
		synchronized (TerminalObject.class) {
			return _sObjects.remove(find(chart, name));
		}
	}

	public static boolean objectValidateName(Object self, int current, String name) {
		return name != null && !name.isEmpty();
	}
}
