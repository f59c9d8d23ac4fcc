/*
 * Drives the certificate screens from start to end against the test terminal. openCertificates
 * makes sure login 2001 has a certificate, issuing one through the key form when the terminal
 * lists none, and then opens Accounts, Certificates. pick, enterPassword and waitForDialog act on
 * the list and on the newest dialog, so each step relies on the one before it having shown its
 * dialog. The certificate is shared between tests. The delete and import tests remove it through
 * the terminal and restore it from an exported file, which keeps the single row that pick asserts.
 */
package net.drarefen.transaction.accounts;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.types.CertificateInfo;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.accounts.CertificateImportActivity;
import net.drarefen.transaction.ui.accounts.fragments.CertificatesFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CertificatesTest extends AppTestBase {
	/**
	 * Serves as the key password when the certificate is issued and as the export and import
	 * password; the wrong-password tests rely on their values differing from it.
	 */
	private static final String PASSWORD = "Cert1pass";

	/**
	 * Fills a fresh list on every call, so callers see the terminal's current certificates rather
	 * than an earlier snapshot; the boolean that certificatesGet returns is ignored here.
	 */
	private static List<CertificateInfo> certificates() {
		List<CertificateInfo> list = new ArrayList<>();
		Terminal.current().certificatesGet(list);
		return list;
	}

	/** Starts the app with storage granted, gets the certificate account its certificate (once), opens Accounts, Certificates. */
	private MainActivity openCertificates() {
		MainActivity activity = startApp();
		// Export writes to external storage and import scans it, so storage is marked mounted and
		// both storage permissions are granted before any certificate action.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A certificate is issued only when none exists, so later calls in the same run skip the
		// key form; the wait needs both status 4 and a listed certificate before the risk warning
		// is accepted.
		if (certificates().isEmpty()) {
			KeysTest.openKeysForm(activity);
			KeysTest.typeKeyPassword(activity, PASSWORD, PASSWORD);
			activity.findViewById(R.id.button_next).performClick();
			waitFor("certificate", () -> Terminal.current().networkConnectionStatus() == 4 && !certificates().isEmpty());
			acceptRiskWarning();
		}
		openAccounts(activity);
		tapMenu(activity, R.string.certificates);
		assertTrue(shown(activity) instanceof CertificatesFragment);
		return activity;
	}

	/** Taps the certificate and picks Export (0) or Delete (1). */
	private static void pick(MainActivity activity, int action) {
		// Exactly one row is required, so position 0 is always the certificate; getView builds a
		// row view to pass to performItemClick, which opens the action list.
		ListView list = (ListView) activity.findViewById(R.id.certificates_list);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idle();
		// The action is an index into the dialog's item list. The idle after each click lets the
		// posted dialog or action run before the caller inspects it.
		Shadows.shadowOf(lastDialog()).clickOnItem(action);
		idle();
	}

	private static void enterPassword(String password) {
		// Acts on the newest dialog, so it must follow the appearance of the password prompt; the
		// same helper also fills the prompt of CertificateImportActivity.
		AlertDialog dialog = lastDialog();
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static void waitForDialog(String message) {
		// Polls until the newest dialog shows exactly this message, so a leftover dialog with
		// other text keeps it waiting.
		waitFor(message, () -> lastDialog() != null && message.equals(dialogMessage()));
	}

	@Test
	public void certificateIsExportedToStorage() {
		MainActivity activity = openCertificates();
		pick(activity, 0);
		enterPassword(PASSWORD);
		// The file name is login 2001, an underscore and the REAL server name, and the next line
		// looks for the same name on external storage.
		waitForDialog("Certificate exported to 2001_Demo Broker-Real.pfx");
		// A length above zero shows that data was written, not only that an empty file was
		// created.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "2001_Demo Broker-Real.pfx").length() > 0);
	}

	@Test
	public void exportWithAWrongPasswordIsRefused() {
		MainActivity activity = openCertificates();
		pick(activity, 0);
		enterPassword("Other1pass");
		waitForDialog(activity.getString(R.string.invalid_certificate_password));
	}

	@Test
	public void deletedCertificateLeavesTheList() throws Exception {
		MainActivity activity = openCertificates();
		CertificateInfo certificate = certificates().get(0);
		// The certificate is exported to a temp file before the UI deletes it, so it can be
		// imported back at the end.
		File copy = File.createTempFile("copy", ".pfx");
		try (FileOutputStream out = new FileOutputStream(copy)) {
			assertTrue(Terminal.current().certificatesExport(out, PASSWORD, certificate.name));
		}
		pick(activity, 1);
		assertEquals("Delete certificate 2001?", dialogMessage());
		clickPositive();
		// The deletion is checked in the terminal and also in the list adapter, which must have
		// refreshed to zero rows.
		assertTrue(certificates().isEmpty());
		assertEquals(0, ((ListView) activity.findViewById(R.id.certificates_list)).getAdapter().getCount());
		// the other tests of the class use the certificate again
		try (FileInputStream in = new FileInputStream(copy)) {
			assertTrue(Terminal.current().certificatesImport(in, PASSWORD, certificate.name));
		}
	}

	@Test
	public void certificateFileFoundOnStorageIsImported() throws Exception {
		MainActivity activity = openCertificates();
		CertificateInfo certificate = certificates().get(0);
		// A .pfx file is placed on external storage and the certificate is then deleted, so only
		// the import flow can bring it back.
		try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "saved.pfx"))) {
			assertTrue(Terminal.current().certificatesExport(out, PASSWORD, certificate.name));
		}
		Terminal.current().certificatesDelete(certificate.name);
		assertTrue(certificates().isEmpty());
		tapMenu(activity, R.string.certificate_import);
		// Waits for the chooser dialog to list exactly one found file before the file is picked.
		waitFor("found files", () -> lastDialog() != null
				&& lastDialog().getListView() != null
				&& lastDialog().getListView().getAdapter().getCount() == 1);
		Shadows.shadowOf(lastDialog()).clickOnItem(0);
		// Choosing the file starts CertificateImportActivity by intent. Robolectric records that
		// intent, and the test then builds the activity from it by hand.
		Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(CertificateImportActivity.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildActivity(CertificateImportActivity.class, intent).setup();
		// A wrong password is answered with a toast while the prompt stays open, so the next
		// enterPassword fills the same dialog.
		enterPassword("Wrong1pass");
		waitFor("asked again", () -> activity.getString(R.string.invalid_certificate_password).equals(lastToast()));
		enterPassword(PASSWORD);
		waitForDialog("Import certificate 2001?");
		clickPositive();
		waitForDialog("Certificate 2001 imported");
		// Ends with one certificate under the original name, which the other tests of the class
		// expect.
		assertEquals(1, certificates().size());
		assertEquals(certificate.name, certificates().get(0).name);
	}
}
