/*
 * Runs a Facebook sign-in for the chat login screen. startFacebookLogin or bindLoginButton
 * registers this object on a shared CallbackManager, and the host must forward onActivityResult so
 * the SDK can deliver the result. onSuccess then requests the user's id, name and e-mail
 * asynchronously, stores name and e-mail in static fields and passes the user id, token and e-mail
 * to the listener. getSuggestedLogin builds a login from those stored values, and resetSession
 * clears them.
 */
package net.drarefen.transaction.ui.chat;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.Locale;

/**
 * Facebook sign-in of the chat login screen: runs the SDK login, reads the user's e-mail and
 * name, and hands id, token and e-mail to the listener.
 */
public class LoginPresenter implements FacebookCallback<LoginResult> {

	public interface LoginListener {
		void onSocialLogin(String id, String token, String email);
	}

	// The last social sign-in, kept while the login screen is rebuilt.
	private static String sessionName;
	/**
	 * These are static, so they outlive the presenter and every screen sees the last sign-in until
	 * resetSession.
	 */
	private static String sessionEmail;

	private final Fragment fragment;
	private LoginListener listener;
	private CallbackManager callbackManager;

	public LoginPresenter(Fragment fragment, LoginListener listener) {
		this.fragment = fragment;
		this.listener = listener;
	}

	public static void resetSession() {
		sessionName = null;
		sessionEmail = null;
		// Logging out is skipped when the SDK isn't initialised, so the LoginManager is used only
		// after initialisation.
		if (FacebookSdk.isInitialized())
			LoginManager.getInstance().logOut();
	}

	/**
	 * A login made of the letters and digits of the Facebook name, or else of the e-mail's
	 * local part.
	 */
	public String getSuggestedLogin() {
		// The name takes priority, and the e-mail's local part is the fallback. indexOf('@') > 0
		// requires at least one character before '@'; otherwise the source is empty and the result
		// is "".
		String source = !TextUtils.isEmpty(sessionName) ? sessionName
				: sessionEmail != null && sessionEmail.indexOf('@') > 0 ? sessionEmail.substring(0, sessionEmail.indexOf('@')) : "";
		StringBuilder sb = new StringBuilder();
		// Lowercasing with Locale.ENGLISH keeps the mapping independent of the device language.
		// Anything outside a-z and 0-9 is dropped: "Jo Ann-3" gives "joann3", and with no name
		// "j.doe@x" gives "jdoe".
		for (char c : source.toLowerCase(Locale.ENGLISH).toCharArray())
			if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))
				sb.append(c);
		return sb.toString();
	}

	private CallbackManager callbacks() {
		// Created on first use and shared by the button and the manual login, so onActivityResult
		// reaches whichever one started the login.
		if (callbackManager == null)
			callbackManager = CallbackManager.Factory.create();
		return callbackManager;
	}

	public void startFacebookLogin() {
		if (!FacebookSdk.isInitialized())
			return;
		LoginManager manager = LoginManager.getInstance();
		manager.registerCallback(callbacks(), this);
		manager.logInWithReadPermissions(fragment, Arrays.asList("email", "public_profile"));
	}

	public void bindLoginButton(LoginButton button) {
		if (button == null || !FacebookSdk.isInitialized())
			return;
		button.setPermissions("email", "public_profile");
		button.setFragment(fragment);
		button.registerCallback(callbacks(), this);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Before any login has started there is no manager, and the result is ignored.
		if (callbackManager != null)
			callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public void release() {
		// After release, a late Graph response still updates the static fields but no longer calls
		// a listener.
		listener = null;
		callbackManager = null;
	}

	@Override
	public void onSuccess(LoginResult result) {
		final AccessToken token = result.getAccessToken();
		GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject object, GraphResponse response) {
				// A null response object clears both fields, and the listener is still called with
				// a null e-mail.
				sessionName = object == null ? null : object.optString("name", null);
				sessionEmail = object == null ? null : object.optString("email", null);
				if (listener != null)
					listener.onSocialLogin(token.getUserId(), token.getToken(), sessionEmail);
			}
		});
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,name,email");
		request.setParameters(parameters);
		request.executeAsync();
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onError(FacebookException error) {
	}
}
