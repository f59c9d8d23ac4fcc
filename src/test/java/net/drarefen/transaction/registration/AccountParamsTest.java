/*
 * Drives the tablet registration dialogs from the broker list to the account details page, then
 * checks what that page's request leaves in RegistrationManager. Each step clicks a view inside
 * the dialog fragment currently added, then idles the looper so the next fragment is added before
 * dialog looks it up. The message pumped into Publisher carries the server hash of SERVER, and
 * that same server is expected on the details page.
 */
package net.drarefen.transaction.registration;

import android.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.drarefen.common.ui.TextInput;
import net.drarefen.transaction.AppTestBase;
import net.drarefen.transaction.R;
import net.drarefen.transaction.terminal.RegistrationManager;
import net.drarefen.transaction.terminal.ServersBase;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.accounts.fragments.AccountParamsFragment;
import net.drarefen.transaction.ui.accounts.fragments.LoginFragment;
import net.drarefen.transaction.ui.accounts.fragments.RegistrationFragment;
import net.drarefen.transaction.ui.accounts.fragments.ServersListFragment;
import net.drarefen.ui.Publisher;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/** The account details page of a tablet, reached from the server list of the login form. */
@Config(qualifiers = "w1024dp-h768dp")
public class AccountParamsTest extends AppTestBase {

	/**
	 * Set at the start of the test; dialog reads its fragments from this activity.
	 */
	private MainActivity activity;

	/** The view of the added dialog fragment of this class. */
	private View dialog(Class<? extends Fragment> type) {
		// Looks the fragment up afresh on each call, because each step replaces the dialog that is
		// shown.
		return added(activity, type).getView();
	}

	/**
	 * With a broker's demo form opened in registration, the engine's auth failure for no known
	 * login opens the server's login form, whose back arrow leads to the server list; its pick
	 * opens the account details page, whose request stores the details.
	 */
	@Test
	public void accountDetailsPageStoresTheRequestedDetails() {
		activity = startApp();
		openFromMenu(activity, MainScreen.ACCOUNTS_LIST);
		tapMenu(activity, R.string.add_account);
		ListView brokers = (ListView) dialog(RegistrationFragment.class).findViewById(R.id.brokers);
		// Only laid-out children are read, so the broker must be in a visible row; every matching
		// row is clicked, since the loop does not stop at the first match.
		for (int i = 0; i < brokers.getCount(); i++)
			if ("Demo Broker Ltd".equals(((TextView) brokers.getChildAt(i).findViewById(R.id.name)).getText().toString()))
				brokers.performItemClick(brokers.getChildAt(i), i, i);
		idle();
		dialog(RegistrationFragment.class).findViewById(R.id.register_demo).performClick();
		idle();
		Publisher.pumpMessage(1001, 0, -1, ServersBase.getInstance().getServerHash(SERVER));
		idle();
		dialog(LoginFragment.class).findViewById(R.id.back_button).performClick();
		idle();
		View list = dialog(ServersListFragment.class);
		((EditText) list.findViewById(R.id.filter)).setText("Broker-Demo");
		ListView servers = (ListView) list.findViewById(R.id.servers);
		// The filter may not take effect at once, so the test waits until exactly one server is
		// left before picking it.
		waitFor("filtered", () -> servers.getAdapter().getCount() == 1);
		// A fresh row view is built from the adapter because the filtered row need not be laid out
		// yet.
		servers.performItemClick(servers.getAdapter().getView(0, null, servers), 0, 0);
		idle();
		View page = dialog(AccountParamsFragment.class);
		assertEquals(SERVER, ((TextView) page.findViewById(R.id.server_name)).getText().toString());
		((TextInput) page.findViewById(R.id.name)).setText("Annabel Lee");
		((TextInput) page.findViewById(R.id.phone)).setText("+12025550123");
		((TextInput) page.findViewById(R.id.email)).setText("annabel.lee@mail.example");
		// No idle follows the click, so the details asserted below must be stored by the click
		// itself.
		page.findViewById(R.id.request_button).performClick();
		RegistrationManager manager = RegistrationManager.getInstance();
		assertEquals("Annabel Lee", manager.getFirstName());
		assertEquals("+12025550123", manager.getPhone());
		assertEquals("annabel.lee@mail.example", manager.getEmail());
		// The group, leverage and deposit are never entered on the page, so these checks cover
		// values the request fills in on its own.
		assertEquals("demo\\forex-netting-eur", manager.getSelectedGroup());
		assertEquals(100, manager.getLeverage());
		assertEquals(10000, manager.getDeposit());
	}
}
