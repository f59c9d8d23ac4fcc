/*
 * Runs at a 1024x768 dp tablet size, so the push categories list and the opened category's
 * messages show side by side. A broker push is delivered first so that the broker category has a
 * row to find. The test then checks the right pane's fragment and the row backgrounds.
 */
package net.drarefen.transaction.chat;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ListView;

import net.drarefen.transaction.R;
import net.drarefen.transaction.tools.MainScreen;
import net.drarefen.transaction.types.PushMessage;
import net.drarefen.transaction.ui.MainActivity;
import net.drarefen.transaction.ui.notification.fragments.PushCategoriesFragment;
import net.drarefen.transaction.ui.notification.fragments.PushMessagesFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Push categories on a tablet: the category opened on the right stays highlighted in the list. */
@Config(qualifiers = "w1024dp-h768dp")
public class PushTabletTest extends ChatTestBase {

	private static boolean highlighted(ListView list, int position) {
		// Builds a fresh row view for the position. The row counts as highlighted only when its
		// background is a plain colour equal to list_item_selected; any other drawable counts as
		// plain.
		Drawable background = list.getAdapter().getView(position, null, list).getBackground();
		return background instanceof ColorDrawable
				&& ((ColorDrawable) background).getColor() == list.getResources().getColor(R.color.list_item_selected);
	}

	@Test
	public void openedCategoryIsHighlighted() {
		MainActivity activity = startApp();
		deliver(activity, "Broker:Demo Broker", "Welcome");
		openFromMenu(activity, MainScreen.PUSH_CATEGORY);
		assertTrue(shown(activity) instanceof PushCategoriesFragment);
		ListView categories = shown(activity).getView().findViewById(R.id.content_list);
		// Finds the broker row by its item id.
		int broker = -1;
		for (int i = 0; i < categories.getCount(); i++)
			if (categories.getItemIdAtPosition(i) == PushMessage.CATEGORY_BROKER)
				broker = i;
		// The click passes the category id as the row id, matching the ids the list itself
		// reports.
		categories.performItemClick(categories.getAdapter().getView(broker, null, categories), broker, PushMessage.CATEGORY_BROKER);
		idle();
		assertTrue(shownRight(activity) instanceof PushMessagesFragment);
		// The messages fragment receives the category in its MESSAGES_CATEGORY argument.
		assertEquals(PushMessage.CATEGORY_BROKER, shownRight(activity).getArguments().getInt("MESSAGES_CATEGORY"));
		assertTrue(highlighted(categories, broker));
		// The first row is checked as well, so the highlight has to mark the opened category
		// rather than every row.
		assertFalse(highlighted(categories, 0));
	}
}
