package net.drarefen.transaction.accounts;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.ServersBase;
import net.drarefen.transaction.terminal.Terminal;
import net.drarefen.transaction.ui.MainActivity;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertNotNull;

/** Steps the account tests share: the accounts screen from the drawer, toolbar menu items, toasts. */
public abstract class AccountsTestBase extends AppTestBase {

	protected static Fragment shown(MainActivity activity) {
		return activity.getFragmentManager().findFragmentById(R.id.content);
	}

	/** The drawer's account header row, as the user opens the accounts list. */
	protected static void openAccounts(MainActivity activity) {
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
		idle();
	}

	/** The toolbar's menu button with this title (an icon's description or a text's text), or null. */
	protected static View menuButton(MainActivity activity, int titleId) {
		String title = activity.getString(titleId);
		ViewGroup menu = (ViewGroup) activity.findViewById(R.id.actionbar_menu);
		for (int i = 0; i < menu.getChildCount(); i++) {
			View child = menu.getChildAt(i);
			CharSequence text = child instanceof TextView ? ((TextView) child).getText() : child.getContentDescription();
			if (text != null && title.contentEquals(text))
				return child;
		}
		return null;
	}

	protected static void clickMenu(MainActivity activity, int titleId) {
		View button = menuButton(activity, titleId);
		assertNotNull("menu " + activity.getString(titleId), button);
		button.performClick();
		idle();
	}

	/**
	 * Connects an account (one new to its server is opened by its first password) through the
	 * app's Terminal.connect, saving the password, and waits until it is the connected one.
	 */
	protected static void connect(String server, long login, String password) {
		Terminal terminal = Terminal.current();
		terminal.connect(login, ServersBase.getInstance().getServerHash(server), password, null, true);
		waitFor("connected " + login, () -> terminal.networkConnectionStatus() == 4 && terminal.networkAccountLogin() == login);
		idle();
	}

	protected static void clickPositive() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	protected static String dialogMessage() {
		return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
