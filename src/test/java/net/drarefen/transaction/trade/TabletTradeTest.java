package net.drarefen.transaction.trade;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import net.drarefen.transaction.R;
import net.drarefen.transaction.types.TradePosition;
import net.drarefen.transaction.ui.trade.OrderFragment;
import net.drarefen.transaction.ui.trade.TradeFragment;
import net.drarefen.transaction.ui.trade.widgets.TradeDetailsPopup;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs at a landscape tablet size, where positions appear as table rows. The test opens a new
 * order through the activity because tablets have no bottom menu, buys, then opens the trade
 * screen. Tapping a row's column either shows a details popup or opens the close screen.
 */
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class TabletTradeTest extends TradeTestBase {

	/** Taps the table row of the position at the given column (0 symbol ... 11 edit, 12 close). */
	private void tapColumn(TradePosition position, int column) {
		// Only rows currently attached to the list can be tapped, so the position's row is found
		// among the visible children.
		ListView list = added(activity, TradeFragment.class).getView().findViewById(R.id.trades);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.getTag() instanceof TradePosition && ((TradePosition) row.getTag()).id == position.id) {
				// The row is treated as 13.4 equal units, and x is the middle of the column's
				// unit: on a 1340 px row, column 12 is at 1340 × 12.5 / 13.4 = 1250.
				float x = row.getWidth() * (column + 0.5f) / 13.4f;
				long now = SystemClock.uptimeMillis();
				// The down and up both go to the row's vertical middle, so the row records where
				// it was touched.
				MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, row.getHeight() / 2f, 0);
				row.dispatchTouchEvent(down);
				MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, row.getHeight() / 2f, 0);
				row.dispatchTouchEvent(up);
				// The item click follows the touches so the list's click handling sees the column
				// that was touched.
				list.performItemClick(row, list.getPositionForView(row), 0);
				idle();
				return;
			}
		}
		throw new AssertionError("no row");
	}

	@Test
	public void tappingAPositionShowsItsDetailsAndTheCloseColumnOpensTheCloseScreen() {
		startTrade();
		// a new order as the quotes screen opens it (tablets have no bottom menu)
		activity.openNewOrder("EURUSD");
		waitShown(OrderFragment.class);
		int before = positions().size();
		click(R.id.button_buy);
		sendResult();
		TradePosition position = positions().get(before);
		openTrade();
		tapColumn(position, 0);
		// Column 0 opens the details popup, which shows the position's symbol.
		assertTrue(latestPopup() instanceof TradeDetailsPopup);
		View details = latestPopup().getContentView();
		assertEquals("EURUSD", ((android.widget.TextView) details.findViewById(R.id.symbol)).getText().toString());
		// Dismissed first so the next tap isn't taken by the open popup.
		latestPopup().dismiss();
		tapColumn(position, 12);
		waitShown(OrderFragment.class);
	}
}
