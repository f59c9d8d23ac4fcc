/*
 * Starts an ExportTask for the listener's certificate. The password text is read from the Editable
 * only when this runs on the fragment's handler.
 */
package net.drarefen.transaction.ui.accounts.fragments;

import android.text.Editable;

class DelayedPasswordCheck implements Runnable {
	final PasswordConfirmListener listener;
	final Editable editable;

	DelayedPasswordCheck(PasswordConfirmListener listener, Editable editable) {
		super();
		this.listener = listener;
		this.editable = editable;
	}

	@Override
	public void run() {
		listener.fragment.new ExportTask(listener.context).execute(listener.certificate, editable.toString());
	}
}
