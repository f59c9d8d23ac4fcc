/*
 * Spinner adapter listing the expiration types a symbol allows, chosen from bits of its
 * tradeTimeFlags. The closed view shows each type's label, or for types 3 and 2 the formatted date
 * or date-time once setExpirationTime has given a non-zero time. Beside it sits a change control
 * whose visibility and click listener come from setTimeEditable and the listener passed in; the
 * drop-down list shows labels only. Each setter calls notifyDataSetChanged so the spinner redraws,
 * and positionOf maps a type back to its spinner position.
 */
package net.drarefen.transaction.ui.trade.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.SymbolInfo;

public class ExpirationAdapter extends BaseAdapter {
	/**
	 * Holds types in bit order; for example tradeTimeFlags 5 gives [0, 2], so position 1 holds
	 * type 2.
	 */
	private List<Integer> expirationTypes = new ArrayList<Integer>(4);
	private final WeakReference<Context> contextRef;
	/**
	 * 0 means no time has been chosen, and every row then shows its label.
	 */
	private long expirationTime = 0;
	private boolean timeEditable = false;
	private View.OnClickListener timeChangeListener = null;

	public ExpirationAdapter(Context context, SymbolInfo symbolInfo, View.OnClickListener timeChangeListener) {
		contextRef = new WeakReference<Context>(context);

		// each allowed time flag bit adds its expiration type
		if ((symbolInfo.tradeTimeFlags & 1) != 0) {
			expirationTypes.add(0);
		}
		if ((symbolInfo.tradeTimeFlags & 2) != 0) {
			expirationTypes.add(1);
		}
		if ((symbolInfo.tradeTimeFlags & 4) != 0) {
			expirationTypes.add(2);
		}
		if ((symbolInfo.tradeTimeFlags & 8) != 0) {
			expirationTypes.add(3);
		}

		setTimeChangeListener(timeChangeListener);
	}

	/**
	 * Unknown types give an empty string; the context must still be reachable through the weak
	 * reference.
	 */
	private String labelFor(int type) {
		final Context context = contextRef.get();
		switch (type) {
		case 0:
			return context.getString(R.string.time_flag_gtc);
		case 1:
			return context.getString(R.string.time_flag_day);
		case 2:
			return context.getString(R.string.time_flag_specified);
		case 3:
			return context.getString(R.string.time_flag_specified_day);
		default:
			return "";
		}
	}

	private void setTimeChangeListener(View.OnClickListener timeChangeListener) {
		// Notifies only when a different listener instance is set.
		if (this.timeChangeListener != timeChangeListener) {
			this.timeChangeListener = timeChangeListener;
			notifyDataSetChanged();
		}
	}

	/**
	 * Linear search: with [0, 2], positionOf(2) returns 1 and positionOf(1) returns -1, since the
	 * symbol does not allow that type.
	 */
	public int positionOf(int type) {
		for (int i = 0; i < expirationTypes.size(); i++) {
			if (expirationTypes.get(i) == type) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * Notifies even when the time is unchanged.
	 */
	public void setExpirationTime(long expirationTime) {
		this.expirationTime = expirationTime;
		notifyDataSetChanged();
	}
	public void setTimeEditable(boolean timeEditable) {
		if (this.timeEditable != timeEditable) {
			this.timeEditable = timeEditable;
			notifyDataSetChanged();
		}
	}

	/* Adapter */

	@Override
	public int getCount() {
		return expirationTypes.size();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) contextRef.get()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.record_param_spinner_dropdown, parent, false);
		}

		int type = (Integer) getItem(position);
		final TextView titleView = (TextView) view.findViewById(R.id.param_title);
		if (titleView != null) {
			titleView.setText(labelFor(type));
		}

		return view;
	}

	@Override
	public Object getItem(int position) {
		return expirationTypes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the type itself, not the position.
		return expirationTypes.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final Context context = contextRef.get();
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.record_expiration_type_spinner, parent, false);
		}

		// Every part is set again on each call because convertView may be a recycled row that
		// showed another type.
		int type = (Integer) getItem(position);
		TextView titleView = (TextView) view.findViewById(R.id.param_title);
		if (titleView != null) {
			long expirationTime = this.expirationTime;
			if (expirationTime == 0) {
				titleView.setText(labelFor(type));
			}
			else {
				switch (type) {
				case 3:
					titleView.setText(NumberFormatter.formatDate(expirationTime));
					break;
				case 2:
					titleView.setText(NumberFormatter.formatDateTime(expirationTime));
					break;
				default:
					titleView.setText(labelFor(type));
				}
			}
		}

		// Recycled rows get the current listener again, which may be null.
		View changeView = view.findViewById(R.id.expiration_time_change);
		if (changeView != null) {
			changeView.setVisibility(timeEditable ? View.VISIBLE : View.GONE);
			changeView.setOnClickListener(timeChangeListener);
		}

		// The hint reads the expiration label followed by a colon.
		final TextView hintView = view.findViewById(R.id.param_hint);
		if (hintView != null) {
			Resources resources = context.getResources();
			hintView.setText(
					resources.getString(R.string.expiration) + ':');
		}

		return view;
	}
}
