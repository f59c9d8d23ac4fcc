/*
 * Reads and writes the five Bands indicator parameters on an IndicatorInfo. Each parameter index
 * maps either to a field of the info or to a slot in its data byte array. It also supplies the
 * titles, type codes, band names and the method spinner that the parameter editor uses for each
 * index.
 */
package unnamed;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import net.drarefen.common.ui.MetaTraderSpinner;
import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.IndicatorInfo;

/**
 * Parameters by index are 0 period, 1 shift, 2 deviation, 3 method and 4 apply-to. Shift lives in
 * the first graph and apply-to in info.apply. The rest are in info.data in native byte order: an
 * int at byte 0, an int at byte 4, and a double at byte 8.
 */
public class BandsParamsAdapter extends ParamAdapter {

    public BandsParamsAdapter(Context context) {
        super(context);
    }

    @Override
    public MetaTraderSpinner.HintAdapter createValueSpinner(int index) {
        // Only the method index gets a value spinner; every other index returns null.
        switch (index) {
            case 3:
                return createMethodAdapter();
            default:
                return null;
        }
    }

    /**
     * Writes go through a ByteBuffer that wraps info.data, so each put changes the array itself.
     * Index 1 goes to the first graph instead and is dropped when there is no graph. The value
     * must already be a boxed Integer or Double that matches the index, or the cast throws.
     */
    @Override
    public void setValue(int index, Object value, IndicatorInfo info) {
        if (index == 1) {
            if (info.graph != null && info.graph.size() != 0)
                info.graph.get(0).shift = (int) value;
            return;
        }
        ByteBuffer bb = ByteBuffer.wrap(info.data);
        // The order must be set before asIntBuffer or asDoubleBuffer is called, because a view
        // takes the byte buffer's order when it is created.
        bb.order(ByteOrder.nativeOrder());
        if (index == 2) {
            bb.position(8);
            // asDoubleBuffer starts its view at the current position, so slot 0 of this view is
            // byte 8.
            bb.asDoubleBuffer().put((double) value);
        } else {
            IntBuffer b = bb.asIntBuffer();
            if (index == 0)
                b.put((int) value);
            else if (index == 3) {
                // Position 1 of the int view is byte 4.
                b.position(1);
                b.put((int) value);
            }
        }
    }

    /**
     * Only index 3 has an integer value, read from byte 4; every other index gives 0.
     */
    @Override
    public int getIntValue(int index, IndicatorInfo info) {
        if (index == 3) {
            ByteBuffer bb = ByteBuffer.wrap(info.data);
            bb.order(ByteOrder.nativeOrder());
            IntBuffer b = bb.asIntBuffer();
            b.position(1);
            return b.get();
        }
        return 0;
    }

    @Override
    public String getValueText(int index, IndicatorInfo info) {
        if (index == 1) {
            if (info.graph == null || info.graph.size() == 0)
                return null;
            return String.valueOf(info.graph.get(0).shift);
        }
        ByteBuffer bb = ByteBuffer.wrap(info.data);
        bb.order(ByteOrder.nativeOrder());
        if (index == 2) {
            bb.position(8);
            return NumberFormatter.formatPrice(bb.asDoubleBuffer().get(), 3);
        }
        IntBuffer b = bb.asIntBuffer();
        // A fresh int view starts at byte 0, so get() reads the int stored there.
        if (index == 0) return String.valueOf(b.get());
        if (index == 4) return String.valueOf(info.apply);
        // Index 3 reads the int at byte 4.
        b.position(1);
        return getMethodName(b.get());
    }

    @Override
    public String getBandName(Context context, int index) {
        // Any index other than 0 is named as the lower band.
        if (index == 0) return context.getString(R.string.upper_band);
        else return context.getString(R.string.lower_band);
    }

    @Override
    public int getTypeCode(int index) {
        // Each of the five parameter indexes maps to its own fixed code, and any other index gives
        // 0.
        switch (index) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 6;
            case 3:
                return 5;
            case 4:
                return 4;
            default:
                return 0;
        }
    }

    @Override
    public int getTitleResId(int index) {
        switch (index) {
            case 0:
                return R.string.period;
            case 1:
                return R.string.shift;
            case 2:
                return R.string.indicator_deviation;
            case 3:
                return R.string.method;
            case 4:
                return R.string.apply_to;
            default:
                return 0;
        }
    }

    @Override
    public int getCount() {
        return 5;
    }
}
