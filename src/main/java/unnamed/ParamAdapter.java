/*
 * Base for indicator input descriptions. A settings screen asks getCount, then the title, type
 * code and spinner of each index, and reads or writes values through IndicatorInfo. Subclasses
 * change these answers and, where needed, the byte offsets; the shared list helpers build spinners
 * for methods and volumes.
 */
package unnamed;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.drarefen.common.ui.MetaTraderSpinner;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.IndicatorInfo;

/**
 * Inputs addressed by index, kept in info.data (native byte order), in the first graph's shift or
 * in info.apply. Unless a subclass places it elsewhere, input i is an int at byte 4 * i. The
 * defaults describe an indicator without inputs.
 */
public class ParamAdapter implements IndicatorParamsAdapter.IndicatorSettings {
	/**
	 * Array order is the stored value: method 1 is exponential, and volume 1 is real.
	 */
	private static final int[] METHOD_NAMES = {R.string.method_simple, R.string.method_exponential,
		R.string.method_smoothed, R.string.method_linear_weighted};
	private static final int[] VOLUME_NAMES = {R.string.volume_tick, R.string.volume_real};

	protected final Context context;

	public ParamAdapter(Context context) {
		this.context = context;
	}

	/** info.data in native byte order, for absolute gets and puts. */
	protected static ByteBuffer data(IndicatorInfo info) {
		// Wrapped on every call and used only with absolute offsets, so no position state is
		// shared.
		return ByteBuffer.wrap(info.data).order(ByteOrder.nativeOrder());
	}

	@SuppressWarnings("unchecked")
	protected MetaTraderSpinner.HintAdapter createListAdapter(int[] names) {
		MetaTraderSpinner.HintAdapter adapter = new MetaTraderSpinner.HintAdapter(context, R.layout.record_param_spinner, R.id.param_title);
		adapter.setDropDownViewResource(R.layout.record_param_spinner_dropdown);
		// Strings are added in array order, which keeps the spinner position equal to the stored
		// value.
		for (int name : names)
			adapter.add(context.getString(name));
		return adapter;
	}

	/** Moving average methods: 0 simple, 1 exponential, 2 smoothed, 3 linear weighted. */
	public MetaTraderSpinner.HintAdapter createMethodAdapter() {
		return createListAdapter(METHOD_NAMES);
	}

	/** Volumes: 0 tick, 1 real. */
	public MetaTraderSpinner.HintAdapter createVolumeAdapter() {
		return createListAdapter(VOLUME_NAMES);
	}

	public String getMethodName(int method) {
		// Values outside 0 to 3 come back as their number, so 7 gives "7" rather than throwing.
		return method >= 0 && method < METHOD_NAMES.length ? context.getString(METHOD_NAMES[method]) : String.valueOf(method);
	}

	@Override
	public MetaTraderSpinner.HintAdapter createValueSpinner(int index) {
		return null;
	}

	@Override
	public void setValue(int index, Object value, IndicatorInfo info) {
		// The value must be an Integer, or the cast throws; index 2 writes bytes 8 to 11.
		data(info).putInt(index * 4, (Integer) value);
	}

	@Override
	public int getIntValue(int index, IndicatorInfo info) {
		return data(info).getInt(index * 4);
	}

	@Override
	public String getValueText(int index, IndicatorInfo info) {
		return String.valueOf(getIntValue(index, info));
	}

	/** Null names the graph by IndicatorInfo.GraphInfo.name. */
	@Override
	public String getBandName(Context context, int graphIndex) {
		return null;
	}

	@Override
	public int getTypeCode(int index) {
		return 0;
	}

	@Override
	public int getTitleResId(int index) {
		return 0;
	}

	@Override
	public int getCount() {
		// Zero inputs, so a settings screen shows no rows for the base class.
		return 0;
	}
}
