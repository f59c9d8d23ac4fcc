/*
 * Describes a chart drawing object: name, type code, color, width, levels, symbol and periods,
 * plus a ChartObject decoded from the constructor's byte data and encoded back by getData. Static
 * helpers map the 24 type codes, 0 to 23, to a localized group label, a drawable icon, a localized
 * name and a fixed English name. hasLevels tells which types use level lists. Unknown codes fall
 * back to "?", -1 or null depending on the helper, and a static list holds the default favorite
 * types.
 */
package net.drarefen.transaction.types;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

import net.drarefen.transaction.R;
import net.drarefen.tools.Keep;

@Keep
public class ObjectInfo {
	/**
	 * Type codes 0 to 23 are the keys of every switch below; a new code needs a case in getGroup,
	 * getIcon and both getType overloads, and in hasLevels if it uses levels.
	 */
	public static final int OBJ_TYPE_LINE_VERTICAL = 0;
	public static final int OBJ_TYPE_LINE_HORIZONTAL = 1;
	public static final int OBJ_TYPE_TREND = 2;
	public static final int OBJ_TYPE_TREND_ANGLE = 3;
	public static final int OBJ_TYPE_CYCLES = 4;
	public static final int OBJ_TYPE_ARROWED_LINE = 5;
	public static final int OBJ_TYPE_CHANNEL = 6;
	public static final int OBJ_TYPE_CHANNEL_STDDEV = 7;
	public static final int OBJ_TYPE_CHANNEL_REGRESSION = 8;
	public static final int OBJ_TYPE_CHANNEL_PITCHFORK = 9;
	public static final int OBJ_TYPE_GANN_LINE = 10;
	public static final int OBJ_TYPE_GANN_FAN = 11;
	public static final int OBJ_TYPE_GANN_GRID = 12;
	public static final int OBJ_TYPE_FIBO = 13;
	public static final int OBJ_TYPE_FIBO_TIMES = 14;
	public static final int OBJ_TYPE_FIBO_FAN = 15;
	public static final int OBJ_TYPE_FIBO_ARC = 16;
	public static final int OBJ_TYPE_FIBO_CHANNEL = 17;
	public static final int OBJ_TYPE_FIBO_EXPANSION = 18;
	public static final int OBJ_TYPE_ELLIOTT_WAVE_5 = 19;
	public static final int OBJ_TYPE_ELLIOTT_WAVE_3 = 20;
	public static final int OBJ_TYPE_SHAPE_RECTANGLE = 21;
	public static final int OBJ_TYPE_SHAPE_TRIANGLE = 22;
	public static final int OBJ_TYPE_SHAPE_ELLIPSE = 23;
	
	/**
	 * One level of an object (name, value, color, width, style), set by the constructor but kept
	 * in public mutable fields.
	 */
	@Keep
	public static class Level {
		@Keep
		public String name;
		@Keep
		public double level;
		@Keep
		public int color;
		@Keep
		public int width;
		@Keep
		public int style;

		@Keep
		public Level(String name, double level, int color, int width, int style) {
			super();
			this.name = name;
			this.level = level;
			this.color = color;
			this.width = width;
			this.style = style;
		}
	}

	@Keep
	public String name;

	/**
	 * One of the OBJ_TYPE codes; it drives props decoding and hasLevels.
	 */
	@Keep
	public int type;

	@Keep
	public int color;

	@Keep
	public int width;
	
	/**
	 * Stored as the reference passed in, not copied; hasLevels marks the types it applies to.
	 */
	@Keep
	public List<Level> levels;

	@Keep
	public String symbol;
	
	@Keep
	public int[] periods;
	
	/**
	 * Decoded from the constructor's data by ChartObject.fromBytes for this type; getData turns it
	 * back into bytes and returns null when it is null.
	 */
	public ChartObject props;

	/**
	 * Public, mutable and shared by all instances; the static block fills it in the order vertical
	 * line, trend, horizontal line, trend by angle, cycles, arrowed line.
	 */
	public static final ArrayList<Integer> _sDefaultFavorites = new ArrayList<Integer>();

	static {
		_sDefaultFavorites.add(OBJ_TYPE_LINE_VERTICAL);
		_sDefaultFavorites.add(OBJ_TYPE_TREND);
		_sDefaultFavorites.add(OBJ_TYPE_LINE_HORIZONTAL);
		_sDefaultFavorites.add(OBJ_TYPE_TREND_ANGLE);
		_sDefaultFavorites.add(OBJ_TYPE_CYCLES);
		_sDefaultFavorites.add(OBJ_TYPE_ARROWED_LINE);
	}

	@Keep
	public ObjectInfo(String name, int type, int color, int width, byte[] data, List<Level> levels, String symbol, int[] periods) {
		this.name = name;
		this.type = type;
		this.color = color;
		this.width = width;
		this.levels = levels;
		this.symbol = symbol;
		this.periods = periods;

		// Passes the same type code along with data, so the decoded props match the stored type.
		this.props = ChartObject.fromBytes(type, data);
	}
	
	/**
	 * Localized group label. Types 0 to 5 share the lines group, 6 to 9 channels, 10 to 12 Gann,
	 * 13 to 18 Fibonacci, 19 and 20 Elliott, and 21 to 23 shapes.
	 */
	public static String getGroup(Context context, int type) {
		try {
			switch(type) {
			case OBJ_TYPE_LINE_VERTICAL:
			case OBJ_TYPE_LINE_HORIZONTAL:
			case OBJ_TYPE_TREND:
			case OBJ_TYPE_TREND_ANGLE:
			case OBJ_TYPE_CYCLES:
			case OBJ_TYPE_ARROWED_LINE:
				return context.getString(R.string.objects_group_lines);
			case OBJ_TYPE_CHANNEL:
			case OBJ_TYPE_CHANNEL_STDDEV:
			case OBJ_TYPE_CHANNEL_REGRESSION:
			case OBJ_TYPE_CHANNEL_PITCHFORK:
				return context.getString(R.string.objects_group_channels);
			case OBJ_TYPE_GANN_LINE:
			case OBJ_TYPE_GANN_FAN:
			case OBJ_TYPE_GANN_GRID:
				return context.getString(R.string.objects_group_grann);
			case OBJ_TYPE_FIBO:
			case OBJ_TYPE_FIBO_TIMES:
			case OBJ_TYPE_FIBO_FAN:
			case OBJ_TYPE_FIBO_ARC:
			case OBJ_TYPE_FIBO_CHANNEL:
			case OBJ_TYPE_FIBO_EXPANSION:
				return context.getString(R.string.objects_group_fibonacci);
			case OBJ_TYPE_ELLIOTT_WAVE_5:
			case OBJ_TYPE_ELLIOTT_WAVE_3:
				return context.getString(R.string.objects_group_elliott);
			case OBJ_TYPE_SHAPE_RECTANGLE:
			case OBJ_TYPE_SHAPE_TRIANGLE:
			case OBJ_TYPE_SHAPE_ELLIPSE:
				return context.getString(R.string.objects_group_shapes);
			}
		} catch (Resources.NotFoundException ex) {
		} catch (NullPointerException ex) {}

		// Reached for codes outside 0 to 23, for a null context (NullPointerException) and for a
		// missing string resource, all of which give "?".
		return "?";
	}

	public byte[] getData() {
		return this.props == null ? null : this.props.toBytes();
	}

	/**
	 * True for the six Fibonacci types, 13 to 18, and for the Andrews pitchfork, 9; lines, the
	 * other channels, Gann, Elliott and shapes give false.
	 */
	public final boolean hasLevels() {
		return 
			type == OBJ_TYPE_FIBO 			||
			type == OBJ_TYPE_FIBO_TIMES 	||
			type == OBJ_TYPE_FIBO_ARC 		||
			type == OBJ_TYPE_FIBO_FAN 		||
			type == OBJ_TYPE_FIBO_CHANNEL 	||
			type == OBJ_TYPE_FIBO_EXPANSION ||
			type == OBJ_TYPE_CHANNEL_PITCHFORK;
	}

	/**
	 * Each of the 24 codes maps to its own drawable; any other code returns -1, which callers need
	 * to test before using the result as a resource id.
	 */
	public static int getIcon(int type) {
		switch (type) {
		case OBJ_TYPE_LINE_VERTICAL:
			return R.drawable.ic_line_vertical;
		case OBJ_TYPE_LINE_HORIZONTAL:
			return R.drawable.ic_line_horisontal;
		case OBJ_TYPE_TREND:
			return R.drawable.ic_line_trend;
		case OBJ_TYPE_TREND_ANGLE:
			return R.drawable.ic_line_angle;
		case OBJ_TYPE_CYCLES:
			return R.drawable.ic_line_cycle;
		case OBJ_TYPE_ARROWED_LINE:
			return R.drawable.ic_line_arrowed;
		case OBJ_TYPE_CHANNEL:
			return R.drawable.ic_channel_equidistant;
		case OBJ_TYPE_CHANNEL_STDDEV:
			return R.drawable.ic_channel_stddev;
		case OBJ_TYPE_CHANNEL_REGRESSION:
			return R.drawable.ic_channel_regression;
		case OBJ_TYPE_CHANNEL_PITCHFORK:
			return R.drawable.ic_channel_andrews_pitchfork;
		case OBJ_TYPE_GANN_LINE:
			return R.drawable.ic_gann_line;
		case OBJ_TYPE_GANN_FAN:
			return R.drawable.ic_gann_fan;
		case OBJ_TYPE_GANN_GRID:
			return R.drawable.ic_gann_grid;
		case OBJ_TYPE_FIBO:
			return R.drawable.ic_fibonacci_retracement;
		case OBJ_TYPE_FIBO_TIMES:
			return R.drawable.ic_fibonacci_time_zones;
		case OBJ_TYPE_FIBO_FAN:
			return R.drawable.ic_fibonacci_fan;
		case OBJ_TYPE_FIBO_ARC:
			return R.drawable.ic_fibonacci_arcs;
		case OBJ_TYPE_FIBO_CHANNEL:
			return R.drawable.ic_fibonacci_channel;
		case OBJ_TYPE_FIBO_EXPANSION:
			return R.drawable.ic_fibonacci_expansion;
		case OBJ_TYPE_ELLIOTT_WAVE_5:
			return R.drawable.ic_elliott_motive_wave;
		case OBJ_TYPE_ELLIOTT_WAVE_3:
			return R.drawable.ic_elliott_corrective_wave;
		case OBJ_TYPE_SHAPE_ELLIPSE:
			return R.drawable.ic_shape_ellipse;
		case OBJ_TYPE_SHAPE_TRIANGLE:
			return R.drawable.ic_shape_triangle;
		case OBJ_TYPE_SHAPE_RECTANGLE:
			return R.drawable.ic_shape_rectabgle;
		}

		return -1;
	}
	
	/**
	 * Localized counterpart of getType(int): an unknown code hits the default and returns "?", and
	 * a null context or missing resource is caught and also yields "?".
	 */
	public static String getType(Context context, int type) {
		try {
			switch (type) {
			case OBJ_TYPE_LINE_VERTICAL:
				return context.getString(R.string.object_line_vertical);
			case OBJ_TYPE_LINE_HORIZONTAL:
				return context.getString(R.string.object_line_horizontal);
			case OBJ_TYPE_TREND:
				return context.getString(R.string.object_line_trend);
			case OBJ_TYPE_TREND_ANGLE:
				return context.getString(R.string.object_line_angle);
			case OBJ_TYPE_CYCLES:
				return context.getString(R.string.object_line_cycle);
			case OBJ_TYPE_ARROWED_LINE:
				return context.getString(R.string.object_line_arrowed);
			case OBJ_TYPE_CHANNEL:
				return context.getString(R.string.object_channel_equidistant);
			case OBJ_TYPE_CHANNEL_STDDEV:
				return context.getString(R.string.object_channel_stddev);
			case OBJ_TYPE_CHANNEL_REGRESSION:
				return context.getString(R.string.object_channel_regression);
			case OBJ_TYPE_CHANNEL_PITCHFORK:
				return context.getString(R.string.object_channel_pitchfork);
			case OBJ_TYPE_GANN_LINE:
				return context.getString(R.string.object_gann_line);
			case OBJ_TYPE_GANN_FAN:
				return context.getString(R.string.object_gann_fan);
			case OBJ_TYPE_GANN_GRID:
				return context.getString(R.string.object_gann_grid);
			case OBJ_TYPE_FIBO:
				return context.getString(R.string.object_fibo);
			case OBJ_TYPE_FIBO_TIMES:
				return context.getString(R.string.object_fibo_times);
			case OBJ_TYPE_FIBO_FAN:
				return context.getString(R.string.object_fibo_fan);
			case OBJ_TYPE_FIBO_ARC:
				return context.getString(R.string.object_fibo_arc);
			case OBJ_TYPE_FIBO_CHANNEL:
				return context.getString(R.string.object_fibo_channel);
			case OBJ_TYPE_FIBO_EXPANSION:
				return context.getString(R.string.object_fibo_expansion);
			case OBJ_TYPE_ELLIOTT_WAVE_5:
				return context.getString(R.string.object_elliott_wave_5);
			case OBJ_TYPE_ELLIOTT_WAVE_3:
				return context.getString(R.string.object_elliott_wave_3);
			case OBJ_TYPE_SHAPE_RECTANGLE:
				return context.getString(R.string.object_shape_rectangle);
			case OBJ_TYPE_SHAPE_TRIANGLE:
				return context.getString(R.string.object_shape_triangle);
			case OBJ_TYPE_SHAPE_ELLIPSE:
				return context.getString(R.string.object_shape_ellipse);
			default:
				return "?";
			}
		} catch (Resources.NotFoundException ex) {
		} catch (NullPointerException ex) {}

		return "?";
	}
	
	/**
	 * Fixed English names that need no Context; unlike the localized overload, an unknown code
	 * returns null rather than "?".
	 */
	public static String getType(int type) {
		switch (type) {
		case OBJ_TYPE_LINE_VERTICAL:
			return "Vertical Line";
		case OBJ_TYPE_LINE_HORIZONTAL:
			return "Horizontal Line";
		case OBJ_TYPE_TREND:
			return "Trendline";
		case OBJ_TYPE_TREND_ANGLE:
			return "Trend By Angle";
		case OBJ_TYPE_CYCLES:
			return "Cycle Lines";
		case OBJ_TYPE_ARROWED_LINE:
			return "Arrowed Line";
		case OBJ_TYPE_CHANNEL:
			return "Channel";
		case OBJ_TYPE_CHANNEL_STDDEV:
			return "StdDev Channel";
		case OBJ_TYPE_CHANNEL_REGRESSION:
			return "Regression Channel";
		case OBJ_TYPE_CHANNEL_PITCHFORK:
			return "Andrews Pitchfork";
		case OBJ_TYPE_GANN_LINE:
			return "Gann Line";
		case OBJ_TYPE_GANN_FAN:
			return "Gann Fan";
		case OBJ_TYPE_GANN_GRID:
			return "Gann Grid";
		case OBJ_TYPE_FIBO:
			return "Fibo";
		case OBJ_TYPE_FIBO_TIMES:
			return "Fibo TimeZones";
		case OBJ_TYPE_FIBO_FAN:
			return "Fibo Fan";
		case OBJ_TYPE_FIBO_ARC:
			return "Fibo Arcs";
		case OBJ_TYPE_FIBO_CHANNEL:
			return "Fibo Channel";
		case OBJ_TYPE_FIBO_EXPANSION:
			return "Expansion";
		case OBJ_TYPE_ELLIOTT_WAVE_5:
			return "Elliott Motive Wave";
		case OBJ_TYPE_ELLIOTT_WAVE_3:
			return "Elliott Corrective Wave";
		case OBJ_TYPE_SHAPE_RECTANGLE:
			return "Rectangle";
		case OBJ_TYPE_SHAPE_TRIANGLE:
			return "Triangle";
		case OBJ_TYPE_SHAPE_ELLIPSE:
			return "Ellipse";
		default:
			return null;
		}
	}

	/**
	 * Returns the name field, so views that render items through toString show the object's name,
	 * which is null when the constructor received a null name.
	 */
	@Override
	public String toString() {
		return this.name;
	}
}
