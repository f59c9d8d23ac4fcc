/*
 * Tests that the watch list edit screen will not delete a symbol with an open position. After a
 * market buy of EURUSD, delete mode shows no checkbox on that symbol's row, and neither tapping
 * the row nor Select all checks it. Closing the action mode deletes every checked symbol, so only
 * EURUSD is left.
 */
package net.drarefen.transaction.quotes;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import net.drarefen.transaction.R;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The watch list keeps a symbol with an open position. */
public class DeleteRefusalTest extends QuotesTestBase {

	private static CheckBox checkBox(ListView list, String symbol) {
		// The adapter position is used directly as a child index, which holds only while the
		// list's first visible row is row 0.
		return list.getChildAt(positionOf(list, symbol)).findViewById(R.id.delete_checkbox);
	}

	@Test
	public void symbolWithAnOpenPositionCannotBeCheckedOrDeleted() {
		startConnected();
		openPosition("EURUSD");
		clickView(R.id.menu_about);
		ListView list = activity.findViewById(R.id.symbols);
		// The edit rows appear after the screen opens, so they are awaited before delete mode is
		// entered.
		waitFor("edit rows", () -> list.getChildCount() > 0);
		clickView(R.id.menu_action_delete);
		// The EURUSD checkbox is INVISIBLE rather than GONE, while other symbols show theirs.
		assertEquals(View.INVISIBLE, checkBox(list, "EURUSD").getVisibility());
		assertEquals(View.VISIBLE, checkBox(list, "GBPUSD").getVisibility());

		clickRow(list, positionOf(list, "EURUSD"));
		assertFalse(checkBox(list, "EURUSD").isChecked());
		clickView(R.id.action_mode_select_all);
		assertFalse(checkBox(list, "EURUSD").isChecked());
		assertTrue(checkBox(list, "GBPUSD").isChecked());
		// Closing the action mode is what deletes the checked rows, which here are all the symbols
		// except EURUSD.
		clickView(R.id.action_mode_close);
		assertEquals(Arrays.asList("EURUSD"), selectedSymbols());
		assertEquals(1, list.getAdapter().getCount());
	}
}
