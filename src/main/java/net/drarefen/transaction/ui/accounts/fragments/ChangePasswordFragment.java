package net.drarefen.transaction.ui.accounts.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import net.drarefen.common.ui.MetaTraderSpinner;
import net.drarefen.common.ui.PasswordWidget;
import net.drarefen.common.ui.TextInput;
import net.drarefen.tools.LocaleUtils;
import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.terminal.TerminalNetwork;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.ui.common.BaseDialogFragment;
import net.drarefen.transaction.ui.common.MetaTraderBaseActivity;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

import unnamed.DeviceUtils;

/**
 * The change password screen fragment.
 */
@SuppressLint("ParcelCreator")
public class ChangePasswordFragment extends BaseDialogFragment implements TextWatcher {

	/**
	 * Set from the "PasswordReset" argument in onViewCreated and false when there are no
	 * arguments. In reset mode the current password field and the type selector are hidden and not
	 * validated, and a successful change reconnects the last account.
	 */
	private boolean isPasswordReset;
	
	/**
	 * Returns the password entry as char sequence.
	 * @param p_View View ID
	 */
	private CharSequence getInputText(int p_View) {
		View view = getView();
		// Returns an empty sequence rather than null when the view or field is missing, so callers
		// can call toString() or isEmpty() without a null check.
		if (null == view) return "";
		TextInput textInput = (TextInput) view.findViewById(p_View);
		if (null == textInput) return "";
		return textInput.getText();
	};
	
	/**
	 * Shows the widget as a dialog / fragment depending on platform.
	 * @param activity Activity
	 * @param p_IsReset Indicates that the password is already reset.
	 */
	public static void show2(MetaTraderBaseActivity activity, boolean p_IsReset) {
		if (null == activity) return;
		FragmentManager fragmentManager = activity.getFragmentManager();
		if (null == fragmentManager) return;
		Bundle args = new Bundle();
		args.putBoolean("PasswordReset", p_IsReset);
		ChangePasswordFragment fragment = new ChangePasswordFragment();
		// On tablets the fragment is shown as a dialog and carries its own arguments. On phones
		// the activity hosts it and receives the same Bundle to attach.
		if (DeviceUtils.isTablet()) {
			fragment.setArguments(args);
			fragment.show(fragmentManager, null);
		} else {
			activity.showFragment(fragment, args);
		}
	}

	// The minimum password length.
	private static int minPasswordLength = 5;
	
	/**
	 * Sends the password change request to the back-end.
	 */
	private void submitPasswordChange() {
		// Retrieve current view
		final View widget = getView();
		if (null == widget) return;
		// Find the password type selector
		final Spinner typeChooser = (Spinner) widget.findViewById(R.id.password_type_spinner);
		if (null == typeChooser) return;
		// Get the passwords
		String oldPassword = getInputText(R.id.current_password).toString();
		String newPassword = getInputText(R.id.new_password).toString();
		// Adapter order in onViewCreated decides this mapping: position 0 (master) gives type 0.
		// Any other position gives 1, including -1 when nothing is selected.
		int passwordType = typeChooser.getSelectedItemPosition() == 0 ? 0 : 1;
		// Fetch execution base
		AccountsBase base = AccountsBase.getInstance();
		// Remember the account login
		final long login = base.accountCurrent().login;

	    // Create the message handler.
	    final MessageHandler passwordHandler = new MessageHandler() {

	      // Any message other than 1 counts as failure. The handler unsubscribes itself, so it
	      // reacts to only one reply, and closes the screen after building the dialog.
	      @Override
	      public void onMessage(int p_Message, int p_Reason, Object p_Data) {
	        // Determine success status.
	        final boolean isSuccess = p_Message == 1;
	        // Reconnect after the password reset
	        if (isSuccess && isPasswordReset)
	          Terminal.connectLastAccount();
	        // Show the result message.
		    showResultDialog(isSuccess, login);
	        // Remove listener.
	        Publisher.unsubscribe((short) 1035, this);

	        navigateBack();
	      }
	      
		  // Uses the context of the view captured at submit time, so it does not depend on
		  // getView() after close().
		  private void showResultDialog(boolean isSuccess, long login) {
			final Context context = widget.getContext();
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			final Locale locale = LocaleUtils.getLocale();
			// Build message
			final String message;
			if (isSuccess)
				message = String.format(locale, context.getString(R.string.change_password_success), login);
			else
				message = String.format(locale, context.getString(R.string.change_password_fail), login);
			// Display dialog
		    builder.setMessage(message);
			builder.setTitle(R.string.otp_change_password);
			builder.setPositiveButton(R.string.ok, null);
			AlertDialog theDialog = builder.create();
			theDialog.show();
		}
	    };
	    // Subscribe to the message.
	    Publisher.subscribe((short) 1035, passwordHandler);
		// Send the request to the server
	    boolean isRequestSent = base.accountsChangePassword(passwordType, oldPassword, newPassword);
	    // Was the request sent?
	    if (!isRequestSent) {
	    	// Show the error message.
	    	Toast.makeText(widget.getContext(), R.string.invalid_current_password, Toast.LENGTH_SHORT).show();
	        // Remove listener.
	        Publisher.unsubscribe((short) 1035, passwordHandler);
	        navigateBack();
	    }
	}

	/**
	 * Called for all three fields. Every rule is rechecked from scratch and each error view is
	 * hidden before it is reshown, so a stale message never survives an edit. The button is
	 * enabled only when all checks pass.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		// Get the current view
		final View widget = getView();
		if (null == widget) return;
		// Get the change button
		final View changeButton = widget.findViewById(R.id.change_password_button);
		if (null == changeButton) return;
		// Get the current password
		CharSequence oldPassword = getInputText(R.id.current_password);
		// Get the new passwords
		CharSequence newPassword = getInputText(R.id.new_password);
		CharSequence newPassword2 = getInputText(R.id.new_password_confirm);
		// Get the indicator
		final PasswordWidget indicator = (PasswordWidget) widget.findViewById(R.id.password_indicator);
		if (null != indicator) {
			// The indicator is given the current minimum length, which onViewCreated reads from
			// the server-side account settings.
			indicator.evaluateStrength(newPassword.toString(), minPasswordLength);
			indicator.invalidate();
		}
		
		// Track the validation state.
		boolean isValid = true;

		// The current password is skipped in reset mode because its field is hidden there.
		if (!isPasswordReset) {
			// Find the password empty field error message
			TextView emptyMessage = (TextView) widget.findViewById(R.id.error_password_empty);
			// This view, error_description and error_password_match are used without a null check,
			// so the layout must contain them.
			emptyMessage.setVisibility(View.INVISIBLE);
			// Check if password field is empty
			if (TextUtils.isEmpty(oldPassword)) {
				isValid = false;
				emptyMessage.setVisibility(View.VISIBLE);
				emptyMessage.setText(R.string.certificate_password_empty);
			}
		}
		
		// Find the password field error message
		TextView description = (TextView) widget.findViewById(R.id.error_description);
		description.setVisibility(View.INVISIBLE);
		// Check if password field is empty
		if (TextUtils.isEmpty(newPassword)) {
			isValid = false;
			description.setVisibility(View.VISIBLE);
			description.setText(R.string.certificate_password_empty);
		} else {
			// Both rules apply. With a minimum of 5, "abcd" fails on length even when
			// isStrongPassword accepts it.
			if (!NumberFormatter.isStrongPassword(newPassword) || (newPassword.length() < minPasswordLength)) {
			 	description.setVisibility(View.VISIBLE);
				description.setText(R.string.certificate_password_weak);
				isValid = false;
			}
		}
		
		// Find the password field and the confirmation field errors.
	    TextView passwordMatch = (TextView) widget.findViewById(R.id.error_password_match);
	    passwordMatch.setVisibility(View.INVISIBLE);
	    // Two empty fields match here, but an empty new password has already failed above.
	    if (!newPassword.toString().equals(newPassword2.toString())) {
	      passwordMatch.setVisibility(View.VISIBLE);
	      isValid = false;
	    }

		// Enable the change button if needed
	    changeButton.setEnabled(isValid);
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Retrieve the layout
		return inflater.inflate(R.layout.fragment_change_password, container, false);
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { }
	
	@Override
	public String getScreenName() {
		return "password_change";
	}

	@Override
	public void onStart() {
		// Let the parent process the event
		super.onStart();
		refreshToolbar();
		// Get the current network
		final TerminalNetwork network = Terminal.current();
		// Set the title
		setTitle(R.string.change_password);
		// Is there a connection?
		if ((null != network) && (network.networkConnectionStatus() >= 2)) {
			// Build the subtitle
			StringBuilder subTitle = new StringBuilder();
			// The subtitle reads "login, name", or just the login when the name is empty.
			subTitle.append(network.networkAccountLogin());
			if (!TextUtils.isEmpty(network.networkAccountName())) {
				subTitle.append(", ");
				subTitle.append(network.networkAccountName());
			}
			// Set the subtitle
			setSubtitle(subTitle.toString());
			// Reset input fields
			View widget = getView();
			if (null != widget) {
				// Current password field
				TextInput textField = (TextInput) widget.findViewById(R.id.current_password);
				if (null != textField) textField.setText("");
				// New password field
				textField = (TextInput) widget.findViewById(R.id.new_password);
				if (null != textField) textField.setText("");
				// Confirmation field
				textField = (TextInput) widget.findViewById(R.id.new_password_confirm);
				if (null != textField) textField.setText("");			
			}
			// Set the background
			setBackground(R.drawable.accounts_background, R.color.nav_bar_background);
		} else {
			// No subtitle
			setSubtitle(null);
		}
	}
	
	@Override
	protected void closeDialog() { }
	
	@Override
	public void onViewCreated(View p_View, Bundle p_Bundle) {
		// Process event base
		super.onViewCreated(p_View, p_Bundle);
		// Fetch arguments.
		final Bundle arguments = getArguments();
		// Must run before the reset-mode branches below and before any text change, since they
		// read this flag.
		isPasswordReset = (null != arguments) && arguments.getBoolean("PasswordReset", false);
		// Create the password type selector adapter
		final ArrayAdapter<String> adapter = new MetaTraderSpinner.HintAdapter<String>(p_View.getContext(), R.layout.record_spinner, R.id.param_title);
		adapter.setDropDownViewResource(R.layout.record_param_spinner_dropdown);
		// Master is added first and investor second. submitPasswordChange relies on this order.
		adapter.add(getString(R.string.change_master_password));
		adapter.add(getString(R.string.change_investor_password));
		// Find the spinner and assign the adapter
		final Spinner typeSpinner = (Spinner) p_View.findViewById(R.id.password_type_spinner);
		// Add adapter
		if (null != typeSpinner) {
			typeSpinner.setAdapter(adapter);
			if (isPasswordReset) {
				typeSpinner.setVisibility(View.GONE);
				View padding = p_View.findViewById(R.id.padding_top);
				if (padding != null) padding.setVisibility(View.GONE);
				View error = p_View.findViewById(R.id.error_password_empty);
				if (error != null) error.setVisibility(View.GONE);
			}
		}
		// Current password field
		TextInput textInput = (TextInput) p_View.findViewById(R.id.current_password);
		if (null != textInput) {
			// Set the change listener.
			textInput.addTextWatcher(this);
			textInput.setVisibility(isPasswordReset ? View.GONE : View.VISIBLE);
		}
		// New password field
		textInput = (TextInput) p_View.findViewById(R.id.new_password);
		if (null != textInput) textInput.addTextWatcher(this);
		// Confirmation field
		textInput = (TextInput) p_View.findViewById(R.id.new_password_confirm);
		if (null != textInput) textInput.addTextWatcher(this);
		// Set the click listener.
		final View changeButton = p_View.findViewById(R.id.change_password_button);
		if (null != changeButton) {
			changeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View p_View) {
					submitPasswordChange();
				}
			});
		}
	    // Update the minimum password length.
	    minPasswordLength = AccountsBase.getInstance().accountsMinPassword();
		// Set password text
		final TextView passwordDescription = (TextView) p_View.findViewById(R.id.password_description);
		if (passwordDescription != null) {
			if (isPasswordReset) {
				passwordDescription.setText(getString(R.string.password_reset_description, minPasswordLength));
			} else {
				passwordDescription.setText(getString(R.string.password_description, minPasswordLength));
			}
		}
		// Handle tablet to phone mode switch
		View topBar = p_View.findViewById(R.id.top_bar);
		// On phones the fragment sits inside the activity, so its own top bar is hidden.
		if (!DeviceUtils.isTablet() && topBar != null) {
			topBar.setVisibility(View.GONE);
		}
		// Add back button listener
		View backButton = p_View.findViewById(R.id.back_button);
		if (backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View p_View) {
					navigateBack();
				}
			});
		}
	}
	
}
