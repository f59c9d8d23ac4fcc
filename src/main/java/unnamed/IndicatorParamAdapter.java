/*
 * Wraps BandsParamsAdapter and renumbers its inputs. Every per-index method passes its index
 * through band before delegating, and getCount reports one fewer. Subclasses choose the missing
 * index through the protected constructor.
 */
package unnamed;

import android.content.Context;

import net.drarefen.common.ui.MetaTraderSpinner;
import net.drarefen.transaction.types.IndicatorInfo;

/**
 * Inputs 0 period (int at byte 0), 1 shift (first graph), 2 method (int at byte 4) and 3 applied
 * price (info.apply): the Envelopes inputs of BandsParamsAdapter without one of them (by default
 * its index 2, the deviation), kept where BandsParamsAdapter keeps them. Graphs are named by
 * their own names.
 */
public class IndicatorParamAdapter extends BandsParamsAdapter {
	private final int skipped;

	public IndicatorParamAdapter(Context context) {
		this(context, 2);
	}

	/** skipped: the BandsParamsAdapter index this indicator does not have. */
	protected IndicatorParamAdapter(Context context, int skipped) {
		super(context);
		this.skipped = skipped;
	}

	/** The BandsParamsAdapter index of input index. */
	private int band(int index) {
		// Example with skipped 2: inputs 0 and 1 stay 0 and 1, input 2 becomes 3 and input 3
		// becomes 4.
		return index < skipped ? index : index + 1;
	}

	@Override
	public MetaTraderSpinner.HintAdapter createValueSpinner(int index) {
		return super.createValueSpinner(band(index));
	}

	@Override
	public void setValue(int index, Object value, IndicatorInfo info) {
		super.setValue(band(index), value, info);
	}

	@Override
	public int getIntValue(int index, IndicatorInfo info) {
		return super.getIntValue(band(index), info);
	}

	@Override
	public String getValueText(int index, IndicatorInfo info) {
		return super.getValueText(band(index), info);
	}

	@Override
	public String getBandName(Context context, int graphIndex) {
		// Null makes IndicatorParamsAdapter label each graph with its own name.
		return null;
	}

	@Override
	public int getTypeCode(int index) {
		return super.getTypeCode(band(index));
	}

	@Override
	public int getTitleResId(int index) {
		return super.getTitleResId(band(index));
	}

	@Override
	public int getCount() {
		// Each indicator drops exactly one BandsParamsAdapter input, so one fewer is shown.
		return super.getCount() - 1;
	}
}
