/*
 * A labelled read-only field made of a hint view and a value view, inflated from a layout. Their
 * initial texts come from the ValueField XML attributes and can later be changed with setHint and
 * setText. Saved view state is not restored on recreation.
 */
package net.drarefen.transaction.ui.accounts.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.drarefen.transaction.R;

public class ValueField extends FrameLayout {
	private TextView hintView = null;
	private TextView valueView = null;
	
	
	public ValueField(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
		readAttributes(context, attrs);
	}

	public ValueField(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
		readAttributes(context, attrs);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ValueField, 0, 0);
		
		try {
			// Indices 0 and 1 are the first two attributes of the styleable, read as hint and
			// text. A missing attribute yields null, which the views show as empty text.
			CharSequence hint = attributes.getString(0);
			CharSequence text = attributes.getString(1);
			setHint(hint);
			setText(text);
		} finally {
			// Recycled in finally so the array is released even if a setter throws.
			attributes.recycle();
		}
	}
	
	private void initViews() {
		View.inflate(getContext(), R.layout.record_value_field, this);
		hintView = (TextView) findViewById(R.id.hint);
		valueView = (TextView) findViewById(R.id.value);
		
		View container = findViewById(R.id.container);
		if (container != null) {
			// This runs after the super constructor has applied any XML background. If this view
			// already has one, the inner container's background is cleared so the two do not
			// stack.
			if (getBackground() != null) {
				container.setBackground(null);
			}
		}
	}
	
	public void setHint(CharSequence hint) {
		if (hintView != null) {
			hintView.setText(hint);
		}
	}
	
	public void setText(CharSequence text) {
		if (valueView != null) {
			valueView.setText(text);
		}
	}
	
	/**
	 * Since super is not called, this view's own state is skipped too. After recreation, the texts
	 * come only from attributes and later setter calls.
	 */
	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
		// Child view state is deliberately not restored
	}
}
