/*
 * Runs the chat account sign-in and registration screen, shown as a floating dialog on tablets and
 * as a full screen on other devices. The private Stage value picks which form is visible, and
 * setStage re-applies the header, focus listeners, background and the form for that stage. Typed
 * input is checked locally, then sent through ChatManager; Facebook sign-in goes through
 * LoginPresenter, which calls back onSocialLogin. Server replies arrive through a Publisher
 * subscription held only between onStart and onStop, and onServerResponse turns them into a new
 * stage or an error message. onViewCreated must bind every view field before the first setStage,
 * because the show methods use those fields directly.
 */
package net.drarefen.transaction.ui.chat;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.facebook.login.widget.LoginButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import net.drarefen.common.ui.RobotoTextView;
import net.drarefen.finteza.Finteza;
import net.drarefen.mql5.ApiService;
import net.drarefen.mql5.ChatManager;
import net.drarefen.tools.Journal;
import net.drarefen.tools.LocaleUtils;
import net.drarefen.tools.Settings;
import net.drarefen.transaction.R;
import net.drarefen.transaction.tools.LinkHelper;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.ui.common.BaseDialogFragment;
import net.drarefen.transaction.ui.common.MetaTraderBaseActivity;
import net.drarefen.ui.MessageHandler;
import net.drarefen.ui.Publisher;

import unnamed.DeviceUtils;
import unnamed.EmailValidator;
import unnamed.LoginValidator;
import unnamed.PasswordValidator;
import unnamed.StyledDialogBuilder;

@SuppressLint("ParcelCreator")
public class ChatLoginDialog extends BaseDialogFragment implements LoginPresenter.LoginListener {

	/**
	 * Current form. setStage writes it even when no view exists yet. onStart, getScreenName, the
	 * layout listener, onSocialLogin and onServerResponse all read it to choose titles and decide
	 * how a reply is handled.
	 */
	private Stage stage;

	private View registerButton = null;

	private View loginButton = null;
	private View loginTitle;
	private View registerTitle;
	private LoginButton fbLoginButton;
	private TextInputLayout emailLayout;
	private RobotoTextView passwordHint;
	private TextInputLayout loginLayout;
	private TextInputLayout passwordLayout;
	private RobotoTextView redirectLink;
	/**
	 * Language of the current locale, refreshed on every setStage and passed to LinkHelper when
	 * the login and registration redirect links are built.
	 */
	private String language;
	private TextView mql5Hint;
	/**
	 * Added in setupLayoutListener on phones only. hideLogoOnSmallScreen removes it on the first
	 * pass that has a measured height, so the logo check runs at most once per view.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	private RobotoTextView hintDetails;
	private View loginProgress;
	private View registerProgress;
	/**
	 * Created lazily by getPresenter with this fragment as both arguments, and released in
	 * onDestroy.
	 */
	private LoginPresenter presenter;
	private View loginMethodHint;

	// This function can fail silently
	private void hideLogoOnSmallScreen(View currentLayout) {
		// Hides the logo when the bottom field starts below 60% of the root height. For example,
		// with a root 1000 px high the threshold is 600, so a field whose summed top is 650 loses
		// the logo and the title padding. A zero height means layout has not happened yet, so it
		// returns before removing the listener and tries again on the next pass. Null-pointer and
		// illegal-state exceptions are swallowed so a detached fragment does not crash here.
		try {
			View layout = getView();
			if (layout == null) {
				return;
			}
			View logo = layout.findViewById(R.id.logo);
			int bottomY = getViewTop(currentLayout);
			int parentHeight = (int) (layout.getHeight() * 0.6);
			if (parentHeight == 0) {
				return;
			}
			if (layoutListener != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					loginLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
				} else {
					loginLayout.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
				}
			}
			if (bottomY > parentHeight) {
				View title = layout.findViewById(R.id.title);
				logo.setVisibility(View.GONE);
				title.setPadding(0, 0, 0, 0);
				return;
			}
		} catch (NullPointerException exc) {
		} catch (IllegalStateException exc) {
		}
	}

	/**
	 * setStage handles each value this way. LOGIN_START, the default, shows the login form.
	 * REGISTER_START shows the registration form. REGISTER_SUCCESS shows the login form under a
	 * confirmation dialog. REGISTER_SOCIAL_CHOOSE_LOGIN shows only the login field, filled with
	 * the presenter's suggestion. REGISTER_LOGIN_EXIST shows the login form and moves the keyboard
	 * to the password.
	 */
	private enum Stage {
		LOGIN_START,
		REGISTER_START,
		REGISTER_SUCCESS,
		REGISTER_SOCIAL_CHOOSE_LOGIN,
		REGISTER_LOGIN_EXIST;
	}

	/**
	 * Receives messages published under topic 1020 while the fragment is started, and acts only on
	 * message 8. param carries the request kind and opaque an Integer status; any other opaque
	 * type gives status 0. The reply goes to onServerResponse, then both spinners are hidden.
	 * Messages that arrive after the fragment has lost its activity are dropped.
	 */
	private final MessageHandler publisherListener = new MessageHandler() {
		@Override
		public void onMessage(int msg, int param, Object opaque) {
			if (getActivity() == null) {
				return;
			}
			switch (msg) {
				case 8:
					int result = 0;
					try {
						if (opaque instanceof Integer) {
							result = (Integer) opaque;
						}
						onServerResponse(param, result);
						hideProgress();
					} catch (ClassCastException exc) {
						Journal.add("Chat", "bad data received");
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Signs an existing account in with Facebook data. The spinner is shown before the request,
	 * and the result arrives later through publisherListener.
	 */
	private void startLogin(String id, String token, String secret) {
		showLoginProgress();
		ChatManager manager = ChatManager.getDefault();
		manager.authFacebook2(id, token, secret);
	}

	/**
	 * Handles the login button. The password is checked only after the login passes, so at most
	 * one field is flagged per click. An invalid login first gets login_invalid, which is replaced
	 * by login_required when the validator reports an empty value. The login is trimmed but the
	 * password is not.
	 */
	private void validateLogin() {
		EditText textEditLogin = (EditText) loginLayout.getEditText();
		if (textEditLogin == null) {
			return;
		}
		String login = textEditLogin.getText().toString().trim();

		LoginValidator loginValidator = new LoginValidator();
		LoginValidator.Result result = loginValidator.validate(login);
		if (result.valid) {
			// Hide error
			clearFieldError(loginLayout);
			hintDetails.setVisibility(View.INVISIBLE);

			// Validate password
			EditText textEditPassword = (EditText) passwordLayout.getEditText();
			if (textEditPassword == null) {
				return;
			}
			String password = textEditPassword.getText().toString();

			PasswordValidator passwordValidator = new PasswordValidator();
			PasswordValidator.Result passwordResult = passwordValidator.validate(password);
			if (passwordResult.valid) {
				clearPasswordError();
				tryLogin(login, password);
			} else {
				showPasswordValidationError(passwordResult.error);
			}
		} else {
			// Something wrong, validate!
			showLoginError(getString(R.string.login_invalid));
			switch (result.error) {
				case ERR_EMPTY: {
					showLoginError(getString(R.string.login_required));

					break;
				}
			}
		}
	}

	/**
	 * Validates login and email fields while registration
	 */
	private void validateRegistration() {
		// Handles the register button. Both fields are checked on every click, so both errors can
		// show at once, and the request is sent only when both flags end up true. Empty, malformed
		// and too-short addresses share one message. ERR_FAKE_EMAIL also logs the address domain.
		// The email is not trimmed.
		EditText textEditLogin = (EditText) loginLayout.getEditText();
		if (textEditLogin == null) {
			return;
		}
		final String login = textEditLogin.getText().toString().trim();

		EditText textEditEmail = (EditText) emailLayout.getEditText();
		if (textEditEmail == null) {
			return;
		}
		final String email = textEditEmail.getText().toString();

		boolean loginValid = true;
		boolean emailValid = false;

		{
			// Validate login
			LoginValidator loginValidator = new LoginValidator();
			LoginValidator.Result loginValidationResult = loginValidator.validate(login);
			if (loginValidationResult.valid) {
				// Hide error
				clearFieldError(loginLayout);
				hintDetails.setVisibility(View.INVISIBLE);
				loginValid = true;
			} else {
				// Something wrong, validate!
				showLoginError(getString(R.string.login_invalid));
				loginValid = false;
			}
		}

		{
			// Validate email
			EmailValidator validator = new EmailValidator(getActivity());
			EmailValidator.Status valid = validator.validate(email);
			switch (valid) {
				case ERR_EMPTY:
				case ERR_NOT_MATCH_PATTERN:
				case ERR_LENGTH_MIN:
					showEmailError(getString(R.string.email_required));
					emailValid = false;
					break;
				case VALID:
					// Hide error
					clearFieldError(emailLayout);
					passwordHint.setVisibility(View.INVISIBLE);
					emailValid = true;
					break;
				case ERR_FAKE_EMAIL:
					final String mail = validator.getDomain(email);
					reportFakeEmail(mail);
					setFieldError(emailLayout);
					showEmailError(getString(R.string.mql_bad_email_error));
					emailValid = false;
					break;
			}
		}

		if (loginValid && emailValid) {
			registerAccount(login, email);
		}
	}

	/**
	 * Registers a new account from Facebook data. It is called from the register button handler
	 * that onSocialLogin installs, with the chosen login in the first position.
	 */
	private void registerSocial(String id, String token, String secret) {
		showRegisterProgress();
		ChatManager manager = ChatManager.getDefault();
		manager.registerFacebook2(id, token, secret);
	}

	/**
	 * Logs the rejected domain as a Finteza event whose unit is "domain". An empty domain is not
	 * reported.
	 */
	private void reportFakeEmail(final String email) {
		if (TextUtils.isEmpty(email)) {
			return;
		}
		Map<String, String> map = new HashMap<>();
		map.put("unit", "domain");
		map.put("value", email);
		Finteza.logEvent("Registration Fake Email", map);
	}

	/**
	 * Autofills email field if email is stored in settings or can be found from Android account
	 */
	private void prefillEmail(TextInputLayout field, String storedEmail) {
		// Uses the address saved in Settings first, and falls back to the first Google account on
		// the device only when that is empty. With no such account the field is left untouched.
		// After filling, the label gets 6 dp top padding when there is text and 0 dp when there is
		// none.
		EditText editText = (EditText) field.getEditText();
		if (editText == null) {
			return;
		}
		// Prefill email with what we have in settings
		String email = storedEmail;
		if (TextUtils.isEmpty(email)) {
			// Prefill email with Google account if we can't find it in settings
			AccountManager am = AccountManager.get(getActivity());
			Account[] accounts = am.getAccountsByType("com.google");
			// Check number of available accounts and pick the first one
			if (accounts.length == 0) {
				// No accounts found, return
				return;
			}
			// Fill in google account
			email = accounts[0].name;
		}
		editText.setText(email);
		if (TextUtils.isEmpty(email)) {
			collapseLayout(field);
		} else {
			expandLayout(field);
		}
	}

	/**
	 * Tablets get a dialog fragment with the extras as its arguments. Other devices hand the same
	 * extras to the activity's CHAT_LOGIN screen transaction.
	 */
	private static void showDialog(final MetaTraderBaseActivity activity, final Bundle extras) {
		if (DeviceUtils.isTablet()) {
			ChatLoginDialog dlg = new ChatLoginDialog();
			dlg.setArguments(extras);
			dlg.show(activity.getFragmentManager(), null);
		} else {
			activity.handleTransaction(MainScreen.CHAT_LOGIN, extras);
		}
	}

	/**
	 * isRegistered is stored under "registration": true opens the registration form and false the
	 * login form, as decided in getInitialStage. A null activity opens nothing.
	 */
	public static void open(final MetaTraderBaseActivity activity, boolean isRegistered) {
		if (activity == null) {
			return;
		}
		final Bundle extras = new Bundle();
		extras.putBoolean("registration", isRegistered);
		showDialog(activity, extras);
	}

	/**
	 * Shows a server authentication failure. The status is mapped by getErrorMessageRes, the text
	 * goes to the password hint, and both the login and password fields are flagged.
	 */
	private void showAuthError(int code) {
		String error = getString(getErrorMessageRes(code));
		showHint(error);

		setFieldError(loginLayout);
		setFieldError(passwordLayout);
	}

	/**
	 * Adds the link from the registration form to the login form. The click opens a new instance
	 * in login mode and then navigates back from this one. setupRegisterLink does the same in the
	 * other direction.
	 */
	private void setupLoginLink(Resources res) {
		int colorLoginLink = res.getColor(R.color.mqid_text);
		String loginLinkStr = getString(R.string.mql_if_have_account);
		LinkHelper.setLink(redirectLink, colorLoginLink, loginLinkStr,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						open(getMetaTraderActivity(), false);
						navigateBack();
					}
				}, language
		);
	}

	/**
	 * Only ERR_EMPTY produces a message. For other password errors validateLogin sends nothing and
	 * this adds no text.
	 */
	private void showPasswordValidationError(PasswordValidator.Error code) {
		switch (code) {
			case ERR_EMPTY:
				showPasswordError(getString(R.string.password_required));
				break;
		}
	}

	/**
	 * Despite the parameter name, any message text passed in is shown in the password hint view.
	 */
	private void showHint(String username) {
		passwordHint.setVisibility(View.VISIBLE);
		passwordHint.setText(username);
	}

	private void setupRegisterLink(Resources res) {
		int colorRegisterLink = res.getColor(R.color.mqid_text);
		String registerLinkStr = getString(R.string.mql_if_not_exist_account);
		LinkHelper.setLink(redirectLink, colorRegisterLink, registerLinkStr,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						open(getMetaTraderActivity(), true);
						navigateBack();
					}
				}, language
		);
	}

	/**
	 * Colours the "mql5.com" part of the info text, where 8 is the length of that literal. When
	 * the text does not contain it, the text is shown uncoloured. A click anywhere on the hint
	 * opens the site.
	 */
	private void setupMql5Hint(Resources res) {
		if (mql5Hint != null) {
			int colorInfoMql5 = res.getColor(R.color.mqid_text);
			String infoMql5 = res.getString(R.string.mql_info);
			Spannable mql5Text = new SpannableString(infoMql5);
			int index = infoMql5.indexOf("mql5.com");
			if (index >= 0) {
				mql5Text.setSpan(new ForegroundColorSpan(colorInfoMql5), index, index + 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			mql5Hint.setText(mql5Text);
			mql5Hint.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openMql5Site();
				}
			});
		}
	}

	/**
	 * The spinner appears only when ChatManager accepts the request. If login2 returns false,
	 * nothing on screen changes.
	 */
	private void tryLogin(String login, String password) {
		ChatManager manager = ChatManager.getDefault();
		if (manager.login2(login, password)) {
			showLoginProgress();
		}
	}

	/**
	 * Sends registration request and shows progress while waiting for server response
	 *
	 * @param login Login
	 * @param email Email
	 */
	private void registerAccount(String login, String email) {
		// Backup email for further autofill
		Settings.putString("email", email);
		// The email is saved before the request so prefillEmail can restore it next time, even if
		// registration fails. When ChatManager refuses, register_failed is shown and no spinner
		// appears.
		ChatManager manager = ChatManager.getDefault();
		if (manager.register2(login, email)) {
			showRegisterProgress();
		} else {
			String error = getString(R.string.register_failed);
			passwordHint.setText(error);
		}
	}

	/**
	 * Hides everything except the login field and the hint, then fills the login field with the
	 * given suggestion. The label padding follows whether that suggestion is empty.
	 */
	private void showSocialChoice(String id) {
		passwordHint.setVisibility(View.VISIBLE);
		hintDetails.setVisibility(View.GONE);
		loginMethodHint.setVisibility(View.GONE);
		redirectLink.setVisibility(View.GONE);

		passwordLayout.setVisibility(View.GONE);
		emailLayout.setVisibility(View.GONE);
		fbLoginButton.setVisibility(View.GONE);

		passwordHint.setText(R.string.mql_choose_login);

		EditText editText = (EditText) loginLayout.getEditText();
		if (editText != null) {
			editText.setText(id);
			if (!TextUtils.isEmpty(id)) {
				expandLayout(loginLayout);
			} else {
				collapseLayout(loginLayout);
			}
		}
	}

	/**
	 * Switches to the login form and hides the registration title, button and email field. The
	 * login field is filled from ChatManager only while it is empty, so text the user typed
	 * survives a stage change. Click listeners are bound again on every call.
	 */
	private void showLoginForm() {
		loginLayout.setVisibility(View.VISIBLE);
		passwordLayout.setVisibility(View.VISIBLE);

		loginButton.setVisibility(View.VISIBLE);
		loginTitle.setVisibility(View.VISIBLE);
		hintDetails.setVisibility(View.VISIBLE);
		passwordHint.setVisibility(View.VISIBLE);

		registerButton.setVisibility(View.GONE);
		registerTitle.setVisibility(View.GONE);

		emailLayout.setVisibility(View.GONE);

		hintDetails.setText(R.string.mql_hint_login_req);
		passwordHint.setText(R.string.mql_hint_authorize_chat);

		ChatManager manager = ChatManager.getDefault();
		EditText field = (EditText) loginLayout.getEditText();
		if (field != null && TextUtils.isEmpty(field.getText().toString())) {
			String login = manager.getCurrentLogin();
			if (!TextUtils.isEmpty(login)) {
				field.setText(login);
			}
		}
		View layout = getView();
		if (layout != null) {
			setupRegisterLink(layout.getResources());
		}
		setupFacebookLogin();

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLoginClick();
			}
		});
	}

	/**
	 * Used for REGISTER_LOGIN_EXIST after showLoginForm. When the login field already has text,
	 * the keyboard opens on the password field so only the password is left to type.
	 */
	private void showExistingLogin() {
		EditText editText = (EditText) loginLayout.getEditText();
		if (editText != null) {
			String login = editText.getText().toString();
			if (!TextUtils.isEmpty(login)) {
				editText.setText(login);
				EditText pwdEditText = (EditText) passwordLayout.getEditText();
				if (pwdEditText != null) {
					LinkHelper.showKeyboard(getMetaTraderActivity(), pwdEditText);
				}
			}
		}
		passwordHint.setVisibility(View.VISIBLE);
		passwordHint.setText(R.string.mql_login_already_have);
	}

	/**
	 * The registration form takes only a login and an email, so the password field is hidden. The
	 * login title is made INVISIBLE rather than GONE, so it keeps its space. The login field is
	 * cleared and the email is prefilled.
	 */
	private void showRegisterForm() {
		loginLayout.setVisibility(View.VISIBLE);
		emailLayout.setVisibility(View.VISIBLE);

		registerTitle.setVisibility(View.VISIBLE);
		redirectLink.setVisibility(View.VISIBLE);

		loginTitle.setVisibility(View.INVISIBLE);
		passwordLayout.setVisibility(View.GONE);

		prefillEmail(emailLayout, Settings.getString("email", null));

		passwordHint.setText(R.string.mql_password_disclaimer);

		View layout = getView();
		if (layout != null) {
			setupLoginLink(layout.getResources());
		}
		setupFacebookLogin();

		if (loginLayout != null && loginLayout.getEditText() != null) {
			loginLayout.getEditText().setText(null);
		}

		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onRegisterClick();
			}
		});
	}

	/**
	 * Used for REGISTER_SUCCESS: shows the login form plus a confirmation dialog whose sign-in
	 * button opens the keyboard on the password field. Nothing is shown when the view or its
	 * context is missing.
	 */
	private void showRegistrationComplete() {
		final View layout = getView();
		if (layout == null) {
			return;
		}
		Context cnt = layout.getContext();
		if (cnt == null) {
			return;
		}
		showLoginForm();

		final StyledDialogBuilder builder = new StyledDialogBuilder(cnt, R.style.ThemeMQLLogin_RegCompleteDialog);
		builder.setTitle(R.string.mql_registration_completed_title);
		builder.setMessage(getString(R.string.mql_registration_completed));
		builder.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				EditText editText = (EditText) passwordLayout.getEditText();
				if (editText != null) {
					LinkHelper.showKeyboard(getMetaTraderActivity(), editText);
				}
			}
		});
		builder.show();
	}

	/**
	 * A field's label is expanded while the field has focus or text, and collapsed when it is
	 * empty and unfocused.
	 */
	private void attachFocusListener(final TextInputLayout layout) {
		if (layout == null) {
			return;
		}
		final EditText editText = (EditText) layout.getEditText();
		if (editText == null) {
			return;
		}
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!TextUtils.isEmpty(layout.getEditText().getText().toString()) || hasFocus) {
					expandLayout(layout);
				} else {
					collapseLayout(layout);
				}
			}
		});
	}

	/**
	 * Collapsed state: zero top padding.
	 */
	private void collapseLayout(TextInputLayout layout) {
		if (layout == null) {
			return;
		}
		int collapsedDp = 0;
		int collapsed = (int) DeviceUtils.dpToPx(collapsedDp, layout.getResources());
		layout.setPadding(0, collapsed, 0, 0);
	}

	/**
	 * Expanded state: 6 dp of top padding, converted to pixels for the current screen density.
	 */
	private void expandLayout(TextInputLayout layout) {
		if (layout == null) {
			return;
		}
		int expandedDp = 6;
		int expanded = (int) DeviceUtils.dpToPx(expandedDp, layout.getResources());
		layout.setPadding(0, expanded, 0, 0);
	}

	/**
	 * Without arguments the login form is chosen. With arguments the LoginPresenter session is
	 * reset first. "existLogin" selects REGISTER_LOGIN_EXIST, but "registration" is checked
	 * afterwards, defaults to true when missing and overrides it. So {existLogin=true,
	 * registration=false} gives REGISTER_LOGIN_EXIST, and {existLogin=true} alone gives
	 * REGISTER_START.
	 */
	private Stage getInitialStage(Bundle extras) {
		Stage initial = Stage.LOGIN_START; // Default initial stage
		if (extras != null) {
			LoginPresenter.resetSession();
			boolean fbLoginExist = extras.getBoolean("existLogin", false);
			if (fbLoginExist) {
				initial = Stage.REGISTER_LOGIN_EXIST;
			}
			if (extras.getBoolean("registration", true)) {
				initial = Stage.REGISTER_START;
			}
		}
		return initial;
	}

	/**
	 * The stage is stored before the view check, so onStart and getScreenName still see it when no
	 * view exists. Spinners are reset before the stage's show method runs. Widgets that this
	 * method does not touch keep the visibility they had before.
	 */
	private void setStage(Stage newStage) {
		stage = newStage;
		View layout = getView();
		if (layout == null) {
			return;
		}

		setupHeader(getView(), newStage);
		setupFocusListeners(newStage);

		Resources res = layout.getResources();
		language = LocaleUtils.getLocale().getLanguage();

		applyBackground(layout);
		setupMql5Hint(res);
		hideProgress();

		switch (newStage) {
			case REGISTER_START:
				showRegisterForm();
				break;
			case REGISTER_SUCCESS:
				showRegistrationComplete();
				break;
			case LOGIN_START:
				showLoginForm();
				break;
			case REGISTER_LOGIN_EXIST:
				showLoginForm();
				showExistingLogin();
				break;
			case REGISTER_SOCIAL_CHOOSE_LOGIN:
				showSocialChoice(getPresenter().getSuggestedLogin());
				break;
			default:
				// Do nothing
				break;
		}
	}

	/**
	 * Dismisses the dialog in tablet mode, and otherwise navigates back in the host activity.
	 */
	protected void closeDialog() {
		Dialog dialog = getDialog();
		if (dialog != null) {
			dismiss();
		} else {
			navigateBack();
		}
	}

	private void onLoginClick() {
		validateLogin();
	}

	private void openMql5Site() {
		openUrl("https://www.mql5.com");
	}

	private void onRegisterClick() {
		validateRegistration();
	}


	/**
	 * Restores the normal text colour and clears the error state. Nothing happens when the layout
	 * has no edit text.
	 */
	private void clearFieldError(TextInputLayout inputLayout) {
		EditText editText = (EditText) inputLayout.getEditText();
		if (editText != null) {
			editText.setTextColor(getResources().getColor(R.color.mql_input_text));
			inputLayout.setErrorEnabled(false);
			inputLayout.setError("");
		}
	}

	/**
	 * The single-space error switches the layout to its error styling without showing error text
	 * there; the message goes to the hint views instead.
	 */
	private void setFieldError(TextInputLayout inputLayout) {
		inputLayout.setErrorEnabled(true);
		inputLayout.setError(" ");
	}

	private int getErrorColor() {
		return getResources().getColor(R.color.mql_valid_edit_error);
	}

	private View.OnClickListener createLoginClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (presenter == null) {
					return;
				}
				presenter.startFacebookLogin();
			}
		};
	}

	/**
	 * Adds getTop values up the parent chain until the parent is the root, giving the offset from
	 * the root's top. For example, a field at top 40 inside a container at top 300 under the root
	 * gives 340.
	 */
	private int getViewTop(View v) {
		if (v.getParent() == v.getRootView()) {
			return v.getTop();
		} else {
			return v.getTop() + getViewTop((View) v.getParent());
		}
	}

	private void clearPasswordError() {
		passwordLayout.setErrorEnabled(false);
		passwordLayout.setError("");
	}

	private void applyBackground(View layout) {
		layout.setBackground(layout.getResources().getDrawable(R.drawable.login_background));
	}

	// For back navigation and header
	private void setupHeader(View layout, Stage stage) {
		// Hides the dialog title bar on phones, points the back button at closeDialog, and picks
		// the title text from the stage.
		final TextView textTitle = (TextView) layout.findViewById(R.id.title);
		final View dialogTitle = layout.findViewById(R.id.dialog_title);
		final View backItem = layout.findViewById(R.id.back_button);

		if (dialogTitle != null && !DeviceUtils.isTablet()) {
			dialogTitle.setVisibility(View.GONE);
		}

		if (backItem != null) {
			backItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeDialog();
				}
			});
		}

		if (textTitle != null) {
			switch (stage) {
				case REGISTER_START:
				case REGISTER_SOCIAL_CHOOSE_LOGIN:
					setTitle(R.string.mql_registration_title);
					break;
				case LOGIN_START:
				case REGISTER_LOGIN_EXIST:
				case REGISTER_SUCCESS:
					setTitle(R.string.mql_authorize);
					break;
			}
		}
	}

	/**
	 * Attaches the padding focus listener to all three fields whatever the stage; each call
	 * replaces the listeners set before.
	 */
	private void setupFocusListeners(Stage stage) {
		attachFocusListener(loginLayout);
		attachFocusListener(passwordLayout);
		attachFocusListener(emailLayout);
	}

	/**
	 * A click starts the Facebook flow through the presenter, which also binds the button.
	 */
	private void setupFacebookLogin() {
		fbLoginButton.setOnClickListener(createLoginClickListener());
		getPresenter().bindLoginButton(fbLoginButton);
	}

	/**
	 * On each layout pass the bottom field is checked: email during registration, password
	 * otherwise. Tablets never register the listener.
	 */
	private void setupLayoutListener() {
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				TextInputLayout currentLayout = ChatLoginDialog.this.stage == Stage.REGISTER_START
						? emailLayout : passwordLayout;
				hideLogoOnSmallScreen(currentLayout);
			}
		};
		if (!DeviceUtils.isTablet()) {
			loginLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		}
	}

	/**
	 * Requests 1 and 2 clear the password. Request 1 then closes the screen, while request 2 only
	 * records the event and waits for onSocialLogin. Request 4 moves to REGISTER_LOGIN_EXIST and 5
	 * to REGISTER_SUCCESS. For any other request the choice stage reopens registration, and
	 * registration shows register_failed. Other stages show the old-client dialog for status -5,
	 * and otherwise reset the session and show the mapped error.
	 */
	public void onServerResponse(int msg, int status) {
		boolean isLoginRequested = msg == 1;
		boolean isFacebookLoginRequested = msg == 2;
		boolean isFacebookExist = msg == 4;
		boolean isCompleteResult = msg == 5;
		boolean fLogin = isLoginRequested || isFacebookLoginRequested;
		if (isFacebookExist) {
			setStage(Stage.REGISTER_LOGIN_EXIST);
		} else if (isCompleteResult) {
			ApiService.trackCommunityRegister();
			setStage(Stage.REGISTER_SUCCESS);
		} else if (fLogin) {
			if (passwordLayout != null) {
				EditText editText = (EditText) passwordLayout.getEditText();
				if (editText != null) {
					editText.setText(null);
				}
			}
			if (isFacebookLoginRequested) {
				ApiService.trackCommunityRegisterFacebook();
			} else {
				ApiService.trackCommunityLogin();
				closeDialog();
			}
		} else {
			if (stage == Stage.REGISTER_SOCIAL_CHOOSE_LOGIN) {
				open(getMetaTraderActivity(), true);
			} else {
				if (stage == Stage.REGISTER_START) {
					String error = getString(R.string.register_failed);
					passwordHint.setText(error);
				} else {
					if (status == -5) {
						MetaTraderBaseActivity.showOldClientDialog(getActivity());
					} else {
						LoginPresenter.resetSession();
						showAuthError(status);
						passwordLayout.requestFocus();
					}
				}
			}
		}
	}

	/**
	 * Flags the email field, shows the message in the password hint, and turns the email text to
	 * the error colour with focus.
	 */
	public void showEmailError(String errorText) {
		setFieldError(emailLayout);
		passwordHint.setText(errorText);
		EditText editText = (EditText) emailLayout.getEditText();
		if (editText != null) {
			editText.setTextColor(getErrorColor());
			editText.requestFocus();
		}
	}

	/**
	 * The login message goes in hintDetails, above the password hint, and focus moves to the login
	 * field.
	 */
	public void showLoginError(String errorText) {
		hintDetails.setVisibility(View.VISIBLE);
		hintDetails.setText(errorText);
		setFieldError(loginLayout);
		EditText editText = (EditText) loginLayout.getEditText();
		if (editText != null) {
			editText.requestFocus();
		}
	}

	/**
	 * Shows the message in the password hint, flags the password field and moves focus to it.
	 */
	public void showPasswordError(String errorText) {
		passwordHint.setText(errorText);
		setFieldError(passwordLayout);
		EditText editText = (EditText) passwordLayout.getEditText();
		if (editText != null) {
			editText.requestFocus();
		}
	}

	/**
	 * Disables the button and swaps its label for the spinner; hideLoginProgress reverses this.
	 */
	public void showLoginProgress() {
		loginButton.setEnabled(false);
		loginTitle.setVisibility(View.INVISIBLE);
		loginProgress.setVisibility(View.VISIBLE);
	}

	/**
	 * The same spinner swap for the register button, reversed by hideRegisterProgress.
	 */
	public void showRegisterProgress() {
		registerButton.setEnabled(false);
		registerTitle.setVisibility(View.INVISIBLE);
		registerProgress.setVisibility(View.VISIBLE);
	}

	/**
	 * Presenter callback after Facebook authentication. During registration it switches to the
	 * choice view and replaces the register button handler: the typed login is checked and sent
	 * with the token and the third value, and an invalid login gets the "login" string as its
	 * error. In other stages it signs in directly.
	 */
	@Override
	public void onSocialLogin(String id, String token, String email) {
		if (stage == Stage.REGISTER_START) {
			showSocialChoice(getPresenter().getSuggestedLogin());
			registerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText editText = (EditText) loginLayout.getEditText();
					if (editText != null) {
						String login = editText.getText().toString().trim();
						LoginValidator loginValidator = new LoginValidator();
						LoginValidator.Result result = loginValidator.validate(login);
						if (result.valid) {
							registerSocial(login, token, email);
						} else {
							loginLayout.setError(getString(R.string.login));
						}
					}
				}
			});
		} else {
			startLogin(id, token, email);
		}
	}

	/**
	 * Forwards activity results to the presenter before super, so the Facebook flow receives its
	 * result.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		getPresenter().onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Inflates with a ThemeMQLLogin-themed context. In dialog mode it also removes the window
	 * title and makes the window background transparent, so only the layout background shows.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Window window = dialog.getWindow();
			if (window != null) {
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
		}
		Context cnt = getMetaTraderActivity();
		Context wrapped = new ContextThemeWrapper(cnt, R.style.ThemeMQLLogin);
		LayoutInflater cloned = inflater.cloneInContext(wrapped);
		return cloned.inflate(R.layout.fragment_chat_login, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getPresenter().release();
	}

	/**
	 * Replies are received only between this subscription and the unsubscribe in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		setBackground(R.color.mql_nav_bar, R.color.mql_nav_bar);
		if (stage == Stage.REGISTER_START) {
			setTitle(R.string.mql_registration_title);
		} else {
			setTitle(R.string.mql_authorize);
		}
		refreshToolbar();
		Publisher.subscribe((short) 1020, publisherListener);
	}

	/**
	 * Matches the subscription made in onStart and saves the ChatManager caches.
	 */
	@Override
	public void onStop() {
		super.onStop();
		Publisher.unsubscribe((short) 1020, publisherListener);
		ChatManager manager = ChatManager.getDefault();
		manager.saveCaches2();
	}

	/**
	 * All view fields are bound before setStage because the show methods use them. The layout
	 * listener is added afterwards so it sees the stage that was set.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		loginButton = view.findViewById(R.id.login_button);
		loginTitle = view.findViewById(R.id.login_title);
		registerTitle = view.findViewById(R.id.register_title);
		fbLoginButton = (LoginButton) view.findViewById(R.id.fb_login_button);
		registerButton = view.findViewById(R.id.register_button);
		mql5Hint = (TextView) view.findViewById(R.id.mql_hint);
		hintDetails = (RobotoTextView) view.findViewById(R.id.hint_details_login);
		passwordHint = (RobotoTextView) view.findViewById(R.id.password_hint);
		loginMethodHint = view.findViewById(R.id.mql_login_method_or_hint);
		redirectLink = (RobotoTextView) view.findViewById(R.id.mql_auth_reg_redirect_link);
		loginLayout = (TextInputLayout) view.findViewById(R.id.login);
		emailLayout = (TextInputLayout) view.findViewById(R.id.email);
		passwordLayout = (TextInputLayout) view.findViewById(R.id.password);

		loginProgress = view.findViewById(R.id.login_progress);
		registerProgress = view.findViewById(R.id.register_progress);

		Stage initialStage = getInitialStage(getArguments());
		setStage(initialStage);

		setupLayoutListener();
	}

	/**
	 * Creates the presenter on first use and returns the same one afterwards.
	 */
	public LoginPresenter getPresenter() {
		if (presenter == null) {
			presenter = new LoginPresenter(this, this);
		}
		return presenter;
	}

	/**
	 * Only REGISTER_START reports the registration screen name; every other stage counts as login.
	 */
	@Override
	public String getScreenName() {
		if (stage == Stage.REGISTER_START) {
			return "chat_register";
		} else {
			return "chat_login";
		}
	}

	/**
	 * Called by setStage and after each server reply, so neither button stays disabled.
	 */
	public void hideProgress() {
		hideLoginProgress();
		hideRegisterProgress();
	}

	public void hideLoginProgress() {
		loginButton.setEnabled(true);
		loginTitle.setVisibility(View.VISIBLE);
		loginProgress.setVisibility(View.INVISIBLE);
	}

	public void hideRegisterProgress() {
		registerButton.setEnabled(true);
		registerTitle.setVisibility(View.VISIBLE);
		registerProgress.setVisibility(View.INVISIBLE);
	}

	/**
	 * 401 maps to the invalid-password text and 402 and 403 to the ban text. Every other status,
	 * including 0 from a non-Integer reply, gets the generic failure text.
	 */
	@StringRes
	private int getErrorMessageRes(int responseCode) {
		int errorResId;
		switch (responseCode) {
			case 401:
				errorResId = R.string.auth_invalid_password;
				break;
			case 402:
			case 403:
				errorResId = R.string.auth_ban;
				break;
			default:
				errorResId = R.string.auth_failed;
		}
		return errorResId;
	}

}
