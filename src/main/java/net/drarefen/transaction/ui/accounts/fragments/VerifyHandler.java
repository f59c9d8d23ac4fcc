/*
 * Handles one event-49 answer for a RegistrationFragment and then stops listening. The verify info
 * is fetched from AccountsBase only on code 0 and stored on the fragment. After that, either a
 * failure toast is shown, or the confirmation views are shown and the next registration step
 * starts.
 */
package net.drarefen.transaction.ui.accounts.fragments;

import android.app.Activity;
import android.widget.Toast;

import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.terminal.RegistrationManager;
import net.drarefen.transaction.types.VerifyInfo;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

/**
 * Answer to the verification request of a confirmation group (event 49): code 0 with verify info
 * from the server continues the registration (the demo allocation, or the next page of the real
 * one); anything else shows that the verification failed.
 */
class VerifyHandler implements MessageHandler {
	private final RegistrationFragment fragment;

	VerifyHandler(RegistrationFragment fragment, RegistrationManager manager) {
		this.fragment = fragment;
	}

	@Override
	public void onMessage(int code, int parameter, Object extra) {
		// Unsubscribes first, so the handler acts only once, even when the fragment has no
		// activity.
		Publisher.unsubscribe((short) 49, this);
		Activity activity = fragment.getActivity();
		if (activity == null)
			return;
		VerifyInfo info = code == 0 ? AccountsBase.getInstance().accountsGetVerifyInfo() : null;
		// Set even when null, which clears any info from an earlier request.
		fragment.verifyInfo = info;
		if (info == null) {
			Toast.makeText(activity, fragment.demoAccount ? R.string.invalid_verify_demo : R.string.invalid_verify_preliminary,
					Toast.LENGTH_SHORT).show();
			return;
		}
		fragment.hideView(fragment.confirmationHint);
		fragment.showView(fragment.confirmationBlock);
		fragment.showView(fragment.confirmationSentHint);
		if (fragment.demoAccount)
			fragment.allocateDemo();
		else
			fragment.openAllocPage();
	}
}
