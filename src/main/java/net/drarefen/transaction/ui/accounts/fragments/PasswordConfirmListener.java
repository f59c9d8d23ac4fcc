/*
 * Handles OK in the export password dialog. It finds the password field in the dialog's window and
 * posts a DelayedPasswordCheck on the fragment's handler 100 ms later, passing the live Editable
 * rather than a copied string.
 */
package net.drarefen.transaction.ui.accounts.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.view.Window;
import android.widget.EditText;

import net.drarefen.transaction.R;
import net.drarefen.transaction.types.CertificateInfo;

class PasswordConfirmListener implements DialogInterface.OnClickListener {
	final CertificateInfo certificate;
	final CertificatesFragment fragment;
	final Context context;

	PasswordConfirmListener(CertificatesFragment fragment, Context context, CertificateInfo certificate) {
		super();
		this.fragment = fragment;
		this.context = context;
		this.certificate = certificate;
	}

	private EditText findPasswordField(DialogInterface dialogInterface) {
		final Window window = ((AlertDialog)dialogInterface).getWindow();
		if (window == null)
			return null;
		return (EditText)window.findViewById(R.id.password);
	}

	private void schedulePasswordCheck(final Editable editable) {
		fragment.handler.postDelayed(new DelayedPasswordCheck(this, editable), 100);
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		final EditText passwordEdit = findPasswordField(dialogInterface);
		// If the window or field is missing, nothing is scheduled and OK just closes the dialog
		// without exporting.
		if (passwordEdit != null)
			schedulePasswordCheck(passwordEdit.getText());
	}
}
