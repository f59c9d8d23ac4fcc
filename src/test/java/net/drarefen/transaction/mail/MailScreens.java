package net.drarefen.transaction.mail;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import net.drarefen.transaction.R;
import net.drarefen.transaction.tools.MainScreen;

import org.robolectric.Shadows;

import java.time.Duration;

import unnamed.DrawerAdapter;

/** Shared steps of the mail tests: the drawer and the toolbar's menu buttons. */
final class MailScreens {
	private MailScreens() {
	}

	static void idle() {
		for (int i = 0; i < 5; i++)
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Taps the drawer's row of the section, as a user opens the mail from the drawer. */
	static void openSection(Activity activity, MainScreen section) {
		ListView drawer = activity.findViewById(R.id.left_drawer);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			if (((DrawerAdapter.MenuItem2) drawer.getAdapter().getItem(i)).section == section) {
				drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no drawer row for " + section);
	}

	static void openMailList(Activity activity) {
		openSection(activity, MainScreen.MAIL_LIST);
	}

	/** The toolbar's button of the menu item (or action mode item) with this title, or null. */
	static View menuButton(Activity activity, int title) {
		ViewGroup menu = activity.findViewById(R.id.actionbar_menu);
		String text = activity.getString(title);
		for (int i = 0; i < menu.getChildCount(); i++) {
			View view = menu.getChildAt(i);
			CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
			if (label != null && text.contentEquals(label))
				return view;
		}
		return null;
	}

	static void tapMenu(Activity activity, int title) {
		View button = menuButton(activity, title);
		if (button == null)
			throw new AssertionError("no menu button " + activity.getString(title));
		button.performClick();
		idle();
	}
}
