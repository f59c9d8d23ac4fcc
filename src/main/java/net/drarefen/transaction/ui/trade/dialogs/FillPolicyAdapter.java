/*
 * Spinner adapter listing the fill policies a symbol allows: policy 2 when tradeExecMode is 3,
 * then 0 and 1 from bits 1 and 2 of tradeFillFlags. The closed view shows the policy label under a
 * fill-policy hint; the drop-down shows only the label.
 */
package net.drarefen.transaction.ui.trade.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.drarefen.transaction.R;
import net.drarefen.transaction.types.SymbolInfo;

public class FillPolicyAdapter extends BaseAdapter {
	/**
	 * Example: exec mode 3 with fill flags 3 gives [2, 0, 1]; any other exec mode with flags 0
	 * gives an empty list and an empty spinner.
	 */
	private final List<Integer> fillPolicies = new ArrayList<Integer>(2);
	private final WeakReference<Context> contextRef;

	public FillPolicyAdapter(Context context, final SymbolInfo symbolInfo) {
		contextRef = new WeakReference<Context>(context);

		if (symbolInfo.tradeExecMode == 3) {
			fillPolicies.add(2);
		}
		if ((symbolInfo.tradeFillFlags & 1) != 0) {
			fillPolicies.add(0);
		}
		if ((symbolInfo.tradeFillFlags & 2) != 0) {
			fillPolicies.add(1);
		}
	}

	/**
	 * Any type other than 0 and 2, including 1, gets the fill_or_cancel string.
	 */
	private String labelFor(int type) {
		final Context context = contextRef.get();
		switch (type) {
		case 0:
			return context.getString(R.string.fill_or_kill);
		case 2:
			return context.getString(R.string.fill_return);
		default:
			return context.getString(R.string.fill_or_cancel);
		}
	}

	/* Adapter methods */

	@Override
	public int getCount() {
		return fillPolicies.size();
	}

	@Override
	public Object getItem(int position) {
		return fillPolicies.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the policy value as the id, so ids do not follow positions.
		return fillPolicies.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) contextRef
				.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.record_param_spinner, parent, false);
		}

		// Title and hint are set on every call, so a recycled convertView never keeps another
		// row's text.
		int type = (Integer) getItem(position);
		TextView titleView = (TextView) view.findViewById(R.id.param_title);
		if (titleView != null) {
			titleView.setText(labelFor(type));
		}
		TextView hintView = (TextView) view.findViewById(R.id.param_hint);
		if (hintView != null) {
			hintView.setText(R.string.fill_policy);
		}

		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// The inflater comes from the weakly held context, which must still be alive here.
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
}
