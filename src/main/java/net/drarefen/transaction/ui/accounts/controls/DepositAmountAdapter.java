/*
 * Supplies deposit amounts to a spinner, either as a fixed ascending preset list or as one amount
 * set by setSingleAmount. The closed view shows the amount and the currency, while dropdown rows
 * show only the amount.
 */
package net.drarefen.transaction.ui.accounts.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import net.drarefen.transaction.R;

public class DepositAmountAdapter extends BaseAdapter {
	/**
	 * Assigned by reference in resetAmounts and never modified here.
	 */
	private final static int[] DEPOSIT_AMOUNTS = {
		3000, 5000, 10000, 25000, 50000, 100000, 500000, 1000000, 5000000
	};
	private final LayoutInflater inflater;
	private int[] amounts = null;
	/**
	 * Used until setCurrency is called. setCurrency does not notify observers, so visible views
	 * change only when they are next bound.
	 */
	private String currency = "USD";
	
	
	public DepositAmountAdapter(Context context) {
		super();
		resetAmounts();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Looks for R.id.deposit first and falls back to android.R.id.text1, so layouts of either kind
	 * work. The currency is set only if the layout has deposit_currency.
	 */
	private void bindDepositView(View v, int position) {
		TextView depositTextView = (TextView) v.findViewById(R.id.deposit);
		if (depositTextView != null) {
			depositTextView.setText(String.valueOf(amounts[position]));
		} else {
			depositTextView = (TextView) v.findViewById(android.R.id.text1);
			if (depositTextView != null) {
				depositTextView.setText(String.valueOf(amounts[position]));
			}
		}
		depositTextView = (TextView) v.findViewById(R.id.deposit_currency);
		if (depositTextView != null) {
			depositTextView.setText(currency);
		}
	}
	
	public void setCurrency(String c) {
		currency = c;
	}
	
	/**
	 * Replaces the list with a one-element array. resetAmounts restores the presets.
	 */
	public void setSingleAmount(int amount) {
		amounts = new int[] {
			amount
		};
		notifyDataSetChanged();
	}
	
	public void resetAmounts() {
		amounts = DEPOSIT_AMOUNTS;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return amounts.length;
	}

	@Override
	public View getDropDownView(int position, View v, ViewGroup parent) {
		if (null == v) {
			v = inflater.inflate(R.layout.record_param_spinner_dropdown, parent, false);
		}
		TextView textView = (TextView) v.findViewById(R.id.param_title);
		if (textView != null) {
			textView.setText(String.valueOf(amounts[position]));
		}
		return v;
	}

	/**
	 * An out-of-range position returns null rather than throwing. Example: after setSingleAmount,
	 * getItem(1) is null. Values come back as boxed Integers.
	 */
	@Override
	public Object getItem(int position) {
		if (position < 0 || position >= amounts.length) {
			return null;
		}
		return amounts[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (null == v) {
			v = inflater.inflate(R.layout.spinner_deposit, parent, false);
		}
		bindDepositView(v, position);
		return v;
	}
}
