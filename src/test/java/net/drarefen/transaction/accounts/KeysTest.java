/*
 * Covers the key form that opens when a certificate account logs in. openKeysForm connects login
 * 2001 to the REAL server through Terminal and waits for KeysFragment, and typeKeyPassword fills
 * both password fields. CertificatesTest calls both helpers to issue its certificate, so they stay
 * package-visible and any change to them affects that class too.
 */
package net.drarefen.transaction.accounts;

import android.widget.TextView;

import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.terminal.ServersBase;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.types.CertificateInfo;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.accounts.fragments.KeysFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The server asks a certificate account for keys: the key form, then the certificate it issues. */
public class KeysTest extends AppTestBase {
	/**
	 * Looked up through ServersBase to get the server hash that connect takes; the issued
	 * certificate carries this name as its organizational unit.
	 */
	static final String REAL = "Demo Broker-Real";

	/** Logs in the certificate account; its server asks for keys, so the key form opens. */
	static MainActivity openKeysForm(MainActivity activity) {
		Terminal.current().connect(2001, ServersBase.getInstance().getServerHash(REAL), "Master3!", null, true);
		waitFor("key form", () -> shown(activity) instanceof KeysFragment);
		return activity;
	}

	/**
	 * Only sets the text and never clicks Next, so the form re-validates after each call and the
	 * caller decides when to submit.
	 */
	static void typeKeyPassword(MainActivity activity, String password, String confirm) {
		((TextView) activity.findViewById(R.id.password)).setText(password);
		((TextView) activity.findViewById(R.id.password_confirm)).setText(confirm);
	}

	@Test
	public void generatedKeysGetTheAccountACertificateAndConnectIt() {
		MainActivity activity = openKeysForm(startApp());
		typeKeyPassword(activity, "Cert1pass", "Cert1pass");
		activity.findViewById(R.id.button_next).performClick();
		Terminal terminal = Terminal.current();
		// Waiting for login 2001 as well as status 4 ensures the new connection is this account's
		// and not an earlier session's.
		waitFor("connected", () -> terminal.networkConnectionStatus() == 4 && terminal.networkAccountLogin() == 2001);
		List<CertificateInfo> certificates = new ArrayList<>();
		assertTrue(terminal.certificatesGet(certificates));
		assertEquals(1, certificates.size());
		// The issued certificate's common name is the login as text, and its organizational unit
		// is the server name.
		assertEquals("2001", certificates.get(0).commonName);
		assertEquals(REAL, certificates.get(0).organizationalUnit);
		assertTrue(AccountsBase.getInstance().accountCurrent().hasCertificate);
		waitFor("form closed", () -> !(shown(activity) instanceof KeysFragment));
	}

	@Test
	public void keyFormRefusesEmptyWeakUnmatchedOrLongPasswords() {
		MainActivity activity = openKeysForm(startApp());
		// Each pair breaks one rule while Next stays off: empty fields, a weak digits-only
		// password that also shows its message, then a confirmation that does not match.
		typeKeyPassword(activity, "", "");
		assertFalse(activity.findViewById(R.id.button_next).isEnabled());
		typeKeyPassword(activity, "123456", "123456");
		assertFalse(activity.findViewById(R.id.button_next).isEnabled());
		assertEquals(activity.getString(R.string.certificate_password_weak), ((TextView) activity.findViewById(R.id.password_error)).getText().toString());
		typeKeyPassword(activity, "Cert1pass", "Cert2pass");
		assertFalse(activity.findViewById(R.id.button_next).isEnabled());
		// The 19 typed characters are cut to the first 15, which the next line reads back; the cut
		// value passes the checks, so Next turns on.
		typeKeyPassword(activity, "Cert1pass4567890123", "Cert1pass4567890123");
		assertEquals("Cert1pass456789", ((TextView) activity.findViewById(R.id.password)).getText().toString());
		assertTrue(activity.findViewById(R.id.button_next).isEnabled());
	}
}
