package net.drarefen.transaction.ui.accounts.fragments;

import android.app.Dialog;
import android.app.FragmentManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import net.drarefen.common.ui.MaterialCheckedView;
import net.drarefen.common.ui.TextInput;
import net.drarefen.mql5.ApiService;
import net.drarefen.transaction.MetaTrader5;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.terminal.ServersBase;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.types.AccountRecord;
import net.drarefen.transaction.types.ServerRecord;
import net.drarefen.transaction.ui.common.BaseDialogFragment;
import net.drarefen.transaction.ui.common.MetaTraderBaseActivity;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

import unnamed.DeviceUtils;

/**
 * A UI dialog that shows fields for connection to MetaTrader5 server
 */
public class LoginFragment extends BaseDialogFragment implements View.OnClickListener, MessageHandler {
    private static final InputFilter[] noFilters = new InputFilter[]{};
    private static final InputFilter[] lockedFilter = new InputFilter[]{
            new InputFilter() {
                /**
                 * Rejects every edit: inserted text is dropped and deleted text is kept
                 *
                 * @param source  The new text being filtered
                 * @param start   The start of the new text
                 * @param end     The end of the new text
                 * @param dest    The text the cursor is inside
                 * @param dstart  The start offset of the dest text where the new text is to be placed
                 * @param dend    The end offset of the dest text which is to be replaced by the new text
                 * @return        The replaced part of dest for a deletion, otherwise an empty string
                 */
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // A deletion returns the removed range, so it is put back, and an insertion
                    // returns "", so it is dropped; the text cannot change while this filter is
                    // set.
                    return source.length() < 1 ? dest.subSequence(dstart, dend) : "";
                }
            }
    };

    private byte[] serverHash;

    private TextView serverNameView;

    private TextView serverTitleView;

    private ImageView iconView;

    /**
     * Flag whether it is required to display the OTP password field
     */
    private boolean needOtp = false;

    private Button loginButton;

    /**
     * Launch parameters taken from the terminal when the fragment starts
     */
    private Terminal.LaunchParams connectionInfo = null;

    /**
     * Reads and parses an entered account number. Shows a toast if value is empty or not a number
     *
     * @return Parsed account number, or 0 in case of error
     */
    private long parseLogin() {
        View fragmentView = getView();
        // Returns 0 without a toast; callers treat 0 as failure either way.
        if (fragmentView == null) {
            return 0;
        }

        TextInput loginField = ((TextInput) fragmentView.findViewById(R.id.login));
        String loginText = loginField.getText().toString();

        if (TextUtils.isEmpty(loginText)) {
            Toast.makeText(getActivity(), R.string.login_required, Toast.LENGTH_SHORT).show();
            loginField.requestFocus();
            return 0;
        }

        long login = 0;
        try {
            login = Long.parseLong(loginText);
        } catch (NumberFormatException e) {
        }

        // A parse failure leaves 0, so text like "abc", a value beyond Long.MAX_VALUE, "0" and
        // "-5" all end here.
        if (login <= 0) {
            Toast.makeText(getActivity(), R.string.incorrect_login, Toast.LENGTH_SHORT).show();
            loginField.requestFocus();
            return 0;
        }

        return login;
    }

    /**
     * Extracts data from the dialog fields, and sends them to an authorization request
     *
     * @param rec Saved record of the account
     */
    private void loginWithRecord(AccountRecord rec) {
        View fragmentView = getView();
        if (fragmentView == null || rec == null) {
            return;
        }

        MaterialCheckedView checkbox = (MaterialCheckedView) fragmentView.findViewById(R.id.save_password);
        if (checkbox == null) {
            return;
        }

        boolean recordPassword = checkbox.isChecked();

        TextInput passwordField = (TextInput) fragmentView.findViewById(R.id.password);
        String password = passwordField.getText().toString();

        // The eight-NUL marker is what onViewCreated puts in the field for a saved password; if it
        // is left untouched, null is passed on instead of the marker.
        if (rec.hasPassword && (password.equals("\0\0\0\0\0\0\0\0"))) {
            password = null;
        } else {
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(getActivity(), R.string.password_required, Toast.LENGTH_SHORT).show();
                passwordField.requestFocus();
                return;
            }
            // Any other text starting with NUL is the marker partly edited, so it is rejected
            // rather than sent as a password.
            if (password.length() > 0 && password.charAt(0) == '\0') {
                if (!password.equals("\0\0\0\0\0\0\0\0")) {
                    Toast.makeText(getActivity(), R.string.auth_failed, Toast.LENGTH_SHORT).show();
                    passwordField.requestFocus();
                    return;
                }
            }
        }

        TextInput certPasswordField = (TextInput) fragmentView.findViewById(R.id.password_certificate);
        String certPassword = certPasswordField.getText().toString();

        // A certificate password is only sent when the account has a certificate; an untouched
        // marker also becomes null here.
        if (!rec.hasCertificate || (rec.hasCertPassword && certPassword.equals("\0\0\0\0\0\0\0\0"))) {
            certPassword = null;
        } else {
            if (TextUtils.isEmpty(certPassword)) {
                Toast.makeText(getActivity(), R.string.certificate_password_empty, Toast.LENGTH_SHORT).show();
                certPasswordField.requestFocus();
                return;
            }

            if (certPassword.length() > 0 && certPassword.charAt(0) == '\0') {
                if (!certPassword.equals("\0\0\0\0\0\0\0\0")) {
                    Toast.makeText(getActivity(), R.string.auth_failed, Toast.LENGTH_SHORT).show();
                    certPasswordField.requestFocus();
                    return;
                }
            }
        }

        String otp = null;
        if (needOtp) {
            TextInput otpField = (TextInput) fragmentView.findViewById(R.id.otp);
            if (otpField != null) {
                otp = otpField.getText().toString();
            }
        }

        // The account and server come from the saved record, not from the login field.
        connect(rec.serverHash, rec.login, password, certPassword, recordPassword, otp);
    }

    /**
     * Connects with the entered login and password for an account without a saved record
     */
    private void connectWithoutRecord() {
        View fragmentView = getView();
        if (fragmentView == null) {
            return;
        }

        long login = parseLogin();

        MaterialCheckedView checkbox = (MaterialCheckedView) fragmentView.findViewById(R.id.save_password);
        if (checkbox == null || login == 0) {
            return;
        }

        boolean recordPassword = checkbox.isChecked();

        TextInput passwordField = (TextInput) fragmentView.findViewById(R.id.password);
        String password = passwordField.getText().toString();

        // Without a saved record the marker stands for nothing, so the field is cleared and a real
        // password is asked for.
        if ("\0\0\0\0\0\0\0\0".equals(password)) {
            passwordField.setText("");
            Toast.makeText(getActivity(), R.string.password_required, Toast.LENGTH_SHORT).show();
            passwordField.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(password) && !"\0\0\0\0\0\0\0\0".equals(password)) {
            Toast.makeText(getActivity(), R.string.password_required, Toast.LENGTH_SHORT).show();
            passwordField.requestFocus();
            return;
        }

        String otp = null;
        if (needOtp) {
            TextInput otpField = (TextInput) fragmentView.findViewById(R.id.otp);
            if (otpField != null) {
                otp = otpField.getText().toString();
            }
        }

        connect(serverHash, login, password, null, recordPassword, otp);
    }

    /**
     * Shows the specified server data in the header of the login form
     *
     * @param rec The server info
     */
    private void showServer(ServerRecord rec) {
        // A null record leaves the old header text but disables login until a server record is
        // found; onStart and onMessage repeat the lookup.
        if (rec != null) {
            serverNameView.setText(rec.name);
            serverTitleView.setText(rec.company);
            ApiService.loadServerIcon(iconView, rec, false);
        }

        if (loginButton != null) {
            loginButton.setEnabled(rec != null);
        }
    }

    /**
     * fill form with login data
     * @param v View
     * @param server Login server
     * @param login Login id
     * @param password Login password (access password)
     * @param savePassword Initial state of the save password checkbox
     * @param hasCertificate Whether the certificate password field is shown
     * @param certPassword Certificate password
     * @param showOtp Whether the OTP field is shown
     */
    private void fillFields(
            View v,
            ServerRecord server,
            String login,
            String password,
            boolean savePassword,
            boolean hasCertificate,
            String certPassword,
            boolean showOtp
    ) {

        if (!TextUtils.isEmpty(login)) {
            final TextInput loginInput = ((TextInput) v.findViewById(R.id.login));
            loginInput.setText(login);
            // While an OTP is requested the account number is locked against edits, focus and
            // keyboard; otherwise normal numeric editing is restored.
            if (needOtp) {
                loginInput.setFocusable(false);
                loginInput.setEnabled(false);
                loginInput.setInputType(InputType.TYPE_NULL);
                loginInput.setFilters(lockedFilter);
            } else {
                loginInput.setFilters(noFilters);
                loginInput.setFocusable(true);
                loginInput.setEnabled(true);
                loginInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        }
        if (!TextUtils.isEmpty(password)) {
            ((TextInput) v.findViewById(R.id.password)).setText(password);
        }

        TextInput input = (TextInput) v.findViewById(R.id.password_certificate);
        if (input != null) {
            input.setVisibility(hasCertificate ? View.VISIBLE : View.GONE);
            input.setText(certPassword);
        }

        View otpView = v.findViewById(R.id.otp);
        if (otpView != null) {
            otpView.setVisibility(showOtp ? View.VISIBLE : View.GONE);
        }

        // This runs before loginButton is looked up below, so on a first fill the button state is
        // set by the showServer call in onStart.
        showServer(server);

        ((MaterialCheckedView) v.findViewById(R.id.save_password)).setChecked(savePassword);

        // Kept in a field so showServer can enable or disable it later.
        loginButton = (Button) v.findViewById(R.id.login_button);
        if (loginButton != null) {
            loginButton.setOnClickListener(this);
        }

        Button cancelButton = (Button) v.findViewById(R.id.cancel_button);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(this);
        }
    }

    /**
     * Shows dialog window on top of application UI with passed by parameters form elements
     *
     * @param activity Application activity that should become the parent for a dialog
     * @param login Account number to display in the dialog
     * @param server Hash of the account's server
     * @param needOTP Whether the OTP password is required
     */
    public static void showForLogin(MetaTraderBaseActivity activity, long login, byte[] server, boolean needOTP) {
        if (activity == null) {
            return;
        }

        FragmentManager fm = activity.getFragmentManager();
        if (fm == null) {
            return;
        }

        Bundle args = new Bundle();
        args.putLong("login", login);
        args.putByteArray("server", server);
        args.putBoolean("needOTP", needOTP);

        LoginFragment f = new LoginFragment();
        // On tablets the fragment is a floating dialog, otherwise the activity hosts it as a
        // screen; onStart and connect tell the modes apart by getDialog().
        if (DeviceUtils.isTablet()) {
            f.setArguments(args);
            f.show(fm, null);
        } else {
            activity.showFragment(f, args);
        }
    }

    /**
     * Shows dialog window on top of application UI which is ready for entering login of specific server
     *
     * @param activity Application activity that should become the parent for a dialog
     * @param server Server to be used for connection
     */
    public static void showForServer(MetaTraderBaseActivity activity, ServerRecord server) {
        if (activity == null) {
            return;
        }

        FragmentManager fm = activity.getFragmentManager();
        if (fm == null) {
            return;
        }

        Bundle args = new Bundle();
        args.putParcelable("label", server);

        LoginFragment f = new LoginFragment();
        if (DeviceUtils.isTablet()) {
            f.setArguments(args);
            f.show(fm, null);
        } else {
            activity.showFragment(f, args);
        }
    }

    /**
     * Asynchronously establishes connection to the server, using provided parameters
     *
     * @param server The hash for the server to be used for the connection
     * @param login Login of the account
     * @param password Password for the account
     * @param certPassword Password for the certificate
     * @param recordPassword Whether password should be recorded in the terminal
     * @param otp The One-Time Password
     */
    public void connect(final byte[] server, final long login, final String password, final String certPassword, final boolean recordPassword, final String otp) {
        final Terminal terminal = Terminal.current();
        if (terminal != null && server != null) {
            // networkConnect runs on its own thread, so connect returns and closes the form before
            // the connection result is known.
            Thread connectionThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    terminal.networkConnect(login, server, password, certPassword, recordPassword, otp);
                }
            });
            connectionThread.setName("Connect thread");
            connectionThread.start();
        }

        // Clear the account data kept in the launch parameters
        if (connectionInfo != null) {
            connectionInfo.password = null;
            connectionInfo.login = 0;
            connectionInfo.server = null;
        }

        // Hands the cleared launch parameters back to the terminal, which onStart had reset to
        // null.
        Terminal.openWithParams(connectionInfo, false);

        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dismiss();
        } else if (connectionInfo == null || !MetaTrader5.Navigator.openWindow(connectionInfo.window)) {
            navigateBack();
        }
    }

    /**
     * Refreshes the server info on a subscribed notification
     *
     * @param type Notification type
     * @param messageCode Message code (event ID)
     * @param obj Associated data object, may be null
     */
    @Override
    public void onMessage(int type, int messageCode, Object obj) {
        showServer(ServersBase.get(serverHash));
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.back_button: {
                Bundle args = getArguments();
                if (args == null) {
                    return;
                }

                Bundle serverListArguments = new Bundle();
                serverListArguments.putInt("account_type", args.getInt("account_type", 1));

                ServersListFragment serversListFragment = new ServersListFragment();
                serversListFragment.setArguments(serverListArguments);
                serversListFragment.show(getFragmentManager(), null);
                dismiss();

                break;
            }

            case R.id.login_button:
                long login = parseLogin();
                // Whether a saved record exists for this login and server decides between the
                // saved-record path and the plain one.
                AccountRecord rec = AccountsBase.getInstance().accountsGet(login, serverHash);
                if (rec == null) {
                    connectWithoutRecord();
                } else {
                    loginWithRecord(rec);
                }
                break;
        }
    }

    @Override
    public String getScreenName() {
        return "account_login";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Dropped so parameters from an earlier display are not reused; onStart loads fresh ones.
        connectionInfo = null;
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() == null) {
            setTitle(R.string.login_with_existing_account_short_title);
            setActivityTitle(R.string.login_activity_title);
        } else {
            View fragmentView = getView();
            if (fragmentView != null) {
                TextView titleText = (TextView) fragmentView.findViewById(R.id.top_bar_text);
                if (titleText != null) {
                    titleText.setText(R.string.login_with_existing_account_short_title);
                }
            }
        }

        // Take the pending launch parameters over and reset the terminal's ones
        connectionInfo = Terminal.getLaunchParams();
        Terminal.openWithParams(null, false);

        // Paired with the unsubscribes in onStop, so no messages reach the fragment after it
        // stops; each message reloads the server header.
        Publisher.subscribe((short) 44, this);
        Publisher.subscribe((short) 1026, this);

        showServer(ServersBase.get(serverHash));
    }

    @Override
    public void onStop() {
        super.onStop();

        Publisher.unsubscribe((short) 1026, this);
        Publisher.unsubscribe((short) 44, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return;
        }

        needOtp = arguments.getBoolean("needOTP", false);

        View backArrowButton = view.findViewById(R.id.back_button);
        View topBar = view.findViewById(R.id.top_bar);

        View passwordField = view.findViewById(R.id.password);
        View loginField = view.findViewById(R.id.login);

        serverNameView = (TextView) view.findViewById(R.id.server_name);
        serverTitleView = (TextView) view.findViewById(R.id.server_title);
        iconView = (ImageView) view.findViewById(R.id.icon);

        // A "login" key means showForLogin opened the form; otherwise showForServer did and
        // "label" holds the server.
        if (arguments.containsKey("login")) {
            // Form for a given account on a given server
            long account = arguments.getLong("login", 0);
            serverHash = arguments.getByteArray("server");
            AccountRecord rec = AccountsBase.getInstance().accountsGet(account, serverHash);
            ServerRecord server = ServersBase.get(serverHash);

            if (rec != null) {
                // The account is saved
                fillFields(view, server, Long.toString(account), rec.hasPassword ? "\0\0\0\0\0\0\0\0" : null, rec.hasPassword, rec.hasCertificate, rec.hasCertPassword ? "\0\0\0\0\0\0\0\0" : null, needOtp);
            } else {
                // The account is not saved
                fillFields(view, server, Long.toString(account), null, false, false, null, needOtp);
            }

            // Focus goes to the password only when it has to be typed.
            if (rec == null || !rec.hasPassword) {
                passwordField.requestFocus();
            }

            if (backArrowButton != null) {
                backArrowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LoginFragment.this.dismiss();
                    }
                });
            }

        } else {
            // provides a clean form without login information
            ServerRecord label = (ServerRecord) arguments.getParcelable("label");
            // Without a label serverHash stays null, and connect then starts no connection thread.
            if (label != null) {
                serverHash = label.hash;
            }

            if (loginField != null) {
                loginField.requestFocus();
            }
            fillFields(view, label, null, null, true, false, null, needOtp);

            if (backArrowButton != null) {
                backArrowButton.setOnClickListener(this);
            }
        }

        // On phones the fragment's own top bar is hidden; onStart sets the activity title instead.
        if (!DeviceUtils.isTablet()) {
            if (topBar != null) {
                topBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void closeDialog() {
    }
}
