package net.drarefen.transaction.news;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.drarefen.transaction.R;

import org.robolectric.Shadows;

import java.time.Duration;

/** Shared steps of the news tests: the toolbar's menu buttons. */
final class NewsScreens {
	private NewsScreens() {
	}

	static void idle() {
		for (int i = 0; i < 5; i++)
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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
