/*
 * Lets the user enter a password and its confirmation, each capped at 15 characters, then
 * generates keys protected by that password in the background. One shared text watcher is attached
 * to both fields, so any edit reruns validatePasswords, which updates the strength indicator and
 * error labels, and its result enables or disables the next button. Pressing next starts
 * GenerateKeysTask with the first field's text. The task shows a non-cancelable spinner dialog,
 * calls generateKeys on Terminal.current() off the UI thread, then navigates back and dismisses
 * the dialog.
 */
package net.drarefen.transaction.ui.accounts.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.drarefen.common.ui.PasswordWidget;
import net.drarefen.tools.NumberFormatter;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.TerminalCertificates;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.ui.common.BaseFragment;

/**
 * The key generation screen.
 */
public class KeysFragment extends BaseFragment implements View.OnClickListener {
	
    /**
     * The password watcher.
     */
    private final TextWatcher passwordWatcher = new TextWatcher() {

        // Validation runs before the view null check because validatePasswords does its own
        // lookups and returns false when the view is gone. The next button is enabled only when
        // every check passes.
        @Override
        public void afterTextChanged(Editable s) {
            boolean enableNext = validatePasswords();
            View view = getView();
            if (null == view) return;
            Button nextButton = (Button) view.findViewById(R.id.button_next);
            if (null != nextButton) nextButton.setEnabled(enableNext);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
    };

    /**
     * Only the next button is handled. The confirmation field is not reread here, because the
     * passwords are compared only in validatePasswords, which sets whether the button is enabled.
     */
    @Override
    public void onClick(View p_View) {
        // Fetch the underlying view
        final View view = getView();
        if (null == view) return;
        // Check the button ID
        switch (p_View.getId()) {
          case R.id.button_next:
            // Get the password
            EditText passwordField = (EditText) view.findViewById(R.id.password);
            if (null == passwordField) return;
            // Generate keys
            new GenerateKeysTask().execute(passwordField.getText().toString());
            break;
          default: break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (null == inflater) return null;
        return inflater.inflate(R.layout.fragment_keys, container, false);
    }
    
    /**
     * Both fields are emptied on every start, so a password is never kept across a return to this
     * screen. On EditText fields with the watcher attached, each setText fires afterTextChanged,
     * which revalidates and updates the button.
     */
    @Override
    public void onStart() {
    	// Let the parent process the event
        super.onStart();
        // Set the title
        setTitleRes(R.string.certificate_password_title);
        disableDrawer();
        // Clear input field
        View view = getView();
        if (null == view) return;
        View textField = view.findViewById(R.id.password);
        if ((null != textField) && (textField instanceof TextView)) 
        	((TextView) textField).setText("");
        textField = view.findViewById(R.id.password_confirm);
        if ((null != textField) && (textField instanceof TextView)) 
        	((TextView) textField).setText("");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	// Chain to the base class.
        super.onViewCreated(view, savedInstanceState);
        // Create the filters
        InputFilter[] privateKeyFilter = { new InputFilter.LengthFilter(15) }; 
        // Get the password field.
        EditText textInput = (EditText) view.findViewById(R.id.password);
        if (null != textInput) {
        	textInput.addTextChangedListener(passwordWatcher);
        	textInput.setFilters(privateKeyFilter);
        }
        textInput = (EditText) view.findViewById(R.id.password_confirm);
        if (null != textInput) {
        	textInput.addTextChangedListener(passwordWatcher);
        	textInput.setFilters(privateKeyFilter);
        }
        // Attach events
        Button nextButton = (Button) view.findViewById(R.id.button_next);
        if (null != nextButton) nextButton.setOnClickListener(this);
    }

    /**
     * Gives true only when the view and both fields exist, the first password is non-empty and
     * strong, and the confirmation equals it. Each check clears isValid without stopping the later
     * checks, so every indicator is still refreshed.
     */
    protected boolean validatePasswords() {
        // Get view or return if fails
        View view = getView();
        if (null == view) return false;
        // Get field or return if fails
        EditText firstPasswordEdit = (EditText) view.findViewById(R.id.password);
        if (null == firstPasswordEdit) return false;
        EditText secondPasswordEdit = (EditText) view.findViewById(R.id.password_confirm);
        if (null == secondPasswordEdit) return false;
        TextView passwordError = (TextView) view.findViewById(R.id.password_error);
        // Track the validation state.
        boolean isValid = true;
        // Get the strings.
        String firstPassword = firstPasswordEdit.getText().toString();
        String secondPassword = secondPasswordEdit.getText().toString();
        // Set the indicator
        final PasswordWidget indicator = (PasswordWidget) view.findViewById(R.id.password_indicator);
        // The strength indicator follows the first field only.
        if (null != indicator) {
        	indicator.setPassword(firstPassword);
        	indicator.invalidate();
        }
        // Check if password field is empty
        if (TextUtils.isEmpty(firstPassword)) {
            isValid = false;
            if (null != passwordError) {
            	passwordError.setText(R.string.certificate_password_empty);
            	passwordError.setVisibility(View.VISIBLE);
            }
        } else {
            if (null != passwordError) passwordError.setVisibility(View.GONE);
        }
        // Check if password field is weak
        if  (!NumberFormatter.isStrongPassword(firstPassword)) {
            isValid = false;
            if (null != passwordError) {
            	passwordError.setText(R.string.certificate_password_weak);
            	passwordError.setVisibility(View.VISIBLE);
            }
        } else {
            if (null != passwordError) passwordError.setVisibility(View.GONE);
        }
        // Find the error views.
        View passwordMatch = view.findViewById(R.id.error_password_match);
        // Check if the password and the confirmation match.
        if (!firstPassword.equals(secondPassword)) {
        	isValid = false;
        	if (null != passwordMatch) passwordMatch.setVisibility(View.VISIBLE);
        } else {
        	if (null != passwordMatch) passwordMatch.setVisibility(View.GONE);
        }
        // Return the result.
        return isValid;
    }

	@Override
	public String getScreenTitle() {
		return "keys";
	}

    /**
     * Defines an async task to generate the keys in background while showing a progress dialog.
     */
    private class GenerateKeysTask extends AsyncTask<String, Void, Boolean> {

        /** The processing progress dialog. */
        private ProgressDialog progressDialog;

        /**
         * Runs off the UI thread. It gives false without generating anything when there is no
         * current terminal.
         */
        @Override
        protected Boolean doInBackground(String... passwords) {
            // Generate keys
            TerminalCertificates  certificates = Terminal.current();
            if (null == certificates) return false;
            certificates.generateKeys(passwords[0]);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs on the UI thread. It navigates back first, then dismisses the dialog only if it
            // was created and the activity still exists and is not finishing.
            handleBack();
            Activity activity = getActivity();
            if ((null != activity) && !activity.isFinishing() && (null != progressDialog)) progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Show the progress dialog.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.certificate_generate_keys));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            // show can throw BadTokenException when the activity's window is no longer valid. It
            // is ignored, so key generation still proceeds without a visible dialog.
            try {
                progressDialog.show();
            } catch (WindowManager.BadTokenException ignore) { }
        }
    }

}
