/*
 * A dialog fragment that builds its view in code: a message and an OK button in a padded vertical
 * layout, titled with the accounts title when it starts. OK first leaves the dialog, then asks the
 * hosting activity to open the accounts list.
 */
package net.drarefen.transaction.ui.accounts.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.drarefen.transaction.R;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.ui.common.BaseDialogFragment;
import net.drarefen.transaction.ui.common.MetaTraderBaseActivity;

/**
 * Shown when the engine reports (event 47) that the accounts of an earlier version were moved:
 * it tells the user to log in to them again, and OK opens the accounts list.
 */
@SuppressLint("ParcelCreator")
public class MigrationFragment extends BaseDialogFragment implements View.OnClickListener {

	@Override
	public String getScreenName() {
		return "migration";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Converts 16 dp to pixels, truncating; for example, density 2.75 gives 44 px.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		TextView message = new TextView(getActivity());
		message.setText(R.string.migration_message);
		layout.addView(message);
		Button ok = new Button(getActivity());
		ok.setText(R.string.ok);
		ok.setOnClickListener(this);
		layout.addView(ok);
		return layout;
	}

	@Override
	public void onStart() {
		super.onStart();
		setTitle(R.string.accounts_title);
	}

	@Override
	public void onClick(View v) {
		// Fetched before navigateBack so the reference is already held when the accounts list is
		// opened; if getMetaTraderActivity returns null, nothing opens.
		MetaTraderBaseActivity activity = getMetaTraderActivity();
		navigateBack();
		if (activity != null)
			activity.handleTransaction(MainScreen.ACCOUNTS_LIST, null);
	}
}
