/*
 * Describes an option with one integer field, titled by the period string; both methods go through
 * an int view of the buffer, which starts at the buffer's current position.
 */
package unnamed;

import android.content.Context;

import java.nio.ByteBuffer;

import net.drarefen.transaction.R;

public class IntegerValueType extends OptionTypeBase {
	public IntegerValueType(Context context) {
		super(context);
	}
	
	@Override
	public void writeValue(int field, Object fieldValue, ByteBuffer buffer) {
		// A write through the view leaves the byte buffer's own position where it was.
		buffer.asIntBuffer().put((Integer)fieldValue);
	}
	
	@Override
	public String readValue(int field, ByteBuffer buffer) {
		return String.valueOf(buffer.asIntBuffer().get());
	}

	@Override
	public int getArity(int field) {
		return 1;
	}

	@Override
	public int getTitleResId(int field) {
		return R.string.period;
	}
	
	@Override
	public int getCount() {
		return 1;
	}
}
