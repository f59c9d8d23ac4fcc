/*
 * Base for settings whose inputs are packed with no gaps. The base finds a field's byte offset,
 * and subclasses only convert values at that position. Every getter and setter wraps info.data
 * afresh, so buffer positions never carry over between calls.
 */
package unnamed;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.drarefen.common.ui.MetaTraderSpinner;
import net.drarefen.transaction.types.IndicatorInfo;

/**
 * Inputs stored one after another in info.data (native byte order): a field takes getArity 4-byte
 * words (0 for one kept outside data, such as the applied price). Subclasses read and write a
 * field at the buffer's position.
 */
public abstract class OptionTypeBase implements IndicatorParamsAdapter.IndicatorSettings {
	protected final Context context;

	public OptionTypeBase(Context context) {
		this.context = context;
	}

	public abstract void writeValue(int field, Object value, ByteBuffer buffer);

	public abstract String readValue(int field, ByteBuffer buffer);

	public abstract int getArity(int field);

	private ByteBuffer fieldBuffer(int field, IndicatorInfo info) {
		int offset = 0;
		// The offset is the sum of the earlier fields' words. In OsmaSettings, field 2 starts at
		// (1 + 1) * 4 = 8, and field 3 starts at 12 but reads nothing from data.
		for (int i = 0; i < field; i++)
			offset += getArity(i) * 4;
		// Wrapping writes straight into info.data, so values from writeValue land in the info
		// itself.
		ByteBuffer buffer = ByteBuffer.wrap(info.data).order(ByteOrder.nativeOrder());
		buffer.position(offset);
		return buffer;
	}

	/** 1 (an int typed as text) for every field unless a subclass says otherwise. */
	@Override
	public int getTypeCode(int field) {
		return 1;
	}

	@Override
	public MetaTraderSpinner.HintAdapter createValueSpinner(int field) {
		return null;
	}

	@Override
	public int getIntValue(int field, IndicatorInfo info) {
		// Goes through the text form, so the field's readValue must give integer text, or parseInt
		// throws NumberFormatException.
		return Integer.parseInt(readValue(field, fieldBuffer(field, info)));
	}

	@Override
	public String getValueText(int field, IndicatorInfo info) {
		return readValue(field, fieldBuffer(field, info));
	}

	@Override
	public void setValue(int field, Object value, IndicatorInfo info) {
		writeValue(field, value, fieldBuffer(field, info));
	}

	@Override
	public String getBandName(Context context, int graphIndex) {
		return null;
	}
}
