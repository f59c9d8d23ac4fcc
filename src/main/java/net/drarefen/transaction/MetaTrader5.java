/*
 * Sets up process-wide state once, in this order: the static context, the result of loading the
 * native engine, the Publisher, and the API service. Static accessors expose the flags and context
 * to the rest of the app. The deep-link handler and the account lookup are reached through nested
 * static classes.
 */
package net.drarefen.transaction;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.drarefen.mql5.ApiService;
import net.drarefen.transaction.terminal.AccountsBase;
import net.drarefen.transaction.tools.MessageList;
import net.drarefen.transaction.types.AccountRecord;
import net.drarefen.ui.Publisher;
import unnamed.DeviceUtils;

/**
 * The application: loads the trading engine, creates the one Publisher and starts ApiService.
 */
public class MetaTrader5 extends Application {
	private static Context context;
	/**
	 * Volatile so that flags written in onCreate are seen by other threads that call isLoaded or
	 * isReady.
	 */
	private static volatile boolean loaded;
	private static volatile boolean ready;
	private static LinkHandler linkHandler;

	/**
	 * The stored accounts, looked up by server and login.
	 */
	public static final Accounts accounts = new Accounts();

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		DeviceUtils.init(this);
		// A missing or unloadable native library does not stop startup: loaded stays false, a
		// message is queued for the user, and the steps below still run.
		try {
			System.loadLibrary("engine");
			loaded = true;
		} catch (UnsatisfiedLinkError e) {
			loaded = false;
			MessageList.addResource(this, R.string.device_not_supported);
		}
		new Publisher();
		// Set after the Publisher is constructed, whether or not the engine loaded.
		ready = true;
		ApiService.getOrCreateInstance(this);
	}

	public static boolean isLoaded() {
		return loaded;
	}

	public static boolean isReady() {
		return ready;
	}

	public static Context getContext() {
		return context;
	}

	public static void setDeepLinkHandler(LinkHandler handler) {
		linkHandler = handler;
	}

	/**
	 * Opens app windows named by deep links; MainActivity registers the one handler.
	 */
	public static abstract class LinkHandler {
		protected abstract void navigate(String window, Bundle extras);
	}

	public static class Navigator {
		/**
		 * Opens the named window through the registered handler. False without a window name or a
		 * handler.
		 */
		public static boolean openWindow(String window) {
			// Read once into a local, so the null check and the call use the same handler even if
			// another one is registered in between.
			final LinkHandler handler = linkHandler;
			if (TextUtils.isEmpty(window) || handler == null)
				return false;
			handler.navigate(window, null);
			return true;
		}
	}

	public static class Accounts {
		/**
		 * The account with this login on this server (any server when null). Failing that, when no
		 * login is given (0 or less), the named server's most recently used account; else null.
		 */
		public AccountRecord find(String server, long login) {
			final List<AccountRecord> list = new ArrayList<>();
			AccountsBase.getInstance().accountsGet(list);
			AccountRecord best = null;
			for (AccountRecord account : list) {
				// Example: server "A" and login 0, with accounts A/5 (lastAccess 10) and A/7
				// (lastAccess 20), returns A/7. With a null server only an exact login match is
				// returned, because best is never set.
				if (server != null && !server.equals(account.server))
					continue;
				if (account.login == login)
					return account;
				if (server != null && login <= 0 && (best == null || account.lastAccess > best.lastAccess))
					best = account;
			}
			return best;
		}
	}
}
