/*
 * Lists the terminal's certificates in a dialog fragment and lets the user import, export or
 * delete them. Import runs a FileScanner on a background thread that walks external storage for
 * .pfx files. Its results are cached in foundFilesAdapter and shown in a chooser that opens
 * CertificateImportActivity on the picked file. Export asks for a password, then
 * PasswordConfirmListener and DelayedPasswordCheck start an ExportTask that writes the file off
 * the UI thread and reports a numeric result code. When a storage permission is missing, the
 * chosen certificate is parked in selectedCertificate and publisherListener resumes the scan,
 * export or delete once the matching permission reason arrives.
 */
package net.drarefen.transaction.ui.accounts.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.drarefen.mql5.ApiService;
import net.drarefen.tools.Journal;
import net.drarefen.tools.PermissionHelper;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.terminal.TerminalCertificates;
import net.drarefen.transaction.types.CertificateInfo;
import net.drarefen.transaction.types.LabeledValue;
import net.drarefen.transaction.ui.accounts.CertificateImportActivity;
import net.drarefen.transaction.ui.common.BaseDialogFragment;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

import unnamed.DeviceUtils;

@SuppressLint("ParcelCreator")
public class CertificatesFragment extends BaseDialogFragment implements MessageHandler, AdapterView.OnItemClickListener, View.OnClickListener {
	private CertificateAdapter   certificatesAdapter = null;
	private ArrayAdapter<LabeledValue> foundFilesAdapter   = null;
	/**
	 * Assigned just before the scan starts and nulled by the scanner itself or by onDestroy; the
	 * scanner treats null as a stop signal.
	 */
	private Thread               searchThread = null;
	private ProgressDialog       progressDialog = null;
	/**
	 * Volatile because the scanner thread reads it while the progress dialog's cancel listener
	 * clears it on the UI thread.
	 */
	private volatile boolean     searchActive = false;
	/**
	 * Shared with PasswordConfirmListener, which posts the delayed export through it.
	 */
	final   Handler              handler = new Handler();

	/**
	 * Receives permission results. A nonzero publisherId counts as a denial and drops the parked
	 * certificate; otherwise the reason id picks which pending action to resume with
	 * selectedCertificate.
	 */
	private final MessageHandler publisherListener = new MessageHandler() {
		@Override
		public void onMessage(int publisherId, int reason, Object data) {
			if (isDenied(publisherId)) {
				onPermissionDenied();
				selectedCertificate = null;
				return;
			}
			if (reason == R.id.permission_cert_scan)
				startCertificateSearch();
			else if (reason == R.id.permission_cert_export)
				showExportDialog(selectedCertificate);
			else if (reason == R.id.permission_cert_delete)
				deleteCertificate(selectedCertificate);
		}

		private boolean isDenied(int publisherId) {
			return publisherId != 0;
		}
	};

	/**
	 * The base ArrayAdapter fills certificate_cn with the item's toString(); getView then sets the
	 * issuer common name on the same row.
	 */
	private static class CertificateAdapter extends ArrayAdapter<CertificateInfo> {
		public CertificateAdapter(Context context) {
			super(context, R.layout.record_certificate, R.id.certificate_cn);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);
			if (row == null)
				return null;
			CertificateInfo certificate = getItem(position);
			TextView issuerName = (TextView)row.findViewById(R.id.certificate_issuer_cn);
			if (certificate != null && issuerName != null)
				issuerName.setText(certificate.issuerCommonName);
			return row;
		}
	}

	/**
	 * Collects matches into its own list on the worker thread and copies them into
	 * foundFilesAdapter only inside the UI-thread runnable, so the adapter is not touched from the
	 * worker.
	 */
	private class FileScanner implements Runnable {
		private final List<LabeledValue> foundFiles = new ArrayList<>();

		@Override
		public void run() {
			File path;

			searchActive = true;
			path = Environment.getExternalStorageDirectory();
			if (path != null)
				scanDirectory(path);
			// Results are posted only if neither onDestroy nor a cancel stopped the search; a
			// cancelled scan leaves the previous adapter contents and shows no dialog.
			if (searchThread != null && searchActive) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						foundFilesAdapter.clear();
						for (LabeledValue certFile : foundFiles)
							foundFilesAdapter.add(certFile);
						showFoundCertificates();
						searchActive = false;
					}
				});
			}
			searchThread = null;
		}

		// Recursively collects .pfx files while the search is still active
		private void scanDirectory(File directory) {
			// Checked at every file and directory, so cancellation ends the walk soon even deep in
			// the tree.
			if (searchThread == null || !searchActive)
				return;
			if (directory.isDirectory()) {
				final File list[] = directory.listFiles();
				// listFiles gives null for directories it cannot read; those are skipped.
				if ( list == null )
					return;
				for ( int i = 0; i < list.length; ++i )
					scanDirectory(list[i]);
			}
			else if (directory.isFile()) {
				// Case-insensitive match, so "Key.PFX" is found. The label is the bare name and
				// the detail is the absolute path that the import click later opens.
				if (directory.getName().toLowerCase().endsWith(".pfx"))
					foundFiles.add(new LabeledValue(directory.getName(), directory.getAbsolutePath()));
			}
		}
	}


	private CertificateInfo selectedCertificate = null;

	private void showExportDialog(final CertificateInfo certificate) {
		if (certificate == null)
			return;
		final Context context = getActivity();
		if (context == null)
			return;

		selectedCertificate = certificate;
		// hasStoragePermission returns true when either the read or the write storage permission
		// is not granted. In that case the certificate stays parked, both permissions are
		// requested, and publisherListener reopens this dialog for reason permission_cert_export.
		if (hasStoragePermission()) {
			requestStoragePermissions();
			return;
		}
		// Cleared once past the permission check, so a later permission result finds null and
		// showExportDialog returns at once.
		selectedCertificate = null;
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		AlertDialog.Builder builder  = new AlertDialog.Builder(context);
		builder.setTitle(certificate.commonName);
		// PasswordConfirmListener reads the password from the R.id.password field in this layout.
		builder.setView(li.inflate(R.layout.control_certificate_password, null, false));
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new PasswordConfirmListener(this, context, certificate));
		try {
			AlertDialog dialog = builder.create();
			// Raises the keyboard as soon as the dialog shows, so the password can be typed at
			// once.
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} catch (WindowManager.BadTokenException ignored) {
		}
	}

	private boolean hasStoragePermission() {
		return ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
			   ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
	}

	private void startCertificateSearch() {
		// When requestPermission returns false the search stops here; publisherListener calls this
		// method again for reason permission_cert_scan.
		if (!requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, R.id.permission_cert_scan))
			return;
		// An empty adapter means no earlier scan found anything, so a new scan runs. A non-empty
		// one is shown again without rescanning, which means files added later are not picked up.
		if (foundFilesAdapter.isEmpty()) {
			// Built once and reused for later scans; cancelling it only clears searchActive, and
			// the scanner notices this at its next entry.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setIndeterminate(true);
				progressDialog.setMessage(getString(R.string.certificate_search));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						searchActive = false;
					}
				});
			}
			try {
				progressDialog.show();
				// Assigned before start() so the new thread already sees a non-null searchThread
				// in scanDirectory.
				searchThread = new Thread(new FileScanner());
				searchThread.start();
			} catch (WindowManager.BadTokenException ignored) {
			}
			return;
		}
		showFoundCertificates();
	}

	private void requestStoragePermissions() {
		// Both permissions are requested under reason permission_cert_export, which
		// publisherListener maps back to showExportDialog.
		PermissionHelper.requestPermissions(getActivity(), new String[] {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
		}, R.id.permission_cert_export);
	}

	private void showFoundCertificates() {
		if (progressDialog != null)
			progressDialog.dismiss();

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setTitle(R.string.certificate_import);
		// No matches gives a plain message with OK. Otherwise the files are listed, and a tap
		// opens CertificateImportActivity with that file's URI as ACTION_VIEW data.
		if (foundFilesAdapter.isEmpty()) {
			dialogBuilder.setMessage(R.string.certificate_not_found);
			dialogBuilder.setPositiveButton(R.string.ok, null);
		}
		else {
			dialogBuilder.setAdapter(foundFilesAdapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (foundFilesAdapter == null)
						return;
					final LabeledValue certFile = foundFilesAdapter.getItem(which);
					if (certFile == null)
						return;
					final Activity context = getActivity();
					if (context == null)
						return;
					Intent intent = new Intent(context, CertificateImportActivity.class);
					intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(new File(certFile.detail)));
					startActivity(intent);
				}
			});
		}
		try {
			AlertDialog dialog = dialogBuilder.create();
			// The "not found" dialog ignores outside touches and closes only through OK.
			if (foundFilesAdapter.isEmpty())
				dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} catch (WindowManager.BadTokenException ignored) {
		}
	}

	protected void deleteCertificate(final CertificateInfo certificate) {
		if (certificate == null)
			return;
		selectedCertificate = certificate;
		// Deletion checks only the read permission. When requestPermission returns false, the
		// certificate stays parked for reason permission_cert_delete.
		if (!requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, R.id.permission_cert_delete))
			return;
		selectedCertificate = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(certificate.commonName);
		builder.setMessage(getString(R.string.certificate_delete_prompt, certificate.commonName));
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// The terminal is looked up again when the user confirms; if none is current,
				// nothing is deleted or logged.
				TerminalCertificates terminal = Terminal.current();
				if (terminal != null) {
					terminal.certificatesDelete(certificate.name);
					ApiService.logEvent("certificate", "delete");
					certificatesAdapter.notifyDataSetChanged();
				}
			}
		});
		try {
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		catch (WindowManager.BadTokenException ignored) {
		}
	}

	protected void refreshCertificateList() {
		final TerminalCertificates terminal = Terminal.current();
		final View                 mainView = getView();
		if (terminal == null || certificatesAdapter == null || mainView == null)
			return;

		final List<CertificateInfo> certificates = new ArrayList<>();
		// A failed fetch returns before clearing, so the previous rows stay on screen.
		if (!terminal.certificatesGet(certificates))
			return;

		certificatesAdapter.clear();

		final View certificatesList = mainView.findViewById(R.id.certificates_list);
		final View emptyCertificatesList = mainView.findViewById(R.id.certificates_empty_lis);
		// Toggles the list and the empty placeholder so exactly one is visible; either view may be
		// absent from the layout.
		if (certificates.isEmpty()) {
			if (certificatesList != null)
				certificatesList.setVisibility(View.GONE);
			if (emptyCertificatesList != null)
				emptyCertificatesList.setVisibility(View.VISIBLE);
		}
		else {
			// Entries that are null or have no common name are skipped.
			for (final CertificateInfo certificate : certificates)
				if (certificate != null && certificate.commonName != null)
					certificatesAdapter.add(certificate);
			if (certificatesList != null)
				certificatesList.setVisibility(View.VISIBLE);
			if (emptyCertificatesList != null)
				emptyCertificatesList.setVisibility(View.GONE);
		}
	}

	@Override
	public void onMessage(int publisherId, int reason, Object data) {
		// Any message on the subscribed topic reloads the whole list; the arguments are ignored.
		refreshCertificateList();
	}

	@Override
	public void onCreateMenu(Menu menu, MenuInflater inflater) {
		final MenuItem addAccountMenu = menu.add(0, R.id.menu_certificates_import, 1, R.string.certificate_import);
		if (addAccountMenu != null) {
			addAccountMenu.setIcon(loadDrawable(R.drawable.ic_add));
			// Import stays disabled until read access to storage is granted.
			addAccountMenu.setEnabled(hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE));
			addAccountMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	}

	@Override
	public void onClick(View view) {
		final int id = view.getId();
		final Activity activity = getActivity();
		final Dialog dialog = getDialog();

		// Clicks after the fragment is detached are ignored.
		if (!isAdded() || activity == null)
			return;

		if (id == R.id.button_ok) {
			if (dialog != null)
				dialog.dismiss();
		}
		else if (id == R.id.button_import)
			startCertificateSearch();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once per fragment instance, so cached scan results survive a recreated view.
		foundFilesAdapter = new ArrayAdapter<>(getActivity(), R.layout.record_certificate_file, R.id.file_name);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog();
		// Tablets get the wide layout and, per onStart, no options menu.
		if (DeviceUtils.isTablet())
			return inflater.inflate(R.layout.fragment_certificates_wide, container, false);
		return inflater.inflate(R.layout.fragment_certificates, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Nulling the thread makes a running scan stop and skip posting its results.
		searchThread = null;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		final Activity activity = getActivity();
		// The export/delete menu opens only with read permission granted.
		if (activity == null || !hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
			return;
		final Resources res = activity.getResources();
		if (res == null)
			return;
		final CertificateInfo certificate = (CertificateInfo)adapter.getItemAtPosition(position);
		if (certificate == null)
			return;
		final CharSequence[] labels = {res.getString(R.string.certificate_export), res.getString(R.string.certificate_delete)};
		new AlertDialog.Builder(getActivity())
			.setTitle(certificate.commonName)
			.setItems(labels, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// Item 0 is Export; any other index deletes.
					if (i == 0)
						showExportDialog(certificate);
					else
						deleteCertificate(certificate);
				}
			})
			.create()
			.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.menu_certificates_import) {
			startCertificateSearch();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Overridden to do nothing; the dialog is closed through the OK button in onClick.
	 */
	@Override
	protected void closeDialog() {
	}

	@Override
	public void onStart() {
		super.onStart();
		refreshToolbar();
		setTitle(R.string.certificates);
		// Drops any certificate left parked from an earlier permission request.
		selectedCertificate = null;
		if (!DeviceUtils.isTablet())
			setHasOptionsMenu(true);
		// Each subscription made here is undone in onStop, so messages reach this fragment only
		// while it is started.
		Publisher.subscribe((short) 1012, this);
		Publisher.subscribe((short) 1025, publisherListener);
		refreshCertificateList();
		setBackground(R.drawable.accounts_background, R.color.nav_bar_background);
	}

	@Override
	public void onStop() {
		super.onStop();
		selectedCertificate = null;
		Publisher.unsubscribe((short) 1025, publisherListener);
		Publisher.unsubscribe((short) 1012, this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Must exist before refreshCertificateList, which returns early while the adapter is null.
		certificatesAdapter = new CertificateAdapter(view.getContext());
		final ListView certificatesList = (ListView)view.findViewById(R.id.certificates_list);
		if (certificatesList != null) {
			certificatesList.setAdapter(certificatesAdapter);
			certificatesList.setOnItemClickListener(this);
		}
		refreshCertificateList();
		final View okButton = view.findViewById(R.id.button_ok);
		if (okButton != null)
			okButton.setOnClickListener(this);
		final View importButton = view.findViewById(R.id.button_import);
		if (importButton != null)
			importButton.setOnClickListener(this);
	}

	@Override
	public String getScreenName() {
		return "certificates";
	}

	/**
	 * Takes the certificate then the password string. Result codes: 0 success with exportFileName
	 * set, 1 wrong password, 2 no terminal, unusable storage, bad params or refused export, 3 file
	 * creation failure; onPostExecute maps each to a message.
	 */
	class ExportTask extends AsyncTask<Object, Void, Integer> {
		private class ExportParams {
			private boolean    invalid;
			CertificateInfo certificate;
			String          password;

			ExportParams(Object... params)
			{
				// Exactly two params are required; any other count marks the params invalid
				// without casting.
				if (params.length != 2) {
					invalid = true;
					return;
				}
				certificate = (CertificateInfo)params[0];
				password    = (String)params[1];
				if (certificate == null || certificate.commonName == null || password == null) {
					invalid = true;
					return;
				}
				invalid = false;
			}

			boolean isInvalid() {
				return invalid;
			}

			// Leading digits of the common name, then "_", the organizational unit and ".pfx"
			String buildFileName() {
				StringBuilder builder = new StringBuilder();
				if (certificate.commonName != null) {
					// Runs to i == count so an all-digit name is copied whole: "12345" with unit
					// "Ops" gives "12345_Ops.pfx", "12ab" gives "12_Ops.pfx", and a name starting
					// with a letter gives "_Ops.pfx".
					for (int i = 0, count = certificate.commonName.length(); i <= count; ++i)
						if (i == count || !Character.isDigit(certificate.commonName.charAt(i))) {
							builder.append(certificate.commonName, 0, i);
							break;
						}
				}
				return builder.append("_").append(certificate.organizationalUnit).append(".pfx").toString();
			}
		}

		private       ProgressDialog progressDialog = null;
		private       String         exportFileName = null;
		private final Context        context;

		public ExportTask(Context context) {
			this.context = context;
		}

		private String buildExportPath(String filename) {
			return Environment.getExternalStorageDirectory() + "/" + filename;
		}

		private boolean isStorageReadable() {
			final String state = Environment.getExternalStorageState();
			return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
		}

		private boolean isStorageMounted() {
			final String state = Environment.getExternalStorageState();
			return Environment.MEDIA_MOUNTED.equals(state);
		}

		/**
		 * Only MEDIA_MOUNTED passes; MEDIA_MOUNTED_READ_ONLY fails isStorageMounted, so it counts
		 * as unavailable for writing.
		 */
		private boolean isStorageUnavailable() {
			return !isStorageMounted() || !isStorageReadable();
		}

		@Override
		protected Integer doInBackground(Object... params) {
			TerminalCertificates terminal = Terminal.current();
			if (terminal == null)
				return 2;
			if (isStorageUnavailable())
				return 2;
			final ExportParams exportParams = new ExportParams(params);
			if (exportParams.isInvalid())
				return 2;

			try {
				exportFileName = exportParams.buildFileName();
				File exportFile = new File(buildExportPath(exportFileName));
				// Written to the root of external storage; an existing file with the same name is
				// truncated and overwritten.
				FileOutputStream outputStream = new FileOutputStream(exportFile);
				// The terminal reports a refused export as false, which maps to the general error
				// code 2.
				if (!terminal.certificatesExport(outputStream, exportParams.password, exportParams.certificate.name))
					return 2;
				ApiService.logEvent("certificate", "export");
				return 0;
			}
			catch (IOException e) {
				Journal.add("Terminal", "Can't create PFX file: %1$s", e.getMessage());
				return 3;
			}
			catch (TerminalCertificates.CertificateExportException e) {
				// This exception is treated as a wrong password and reported with code 1.
				Journal.add("Terminal", "Invalid password for certificate: %1$s", exportParams.certificate.commonName);
				return 1;
			}
		}

		@Override
		protected void onPostExecute(Integer exportResult) {
			super.onPostExecute(exportResult);
			final Activity activity = getActivity();
			// No result dialog is shown once the activity is gone or finishing.
			if (activity == null || activity.isFinishing())
				return;
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
			dialogBuilder.setTitle(R.string.certificate_export);
			// A null result gets the same general error message as code 2.
			if (exportResult == null)
				dialogBuilder.setMessage(R.string.certificate_export_common_error);
			else switch (exportResult) {
				case 2:
					dialogBuilder.setMessage(R.string.certificate_export_common_error);
					break;
				case 3:
					dialogBuilder.setMessage(R.string.certificate_export_file_error);
					break;
				case 1:
					dialogBuilder.setMessage(R.string.invalid_certificate_password);
					break;
				case 0:
					dialogBuilder.setMessage(activity.getString(R.string.certificate_export_ok, exportFileName));
					break;
			}
			dialogBuilder.setNegativeButton(R.string.ok, null);
			try {
				AlertDialog dialog = dialogBuilder.create();
				dialog.show();
			} catch (WindowManager.BadTokenException ignored) {
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Created here on the UI thread and not cancelable, so it stays up until onPostExecute
			// dismisses it.
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(context.getString(R.string.certificate_export_progress));
			progressDialog.setCancelable(false);
			try {
				progressDialog.show();
			} catch (WindowManager.BadTokenException ignored) {
			}
		}
	}
}
