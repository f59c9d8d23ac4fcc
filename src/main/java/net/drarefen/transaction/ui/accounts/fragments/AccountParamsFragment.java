/*
 * Shows the personal-details form for opening an account on the server selected in
 * RegistrationManager: a demo account, or a real one when the "account_type" argument is 2, which
 * also needs two document images. onViewCreated reads the server's label info to build the
 * leverage and deposit spinners and to prefill name, phone and email. onStart then shows either
 * the demo section or the document section and asks RegistrationManager for the server's groups,
 * which populateAccountTypes splits into hedge and standard adapters that setHedgeMode swaps in.
 * Publisher subscriptions made in onStart and dropped in onStop reload the server, or retry
 * auto-fill after a permission result. The request button validates the inputs and stores them in
 * Settings and RegistrationManager; the back button and closeDialog store them and reopen
 * ServersListFragment.
 */
package net.drarefen.transaction.ui.accounts.fragments;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.regex.Pattern;

import net.drarefen.common.ui.MaterialCheckedView;
import net.drarefen.common.ui.MetaTraderSpinner;
import net.drarefen.common.ui.TextInput;
import net.drarefen.mql5.ApiService;
import net.drarefen.tools.BitmapLoader;
import net.drarefen.tools.FileProviderHelper;
import net.drarefen.tools.Journal;
import net.drarefen.tools.PermissionHelper;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.RegistrationManager;
import net.drarefen.transaction.terminal.ServersBase;
import net.drarefen.transaction.types.ServerLabelInfo;
import net.drarefen.transaction.types.ServerRecord;
import net.drarefen.transaction.ui.accounts.controls.DepositAmountAdapter;
import net.drarefen.transaction.ui.common.ActionDialog;
import net.drarefen.transaction.ui.common.BaseDialogFragment;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

import unnamed.DeviceUtils;

public class AccountParamsFragment extends BaseDialogFragment implements AdapterView.OnItemSelectedListener,
		View.OnClickListener, TextWatcher
{
	/**
	 * The local part is 1 to 256 characters from letters, digits and + . _ % -, followed by @, a
	 * domain label starting with a letter or digit, and at least one further dot-separated label;
	 * validateEmail uses matches(), so the whole string must fit.
	 */
	private static final Pattern EMAIL_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\._%\\-\\+]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

	/**
	 * Built in setupLeverage from the server's leverage list; submitForm and saveInputs use the
	 * leverage spinner's position as a direct index into it.
	 */
	private MetaTraderSpinner.HintAdapter<LeverageItem>         leverageAdapter = null;
	/**
	 * Points at hedgeGroupAdapter or standardGroupAdapter, whichever setHedgeMode chose last;
	 * account type spinner positions index it, so it must be the adapter that spinner is showing.
	 */
	private MetaTraderSpinner.HintAdapter<ServerLabelInfo.Group> selectedGroupAdapter = null;
	/**
	 * Filled by populateAccountTypes with the groups whose isHedge() is true; null until groups
	 * have been loaded.
	 */
	private MetaTraderSpinner.HintAdapter<ServerLabelInfo.Group> hedgeGroupAdapter = null;
	private MetaTraderSpinner.HintAdapter<ServerLabelInfo.Group> standardGroupAdapter = null;

	/**
	 * Its items are Integer deposit amounts, compared and stored as plain ints.
	 */
	private DepositAmountAdapter depositAdapter = null;

	private MaterialCheckedView hedgeCheckbox = null;
	private MaterialCheckedView billCheckbox = null;
	private MaterialCheckedView passportCheckbox = null;

	private Spinner accountTypeSpinner = null;
	private View progressView = null;
	private View accountInfoView = null;
	private View disabledView = null;
	private View requestButton = null;
	private View autoFillButton = null;
	private View demoParams = null;
	private View documentsView = null;

	/**
	 * View id, R.id.passport or R.id.bill, of the document the next camera or picker result
	 * belongs to; set before the chooser is shown and read in onActivityResult.
	 */
	private int   attachTarget     = 0;
	/**
	 * File the camera app is told to write to; kept so onActivityResult can decode it after the
	 * camera returns.
	 */
	private File  cameraFile       = null;
	/**
	 * From RegistrationManager.getDefaultCurrency; selectCurrency uses it to pick a group when
	 * none was remembered.
	 */
	private String defaultCurrency = null;

	private ServerRecord selectedServer = null;

	/**
	 * Decoded document images; a real-account request stops unless both are non-null, and
	 * saveAccountParams hands them to RegistrationManager.
	 */
	private Bitmap passportBitmap = null;
	private Bitmap billBitmap     = null;

	private TextInput emailInput = null;
	private TextInput phoneInput = null;

	/**
	 * Re-reads the selected server when notified, then refreshes the header and reloads the
	 * groups, so the form follows a server change while the fragment is started.
	 */
	private MessageHandler serverChangedListener = new MessageHandler()
	{
		@Override
		public void onMessage(int message, int flags, Object data)
		{
			selectedServer = RegistrationManager.getInstance().getSelectedServer();

			updateServerInfo(getView(), selectedServer);
			loadServerGroups();
		}
	};

	/**
	 * Reacts only to message 0 whose flags equal the account permission request code; it then
	 * reruns requestAccountPermission, which fills phone and email once the permission check
	 * passes.
	 */
	private MessageHandler permissionListener = new MessageHandler()
	{
		@Override
		public void onMessage(int message, int flags, Object data)
		{
			if (message != 0)
				return;

			if (flags != R.id.permission_account)
				return;

			requestAccountPermission();
		}
	};

	/**
	 * Validates name, phone and email in that order and stops at the first failure with a toast
	 * and focus on that field; only then are the group, leverage and deposit read by spinner
	 * position.
	 */
	private void submitForm()
	{
		final View view = getView();
		final Bundle args = getArguments();

		if(view == null || args == null)
			return;

		// A missing argument defaults to 0, which is handled like any non-real account.
		final int accountType = args.getInt("account_type", 0);

		final TextInput nameInput = (TextInput) view.findViewById(R.id.name);
		final String    name      = nameInput.getText().toString();
		final int       nameError = validateName(name);

		if(nameError != 0)
		{
			showErrorAndFocus(nameInput, nameError);
			return;
		}

		final String phone      = phoneInput.getText().toString();
		final int    phoneError = validatePhone(phone);

		if(phoneError != 0)
		{
			showErrorAndFocus(phoneInput, phoneError);
			return;
		}

		final String email      = emailInput.getText().toString();
		final int    emailError = validateEmail(email);

		if(emailError != 0)
		{
			showErrorAndFocus(emailInput, emailError);
			return;
		}

		final int    accountTypeIndex  = accountTypeSpinner.getSelectedItemPosition();
		// The spinner position indexes selectedGroupAdapter directly, so the spinner must be
		// showing that adapter.
		final String groupName         = selectedGroupAdapter.getItem(accountTypeIndex).name;

		final Spinner leverageSpinner  = (Spinner) view.findViewById(R.id.leverage);

		final int leverageIndex         = leverageSpinner.getSelectedItemPosition();
		final int leverage              = leverageAdapter.getItem(leverageIndex).value;

		final Spinner depositSpinner    = (Spinner) view.findViewById(R.id.deposit);

		final int depositIndex         = depositSpinner.getSelectedItemPosition();
		final int deposit              = (Integer) depositAdapter.getItem(depositIndex);

		// Contact fields reach Settings before the document check, so they persist even when a
		// real-account request is then refused.
		Settings.putString("name", name);
		Settings.putString("phone", phone);
		Settings.putString("email", email);

		// account type 2 is a real account, which needs identification documents
		if(accountType == 2)
		{
			if(billBitmap == null || passportBitmap == null)
			{
				showErrorAndFocus(nameInput, R.string.documents_required);

				return;
			}
		}

		// For a real account the preliminary flag makes saveAccountParams ignore the group,
		// leverage and deposit passed here.
		saveAccountParams(name, phone, email, groupName, leverage, deposit, accountType == 2);
	}

	/**
	 * Returns silently when no app handles image capture or the cache file cannot be created.
	 */
	private void launchCamera()
	{
		final Context context = getActivity();
		final Intent  intent  = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		if (intent.resolveActivity(context.getPackageManager()) == null)
			return;

		cameraFile = createCameraFile(context, "camera-data");

		if (cameraFile == null)
			return;

		Uri uri = Uri.fromFile(cameraFile);

		// From Android M on, the file URI is replaced by a content URI from the app's FileProvider
		// authority, so another app can write into the app-private cache directory that
		// createCameraFile uses on those versions.
		if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			uri = FileProviderHelper.getUriForFile(context, "net.drarefen.transaction", cameraFile);

		if (uri == null)
			return;

		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

		// R.id.account_title serves as the camera request code; onActivityResult matches on it.
		startActivityForResult(intent, R.id.account_title);
	}

	private void requestAccountPermission()
	{
		final Activity activity = getActivity();

		if (activity == null)
			return;

		// Asks for both permissions with R.id.permission_account as the request code; when they
		// are not yet held it returns here, and permissionListener calls back in later.
		if (!PermissionHelper.checkOrRequest(activity, new String[]{Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE}, R.id.permission_account))
			return;

		// Replaces whatever is in both fields with the values the platform reports, using an empty
		// default.
		phoneInput.setText(RegistrationManager.getPhoneNumber(activity, ""));
		emailInput.setText(RegistrationManager.getGoogleAccountName(activity, ""));
	}

	/**
	 * Halves both sides until they fit within the limits, but adds only one to the sample size per
	 * halving, so the result is the number of halvings plus one. Example: a 4000x3000 image with
	 * 1755x1755 limits becomes 2000x1500 and then 1000x750, giving 3. If a side reaches zero the
	 * loop stops early.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		int  height       = options.outHeight;
		int  width        = options.outWidth;
		int  inSampleSize = 1;

		while (height > reqHeight || width > reqWidth)
		{
			height /= 2;
			width  /= 2;

			if (height == 0 || width == 0)
				break;

			inSampleSize++;
		}

		return inSampleSize;
	}

	/**
	 * True only when at least one of the two permissions is missing and both the email and phone
	 * inputs exist and are empty.
	 */
	private boolean needsAutoFill()
	{
		Activity activity = getActivity();

		if(PermissionHelper.hasPermission(activity, Manifest.permission.GET_ACCOUNTS) && PermissionHelper.hasPermission(activity, Manifest.permission.READ_PHONE_STATE))
			return false;

		return (emailInput != null && phoneInput != null && emailInput.getText().length() == 0 && phoneInput.getText().length() == 0);
	}

	/**
	 * Shows either the auto-fill button or the request button, never both; onViewCreated finds
	 * both views before it first calls this.
	 */
	private void updateAutoFillVisibility()
	{
		if(!needsAutoFill())
		{
			autoFillButton.setVisibility(View.GONE);
			requestButton.setVisibility(View.VISIBLE);
		}
		else
		{
			autoFillButton.setVisibility(View.VISIBLE);
			requestButton.setVisibility(View.GONE);
		}
	}

	private int validateEmail(String email)
	{
		if(TextUtils.isEmpty(email))
			return R.string.email_required;

		if(email.length() < 8 || !EMAIL_PATTERN.matcher(email).matches())
			return R.string.incorrect_email_address;

		return 0;
	}

	/**
	 * Returns 0 for a valid name, otherwise the string resource of the first rule broken: empty,
	 * fewer than eight characters, or a character that is not a letter, apostrophe, hyphen or
	 * space.
	 */
	private int validateName(String s)
	{
		if(TextUtils.isEmpty(s))
			return R.string.name_required;

		if(s.length() < 8)
			return R.string.name_to_short;

		final int length = s.length();

		for(int index = 0; index < length; index++)
		{
			char symbol = s.charAt(index);

			if (symbol != 39 && symbol != 45 && symbol != 32 && !Character.isLetter(symbol))
				return R.string.name_incorrect;
		}

		// reject a word before a space that repeats one character three times in a row
		int index = 0;
		int pos;

		// Example: in "Aaaa Smith" the space is at index 4; the check at index 3 sees 'a' at
		// indexes 1, 2 and 3 and rejects the name.
		while ((pos = s.indexOf(32, index)) != -1)
		{
			for(index += 2; index < pos; index++)
			{
				char ch = s.charAt(index);

				if (s.charAt(index - 2) == ch && s.charAt(index - 1) == ch)
					return R.string.name_incorrect;
			}

			index = pos + 1;
		}

		return 0;
	}

	/**
	 * Accepts 11 to 32 characters with a leading + or digit and only digits after it; a string
	 * that is too long also reports phone_to_short. Example: "+1234567890" has 11 characters and
	 * passes.
	 */
	private int validatePhone(String s)
	{
		if(TextUtils.isEmpty(s))
			return R.string.phone_required;

		if(s.length() < 11 || s.length() > 32)
			return R.string.phone_to_short;

		if(s.charAt(0) != '+' && !Character.isDigit(s.charAt(0)))
			return R.string.incorrect_phone_number;

		for(int i = 1; i < s.length(); i++)
			if(!Character.isDigit(s.charAt(i)))
				return R.string.incorrect_phone_number;

		return 0;
	}

	/**
	 * Decodes twice: first with inJustDecodeBounds to read only the size, then in full, scaled
	 * down by calculateInSampleSize against a 1755-pixel limit; a source whose size cannot be read
	 * gives null.
	 */
	private Bitmap loadBitmap(Uri uri)
	{
		if (uri == null)
			return null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		BitmapLoader.decode(uri, getActivity(), options);

		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;

		options.inSampleSize = calculateInSampleSize(options, 1755, 1755);
		options.inJustDecodeBounds = false;

		return BitmapLoader.decode(uri, getActivity(), options);
	}

	private void openWebsite()
	{
		if(selectedServer == null || TextUtils.isEmpty(selectedServer.website))
			return;

		String website = selectedServer.website;

		if(!website.startsWith("http://") && !website.startsWith("https://"))
			website = "https://" + website;

		openUrl(website);
	}

	/**
	 * Puts the hedge or standard group adapter on the account type spinner, attaches this fragment
	 * as its selection listener, sets the checkbox to match, and reselects the remembered group or
	 * the default currency.
	 */
	private void setHedgeMode(boolean enable)
	{
		if(hedgeCheckbox == null || accountTypeSpinner == null)
			return;

		selectedGroupAdapter = enable ? hedgeGroupAdapter : standardGroupAdapter;

		if(selectedGroupAdapter != null)
			accountTypeSpinner.setAdapter(selectedGroupAdapter);

		accountTypeSpinner.setOnItemSelectedListener(this);

		hedgeCheckbox.setChecked(enable);

		selectCurrency();
	}

	/**
	 * Runs when the server returns an empty group list: hides the progress view and shows the
	 * disabled panel, whose click opens the server website; with no view, the fragment navigates
	 * back instead.
	 */
	private void showDisabledState()
	{
		if(getView() == null)
		{
			navigateBack();
			return;
		}

		if(progressView != null)
			progressView.setVisibility(View.GONE);

		if(disabledView != null)
			disabledView.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds new hedge and standard adapters on every call and skips null groups; it then reveals
	 * the form and enables the request button. With no view it navigates back, and with no groups
	 * it returns before changing anything.
	 */
	private void populateAccountTypes(ServerLabelInfo.Group[] groups)
	{
		View view = getView();

		if(view == null)
		{
			navigateBack();
			return;
		}

		if(groups == null || groups.length == 0)
			return;

		hedgeGroupAdapter = new MetaTraderSpinner.HintAdapter<>(view.getContext(), R.layout.record_param_spinner, R.id.param_title);
		hedgeGroupAdapter.setDropDownViewResource(R.layout.record_param_spinner_dropdown);
		hedgeGroupAdapter.setHintResource(R.string.account_type);

		standardGroupAdapter = new MetaTraderSpinner.HintAdapter<>(view.getContext(), R.layout.record_param_spinner, R.id.param_title);
		standardGroupAdapter.setDropDownViewResource(R.layout.record_param_spinner_dropdown);
		standardGroupAdapter.setHintResource(R.string.account_type);

		for(int i = 0; i < groups.length; i++)
		{
			ServerLabelInfo.Group group = groups[i];

			if(group == null)
				continue;

			if(group.isHedge())
				hedgeGroupAdapter.add(group);
			else
				standardGroupAdapter.add(group);
		}

		if(progressView != null)
			progressView.setVisibility(View.GONE);

		if(accountInfoView != null)
			accountInfoView.setVisibility(View.VISIBLE);

		if(requestButton != null)
			requestButton.setEnabled(true);

		// The hedge checkbox is shown only when both the hedge and the standard lists have
		// entries. Hedge mode is on when hedge groups exist and it was checked or no standard groups exist.
		boolean disableHedgeMode = standardGroupAdapter.getCount() <= 0 || hedgeGroupAdapter.getCount() <= 0;

		hedgeCheckbox.setVisibility(disableHedgeMode ? View.GONE : View.VISIBLE);

		// Example: 3 standard and 0 hedge groups hide the checkbox and call setHedgeMode(false); 0
		// standard and 2 hedge groups call setHedgeMode(true) whatever the checkbox shows.
		setHedgeMode(hedgeGroupAdapter.getCount() > 0 && (hedgeCheckbox.isChecked() || standardGroupAdapter.getCount() <= 0));
	}

	/**
	 * Before Android M the file sits in the external cache, paired with a plain file URI in
	 * launchCamera; later versions use the private cache shared through FileProvider. Returns null
	 * when the camera directory is missing and cannot be created.
	 */
	private File createCameraFile(Context context, String fileName)
	{
		File options = null;

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			options = new File(context.getExternalCacheDir(), "camera");
		else
			options = new File(context.getCacheDir(), "camera");

		if(!options.exists() && !options.mkdirs())
			return null;

		return new File(options, fileName);
	}

	/**
	 * With no group remembered in RegistrationManager, selects the last entry whose currency
	 * equals defaultCurrency; otherwise selects the last entry whose name equals the remembered
	 * group. With no match the selection stays as it was.
	 */
	private void selectCurrency()
	{
		RegistrationManager rm = RegistrationManager.getInstance();

		if(accountTypeSpinner == null || selectedGroupAdapter == null)
			return;

		String group = rm.getSelectedGroup();

		if(group == null)
		{
			for(int i = 0; i < selectedGroupAdapter.getCount(); i++)
				if(TextUtils.equals(defaultCurrency, selectedGroupAdapter.getItem(i).currency))
					accountTypeSpinner.setSelection(i);
		}
		else
		{
			for(int i = 0; i < selectedGroupAdapter.getCount(); i++)
				if(TextUtils.equals(group, selectedGroupAdapter.getItem(i).name))
					accountTypeSpinner.setSelection(i);
		}
	}

	/**
	 * Sets the adapter's currency and also writes it straight into the currency label of the
	 * selected view already shown in the spinner.
	 */
	private void setDepositCurrency(View view, String currency)
	{
		depositAdapter.setCurrency(currency);

		final Spinner spinner = (Spinner) view.findViewById(R.id.deposit);

		if(spinner == null)
			return;

		final View active = spinner.getSelectedView();

		if(active == null)
			return;

		final TextView textView = (TextView) active.findViewById(R.id.deposit_currency);

		if(textView != null)
			textView.setText(currency);
	}

	/**
	 * Selects the first amount equal to selectedAmount; if no amount is equal, the spinner keeps
	 * its default position.
	 */
	private void setupDepositSpinner(View view, int selectedAmount)
	{
		Spinner spinner = (Spinner)view.findViewById(R.id.deposit);

		depositAdapter = new DepositAmountAdapter(view.getContext());

		spinner.setAdapter(depositAdapter);

		int count = depositAdapter.getCount();

		for(int i = 0; i < count; i++)
		{
			if((Integer)depositAdapter.getItem(i) == selectedAmount)
			{
				spinner.setSelection(i);
				break;
			}
		}
	}

	/**
	 * Requests groups for the selected server's hash, passing accountType != 2 as the second
	 * argument. A null result leaves the progress view showing, an empty array shows the disabled
	 * state, and anything else fills the account types.
	 */
	private void loadServerGroups()
	{
		Bundle args = getArguments();

		int accountType = args.getInt("account_type", 0);

		RegistrationManager rm = RegistrationManager.getInstance();
		ServerRecord server = selectedServer;

		ServerLabelInfo.Group[] groups = rm.getGroups(server == null ? null : server.hash, accountType != 2);

		if(groups == null)
			return;

		if(groups.length == 0)
		{
			showDisabledState();
		}
		else
		{
			populateAccountTypes(groups);
		}
	}

	/**
	 * Adds one LeverageItem per entry of labelInfo.leverages, in the same order, so spinner
	 * positions line up with that array.
	 */
	private void setupLeverage(View view, ServerLabelInfo labelInfo)
	{
		leverageAdapter = new MetaTraderSpinner.HintAdapter<>(view.getContext(), R.layout.record_param_spinner, R.id.param_title);
		leverageAdapter.setDropDownViewResource(R.layout.record_param_spinner_dropdown);
		leverageAdapter.setHintResource(R.string.leverage);

		int value = 0;

		while(value < labelInfo.leverages.length)
		{
			leverageAdapter.add(new LeverageItem(labelInfo.leverages[value]));
			value++;
		}

		Spinner spinner = (Spinner)view.findViewById(R.id.leverage);
		spinner.setAdapter(leverageAdapter);
	}

	/**
	 * Does nothing without a view or server. On tablets, for non-real accounts, the title formats
	 * open_account_att with the company name; otherwise it shows the company alone.
	 */
	private void updateServerInfo(View view, ServerRecord server)
	{
		Bundle args = getArguments();

		if(view == null || server == null)
			return;

		TextView textView = (TextView)view.findViewById(R.id.server_name);

		if(textView != null)
			textView.setText(server.name);

		textView = (TextView)view.findViewById(R.id.server_title);

		int accountType = args.getInt("account_type", 0);

		if(textView != null)
		{
			if(DeviceUtils.isTablet() && accountType != 2)
				textView.setText(String.format(getString(R.string.open_account_att), server.company));
			else
				textView.setText(server.company);
		}

		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		ApiService.loadServerIcon(icon, server, false);
	}

	/**
	 * Keeps a saved email when there is one; otherwise it takes the name of the first
	 * AccountManager account of type "com.google", and leaves the field untouched when there is
	 * none.
	 */
	private void fillEmailFromAccounts(String email)
	{
		if(TextUtils.isEmpty(email))
		{
			final AccountManager manager = AccountManager.get(getActivity());
			final Account[]      accounts = manager.getAccountsByType("com.google");

			if(accounts.length == 0)
				return;

			email = accounts[0].name;
		}

		emailInput.setText(email);
	}

	/**
	 * A saved phone is used first; otherwise the number from RegistrationManager.getPhoneNumber,
	 * and an empty result leaves the field as it is.
	 */
	private void fillPhoneFromSettings(String phone)
	{
		if(TextUtils.isEmpty(phone))
		{
			phone = RegistrationManager.getPhoneNumber(getActivity(), "");

			if(TextUtils.isEmpty(phone))
				return;
		}

		phoneInput.setText(phone);
	}

	/**
	 * The error appears as a short toast rather than on the field itself, and focus then moves to
	 * that field.
	 */
	private void showErrorAndFocus(View view, int errorText)
	{
		Toast.makeText(getActivity(), errorText, Toast.LENGTH_SHORT).show();

		view.requestFocus();
	}

	/**
	 * Stores the current form in RegistrationManager, where onViewCreated reads name, phone,
	 * email, leverage and deposit back; it stops after the contact fields when the account type
	 * position is outside the adapter.
	 */
	private void saveInputs()
	{
		RegistrationManager rm = RegistrationManager.getInstance();
		View view = getView();

		if(view == null)
			return;

		rm.setFirstName(((TextInput)view.findViewById(R.id.name)).getText().toString());
		rm.setPhone(((TextInput)view.findViewById(R.id.phone)).getText().toString());
		rm.setEmail(((TextInput)view.findViewById(R.id.email)).getText().toString());

		int itemPos = accountTypeSpinner.getSelectedItemPosition();

		if(itemPos < 0 || itemPos >= selectedGroupAdapter.getCount())
			return;

		rm.setSelectedGroup(selectedGroupAdapter.getItem(itemPos).name);

		accountTypeSpinner = (Spinner)view.findViewById(R.id.leverage);

		itemPos = accountTypeSpinner.getSelectedItemPosition();
		rm.setLeverage(leverageAdapter.getItem(itemPos).value);

		accountTypeSpinner = (Spinner)view.findViewById(R.id.deposit);

		itemPos = accountTypeSpinner.getSelectedItemPosition();
		rm.setDeposit((Integer)depositAdapter.getItem(itemPos));
	}

	/**
	 * Opens the system picker for any openable document and returns false when no app can handle
	 * it; the result arrives in onActivityResult under R.id.account_request_photo.
	 */
	public boolean openDocumentPicker()
	{
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");

		try
		{
			startActivityForResult(intent, R.id.account_request_photo);
			return true;
		}
		catch(ActivityNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * Tablets get a platform AlertDialog and other devices the app's ActionDialog; both offer the
	 * same camera and file choices.
	 */
	public void showDocumentChooser(int type)
	{
		if(DeviceUtils.isTablet())
			showDocumentDialog(type);
		else
			showDocumentDialogLegacy(type);
	}

	public void showDocumentDialogLegacy(final int target)
	{
		final Activity activity = getActivity();

		final Resources resources = activity == null ? null : activity.getResources();

		if(resources == null)
			return;

		final ActionDialog dialog   = new ActionDialog(activity);
		final String[]     commands = new String[] { resources.getString(R.string.document_from_camera),
				resources.getString(R.string.document_from_file)};

		dialog.setTitle(resources.getString(R.string.document_from_title));

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int command)
			{
				// Item 0 is the camera and item 1 the file picker, matching the order of the
				// commands array.
				switch(command)
				{
					case 0:
						launchCamera();
						break;
					case 1:
						openDocumentPicker();
						break;
				}
			}
		};

		dialog.setItems(commands, onClickListener);

		// The target is recorded before the dialog opens, because the image arrives later through
		// onActivityResult, which uses it to decide which document to fill.
		attachTarget = target;

		dialog.show(getActivity());
	}

	/**
	 * Only the email input registers this watcher, so typing there switches between the auto-fill
	 * and request buttons.
	 */
	@Override
	public void afterTextChanged(Editable s)
	{
		updateAutoFillVisibility();
	}

	public void showDocumentDialog(final int target)
	{
		final Activity activity = getActivity();

		final Resources resources = activity == null ? null : activity.getResources();

		if(resources == null)
			return;

		final AlertDialog.Builder builder  = new AlertDialog.Builder(activity);
		final String[]            commands = new String[] { resources.getString(R.string.document_from_camera),
				resources.getString(R.string.document_from_file)};


		AlertDialog.OnClickListener onClickListener = new AlertDialog.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int command) {
				switch (command)
				{
					case 0:
						launchCamera();
						break;
					case 1:
						openDocumentPicker();
						break;
				}
			}
		};

		builder.setTitle(resources.getString(R.string.document_from_title));
		builder.setItems(commands, onClickListener);

		attachTarget = target;

		builder.show();
	}

	/**
	 * Copies the form into RegistrationManager; with missing arguments or no selected server
	 * nothing is stored. A preliminary request stores the fixed group "preliminary", a zero
	 * deposit and both document images and leaves leverage as it was; otherwise the chosen group,
	 * leverage and deposit are stored.
	 */
	public void saveAccountParams(String name, String phone, String email, String group, int leverage, int deposit, boolean preliminary)
	{
		RegistrationManager rm = RegistrationManager.getInstance();
		Bundle args = getArguments();

		if(args == null)
			return;

		ServerRecord server = selectedServer;

		if(server == null)
			return;

		Bundle bundle = new Bundle();

		rm.setFirstName(name);
		rm.setPhone(phone);
		rm.setEmail(email);

		if(preliminary)
		{
			rm.setSelectedGroup("preliminary");
			rm.setDeposit(0);

			rm.setPersonPhoto(passportBitmap);
			rm.setAddressPhoto(billBitmap);
		}
		else
		{
			rm.setSelectedGroup(group);

			rm.setLeverage(leverage);
			rm.setDeposit(deposit);
		}
	}

	/**
	 * Closing saves the inputs and returns to the server list rather than just dismissing; the
	 * same arguments are passed on, so the account type carries over.
	 */
	@Override
	protected void closeDialog()
	{
		saveInputs();
		ServersListFragment serversDialog = new ServersListFragment();
		serversDialog.setArguments(getArguments());
		serversDialog.show(getFragmentManager(), null);
		dismiss();
	}

	/**
	 * Results other than RESULT_OK are ignored, so a cancelled capture keeps earlier images. A
	 * decoded image replaces the one for attachTarget, and the checkboxes then show which images
	 * exist.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if(resultCode != Activity.RESULT_OK)
			return;

		Bitmap bitmap = null;

		if(requestCode == R.id.account_title)
		{
			if(cameraFile == null)
				Journal.add("Accounts", "take photo internal error");
			else
				bitmap = loadBitmap(Uri.fromFile(cameraFile));
		}

		// For a picker result the returned URI is decoded; a null URI makes loadBitmap return null
		// and no image changes.
		if(requestCode == R.id.account_request_photo && data != null)
		{
			Uri uri = data.getData();

			Journal.debug("%1$s", "Attach uri: " + (uri == null ? "(empty)" : uri.toString()));

			bitmap = loadBitmap(uri);
		}

		if(attachTarget == R.id.passport && bitmap != null)
			passportBitmap = bitmap;

		if(attachTarget == R.id.bill && bitmap != null)
			billBitmap = bitmap;

		if(passportCheckbox != null)
			passportCheckbox.setChecked(passportBitmap != null);

		if(billCheckbox != null)
			billCheckbox.setChecked(billBitmap != null);
	}

	@Override
	public void beforeTextChanged(CharSequence s,int start,int count, int after) {}

	/**
	 * Dispatches by view id: passport and bill open the source chooser for that document, the
	 * disabled panel opens the server website, and the hedge checkbox switches the mode.
	 */
	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.passport:	showDocumentChooser(R.id.passport);	break;
			case R.id.bill:		showDocumentChooser(R.id.bill);		break;
			case R.id.auto_fill: requestAccountPermission(); break;

			case R.id.back_button:
			{
				saveInputs();

				ServersListFragment dialog = new ServersListFragment();
				             dialog.setArguments(getArguments());
				             dialog.show(getFragmentManager(), null);
				             dismiss();

				break;
			}

			case R.id.account_disabled:
			{
				openWebsite();
				break;
			}

			case R.id.request_button:
			{
				submitForm();
				break;
			}

			case R.id.is_hedge:
			{
				if(hedgeCheckbox != null)
					setHedgeMode(!hedgeCheckbox.isChecked());

				break;
			}

		}
	}

	/**
	 * When shown as a dialog, removes the title and makes the window background transparent;
	 * tablets get the wide layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Dialog dialog = getDialog();

		if(dialog != null)
		{
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		if(DeviceUtils.isTablet())
			return inflater.inflate(R.layout.fragment_account_params_wide, container, false);

		return inflater.inflate(R.layout.fragment_account_params, container, false);
	}

	/**
	 * Fires for the account type spinner; the selected group's currency becomes the deposit
	 * currency.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent,View view,int position, long id)
	{
		setDepositCurrency(getView(), selectedGroupAdapter.getItem(position).currency);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

	/**
	 * Subscriptions made here are removed in onStop, so server and permission events are handled
	 * only while started; server info and groups are reloaded on every start.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		refreshToolbar();
		
		Bundle args = getArguments();

		if(args.getInt("account_type", 0) != 2)
		{
			setTitle(R.string.open_demo_account_title);

			if(demoParams != null)
				demoParams.setVisibility(View.VISIBLE);

			if(documentsView != null)
				documentsView.setVisibility(View.GONE);
		}
		else
		{
			setTitle(R.string.open_real_account_title);

			if(demoParams != null)
				demoParams.setVisibility(View.GONE);

			if(documentsView != null)
				documentsView.setVisibility(View.VISIBLE);
		}

		setSubtitle(R.string.personal_info);

		Publisher.subscribe((short) 1028, serverChangedListener);
		Publisher.subscribe((short) 1025, permissionListener);

		selectedServer = RegistrationManager.getInstance().getSelectedServer();

		updateServerInfo(getView(), selectedServer);
		loadServerGroups();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		Publisher.unsubscribe((short) 1025, permissionListener);
		Publisher.unsubscribe((short) 1028, serverChangedListener);
	}

	/**
	 * Returns before finding any views when no server is selected or its label info is missing,
	 * leaving every view field null. Otherwise it attaches the listeners, restores the saved name,
	 * deposit and leverage, and prefills phone and email.
	 */
	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState)
	{
		RegistrationManager rm = RegistrationManager.getInstance();

		defaultCurrency = RegistrationManager.getDefaultCurrency();

		ServerRecord server = rm.getSelectedServer();

		if(server == null)
			return;

		ServerLabelInfo labelInfo = ServersBase.getInstance().getLabelInfo(server.hash);

		if(labelInfo == null)
			return;

		hedgeCheckbox    = (MaterialCheckedView) view.findViewById(R.id.is_hedge);
		progressView     = view.findViewById(R.id.progress);
		accountInfoView  = view.findViewById(R.id.account_info);
		disabledView     = view.findViewById(R.id.account_disabled);
		accountTypeSpinner = (Spinner)view.findViewById(R.id.account_type);
		demoParams       = view.findViewById(R.id.demo_params);
		documentsView    = view.findViewById(R.id.identification_documents);

		if(hedgeCheckbox != null)
		{
			hedgeCheckbox.setOnClickListener(this);
		}

		if(disabledView != null)
		{
			disabledView.setVisibility(View.GONE);
			disabledView.setOnClickListener(this);
		}

		passportCheckbox = (MaterialCheckedView) view.findViewById(R.id.passport);

		if(passportCheckbox != null)
			passportCheckbox.setOnClickListener(this);

		billCheckbox = (MaterialCheckedView) view.findViewById(R.id.bill);

		if(billCheckbox != null)
			billCheckbox.setOnClickListener(this);

		TextInput input = (TextInput)view.findViewById(R.id.name);

		if(input != null)
		{
			input.setText(rm.getFirstName());
		}

		updateServerInfo(view, server);

		setupLeverage(view, labelInfo);
		setupDepositSpinner(view, rm.getDeposit());

		// Until the groups load, the deposit spinner shows the currency of the first label group.
		if(labelInfo.groups != null && labelInfo.groups.length > 0)
			setDepositCurrency(view, labelInfo.groups[0].currency);

		selectCurrency();

		Spinner spinner = (Spinner)view.findViewById(R.id.leverage);

		int currentLeverage = rm.getLeverage();

		// Selects the last leverage equal to the saved value; if none is equal, the spinner keeps
		// its default.
		for(int i = 0; i < leverageAdapter.getCount(); i++)
			if(leverageAdapter.getItem(i).value == currentLeverage)
				spinner.setSelection(i);

		requestButton = view.findViewById(R.id.request_button);

		if(requestButton != null)
			requestButton.setOnClickListener(this);

		autoFillButton = view.findViewById(R.id.auto_fill);

		if(autoFillButton != null)
			autoFillButton.setOnClickListener(this);

		View backButton = view.findViewById(R.id.back_button);

		if(backButton != null)
			backButton.setOnClickListener(this);

		emailInput = (TextInput)view.findViewById(R.id.email);
		phoneInput = (TextInput)view.findViewById(R.id.phone);

		if(emailInput != null)
			emailInput.addTextWatcher(this);

		// Phone and email are filled before needsAutoFill runs, so permission is requested here
		// only when both are still empty.
		fillPhoneFromSettings(rm.getPhone());
		fillEmailFromAccounts(rm.getEmail());

		if(needsAutoFill())
			requestAccountPermission();

		updateAutoFillVisibility();
	}

	@Override
	public void onTextChanged(CharSequence s,int start,int before,int count) {}

	/**
	 * Spinner item for one leverage value; toString gives the text shown, so a value of 100
	 * appears as 1:100.
	 */
	static private class LeverageItem
	{
		public final int value;

		public LeverageItem(int value)
		{
			this.value = value;
		}

		@Override
		public String toString()
		{
			return "1:" + value;
		}
	}

	@Override
	public String getScreenName()
	{
		return "account_params";
	}
}
