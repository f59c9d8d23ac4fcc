/*
 * Imports a certificate file named by the intent's data URI, read through a file or content
 * scheme. onCreate asks for a password; OK starts PasswordCheckTask, which reads the certificate
 * info in the background and on success stores the password and the first certificate, then asks
 * for confirmation. Confirming runs ImportTask, which reopens the stream, imports and shows a
 * result dialog. Dismissing a dialog that still has this activity as its listener cancels any task
 * and finishes, so each step clears that listener before moving on. Each background step takes a
 * Terminal instance and releases it in a finally block.
 */
package net.drarefen.transaction.ui.accounts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.drarefen.mql5.ApiService;
import net.drarefen.tools.Journal;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalCertificates;
import net.drarefen.transaction.types.CertificateInfo;

public class CertificateImportActivity extends Activity
  implements DialogInterface.OnDismissListener {

  /** Async. task base class */
  private abstract class AbstractImportTask <Params, Progress, Result>
    extends AsyncTask<Params, Progress, Result> {

    /**
     * Set in onPreExecute and dismissed in onPostExecute.
     */
    protected ProgressDialog progressDialog = null;

    /**
     * Returns null when there is no URI, the file is missing or unreadable, or the scheme is
     * neither file nor content. Each task opens a fresh stream.
     */
    protected InputStream openDataStream() throws FileNotFoundException {
      Uri uri = getIntent().getData();
      if (uri == null)
        return null;

      String scheme = uri.getScheme();
      if ("file".equals(scheme)) {
        File file = new File(uri.getPath());

        if (!file.exists() || !file.canRead())
          return null;
        return new FileInputStream(file);
      } else if ("content".equals(scheme)) {
        return getContentResolver().openInputStream(uri);
      }

      return null;
    }
  }

  /** Password verification */
  private class PasswordCheckTask extends AbstractImportTask<String, Void, Integer> {
    @Override
    protected Integer doInBackground(String ... params) {
      final int PASSWORD_OK = 0;
      final int PASSWORD_INVALID_DATA = 1;
      final int PASSWORD_INVALID_PWD = 2;
      final int PASSWORD_OUT_OF_MEMORY = 3;

      // A missing password counts as a wrong one, which leads back to the password prompt.
      if (params == null || params[0] == null)
        return PASSWORD_INVALID_PWD;

      TerminalCertificates certificates =
        Terminal.getInstance(CertificateImportActivity.this);
      List<CertificateInfo> info = new ArrayList<CertificateInfo>();

      // A null instance yields code 3, which onPostExecute reports as a common error before
      // finishing.
      if (certificates == null)
        return PASSWORD_OUT_OF_MEMORY;

      try {
        InputStream pfx = openDataStream();
        if (pfx == null)
          return PASSWORD_INVALID_DATA;

        // An empty info list also counts as a wrong password.
        if (!certificates.certificateGetInfo(pfx, params[0], info) ||
            info.size() == 0) {
          pfx.close();
          return PASSWORD_INVALID_PWD;
        }

        pfx.close();
      } catch (IOException err) {
        Journal.add("Terminal", "Can't open pfx file: %1$s (%2$s)",
          err.getMessage(),
          err.getClass().getSimpleName());
        return PASSWORD_INVALID_DATA;
      } finally {
        // Runs on every exit after getInstance, including the early returns inside the try.
        Terminal.release(false);
      }

      // Certificate has been read
      password = params[0];
      // Only reached on success; only the first certificate found is kept for import.
      certificate = info.get(0);

      return PASSWORD_OK;
    }

    @Override
    protected void onPostExecute(Integer checkResult) {
      super.onPostExecute(checkResult);

      // A result arriving after the activity began finishing is dropped.
      if (isFinishing())
        return;

      if (progressDialog != null) {
        progressDialog.setOnDismissListener(null);
        progressDialog.dismiss();
      }
      // Code 2 reprompts for the password, 0 asks for confirmation, and 1 or 3 show an error and
      // finish.
      if (checkResult.equals(2)) {
        // Wrong password
        Toast.makeText(CertificateImportActivity.this,
          R.string.invalid_certificate_password,
          Toast.LENGTH_SHORT).show();
        showPasswordDialog();
      } else if (checkResult.equals(0)) {
        showImportConfirm();
      } else {
        Toast.makeText(CertificateImportActivity.this,
          R.string.certificate_import_common_error,
          Toast.LENGTH_SHORT).show();
        finish();
      }
    } /* onPostExecute */

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

    	// Cleared up front so a failed check leaves no earlier certificate for ImportTask to use.
    	certificate = null;

      // Set up progress dialog
      Context context = getActivityContext();
      progressDialog = new ProgressDialog(CertificateImportActivity.this);
      progressDialog.setTitle(R.string.certificate_import);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setIndeterminate(true);
      progressDialog.setMessage(getString(R.string.certificate_import_request));
      // Not cancelable, so Back cannot close the progress dialog mid-check.
      progressDialog.setCancelable(false);

      try {
        // If the window is no longer valid the exception is swallowed and the task runs on without
        // a dialog.
        progressDialog.show();
      } catch (WindowManager.BadTokenException ex) {
        /* nothing */
      }
    }
  }

  /** Certificate import confirmed */
  private class ImportConfirmListener implements DialogInterface.OnClickListener {
    /**
     * Clears the dismiss listener so the confirm dialog closing after this click does not finish
     * the activity before the import starts.
     */
    public void onClick(DialogInterface dialog, int button) {
      ((AlertDialog)dialog).setOnDismissListener(null);

      importTask = new ImportTask();
      importTask.execute();
    }
  }

  /** Certificate import */
  private class ImportTask extends AbstractImportTask<Void, Void, Integer> {
    @Override
    protected Integer doInBackground(Void ... args) {
      final int IMPORT_OK = 0;
      final int IMPORT_INVALID_DATA = 1;
      final int IMPORT_INVALID_PWD = 2;

      // Both fields are set only by a successful PasswordCheckTask.
      if (password == null || certificate == null)
        return IMPORT_INVALID_DATA;

      TerminalCertificates certificates =
        Terminal.getInstance(CertificateImportActivity.this);

      try {
        InputStream pfx = openDataStream();
        if (pfx == null)
          return IMPORT_INVALID_DATA;

        // Imports under certificate.name; a failure returns code 2, which the result dialog shows
        // with the same message as code 1.
        if (!certificates.certificatesImport(pfx, password, certificate.name)) {
          pfx.close();
          return IMPORT_INVALID_PWD;
        }

        // Log import event
        ApiService.logEvent("certificate", "import");

        pfx.close();
      } catch (IOException err) {
        Journal.add("Terminal", "Can't open pfx file: %1$s (%2$s)",
          err.getMessage(),
          err.getClass().getSimpleName());
        return IMPORT_INVALID_DATA;
      } finally {
        Terminal.release(false);
      }

      return IMPORT_OK;
    }

    @Override
    protected void onPostExecute(Integer result) {
      super.onPostExecute(result);

      if (isFinishing())
        return;

      // This progress dialog has no dismiss listener; the result dialog built next gets onDismiss,
      // so closing it finishes the activity.
      if (progressDialog != null)
        progressDialog.dismiss();

      AlertDialog.Builder builder = new AlertDialog.Builder(
        CertificateImportActivity.this);

      builder.setTitle(R.string.certificate_import);

      // Code 0 names the certificate's commonName; null, 1 and 2 all show the common error.
      if (result == null) {
        builder.setMessage(R.string.certificate_import_common_error);
      } else {
        switch (result.intValue()) {
          case 0:
            builder.setMessage(getString(R.string.certificate_imported,
              certificate.commonName));
            break;
          case 1:
          case 2:
            builder.setMessage(R.string.certificate_import_common_error);
            break;
        }
      }
      builder.setNegativeButton(R.string.ok, null);

      try {
        AlertDialog alert = builder.create();
        alert.setOnDismissListener(CertificateImportActivity.this);
        alert.show();
      } catch (WindowManager.BadTokenException ex) {
        /* nothing */
      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      // Set up progress dialog
      Context context = getActivityContext();
      progressDialog = new ProgressDialog(CertificateImportActivity.this);
      progressDialog.setTitle(R.string.certificate_import);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setIndeterminate(true);
      progressDialog.setMessage(getString(R.string.certificate_import_progress));

      try {
        progressDialog.setCancelable(false);
        progressDialog.show();
      } catch (android.view.WindowManager.BadTokenException ex) {
        /* nothing */
      }
    }
  }

  private class PasswordDialogListener
    implements DialogInterface.OnClickListener {

    /**
     * Any button but the positive one returns here, and the dialog's dismissal then finishes the
     * activity through onDismiss.
     */
    public void onClick(DialogInterface dialog, int button) {
      if (button != DialogInterface.BUTTON_POSITIVE)
        return;

      AlertDialog alert = (AlertDialog)dialog;

      // The password field lives in the view inflated into the dialog, so it is found through the
      // dialog's window.
      EditText editText = (EditText)alert.getWindow().findViewById(R.id.password);
      if (editText == null)
        return;

      // Dismissing this dialog must not finish the activity
      alert.setOnDismissListener(null);

      // Check password is correct
      final String password = editText.getText().toString();
      passwordCheckTask = new PasswordCheckTask();
      // Starts the check 100 ms later through the UI-thread handler, since AsyncTask.execute must
      // be called on the UI thread.
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          passwordCheckTask.execute(password);
        }
      }, 100);
    }
  }

  // Currently checked certificate
  private CertificateInfo certificate = null;

  // Current password
  private String password = null;

  // Active tasks
  private PasswordCheckTask passwordCheckTask;
  private ImportTask importTask;

  // UI thread Handler
  private final Handler handler = new Handler();

  private Context getActivityContext() {
    return CertificateImportActivity.this;
  }

  private void showImportConfirm() {
    // Dropping the finished check task means a later onDismiss has nothing left to cancel.
    passwordCheckTask = null;

    if (certificate == null)
      return;

    Context context = getActivityContext();
    AlertDialog.Builder builder = new AlertDialog.Builder(context);

    builder.setTitle(R.string.certificate_import);
    builder.setMessage(getString(R.string.certificate_import_info,
      certificate.commonName));
    builder.setPositiveButton(R.string.do_import, new ImportConfirmListener());
    // Cancel has no listener of its own; its dismissal reaches onDismiss and finishes the
    // activity.
    builder.setNegativeButton(R.string.cancel, null);

    try {
      AlertDialog alert = builder.create();
      alert.setOnDismissListener(this);
      // Touches outside do not close the dialog and so do not end the import flow.
      alert.setCanceledOnTouchOutside(false);
      alert.show();
    } catch (WindowManager.BadTokenException ex) {
    /* nothing */
    }
  }

  private void showPasswordDialog() {
    // Get password dialog
    Context context = getActivityContext();
    LayoutInflater layoutInflater = (LayoutInflater)
      getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    AlertDialog.Builder builder = new AlertDialog.Builder(context);

    builder.setTitle(R.string.certificate_import);
    builder.setView(layoutInflater.inflate(
      R.layout.control_certificate_password, null, false));
    builder.setNegativeButton(R.string.cancel, null);
    builder.setPositiveButton(R.string.ok, new PasswordDialogListener());

    try {
      AlertDialog alert = builder.create();
      alert.setOnDismissListener(this);
      alert.setCanceledOnTouchOutside(false);
      alert.show();
    } catch (WindowManager.BadTokenException ex) {
    /* nothing */
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.certificate_import);

    // With no data URI there is nothing to import, so the activity finishes at once.
    if (getIntent().getData() == null) {
      finish();
      return;
    }

    showPasswordDialog();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // The password check may be interrupted, while a running import is left to finish; once
    // cancelled, neither task's onPostExecute runs.
    if (passwordCheckTask != null)
      passwordCheckTask.cancel(true);
    if (importTask != null)
      importTask.cancel(false);
    finish();
  }
}
