/*
 * A Spinner that draws an underline, a short tick at its left end and a tinted drop-down arrow in
 * the bottom-right corner over its normal content. init prepares the line paint and tints the
 * arrow with one gray color, and onDraw lays both out from the current size on each draw.
 * HintAdapter writes one shared hint string into a param_hint text view in each row.
 * setSelectionInternal detaches the selection listener around a selection change.
 */
package net.drarefen.common.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import net.drarefen.transaction.R;
import unnamed.DeviceUtils;

public class MetaTraderSpinner extends Spinner {
	private Paint linePaint;
	private Drawable arrowDrawable;

	/**
	 * One hint string serves all rows. Rows whose layout has no param_hint view, and every row
	 * while no hint is set, stay as the base adapter built them.
	 */
	public static class HintAdapter<T> extends ArrayAdapter<T> {
		private String hint;

		public HintAdapter(final Context context, final int resourceId, final int textViewResourceID) {
			super(context, resourceId, textViewResourceID);
		}

		public void setHintResource(int resource) {
			if (getContext() == null)
				return;
			Resources res = getContext().getResources();
			if (res != null)
				setHint(res.getString(resource));
		}

		public void setHint(String hint) {
			this.hint = hint;
			// Refreshes the rows so the new hint appears at once.
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// and find the param_hint text view
			TextView hint = (TextView) view.findViewById(R.id.param_hint);
			if ((hint != null) && (this.hint != null))
				hint.setText(this.hint);
			return view;
		}
	}

	public MetaTraderSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MetaTraderSpinner(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		Resources res = getResources();
		if (res == null)
			return;
		linePaint = new Paint();

		arrowDrawable = res.getDrawable(R.drawable.param_spinner);
		ColorFilter color;

		int id = R.color.underline_gray;
		// fetch the color and make a filter
		color = new PorterDuffColorFilter(ContextCompat.getColor(getContext(), id), PorterDuff.Mode.SRC_ATOP);
		if (arrowDrawable != null) {
			// mutate gives this spinner its own drawable state, so the color filter does not tint
			// the same drawable where it is used elsewhere.
			arrowDrawable.mutate();
			arrowDrawable.setColorFilter(color);
		}

		int lineColor = ContextCompat.getColor(getContext(), id);
		linePaint.setColor(lineColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Anchors the arrow to the bottom-right corner at its minimum size.
		int left = getWidth() - arrowDrawable.getMinimumWidth();
		int top = getHeight() - arrowDrawable.getMinimumHeight();

		final float lineWidth = DeviceUtils.dpToPx(1, getResources());
		final float verticalRightLineSize = DeviceUtils.dpToPx(6, getResources());

		linePaint.setStrokeWidth(DeviceUtils.dpToPx(1, getResources()));
		// bottom axis
		canvas.drawLine(0, getHeight() - lineWidth / 2, getWidth(), getHeight() - lineWidth / 2, linePaint);
		canvas.drawLine(lineWidth / 2, getHeight() - verticalRightLineSize, lineWidth / 2, getHeight(), linePaint);

		if (arrowDrawable != null) {
			arrowDrawable.setBounds(left, top, left + arrowDrawable.getMinimumWidth(), top + arrowDrawable.getMinimumHeight());
			arrowDrawable.draw(canvas);
		}
	}

	/**
	 * Detaches the listener while setSelection runs, then restores the same one.
	 */
	public void setSelectionInternal(int position) {
		AdapterView.OnItemSelectedListener listener = getOnItemSelectedListener();
		setOnItemSelectedListener(null);
		setSelection(position);
		setOnItemSelectedListener(listener);
	}
}
